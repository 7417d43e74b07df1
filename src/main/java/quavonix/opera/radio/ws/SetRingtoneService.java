/*
 * Copies one audio track, from the app's assets or from a URL, into shared storage and makes it
 * the default ringtone, notification or alarm sound. onHandleIntent reads the whole track with
 * read before it stores anything. On Android Q and later it then inserts a MediaStore row and
 * writes through it; on older releases it writes the file into the public folder first and inserts
 * a row that points at it. The result goes out as a local broadcast, BROADCAST_ERROR or
 * BROADCAST_RINGTONE_SET.
 */
package quavonix.opera.radio.ws;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies it into the external
 * storage's Ringtones, Notifications or Alarms folder through the MediaStore and sets it with
 * RingtoneManager.
 */
public class SetRingtoneService extends IntentService {
    public static final String EXTRA_AUDIO_ITEM = "quavonix.opera.radio.ws.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "quavonix.opera.radio.ws.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = "quavonix.opera.radio.ws.SetRingtoneService.RINGTONE_TYPE";
    public static final String BROADCAST_RINGTONE_SET = "quavonix.opera.radio.ws.SetRingtoneService.RINGTONE_SET";
    public static final String BROADCAST_ERROR = "quavonix.opera.radio.ws.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // Without the extra the type is TYPE_RINGTONE. Any type other than notification or alarm,
        // this default included, goes to the Ringtones folder.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // An asset keeps its last path segment, so "a/b.wav" becomes "b.wav". For a URL, URLUtil
        // guesses the name from the URL alone, with no headers or MIME type to help.
        String name = item.isAsset() ? new File(item.url).getName() : URLUtil.guessFileName(item.url, null, null);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // An unknown extension falls back to the MP3 type.
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        // For each of the three known types exactly one of these flags is true; for any other type
        // all three are false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri uri = null;
        try {
            // The whole track is in memory before any row or file exists, so a failed read leaves
            // nothing behind. The asset folder is prefixed only when it is non-empty: folder
            // "Audio536906/playlist_0" with url "track2.wav" opens
            // "Audio536906/playlist_0/track2.wav".
            byte[] audio = read(item.isAsset()
                    ? getAssets().open(folder != null && !folder.isEmpty() ? folder + "/" + item.url : item.url)
                    : new URL(item.url).openStream());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The MediaStore keeps the file in the folder
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                // The row is inserted before the bytes are written; if the write throws, the catch
                // below deletes the row again.
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                    out.write(audio);
                }
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                File file = new File(dir, name);
                try (OutputStream out = new FileOutputStream(file)) {
                    out.write(audio);
                }
                // The file is written before its row exists, and the row records the file's
                // absolute path.
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            if (uri != null) {
                getContentResolver().delete(uri, null, null);
            }
            // Clearing uri sends every failure, including one that came after a row was inserted
            // and removed, to the error broadcast below.
            uri = null;
        }
        // insert can also return null without throwing, and that case ends here too.
        if (uri == null) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_ERROR));
            return;
        }
        // The default is set only after a row exists and the bytes are written.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_RINGTONE_SET));
    }

    /**
     * Drains the stream into a byte array in 8192-byte chunks until read returns -1. It closes the
     * stream whether reading succeeds or fails.
     */
    private static byte[] read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream audio = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = stream.read(buffer)) >= 0) {
                audio.write(buffer, 0, count);
            }
            return audio.toByteArray();
        }
    }
}
