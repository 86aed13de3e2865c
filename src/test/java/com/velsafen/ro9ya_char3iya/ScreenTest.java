/*
 * Checks the screen as a whole: its rows against the track title array, saving and reloading the
 * playlist across launches, refreshing, sharing, and scrolling to the current track. Each test
 * launches the screen and waits until the playlist manager reports SAVED, since the rows and the
 * current playlist come from that load. Row menu actions are chosen by group number through the
 * host. Options items are passed straight to onOptionsItemSelected.
 */
package com.velsafen.ro9ya_char3iya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.MenuItem;

import android.content.res.Resources;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    private final AppHost host = new AppHost();

    @After
    public void settle() {
        host.settle();
    }

    @Test
    public void launcherOpensTheScreenWithTheTracksOfTheArrays() {
        Audio54462 screen = host.launch().get();
        host.await(() -> Audio54462_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED);
        RecyclerView list = screen.findViewById(R.id.recycler);
        Resources res = screen.getResources();
        String[] titles = res.getStringArray(R.array.Audio54462_track_titles);
        assertEquals("Audio", screen.getTitle().toString());
        // There is one row per title in the resource array, and each row shows its title in order.
        assertEquals(titles.length, list.getAdapter().getItemCount());
        for (int k = 0; k < titles.length; ++k) {
            TextView row = list.getChildAt(k).findViewById(R.id.track_title);
            assertEquals(titles[k], row.getText().toString());
        }
        // Before anything plays, the header shows No track.
        assertEquals("No track", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());

        // A long click on row 1 opens a dialog titled with that row's track.
        assertTrue(list.getChildAt(1).performLongClick());
        assertEquals("Remote song", shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());
    }

    @Test
    public void savedPlaylistIsLoadedOnTheNextStartWithItsTrackAndModes() {
        ActivityController<Audio54462> first = host.launch();
        host.await(() -> Audio54462_PlaylistManager.readStatus(first.get()) == PlaylistStatus.SAVED);
        // Turning shuffle on and then choosing group 14 on row 2 gives the saved state a shuffle
        // order and a current index of 2, to be found after the restart.
        first.get().findViewById(R.id.indicator_shuffle).performClick();
        host.selectRowMenu(first.get(), 2, 14);
        // The order is copied so the comparison uses its values at this point.
        List<Integer> order = new ArrayList<>(host.service(AudioService.class).getPlaylist().shuffleOrder);
        // Destroying the first screen is expected to save the playlist.
        first.pause().stop().destroy();
        host.idle();
        Playlist saved = Audio54462_PlaylistManager.getCurrentPlaylist();
        // Clearing the player's playlist stops the second screen from taking the list from the
        // player, so it has to load the file.
        host.service(AudioService.class).setPlaylist(null);

        Audio54462 second = host.launch().get();
        // Waiting for a different current playlist object shows that a fresh load replaced the
        // saved one, not just that the status reads SAVED.
        host.await(() -> Audio54462_PlaylistManager.getCurrentPlaylist() != saved
                && Audio54462_PlaylistManager.readStatus(second) == PlaylistStatus.SAVED);
        Playlist loaded = Audio54462_PlaylistManager.getCurrentPlaylist();
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals(Playlist.Mode.SHUFFLE, loaded.shuffleMode);
        assertEquals(order, loaded.shuffleOrder);
    }

    @Test
    public void refreshExpandsAndSavesWithASpinnerUntilDone() {
        Audio54462 screen = host.launch().get();
        host.await(() -> Audio54462_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED);
        // A plain MenuBuilder lets the test create the options menu and hold the refresh item.
        Menu menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        MenuItem refresh = menu.findItem(R.id.refresh);
        Playlist before = Audio54462_PlaylistManager.getCurrentPlaylist();
        assertTrue(screen.onOptionsItemSelected(refresh));
        // While the refresh runs, the item carries an action view as its spinner, and that view is
        // cleared when the expansion is done.
        assertNotNull(refresh.getActionView());
        host.await(() -> refresh.getActionView() == null);
        // Refresh builds a new playlist object rather than changing the old one.
        assertNotSame(before, Audio54462_PlaylistManager.getCurrentPlaylist());
        host.await(() -> Audio54462_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED);
    }

    @Test
    public void shareSendsWhatIsPlayingOrTheRowsTrack() {
        Audio54462 screen = host.launch().get();
        host.await(() -> Audio54462_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED);
        // Group 4 on row 1 shares that row's track, and for the remote song the text ends with its
        // URL.
        host.selectRowMenu(screen, 1, 4);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Remote song " + screen.getString(R.string.remote_track_url), share.getStringExtra(Intent.EXTRA_TEXT));

        // Group 14 makes row 0 current, and the share item then names it, with no URL for the
        // asset track.
        host.selectRowMenu(screen, 0, 14);
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertEquals("Listening to Chime", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void gotoCurrentTrackScrollsToThePlayingRowOrSaysThereIsNone() {
        Audio54462 screen = host.launch().get();
        host.await(() -> Audio54462_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED);
        List<Integer> scrolls = new ArrayList<>();
        // The replacement layout manager records scroll requests instead of scrolling.
        screen.layoutManager = new LinearLayoutManager(screen) {
            @Override
            public void scrollToPosition(int position) {
                scrolls.add(position);
            }
        };
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        // With no current track, only a toast is shown.
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(), scrolls);

        host.selectRowMenu(screen, 2, 14);
        scrolls.clear();
        // Counting toasts first shows that no further toast is added once a track is current.
        int toasts = ShadowToast.shownToastCount();
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        assertEquals(List.of(2), scrolls);
        assertEquals(toasts, ShadowToast.shownToastCount());
    }
}
