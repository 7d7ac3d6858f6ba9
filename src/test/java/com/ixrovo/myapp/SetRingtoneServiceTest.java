/*
 * Starts SetRingtoneService with one intent per track and reads its answer from the local
 * broadcasts it sends, whose actions are named under PREFIX. An existing sound asset is set as the
 * default notification sound, while a stream or an asset that doesn't exist gets ERROR.
 */
package com.ixrovo.myapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private static final String PREFIX = "com.ixrovo.myapp.SetRingtoneService.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Created along with the test, so its constructor clears the LocalBroadcastManager singleton
     * before the receiver registers, and later getInstance calls return that same instance.
     */
    private final ServiceHost host = new ServiceHost();
    private final List<String> results = new ArrayList<>();

    /**
     * Returns the first broadcast's action with PREFIX stripped once the service has handled the
     * intent. results is cleared first so an earlier answer isn't read.
     */
    private String set(AudioItem item, int type) {
        results.clear();
        app.startService(new Intent(app, SetRingtoneService.class)
                .putExtra(PREFIX + "AUDIO_ITEM", item)
                .putExtra(PREFIX + "AUDIO_FOLDER", "Audio341927/playlist_818603_702461_341927")
                .putExtra(PREFIX + "RINGTONE_TYPE", type));
        host.deliverUntil(() -> !results.isEmpty());
        return results.get(0);
    }

    @Test
    public void setsASoundAndRefusesALiveStreamOrAMissingAsset() {
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        // A filter must hold every category of an intent to match it, so this lets a broadcast
        // that carries the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction().substring(PREFIX.length()));
            }
        }, filter);
        AudioItem chime = new AudioItem("chime.wav", "Chime", "", Playlist.TrackType.ASSET);
        assertEquals("RINGTONE_SET", set(chime, RingtoneManager.TYPE_NOTIFICATION));
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        assertNotNull(sound);
        assertEquals("content", sound.getScheme());
        assertEquals("ERROR", set(new AudioItem("http://radio.example.org:8000/", "Live", "", Playlist.TrackType.STREAM),
                RingtoneManager.TYPE_RINGTONE));
        assertEquals("ERROR", set(new AudioItem("missing.wav", "Missing", "", Playlist.TrackType.ASSET),
                RingtoneManager.TYPE_ALARM));
    }
}
