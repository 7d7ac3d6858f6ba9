/*
 * Handles one set-as-sound request per intent on the IntentService worker thread. onHandleIntent
 * reads the extras, and unless the track is live, setSound builds a MediaStore row, inserts it,
 * copies the bytes from open into it and only then makes its URI the default. Every handled
 * intent, success or not, ends in one local broadcast, so a waiting screen always hears back.
 */
package com.ixrovo.myapp;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the default ringtone, notification sound or alarm: copies it (an asset of
 * AUDIO_FOLDER, a file, or a remote file) to shared media storage, adds it to MediaStore and
 * makes it the default sound of RINGTONE_TYPE. Broadcasts RINGTONE_SET, or ERROR for a live
 * stream or a failed step.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Shared by extra names and result actions, e.g.
     * "com.ixrovo.myapp.SetRingtoneService.RINGTONE_SET".
     */
    private static final String PREFIX = "com.ixrovo.myapp.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries no track; nothing is done and no broadcast is sent.
        if (intent == null) return;
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Without the extra the track becomes the ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        boolean set = false;
        // A live stream has no end to copy, so it skips setSound and is reported as ERROR.
        if (item != null && !item.type.isLive()) {
            try {
                set = setSound(item, folder, type);
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
        }
        Intent result = new Intent(PREFIX + (set ? "RINGTONE_SET" : "ERROR"));
        // Every category of an intent must appear in a receiver's filter, so only receivers that
        // list CATEGORY_DEFAULT get this result.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private boolean setSound(AudioItem item, String folder, int type) throws IOException {
        String name = item.url.substring(item.url.lastIndexOf('/') + 1);
        // Any type other than alarm or notification, TYPE_ALL included, lands in the ringtones
        // folder.
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        String mimeType = URLConnection.guessContentTypeFromName(name);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        // For the three known types exactly one of these flags is true.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        File file = null;
        // From API 29, MediaStore places the file under RELATIVE_PATH and file stays null, so the
        // copy goes through the row's URI; before, the file is written directly and its path
        // recorded in DATA.
        if (Build.VERSION.SDK_INT >= 29) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        } else {
            file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
            // The mkdirs result is not checked; if the folder is missing, FileOutputStream throws
            // and onHandleIntent reports ERROR.
            file.getParentFile().mkdirs();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        }
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // No row means nowhere to copy to, so the request is reported as ERROR.
        if (uri == null) return false;
        try (InputStream in = open(item, folder);
             OutputStream out = file != null ? new FileOutputStream(file) : getContentResolver().openOutputStream(uri)) {
            byte[] buffer = new byte[8192];
            // Copies until read returns 0 or -1.
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        }
        // Runs only after the copy finished without throwing, so the default points at a complete
        // file.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return true;
    }

    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Assets sit under the list's folder, e.g. folder "341926" and url "chime.mp3" give
            // "341926/chime.mp3"; a null or empty folder uses the url alone.
            return getAssets().open(folder == null || folder.isEmpty() ? item.url : folder + "/" + item.url);
        }
        // Anything neither asset nor remote is opened as a file-system path.
        return item.isRemote() ? new URL(item.url).openStream() : new FileInputStream(item.url);
    }
}
