/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package quavonix.opera.radio.ws;

import android.widget.Toast;

final class Radio68052TrackInfoFailed
  implements Runnable
{
  final Radio68052 radio;

  Radio68052TrackInfoFailed(Radio68052 radio)
  {
    this.radio = radio;
  }

  @Override
  public final void run()
  {
      radio.removeDialog(3);
      Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
