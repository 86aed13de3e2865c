package com.velsafen.ro9ya_char3iya;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Filled with (byte) k, so a lost or misplaced chunk fails the byte-for-byte comparison.
     */
    private static final byte[] SONG = new byte[200000];
    /**
     * Not final: the map-loading test replaces it to act like a new process.
     */
    private AppHost host = new AppHost();
    private final List<String> statuses = new ArrayList<>();
    private HttpServer server;
    /**
     * Read on the server's handler thread and set on the test thread, hence volatile.
     */
    private volatile String contentType = "audio/mpeg";
    private volatile boolean slow;
    private ActivityController<Audio54462> controller;
    private Audio54462 screen;
    private AudioCacheService cache;
    private String uri;
    /**
     * Written by the progress receiver and read after the download finishes.
     */
    private Notification shownProgress;

    @Before
    public void start() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (int k = 0; k < SONG.length; ++k) {
            SONG[k] = (byte) k;
        }
        // The port is fixed and must match the track URLs the tests use, such as the old.mp3 URL
        // below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18080), 10);
        server.createContext("/tracks/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // The full length is declared up front; the test expects it as the notification's
            // progress maximum.
            exchange.sendResponseHeaders(200, SONG.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // 20 chunks of 10000 bytes; when slow, each is followed by a 100 ms pause, about 2
                // s in all, which gives a cancel time to land mid-download.
                for (int k = 0; k < SONG.length; k += 10000) {
                    out.write(SONG, k, 10000);
                    if (slow) {
                        Thread.sleep(100);
                    }
                }
            } catch (Exception e) {
                // The app hung up.
            }
        });
        server.start();
        openScreen();
    }

    private void openScreen() {
        controller = host.launch();
        screen = controller.get();
        // The cache is touched only after the playlist status reads SAVED.
        host.await(() -> Audio54462_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED);
        // Returns the same instance that AppHost bound, so its state is what the screen sees.
        cache = host.service(AudioCacheService.class);
        uri = screen.getString(R.string.remote_track_url);
        // Registered after launch, so statuses sent during launch are not recorded.
        onBroadcast(AudioCacheService.BROADCAST_STATUS_CHANGE, intent -> statuses.add(intent.getStringExtra(AudioCacheService.EXTRA_STATUS)));
        // The cache service registered first, so it has shown the progress when this hears of it.
        onBroadcast("com.velsafen.ro9ya_char3iya.FileDownloader.broadcast.PROGRESS", intent -> shownProgress =
                shadowOf(host.app.getSystemService(NotificationManager.class)).getNotification(R.id.audio_download_notification));
    }

    private void onBroadcast(String action, Consumer<Intent> handler) {
        IntentFilter filter = new IntentFilter(action);
        // An intent's categories must all be in the filter, so adding CATEGORY_DEFAULT lets
        // broadcasts that carry it match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                handler.accept(intent);
            }
        }, filter);
    }

    @After
    public void stop() {
        // Settling first lets downloads and saves finish or fail while the server is still up.
        host.settle();
        server.stop(0);
    }

    private void download(int group) {
        host.selectRowMenu(screen, 1, group);
        // A status check on the service's item; the work runs on other threads, hence the polling.
        host.await(() -> cache.getCacheItem(uri).status == CacheItem.CacheStatus.DOWNLOADED);
    }

    @Test
    public void downloadFillsTheCacheAndSavesTheMap() throws Exception {
        download(12);
        // The exact order, with no repeats, of the statuses broadcast for one download.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses);
        Notification progress = shownProgress;
        assertEquals("Downloading", progress.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(new File(cache.getCachePath(uri)).getName(), progress.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(SONG.length, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        // The service leaves the foreground once the download ends.
        assertTrue(shadowOf(cache).isForegroundStopped());
        assertTrue(cache.isCached(uri));
        assertArrayEquals(SONG, Files.readAllBytes(new File(cache.getCachePath(uri)).toPath()));
        File saved = host.app.getFileStreamPath("audio_cache.dat");
        // The map is saved asynchronously after the download, so the test waits for the file.
        host.await(saved::exists);
        try (DataInputStream in = new DataInputStream(new java.io.FileInputStream(saved))) {
            assertTrue(AudioCacheMap.read(in).isCached(uri));
        }

        // Asked again, the cached file is only reported: no download holds the service in front.
        Intent again = new Intent(AudioCacheService.ACTION_DOWNLOAD, null, host.app, AudioCacheService.class);
        again.putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
        host.app.startService(again);
        host.idle();
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void saveCacheOnlyIfChangedWaitsForAChange() {
        List<String> saves = new ArrayList<>();
        onBroadcast(AudioCacheService.BROADCAST_SAVED, intent -> saves.add(intent.getStringExtra(AudioCacheService.EXTRA_FILENAME)));
        download(12);
        host.await(() -> saves.size() == 1);
        File saved = host.app.getFileStreamPath("audio_cache.dat");
        // Deleting the file shows whether the next save writes it again.
        saved.delete();
        Intent save = new Intent(AudioCacheService.ACTION_SAVE_CACHE, null, host.app, AudioCacheService.class);
        save.putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true);
        host.app.startService(save);
        host.idle();
        // The saver writes on its own thread: let it finish what it was handed before looking.
        shadowOf((Looper) ReflectionHelpers.getField(host.service(AudioCacheSaver.class), "mServiceLooper")).idle();
        // Nothing changed since the last save, so the file is not written.
        assertFalse(saved.exists());

        // A real change comes after the save in time: let the clock move past it first.
        long checked = System.currentTimeMillis();
        // Waits for the clock to pass this moment, so the change below gets a later time than the
        // check.
        host.await(() -> System.currentTimeMillis() > checked);
        // A status change counts as a change, so the same request now writes the file.
        cache.setItemStatus(uri, CacheItem.CacheStatus.READY);
        host.app.startService(save);
        host.await(saved::exists);
    }

    @Test
    public void downloadAndPlayPlaysTheCachedFileOnceThePlayerHasLoadedTheList() {
        AudioService player = host.service(AudioService.class);
        // The player starts with no playlist, so the play request has to wait until one is loaded.
        player.setPlaylist(null);
        download(11);
        host.await(player::isPlaying);
        assertEquals("Audio54462/playlist_431976_437239_54462", player.getPlaylist().id);
        assertEquals("Remote song", player.getCurrentItem().title);
        // Played from the cached file, not streamed.
        assertFalse(player.isStreaming());
    }

    @Test
    public void cancelStopsASlowDownloadAndLeavesNoFile() {
        slow = true;
        host.selectRowMenu(screen, 1, 12);
        // Waiting for DOWNLOADING makes the cancel hit a download that is running.
        host.await(() -> cache.getCacheItem(uri).status == CacheItem.CacheStatus.DOWNLOADING);
        host.selectRowMenu(screen, 1, 13);
        host.await(() -> cache.getCacheItem(uri).status == CacheItem.CacheStatus.CANCELLED);
        String path = cache.getCachePath(uri);
        assertFalse(new File(path).exists());
        // Neither the final file nor its .part file is left behind.
        assertFalse(new File(path + ".part").exists());
    }

    @Test
    public void htmlIsRefused() {
        contentType = "text/html";
        host.selectRowMenu(screen, 1, 12);
        // A text/html response ends in ERROR, with nothing cached and no file.
        host.await(() -> cache.getCacheItem(uri).status == CacheItem.CacheStatus.ERROR);
        assertFalse(cache.isCached(uri));
        assertFalse(new File(cache.getCachePath(uri)).exists());
    }

    @Test
    public void deleteRemovesTheFileAndSyncDropsAFlagWhoseFileIsGone() throws Exception {
        download(12);
        String path = cache.getCachePath(uri);
        // Cycling the screen through its lifecycle makes it sync with the cache.
        controller.pause().stop().restart().start().resume();
        host.await(() -> screen.findViewById(R.id.recycler) != null);
        host.idle();
        assertTrue(cache.isCached(uri));

        // Deleting needs no network.
        shadowOf(host.app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        host.selectRowMenu(screen, 1, 19);
        host.await(() -> !new File(path).exists() && !cache.isCached(uri));

        // A flag with no file behind it; the next sync must drop it.
        cache.setItemFlag(uri, true);
        controller.pause().stop().restart().start().resume();
        host.await(() -> !cache.isCached(uri));
    }

    @Test
    public void nextStartLoadsTheMapAndMergesTheOldOne() throws Exception {
        download(12);
        host.await(() -> host.app.getFileStreamPath("audio_cache.dat").exists());
        AudioCacheMap old = new AudioCacheMap(null);
        old.setCached("http://127.0.0.1:18080/tracks/old.mp3", true);
        // The old map is written under the other file name that the next start merges and removes.
        try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput("Audio54462_cache.dat", 0))) {
            old.write(out);
        }
        // The first start above found no old map file and noted that; this one has never looked.
        host.app.getSharedPreferences("AudioCacheService", 0).edit().clear().commit();

        // A fresh host resets the singletons, so the next launch loads maps as a new process
        // would.
        host = new AppHost();
        openScreen();
        host.await(() -> cache.hasEntry("http://127.0.0.1:18080/tracks/old.mp3") && cache.isCached(uri));
        // The old map file is removed once it has been merged.
        host.await(() -> !host.app.getFileStreamPath("Audio54462_cache.dat").exists());
    }

    @Test
    public void aMapLoadedWhileAnotherIsCurrentCanBeLoadedAgain() throws Exception {
        try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput("other.dat", 0))) {
            new AudioCacheMap(null).write(out);
        }
        List<String> loaded = new ArrayList<>();
        onBroadcast("com.velsafen.ro9ya_char3iya.AudioCacheLoader.broadcast.LOADED", intent -> loaded.add(intent.getStringExtra(AudioCacheService.EXTRA_FILENAME)));
        Intent load = new Intent(AudioCacheService.ACTION_LOAD_CACHE, null, host.app, AudioCacheService.class);
        load.putExtra(AudioCacheService.EXTRA_FILENAME, "other.dat");
        host.app.startService(load);
        // Each load of the same file broadcasts LOADED, so a second request is not ignored.
        host.await(() -> loaded.size() == 1);
        host.app.startService(load);
        host.await(() -> loaded.size() == 2);
    }

    @Test
    public void downloadForAnotherMapIsRecordedInItsFile() throws Exception {
        // FileDownloader is started directly, with its own target path and a map file that is not
        // the current one.
        Intent start = new Intent(host.app, FileDownloader.class);
        start.putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
        start.putExtra(AudioCacheService.EXTRA_TO_PATH, new File(host.app.getCacheDir(), "other.mp3").getPath());
        start.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, "other.dat");
        start.putExtra("com.velsafen.ro9ya_char3iya.extra.TIMESTAMP", System.currentTimeMillis());
        host.app.startService(start);
        host.await(() -> host.app.getFileStreamPath("other.dat").exists());
        try (DataInputStream in = new DataInputStream(host.app.openFileInput("other.dat"))) {
            AudioCacheMap other = AudioCacheMap.read(in);
            assertTrue(other.isCached(uri));
            // The map records only the file name, not the full target path.
            assertEquals("other.mp3", other.getItem(uri).fileName);
        }
    }
}
