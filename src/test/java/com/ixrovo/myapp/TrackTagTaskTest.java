/*
 * Checks the two tag-reading tasks against Robolectric's shadow MediaMetadataRetriever.
 * AssetInfoTask reads from an AssetFileDescriptor and FileInfoTask reads from a path, and each
 * passes one TrackInfo to the shared callback. Tags are registered on the shadow for a DataSource
 * keyed to the same descriptor or path the task is given. The collected results are then checked,
 * including the null that is delivered for a file that cannot be read.
 */
package com.ixrovo.myapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackTagTaskTest {

    /**
     * The callback appends each delivered TrackInfo, so indexes follow the order in which tasks
     * finish, and a delivered null is kept as an entry.
     */
    private final List<TrackInfo> results = new ArrayList<>();
    private final TrackInfoCallback callback = results::add;

    /**
     * Pumps a fresh ServiceHost until the task's status reads FINISHED, so the callback has run
     * before results is read.
     */
    private void finish(AsyncTask<?, ?, ?> task) {
        new ServiceHost().deliverUntil(() -> task.getStatus() == AsyncTask.Status.FINISHED);
    }

    @Test
    public void anAssetGivesItsTags() throws Exception {
        // The file holds 64 zero bytes, so it can be opened as a read-only descriptor with length
        // 64.
        File file = File.createTempFile("track", ".mp3");
        file.deleteOnExit();
        Files.write(file.toPath(), new byte[64]);
        AssetFileDescriptor fd = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
        // Offset 0 and the file length match the AssetFileDescriptor, so the registered tags
        // belong to the source the task reads.
        DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), 0, file.length());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tune");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        AssetInfoTask task = new AssetInfoTask(callback);
        task.execute(fd);
        finish(task);
        TrackInfo info = results.get(0);
        // Album and genre are not registered, so each comes back as an empty string: "Tune" + "
        // Band" + " " + " 1999" + " " gives the double space and the trailing space.
        assertEquals("Tune Band  1999 ", info.title + " " + info.artist + " " + info.album + " "
                + info.year + " " + info.genre);
    }

    @Test
    public void aFileGivesItsTagsOrNullWhenUnreadable() {
        DataSource source = DataSource.toDataSource("/music/track.mp3");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, "Jazz");
        // Any read of the broken path throws, which is how an unreadable file is simulated.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/music/broken.mp3"),
                new IllegalArgumentException("unreadable"));
        FileInfoTask task = new FileInfoTask(callback);
        task.execute(new String[]{"/music/track.mp3"});
        finish(task);
        FileInfoTask broken = new FileInfoTask(callback);
        broken.execute(new String[]{"/music/broken.mp3"});
        finish(broken);
        assertEquals("Album", results.get(0).album);
        assertEquals("Jazz", results.get(0).genre);
        // No title was registered for this path, so it comes back as "" rather than null.
        assertEquals("", results.get(0).title);
        // The unreadable file still produces a callback, carrying null, so the list holds two
        // entries.
        assertNull(results.get(1));
        assertEquals(2, results.size());
    }
}
