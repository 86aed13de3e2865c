/*
 * Plays the asset playlist through the real screen and its AudioService. It drives taps, clicks
 * and seek-bar changes on the screen and checks both the player's state and what the screen shows.
 * Every test first waits until the playlist is reported SAVED, so the rows and the player's
 * playlist exist before they are touched. Time moves only by idling the main looper's clock, which
 * is how playback progress and track ends are produced. Each helper then idles the host so that
 * posted updates reach the views before the asserts.
 */
package com.velsafen.ro9ya_char3iya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private final AppHost host = new AppHost();
    private Audio54462 screen;
    private AudioService player;

    @After
    public void settle() {
        host.settle();
    }

    @Before
    public void openScreen() {
        screen = host.launch().get();
        host.await(() -> Audio54462_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED);
        player = host.service(AudioService.class);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void tapRow(int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Children are indexed by visible position, which matches list positions only while the
        // list is unscrolled.
        list.getChildAt(position).performClick();
        host.idle();
    }

    private Object rowMark(int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Only the current track's row has a drawable; the other rows return null.
        return ((ImageView) list.getChildAt(position).findViewById(R.id.track_state)).getDrawable();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.idle();
    }

    private void advance(int millis) {
        // Moves the main looper's clock forward, running every timed update that falls due within
        // it, such as progress ticks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.idle();
    }

    @Test
    public void tappedTrackPlaysPausesResumesAndStops() {
        tapRow(0);
        assertEquals(AudioService.State.Playing, player.getState());
        assertEquals("Chime", text(R.id.track_title));
        assertEquals("1:00", text(R.id.time_total));
        // 5.5 s is shown as 0:05, not 0:06.
        advance(5500);
        assertEquals("0:05", text(R.id.time_current));
        // The play button stays hidden while a track plays.
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertNotNull(rowMark(0));
        assertNull(rowMark(1));

        click(R.id.pause);
        assertEquals(AudioService.State.Paused, player.getState());
        // After 600 ms paused, the current time is expected to be hidden.
        advance(600);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        click(R.id.play);
        assertEquals(AudioService.State.Playing, player.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        // Resuming keeps the position reached before the pause, at least the 5 s shown earlier.
        assertTrue(player.getCurrentPosition() >= 5000);

        click(R.id.stop);
        assertEquals(AudioService.State.Stopped, player.getState());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void rowMenuPausesAndStopsOnlyTheCurrentTrack() {
        tapRow(0);
        // Group 16, which pauses below, is not offered on row 1 because that row is not the
        // current track.
        assertFalse(hasRowMenuItem(1, 16));
        host.selectRowMenu(screen, 0, 16);
        assertEquals(AudioService.State.Paused, player.getState());
        // Group 15 resumes and group 17 stops, each applied to the current row.
        host.selectRowMenu(screen, 0, 15);
        assertEquals(AudioService.State.Playing, player.getState());
        host.selectRowMenu(screen, 0, 17);
        assertEquals(AudioService.State.Stopped, player.getState());
    }

    private boolean hasRowMenuItem(int position, int group) {
        // The screen fills a context menu built directly, so its items can be inspected without
        // showing it.
        com.android.internal.view.menu.ContextMenuBuilder menu = new com.android.internal.view.menu.ContextMenuBuilder(screen);
        screen.onCreateItemContextMenu(menu, position);
        for (int k = 0; k < menu.size(); ++k) {
            if (menu.getItem(k).getGroupId() == group) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void nextAndPreviousGoThroughThePlayerOrMoveTheList() {
        // own is the screen's playlist. The player is then given another one, so next acts on the
        // screen's list rather than on the player.
        Playlist own = player.getPlaylist();
        Playlist.PlaylistExpander other = new Playlist.PlaylistExpander("another", "another");
        player.setPlaylist(other.addTracks(new String[]{"a.mp3"}, new String[]{"A"}, new String[]{""}, new String[]{"file"}).build());
        click(R.id.next);
        // With the player holding a different list, next leaves it stopped and only moves the
        // screen's own list to index 1.
        assertEquals(AudioService.State.Stopped, player.getState());
        assertEquals(1, own.getCurrentIndex());

        // Tapping a row gives the player the screen's list again, so next and prev now go through
        // the player.
        tapRow(0);
        click(R.id.next);
        assertEquals(AudioService.State.Playing, player.getState());
        assertEquals("Remote song", player.getCurrentItem().title);
        // The second row's track is remote, so the player streams it.
        assertTrue(player.isStreaming());
        click(R.id.prev);
        assertEquals("Chime", player.getCurrentItem().title);
    }

    @Test
    public void shuffleIsSavedSharedWithThePlayerAndFollowedByNext() {
        tapRow(0);
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // The mode is saved under PLAYLIST_MODE in the preferences named after AudioActivity, and
        // the player's playlist switches too.
        assertEquals("SHUFFLE", screen.getSharedPreferences("com.velsafen.ro9ya_char3iya.AudioActivity", 0).getString("PLAYLIST_MODE", null));
        Playlist playlist = player.getPlaylist();
        assertEquals(Playlist.Mode.SHUFFLE, playlist.shuffleMode);
        assertEquals(3, playlist.shuffleOrder.size());
        // Next is expected to move to the second entry of the shuffle order.
        int second = playlist.shuffleOrder.get(1);
        click(R.id.next);
        assertEquals(second, playlist.getCurrentIndex());

        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        // Turning shuffle off returns the player to SEQUENTIAL.
        assertEquals(Playlist.Mode.SEQUENTIAL, player.getShuffleMode());
    }

    @Test
    public void repeatCyclesAndThePlayerHonoursItWhenATrackEnds() {
        tapRow(0);
        // The first click on repeat sets ONE_TRACK.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.Repeat.ONE_TRACK, player.getRepeatMode());
        // 61 s passes the 1:00 length of Chime, so the track ends and ONE_TRACK starts it again,
        // leaving the player playing.
        advance(61000);
        assertEquals("Chime", player.getCurrentItem().title);
        assertEquals(AudioService.State.Playing, player.getState());

        // The second click sets ALL_TRACKS, saved under REPEAT_MODE.
        click(R.id.indicator_repeat);
        assertEquals("ALL_TRACKS", screen.getSharedPreferences("com.velsafen.ro9ya_char3iya.AudioActivity", 0).getString("REPEAT_MODE", null));
        tapRow(2);
        // With ALL_TRACKS, 61 s after the third row starts, the player is back on the first track.
        advance(61000);
        assertEquals("Chime", player.getCurrentItem().title);

        // The third click turns repeat off, so the same wait ends in Stopped.
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        tapRow(2);
        advance(61000);
        assertEquals(AudioService.State.Stopped, player.getState());
    }

    @Test
    public void seekBarDragAndResetProgressSeekThePlayer() {
        tapRow(0);
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // fromUser true makes the change count as a drag. Progress is in milliseconds, so 30000
        // seeks to 0:30.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        host.idle();
        assertEquals(30000, player.getCurrentPosition());
        assertEquals("0:30", text(R.id.time_current));

        // Group 18 resets the current track's progress to the start.
        host.selectRowMenu(screen, 0, 18);
        assertEquals(0, player.getCurrentPosition());
    }
}
