/*
 * Drives one MediaPlayer from start commands and from its own callbacks, all on the main thread. A
 * PLAY for a playlist not yet held is parked in pendingPlaylistId and pendingTrackIndex until
 * onPlaylistLoaded or onPlaylistExpanded reaches the running instance through a weak reference.
 * play picks the data source and prepares asynchronously, and onPrepared starts playback.
 * Completion moves the playlist on, and errors go to fail, which may retry before stopping. Every
 * state change is copied into the playlist's playerState and broadcast locally, along with track,
 * text, position and error events.
 */
package com.velsafen.ro9ya_char3iya;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Plays the tracks of a playlist with a MediaPlayer: an asset from the playlist's folder, a
 * downloaded track from its cache file, any other track streamed from its address. It reports
 * what it does through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {

    /**
     * Preparing lasts from setDataSource until onPrepared. Only Playing and Paused have a player
     * that can report position and duration.
     */
    public enum State { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PREFIX = "com.velsafen.ro9ya_char3iya.audio.action.";
    private static final String EXTRA_PREFIX = "com.velsafen.ro9ya_char3iya.extra.";
    private static final String BROADCAST_PREFIX = "com.velsafen.ro9ya_char3iya.broadcast.";
    /** The cache map the screen selects, which holds the downloaded tracks. */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    /** How often a track that failed is tried again before the player gives up. */
    private static final int MAX_RETRIES = 1;

    /**
     * A weak reference lets the static callbacks reach the instance without keeping a destroyed
     * service alive. onCreate sets it, and onDestroy clears it only if it still points to this
     * instance.
     */
    private static WeakReference<AudioService> running = new WeakReference<AudioService>(null);

    /** Tries made again since the listener last chose a track; callers reset it to 0. */
    public int retryCount;
    /** Whether playback resumes by itself once audio focus comes back after a short loss. */
    private boolean autoResume;
    private Playlist playlist;
    private MediaPlayer player;
    private State state = State.Stopped;
    private AudioItem currentItem;
    /**
     * Set in play: false for assets and existing cache files, true when the address itself is
     * given to the player.
     */
    private boolean streaming;
    /**
     * Set by a PLAY whose playlist is not held yet. It is cleared once the track plays or when the
     * load intent turns out to be cancelled.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        running = new WeakReference<AudioService>(this);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (running.get() == this) {
            running.clear();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
            int trackIndex = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
            // A null playlist id plays from the playlist already held. For example, id "b" while
            // holding "a" parks the request and asks for "b" to be loaded.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // The playlist is not at hand: ask the playlist manager for it and play once loaded.
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
                pendingPlaylistId = playlistId;
                pendingTrackIndex = trackIndex;
                if (loadIntent != null) {
                    try {
                        // The sender of this intent loads the playlist, and playback then starts
                        // from playPending.
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        // A cancelled intent drops the request, so a later load of that playlist
                        // does not start playback.
                        pendingPlaylistId = null;
                    }
                }
            } else {
                play(trackIndex);
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action)) {
            // Nothing plays when the playlist's move method returns false.
            if (playlist != null && playlist.moveToPrevious()) {
                play(playlist.getCurrentIndex());
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null && playlist.moveToNext(Playlist.AdvanceTrigger.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        }
        // With START_NOT_STICKY, a killed service is not recreated until a new start command
        // arrives.
        return START_NOT_STICKY;
    }

    public String getPlayAction() { return ACTION_PREFIX + "PLAY"; }

    public String getPauseAction() { return ACTION_PREFIX + "PAUSE"; }

    public String getStopAction() { return ACTION_PREFIX + "STOP"; }

    public String getPreviousAction() { return ACTION_PREFIX + "PREVIOUS"; }

    public String getNextAction() { return ACTION_PREFIX + "NEXT"; }

    /** Called by the playlist manager when it has loaded a playlist. */
    public static void onPlaylistLoaded(Playlist playlist) {
        AudioService service = running.get();
        if (service != null) {
            service.playPending(playlist);
        }
    }

    /** Called by the playlist manager when it has expanded a playlist. */
    public static void onPlaylistExpanded(Playlist playlist) {
        AudioService service = running.get();
        if (service != null) {
            service.playPending(playlist);
        }
    }

    private void playPending(final Playlist loaded) {
        // The manager calls from its worker thread: the player is driven on the main thread.
        new android.os.Handler(getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // A playlist other than the parked one, or one whose parked index is not valid, is
                // ignored and the request stays parked.
                if (loaded != null && pendingPlaylistId != null && pendingPlaylistId.equals(loaded.id)
                        && loaded.isValidIndex(pendingTrackIndex)) {
                    playlist = loaded;
                    int index = pendingTrackIndex;
                    // The request is cleared before play, so a second load callback for the same
                    // playlist does not restart the track.
                    pendingPlaylistId = null;
                    pendingTrackIndex = -1;
                    play(index);
                }
            }
        });
    }

    public Playlist getPlaylist() { return playlist; }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // A new playlist gets the current state at once, so it matches even before the next
            // change.
            playlist.playerState = state;
        }
    }

    public void setAutoResume(boolean autoResume) { this.autoResume = autoResume; }

    public void setRepeatMode(Playlist.Repeat repeat) {
        if (playlist != null) {
            playlist.repeatMode = repeat;
        }
    }

    public Playlist.Repeat getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.Repeat.OFF;
    }

    public Playlist.Mode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.Mode.SEQUENTIAL;
    }

    public State getState() { return state; }

    public boolean isPlaying() { return state == State.Playing; }

    public boolean isPaused() { return state == State.Paused; }

    public boolean isStopped() { return state == State.Stopped; }

    public boolean isPrepared() { return state == State.Playing || state == State.Paused; }

    /** Whether the current track comes from the network rather than a file. */
    public boolean isStreaming() { return streaming; }

    public AudioItem getCurrentItem() { return currentItem; }

    /**
     * Gives -1 while preparing or stopped, when there is no prepared player to ask.
     */
    public int getCurrentPosition() { return isPrepared() ? player.getCurrentPosition() : -1; }

    public int getDuration() { return isPrepared() ? player.getDuration() : -1; }

    public String getNowPlayingText() {
        return currentItem != null ? currentItem.title : getString(R.string.no_track);
    }

    public void seekTo(int position) {
        if (isPrepared()) {
            player.seekTo(position);
            // Listeners learn the seek target at once, before the player has reached it.
            Intent intent = broadcast("POSITION_CHANGED");
            intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", position);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /** Plays the track at the index, or resumes it when it is the paused current track. */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        // An invalid index falls back to the current index, or else 0. For example, -1 from a PLAY
        // without TRACK_INDEX plays the current track.
        if (!playlist.isValidIndex(index)) {
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        // Resuming keeps the prepared player, and only a different track or a non-paused state
        // rebuilds it. Tracks match by isSame, so spaces or a trailing slash in the uri make no
        // difference.
        if (state == State.Paused && AudioItem.isSame(item, currentItem)) {
            player.start();
            setState(State.Playing);
            return;
        }
        releasePlayer();
        // Audio focus is requested for every new track, and focus changes then reach
        // onAudioFocusChange.
        currentItem = item;
        ((AudioManager) getSystemService(AUDIO_SERVICE)).requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILENAME);
            // A cache record counts only when it is marked cached and, as checked below, its file
            // still exists. Otherwise the track streams from its address.
            String cachedPath = cache != null && cache.isCached(item.uri) ? cache.getPath(item.uri) : null;
            streaming = false;
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Asset paths are relative to the playlist's folder: folder "music" and uri
                // "a.mp3" open music/a.mp3. A null or empty folder uses the uri as it is.
                AssetFileDescriptor fd = getAssets().openFd(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // setDataSource with a FileDescriptor lets the caller close the descriptor once
                // the call returns.
                fd.close();
            } else if (cachedPath != null && new File(cachedPath).exists()) {
                player.setDataSource(cachedPath);
            } else {
                streaming = true;
                player.setDataSource(item.uri);
            }
            // Preparing and the change broadcasts go out before prepareAsync, so onPrepared always
            // comes after them.
            setState(State.Preparing);
            broadcastManager.sendBroadcast(broadcast("TRACK_CHANGED"));
            Intent text = broadcast("NOW_PLAYING_TEXT_CHANGED");
            text.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getNowPlayingText());
            broadcastManager.sendBroadcast(text);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Failures of openFd, setDataSource or the broadcasts all go to fail, which may call
            // play again.
            fail(item);
        }
    }

    private void pause() {
        if (state == State.Playing) {
            // Only a playing track pauses; one that is still preparing keeps going.
            player.pause();
            setState(State.Paused);
        }
    }

    private void stop() {
        // Besides releasing the player, stop gives up audio focus, which fail's own release does
        // not.
        releasePlayer();
        ((AudioManager) getSystemService(AUDIO_SERVICE)).abandonAudioFocus(this);
        setState(State.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = broadcast("STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
        intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", 0);
        broadcastManager.sendBroadcast(intent);
    }

    private Intent broadcast(String name) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /** Tries the track again while retries are left, else stops and reports the error. */
    private void fail(AudioItem item) {
        releasePlayer();
        // The state is set directly, so no STATE_CHANGED goes out for the failed try.
        state = State.Stopped;
        // With MAX_RETRIES at 1, a track gets one more try. The next failure stops playback and
        // broadcasts ERROR with the track's title. retryCount is only ever raised here, so once it
        // reaches 1 no later track is retried until a caller sets it back to 0.
        if (retryCount < MAX_RETRIES) {
            retryCount++;
            play(playlist.getCurrentIndex());
            return;
        }
        stop();
        Intent intent = broadcast("ERROR");
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", getString(R.string.error_playing_track, item.title));
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Callbacks from a player that has since been released and replaced are ignored.
        if (mediaPlayer == player) {
            player.start();
            setState(State.Playing);
        }
    }

    /** A track that ended moves the playlist on by its shuffle order and repeat mode. */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (mediaPlayer != player) {
            return;
        }
        if (playlist != null && playlist.moveToNext(Playlist.AdvanceTrigger.TRACK_ENDED)) {
            AudioItem next = playlist.getCurrentItem();
            // The same item object means the playlist stayed on this track, so the player rewinds
            // and starts again instead of being rebuilt.
            if (next == currentItem) {
                player.seekTo(0);
                player.start();
                setState(State.Playing);
            } else {
                play(playlist.getCurrentIndex());
            }
        } else {
            // With no next track, playback stops and audio focus is given up.
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        if (mediaPlayer == player && currentItem != null) {
            fail(currentItem);
        }
        // Returning true marks the error as handled, so the player does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // A short loss pauses and sets autoResume. Gaining focus back then resumes through play,
        // which reuses the paused player.
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT && isPlaying()) {
            pause();
            autoResume = true;
        } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN && autoResume && isPaused()) {
            autoResume = false;
            play(playlist.getCurrentIndex());
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            // A permanent loss pauses without resuming later. Other focus changes, such as a loss
            // that allows ducking, are ignored.
            autoResume = false;
            pause();
        }
    }
}
