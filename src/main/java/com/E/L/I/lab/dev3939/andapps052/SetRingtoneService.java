/*
 * Runs on the worker thread that IntentService supplies, handling one intent at a time. The type
 * extra picks both the shared folder and the MediaStore flags, and the build version picks how the
 * file's location is given. The new row's content URI is used for both the byte copy and the new
 * default. Any exception in these steps falls into the single catch, so each handled intent ends
 * with exactly one local broadcast.
 */
package com.E.L.I.lab.dev3939.andapps052;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification or alarm sound: it copies the track to shared
 * storage, registers the copy with MediaStore and sets it as the default of that type. It then
 * sends a local RINGTONE_SET, or ERROR if any step failed.
 */
public class SetRingtoneService extends IntentService {

    /**
     * The name only labels the worker thread that IntentService creates.
     */
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.E.L.I.lab.dev3939.andapps052.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps052.SetRingtoneService.AUDIO_FOLDER");
        // A missing type extra falls back to TYPE_RINGTONE, so callers only have to name the alarm
        // or notification type.
        int type = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps052.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Starts as the success action and is replaced only in the catch, so the final broadcast
        // reports whether every step below completed.
        String result = "com.E.L.I.lab.dev3939.andapps052.SetRingtoneService.RINGTONE_SET";
        try {
            // The last segment of the item's URI, such as tone.ogg from a URI ending in
            // /stream/tone.ogg, serves as the display name, as the file name on older systems and
            // as the source of the extension for the MIME lookup.
            String name = Uri.parse(item.uri).getLastPathSegment();
            // Any type other than alarm or notification, including an unknown value, goes to the
            // ringtones folder.
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
            // Only the flag that equals the type is set, so a type outside the three leaves all
            // three false.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri collection;
            // From Android 10 the folder is given relative to shared storage and MediaStore places
            // the file; earlier versions need the folder created and the absolute path stored in
            // DATA.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            } else {
                File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
                // Creates the public folder when it is missing, because the row below points at a
                // file inside it.
                file.getParentFile().mkdirs();
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                collection = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
            }
            // Asset items are looked up under folder inside the APK's assets, so folder must be
            // set for them; other items are opened as URLs.
            InputStream in = item.isAsset() ? getAssets().open(folder + "/" + item.uri) : new URL(item.uri).openStream();
            ContentResolver resolver = getContentResolver();
            // The row is inserted before any bytes are copied, and the URI it returns is both
            // where the copy is written and what becomes the default.
            Uri uri = resolver.insert(collection, values);
            OutputStream out = resolver.openOutputStream(uri);
            // Copies in 8 KB chunks until read returns -1; the finally block closes both streams
            // even when a read or write throws.
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            } finally {
                in.close();
                out.close();
            }
            // Reached only when the copy finished without an exception.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (Exception e) {
            result = "com.E.L.I.lab.dev3939.andapps052.SetRingtoneService.ERROR";
        }
        // Sent on every path, with the action chosen above; the local manager delivers only to
        // receivers registered in this process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result));
    }
}
