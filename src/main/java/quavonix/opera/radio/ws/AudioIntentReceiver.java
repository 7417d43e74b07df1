/*
 * Broadcast receiver that accepts intents and ignores every one of them.
 */
package quavonix.opera.radio.ws;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Do nothing...
    }
}
