/*
 * Drives the playlist manager service through its intents and reads its answers from local
 * broadcasts. Each load starts the service with a LOAD intent. A receiver registered before every
 * test turns each PLAYLIST_NOT_LOADED, PLAYLIST_LOADED or ERROR broadcast into a string such as
 * "PLAYLIST_NOT_LOADED STALE" and adds it to answers, which the load helper waits on. The tests
 * check how the answer depends on a file's age, presence and content, and that a cancel marks the
 * following load. They also check that a play request sent before the screen opens receives the
 * expanded playlist.
 */
package com.velsafen.ro9ya_char3iya;

import static org.junit.Assert.assertEquals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ManagerTest {
    private static final String PREFIX = "com.velsafen.ro9ya_char3iya.Audio54462.PlaylistManager.";
    private static final String EXTRA = "com.velsafen.ro9ya_char3iya.PlaylistManager.extra.";
    private final AppHost host = new AppHost();
    /**
     * Answers are kept in arrival order, and load reads only the first one added after it starts
     * the service.
     */
    private final List<String> answers = new ArrayList<>();

    @After
    public void settle() {
        host.settle();
    }

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter(PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(PREFIX + "broadcast.PLAYLIST_LOADED");
        filter.addAction(PREFIX + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Cutting PREFIX plus the ten characters of "broadcast." keeps only the action's
                // last word, so a PLAYLIST_LOADED broadcast with no STATUS extra is stored as
                // "PLAYLIST_LOADED null".
                answers.add(intent.getAction().substring(PREFIX.length() + 10) + " " + intent.getStringExtra(EXTRA + "STATUS"));
            }
        }, filter);
    }

    /**
     * Returns the first answer that arrives after this request, so answers already in the list are
     * never returned again. A null maxAge leaves the MAX_AGE_MILLISECS extra out, so the service's
     * own default age applies.
     */
    private String load(String filename, Long maxAge) {
        Intent load = new Intent(PREFIX + "action.LOAD", null, host.app, Audio54462_PlaylistManager.class);
        load.putExtra(EXTRA + "FILENAME", filename);
        if (maxAge != null) {
            load.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        }
        int before = answers.size();
        host.app.startService(load);
        host.await(() -> answers.size() > before);
        return answers.get(before);
    }

    @Test
    public void loadAnswersByTheFilesAgeAndPresence() throws Exception {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("list", "list");
        // A one-track playlist is written through PlaylistFile, so the file has the service's own
        // format before its timestamp is rewritten.
        Playlist playlist = expander.addTracks(new String[]{"a.wav"}, new String[]{"A"}, new String[]{""}, new String[]{"file"}).build();
        try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput("old.json", 0))) {
            new Playlist.PlaylistFile(playlist).write(out);
        }
        JSONObject json = new JSONObject(new String(Files.readAllBytes(host.app.getFileStreamPath("old.json").toPath()), StandardCharsets.UTF_8));
        // 25 * 3600 * 1000 is 90,000,000 ms, so the file claims it was saved 25 hours ago. The
        // default age reports that as STALE, while a max age of 0 still loads it.
        json.put("timestamp", System.currentTimeMillis() - 25 * 3600 * 1000L);
        Files.write(host.app.getFileStreamPath("old.json").toPath(), json.toString().getBytes(StandardCharsets.UTF_8));

        assertEquals("PLAYLIST_NOT_LOADED STALE", load("old.json", null));
        assertEquals("PLAYLIST_LOADED null", load("old.json", 0L));
        assertEquals("A", Audio54462_PlaylistManager.getCurrentPlaylist().getItem(0).title);
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", load("missing.json", 0L));
        // An empty name fails differently from a missing file: the answer is an ERROR broadcast
        // rather than PLAYLIST_NOT_LOADED.
        assertEquals("ERROR ERROR_LOADING", load("", 0L));
        // A cut-off JSON array makes the file exist but fail to parse.
        Files.write(host.app.getFileStreamPath("broken.json").toPath(), "{\"items\": [".getBytes(StandardCharsets.UTF_8));
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", load("broken.json", 0L));

        // CANCEL is sent after every earlier load has answered, and the next load still reports
        // CANCELLED_LOADING.
        host.app.startService(new Intent(PREFIX + "action.CANCEL", null, host.app, Audio54462_PlaylistManager.class));
        assertEquals("ERROR CANCELLED_LOADING", load("old.json", 0L));
    }

    @Test
    public void expandingHandsAWaitingPlayerTheExpandedList() {
        // The service gets its play request before the screen is launched, and its request names
        // the asset folder's playlist. Three items when it plays show that the playlist the launch
        // expanded reached it.
        AudioService player = host.service(AudioService.class);
        Intent play = new Intent(player.getPlayAction(), null, host.app, AudioService.class);
        play.putExtra("com.velsafen.ro9ya_char3iya.extra.PLAYLIST_ID", "Audio54462/playlist_431976_437239_54462");
        play.putExtra("com.velsafen.ro9ya_char3iya.extra.TRACK_INDEX", 0);
        host.app.startService(play);
        host.launch();
        host.await(player::isPlaying);
        assertEquals("Chime", player.getCurrentItem().title);
        assertEquals(3, player.getPlaylist().size());
    }
}
