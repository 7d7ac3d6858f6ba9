/*
 * Robolectric tests for the Audio341930 screen, whose rows come from the playlist the host serves
 * at LIST and are expected as 0 Morning radio (a stream), 1 First episode, 2 Chime. Each test
 * opens the screen through a new ScreenHost and closes the host afterwards. Besides the shared
 * play, seek, shuffle and sharing checks, the tests cover reusing the saved list on reopen and
 * refresh with its expanded action view. They also cover a failed stream-status lookup not being
 * retried, and the info dialog surviving recreation.
 */
package com.ixrovo.myapp;

import static com.ixrovo.myapp.ScreenHost.dialogText;
import static com.ixrovo.myapp.ScreenHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.view.View;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;


@RunWith(RobolectricTestRunner.class)
public class Audio341930Test {

    /**
     * Key under which host.remote.page serves the playlist. The tests replace its content to see
     * whether the screen fetches it again.
     */
    private static final String LIST = "radio.example.org/341930/episodes.m3u";

    private final Application app = RuntimeEnvironment.getApplication();
    private ScreenHost host;
    private ActivityController<Audio341930> controller;
    private Audio341930 screen;

    @Before
    public void open() throws Exception {
        host = new ScreenHost();
        controller = host.open(Audio341930.class, new Intent());
        screen = controller.get();
    }

    @After
    public void close() {
        host.close();
    }

    /**
     * Counts the adapter's items rather than child views, so rows that are not laid out still
     * count.
     */
    private int rowCount() {
        return ScreenHost.rows(screen).getAdapter().getItemCount();
    }

    @Test
    public void opensWithItsExpandedListAndLaterWithTheSavedOne() {
        assertEquals("Episodes", screen.getTitle().toString());
        assertEquals(3, rowCount());
        assertEquals("Morning radio", text(ScreenHost.rows(screen).getChildAt(0), R.id.row_title));
        assertEquals("Chime", text(ScreenHost.rows(screen).getChildAt(2), R.id.row_title));
        assertEquals("No track", text(screen, R.id.track_title));

        // Opened again, the screen loads the list it saved and does not fetch the changed remote list.
        host.remote.page(LIST, "audio/x-mpegurl", "#EXTM3U\nhttp://media.example.org/341930/other.mp3\n");
        // The first activity is fully torn down before reopening, so the new one must load the
        // list itself. Three rows, rather than the single entry of the new page, show it used the
        // saved copy.
        controller.pause().stop().destroy();
        controller = host.open(Audio341930.class, new Intent());
        screen = controller.get();
        assertEquals(3, rowCount());
    }

    @Test
    public void aTappedTrackPlaysAndTheControlsFollowThePlayer() {
        host.playPauseAndPlayAgain(screen, 2, "Chime");
    }

    @Test
    public void previousAndNextGoToTheServiceOrMoveTheMarkedRow() {
        host.previousNextAndStop(screen, "First episode", "Chime");
    }

    @Test
    public void draggingTheSeekBarSeeksThisListOnly() {
        SeekBar bar = screen.findViewById(R.id.seekbar);
        host.tap(screen, 1);
        // A user drag (fromUser true) to 12000 ms updates the time label at once as 0:12. The
        // player position, checked after deliver, becomes 12 s.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 12000, true);
        assertEquals("0:12", text(screen, R.id.time_current));
        host.services.deliver();
        assertEquals(12, host.audio.getPosition() / 1000);
        // A progress change not made by the user does not seek: after deliver the position is
        // still 12 s, not 3 s.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 3000, false);
        host.services.deliver();
        assertEquals(12, host.audio.getPosition() / 1000);
    }

    @Test
    public void shuffleAndRepeatAreSetFromTheButtonsAndTheMenu() {
        host.repeatAndShuffle(screen);
    }

    @Test
    public void refreshExpandsTheRemoteListAgainWhileItSpins() {
        // The page now lists a single Second episode entry of 60 seconds. After refresh two rows
        // are expected with that entry first, so the refreshed list is more than the page alone.
        host.remote.page(LIST, "audio/x-mpegurl", "#EXTM3U\n#EXTINF:60,Second episode\nhttp://media.example.org/341930/second.mp3\n");
        screen.onOptionsItemSelected(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
        // While the refresh runs, its menu item's action view is expanded. It is collapsed again
        // once the rows have been replaced.
        assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh).isActionViewExpanded());
        host.services.deliverUntil(() -> rowCount() == 2);
        assertEquals("Second episode", text(ScreenHost.rows(screen).getChildAt(0), R.id.row_title));
        assertFalse(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh).isActionViewExpanded());

        // No row was tapped in this test, so there is no current track to go to.
        host.menu(screen, R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesWhatPlays() {
        host.tap(screen, 0);
        host.menu(screen, R.id.share);
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Row 0 is the stream, so its address follows the title; the Chime row is shared by title
        // alone.
        assertEquals("Listening to Morning radio http://radio.example.org:8000/morning",
                share.getStringExtra(Intent.EXTRA_TEXT));
        host.contextMenu(screen, 2, 4);
        assertEquals("Listening to Chime", shadowOf(app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void setsATrackAsNotificationSoundAfterTheSettingsAndStoragePermissions() {
        // Called with row 2 and TYPE_NOTIFICATION, where the other screens pass TYPE_RINGTONE to
        // the same routine.
        host.setAsSound(screen, 2, 2, RingtoneManager.TYPE_NOTIFICATION);

        host.contextMenu(screen, 0, 3);
        assertEquals("A live stream cannot be the alarm sound.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoShowsAStreamsStatusAndTheTagsOfAFileAndAnAsset() {
        host.contextMenu(screen, 0, 6);
        // The wait also requires non-empty status text, not only the presence of the view.
        host.services.deliverUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text) != null
                && dialogText(R.id.shoutcast_text).length() > 0);
        assertTrue(dialogText(R.id.title_text).endsWith("Morning Show, live"));
        assertTrue(dialogText(R.id.shoutcast_text).contains("Listeners: 12 (9 unique)"));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.artist_text).getVisibility());

        // Registers an artist for row 1's file, using the overload that takes a header map, before
        // that row's info is asked for.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("http://media.example.org/341930/first.mp3",
                new java.util.HashMap<>()), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Host");
        // The open info dialog is closed before the next row's info is asked for.
        ScreenHost.closeTrackInfo(screen);
        host.contextMenu(screen, 1, 6);
        host.services.deliverUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.artist_text) != null
                && dialogText(R.id.artist_text).equals("The Host"));
        assertEquals("First episode", dialogText(R.id.title_text));

        controller.recreate();
        screen = controller.get();
        // deliver runs pending service work for the recreated screen before the dialog is shown
        // again from its restored state.
        host.services.deliver();
        // Robolectric keeps managed dialogs out of the saved state, so the dialog is shown again
        // as the system would after a rotation: from what the new screen restored.
        screen.showDialog(2);
        assertEquals(controller.get(), ShadowDialog.getLatestDialog().getOwnerActivity());
        assertEquals("The Host", dialogText(R.id.artist_text));

        ScreenHost.closeTrackInfo(screen);
        host.contextMenu(screen, 2, 6);
        // Chime's description comes from the asset itself; this test registers no metadata for it.
        host.services.deliverUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.description_text) != null
                && dialogText(R.id.description_text).equals("A short chime"));
        assertEquals("Chime", dialogText(R.id.title_text));
    }

    @Test
    public void aStreamWhoseStatusCouldNotBeReadIsNotAskedAgain() {
        // This page is served where row 0's status is looked up, and it holds no status line, so
        // that lookup fails.
        host.remote.page("radio.example.org/7.html", "text/html", "<html><body>no status</body></html>");
        host.contextMenu(screen, 0, 6);
        host.services.deliverUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text) != null);
        assertEquals("Morning radio", dialogText(R.id.title_text));

        // The page is now valid, yet a second request leaves the status view hidden, because the
        // failed result is kept and no new lookup is made.
        host.remote.page("radio.example.org/7.html", "text/html", "<html><body>12,1,40,100,9,128,Morning Show</body></html>");
        ScreenHost.closeTrackInfo(screen);
        host.contextMenu(screen, 0, 6);
        host.services.deliverUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text) != null);
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void aTrackAskedForByTheIntentPlaysAtOnce() {
        // AutoPlayTrack 2 names Chime, and deliver lets the service start it.
        Audio341930 asked = host.open(Audio341930.class, new Intent().putExtra("AutoPlayTrack", 2)).get();
        host.services.deliver();
        assertTrue(host.audio.isPlaying());
        assertEquals("Chime", text(asked, R.id.track_title));
    }
}
