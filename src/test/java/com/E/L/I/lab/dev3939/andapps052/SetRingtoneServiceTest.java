/*
 * Drives SetRingtoneService by calling onHandleIntent directly on a service built by Robolectric,
 * with an intent carrying an AudioItem, a folder name and a ringtone type. It then checks which
 * local broadcast came back and what the system settings and MediaStore hold. setSound registers a
 * receiver for the RINGTONE_SET and ERROR actions first, so every reply lands in broadcasts with
 * the prefix P removed. track builds an item from TestPlaylists and points its uri at a file in
 * the rule's temporary folder; that file exists only if the test wrote it.
 */
package com.E.L.I.lab.dev3939.andapps052;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** SetRingtoneService started with a screen's intent, against Robolectric's MediaStore. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Prefix shared by the service's action and extra names; the receiver strips it off, so
     * broadcasts holds short names such as RINGTONE_SET.
     */
    private static final String P = "com.E.L.I.lab.dev3939.andapps052.SetRingtoneService.";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application context = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<String>();

    private void setSound(AudioItem item, int type) {
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        // Registered before the service runs, since a broadcast sent before registration would
        // reach no receiver.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent.getAction().substring(P.length()));
            }
        }, filter);
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(P + "AUDIO_ITEM", item);
        intent.putExtra(P + "AUDIO_FOLDER", "Audio106986");
        intent.putExtra(P + "RINGTONE_TYPE", type);
        // onHandleIntent is called directly on the current thread, so the copy and the setting are
        // finished when it returns.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // LocalBroadcastManager delivers through the main looper, so idling it hands the queued
        // broadcasts to the receiver.
        ShadowLooper.idleMainLooper();
    }

    private AudioItem track(String name) {
        AudioItem item = TestPlaylists.urls(name).getItem(0);
        // Replaces the playlist's http address with a file URI in the temporary folder, so the
        // name passed in decides whether there is a file to read.
        item.uri = new File(folder.getRoot(), name).toURI().toString();
        return item;
    }

    @Test
    public void copiesTheTrackRegistersItAndMakesItTheDefault() throws Exception {
        byte[] sound = {1, 2, 3, 4, 5};
        Files.write(folder.newFile("bell.mp3").toPath(), sound);

        setSound(track("bell.mp3"), RingtoneManager.TYPE_NOTIFICATION);

        assertEquals(List.of("RINGTONE_SET"), broadcasts);
        ContentResolver resolver = context.getContentResolver();
        // The NOTIFICATION_SOUND setting holds the uri of the registered row, and reading it back
        // through the resolver shows the bytes were copied unchanged.
        Uri uri = Uri.parse(Settings.System.getString(resolver, Settings.System.NOTIFICATION_SOUND));
        assertArrayEquals(sound, readAll(resolver.openInputStream(uri)));
        Cursor row = resolver.query(uri, new String[] {MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.MediaColumns.TITLE}, null, null, null);
        assertTrue(row.moveToFirst());
        // TYPE_NOTIFICATION sets IS_NOTIFICATION to 1 and leaves IS_RINGTONE at 0; the title is
        // "Track " plus the name, as TestPlaylists builds it.
        assertEquals(1, row.getInt(0));
        assertEquals(0, row.getInt(1));
        assertEquals("Track bell.mp3", row.getString(2));
    }

    @Test
    public void aTrackThatCannotBeReadGivesError() {
        setSound(track("missing.mp3"), RingtoneManager.TYPE_RINGTONE);
        // Only ERROR is sent, and the RINGTONE setting stays unset when the source cannot be read.
        assertEquals(List.of("ERROR"), broadcasts);
        assertNull(Settings.System.getString(context.getContentResolver(), Settings.System.RINGTONE));
    }

    private static byte[] readAll(InputStream in) throws Exception {
        try {
            // The stream is closed in finally even when reading throws.
            return in.readAllBytes();
        } finally {
            in.close();
        }
    }
}
