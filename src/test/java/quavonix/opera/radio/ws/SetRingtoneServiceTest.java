/*
 * Tests SetRingtoneService by running it directly as an IntentService and recording which local
 * broadcasts it sends. A bundled asset becomes the default ringtone or alarm, stored as a media
 * entry in the matching standard folder. A missing asset, or a URL the server cannot serve, must
 * send an error and leave the defaults unset.
 */
package quavonix.opera.radio.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Holds the last part of each broadcast action, after its final dot, in the order received;
     * set clears it before each run.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Keeping only the text after the last dot gives the short names the tests
                // compare, RINGTONE_SET or ERROR.
                events.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
    }

    /**
     * Runs the service once, synchronously, for the item and RingtoneManager type with the folder
     * extra set. It then idles the main looper so the local broadcasts are delivered, and returns
     * the recorded names joined by commas, so two broadcasts would show as two names.
     */
    private String set(AudioItem item, int type) {
        events.clear();
        Intent intent = new Intent(context, SetRingtoneService.class)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "Audio536906/playlist_0")
                .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        return String.join(",", events);
    }

    @Test
    public void anAssetBecomesTheRingtoneOrAlarm() throws Exception {
        AudioItem item = new AudioItem("Overture", "track1.wav", "", AudioItem.Source.ASSET);
        // The same asset, set first as ringtone and then as alarm, must land in
        // DIRECTORY_RINGTONES and DIRECTORY_ALARMS respectively.
        assertEquals("RINGTONE_SET", set(item, RingtoneManager.TYPE_RINGTONE));
        assertStored(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES);
        assertEquals("RINGTONE_SET", set(item, RingtoneManager.TYPE_ALARM));
        assertStored(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS);
    }

    /** The default sound of the type is the track, stored in the folder. */
    private void assertStored(int type, String folder) throws Exception {
        // The type's default URI must point to a MediaStore entry whose relative path is the
        // type's folder and whose display name keeps the asset's file name. Its content must read
        // back as 4044 bytes.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, type);
        String[] columns = { MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.DISPLAY_NAME };
        try (Cursor cursor = context.getContentResolver().query(uri, columns, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(folder, cursor.getString(0));
            assertEquals("track1.wav", cursor.getString(1));
        }
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            assertEquals(4044, in.readAllBytes().length);
        }
    }

    @Test
    public void aMissingAssetOrFailingUrlSetsNothing() throws Exception {
        // There is no asset named gone.wav, and the fresh server never serves /gone.mp3; each run
        // must broadcast only ERROR.
        assertEquals("ERROR", set(new AudioItem("Gone", "gone.wav", "", AudioItem.Source.ASSET), RingtoneManager.TYPE_RINGTONE));
        try (LocalServer server = new LocalServer()) {
            assertEquals("ERROR", set(new AudioItem("Gone", server.url("/gone.mp3"), "", AudioItem.Source.URL),
                    RingtoneManager.TYPE_NOTIFICATION));
        }
        // Neither failure may leave a default ringtone or notification sound behind.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION));
    }
}
