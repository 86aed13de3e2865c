/*
 * Checks the track information dialog that the row menu's group 6 opens for asset, web and live
 * stream tracks. Tag values are fed to Robolectric's metadata retriever per data source. The live
 * stream tests start a server on local port 18000 that either answers the status request or stays
 * silent. showInfo clears the screen's showingTrackInfo flag and waits for it to be set, which is
 * how each test knows the fetch has ended and the dialog is shown. Any started server is stopped
 * after each test.
 */
package com.velsafen.ro9ya_char3iya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import streamserver.LiveStreamServer;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private final AppHost host = new AppHost();
    private ActivityController<Audio54462> controller;
    private Audio54462 screen;
    private LiveStreamServer server;

    @Before
    public void openScreen() {
        controller = host.launch();
        screen = controller.get();
        // Every test starts from the saved playlist so the rows exist.
        host.await(() -> Audio54462_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED);
    }

    @After
    public void stopServer() throws Exception {
        host.settle();
        // Only the live stream test creates server; the others leave it null.
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Registers the four tags under one data source key, and the retriever returns them when the
     * app points it at that source.
     */
    private static void tags(String source, String title, String album, String artist, String year) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }

    private String shown(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog is the one shown by the last request.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private void showInfo(int position) {
        // Robolectric prepares a managed dialog only when it creates it, where Android does at
        // each show: the dialog of an earlier track is removed first.
        screen.removeDialog(2);
        // Clearing the flag first makes the wait below see this request's dialog, not an earlier
        // one.
        screen.showingTrackInfo = false;
        host.selectRowMenu(screen, position, 6);
        host.await(() -> screen.showingTrackInfo);
    }

    @Test
    public void assetAndUrlTracksShowTheirTags() {
        // An asset is opened by file descriptor, so every descriptor is mapped to the key under
        // which the tags are registered.
        DataSource.setFileDescriptorTransform((fd, offset) -> "chime asset");
        tags("chime asset", "Chime tag", "Bells", "The Ringers", "2024");
        showInfo(0);
        assertEquals("Chime tag", shown(R.id.title_text));
        assertEquals("The Ringers", shown(R.id.artist_text));
        assertEquals("Bells", shown(R.id.album_text));
        assertEquals("2024", shown(R.id.year_text));

        // The remote track's tags are keyed by its URL string.
        tags(screen.getString(R.string.remote_track_url), "Far away", "Remote album", "Someone", "1999");
        showInfo(1);
        assertEquals("Far away", shown(R.id.title_text));
        assertEquals("Someone", shown(R.id.artist_text));
        // The description is not one of the registered tags.
        assertEquals("A song on the web server", shown(R.id.description_text));
    }

    @Test
    public void liveStreamShowsItsStatusPageAndSurvivesRotation() throws Exception {
        // These arguments match the expected page: title Morning show, a 128 kbps bitrate and 32
        // maximum listeners.
        server = new LiveStreamServer(18000, new byte[4096], "Morning show", 128, 32);
        // This socket connects as a listener and reads the first reply, so the server counts it
        // before the info is fetched. It stays connected until the dialog is shown, which gives
        // Listeners: 1.
        try (Socket listener = new Socket("127.0.0.1", 18000)) {
            listener.getOutputStream().write("GET /stream HTTP/1.0\r\n\r\n".getBytes());
            InputStream in = listener.getInputStream();
            in.read(new byte[1024]);
            showInfo(2);
        }
        assertEquals("Live radio\n\nMorning show", shown(R.id.title_text));
        assertEquals("Online\nListeners: 1 (1 unique)\nPeak listeners: 1\nMax listeners: 32\nBitrate: 128 kbps", shown(R.id.shoutcast_text));

        // Recreating the screen, as a rotation would, must bring the dialog back with the same
        // title.
        controller.recreate();
        host.idle();
        assertEquals("Live radio\n\nMorning show", shown(R.id.title_text));
        assertEquals("A live stream", shown(R.id.description_text));
    }

    @Test
    public void turningWhileAnAssetsTagsLoadStillShowsTheTrack() {
        // As the row menu's group 6 does, but the screen turns before the fetch can answer.
        screen.trackInfoItem = Audio54462_PlaylistManager.getCurrentPlaylist().getItem(0);
        // Shows dialog 3 directly, as the row menu would after setting trackInfoItem.
        screen.showDialog(3);
        Bundle state = new Bundle();
        controller.pause().saveInstanceState(state);
        // Android keeps the shown dialog with the screen's state; Robolectric's showDialog does not.
        Bundle dialogs = new Bundle();
        // The keys follow Android's saved-dialog layout, so the rebuilt screen restores dialog 3
        // from them.
        dialogs.putIntArray("android:savedDialogIds", new int[]{3});
        dialogs.putBundle("android:dialog_3", ShadowDialog.getLatestDialog().onSaveInstanceState());
        state.putBundle("android:savedDialogs", dialogs);
        controller.stop().destroy();
        // A new screen is built from the saved state, as it would be after turning.
        Audio54462 turned = Robolectric.buildActivity(Audio54462.class, screen.getIntent()).setup(state).get();
        // The new screen must reach the shown info by itself, with the first track's title.
        host.await(() -> turned.showingTrackInfo);
        assertEquals("Chime", shown(R.id.title_text));
    }

    @Test
    public void streamWithABadStatusPageIsRecordedAndShownStraightAwayNextTime() throws Exception {
        // A backlog of 1 is enough for the single status request.
        HttpServer badServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 18000), 1);
        // Every path answers 200 with an HTML page that is not a stream status page.
        badServer.createContext("/", exchange -> {
            byte[] page = "<html>Not a stream server</html>".getBytes();
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        badServer.start();
        try {
            showInfo(2);
        } finally {
            // The server is stopped in finally so the port is freed for later tests even if the
            // wait fails.
            badServer.stop(0);
        }
        // The bad answer is recorded under the live stream URL, and the dialog falls back to just
        // Live radio.
        assertEquals(screen.getString(R.string.live_stream_url), screen.lastBadHtml);
        assertEquals("Live radio", shown(R.id.title_text));

        // The second request shows the dialog at once without starting a task, so no wait is
        // needed.
        screen.showingTrackInfo = false;
        host.selectRowMenu(screen, 2, 6);
        assertTrue(screen.showingTrackInfo);
        assertNull(screen.trackInfoTask);
    }

    @Test
    public void cancellingTheProgressDialogStopsTheFetch() throws Exception {
        // A listening socket that never answers keeps the fetch waiting until it is cancelled.
        try (ServerSocket silent = new ServerSocket(18000)) {
            host.selectRowMenu(screen, 2, 6);
            MetadataTask task = screen.trackInfoTask;
            // Cancelling the progress dialog cancels the task and clears trackInfoItem.
            ShadowDialog.getLatestDialog().cancel();
            host.idle();
            assertTrue(task.isCancelled());
            assertNull(screen.trackInfoItem);
        }
        // The pause gives the cancelled fetch time to deliver a late result, and showingTrackInfo
        // must still be false after it is handled.
        Thread.sleep(200);
        host.idle();
        assertFalse(screen.showingTrackInfo);
    }
}
