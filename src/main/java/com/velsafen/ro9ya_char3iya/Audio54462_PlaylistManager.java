/*
 * An IntentService that loads, expands and saves playlists on its worker thread, one queued intent
 * at a time, and reports every outcome through local broadcasts. A static current playlist links
 * the actions: LOAD sets it, EXPAND builds a larger playlist from four string-array resources plus
 * the current settings and replaces it, and SAVE writes it to private app storage. Each status
 * change is also written to SharedPreferences, so other components can query progress through the
 * static helpers without binding. CANCEL is handled in onStartCommand on the main thread, where it
 * marks the in-flight reader or expander as cancelled so the worker notices.
 */
package com.velsafen.ro9ya_char3iya;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio54462_PlaylistManager extends IntentService {
  /**
   * Last status set by this instance. The static queries read the copy setStatus writes to
   * SharedPreferences, not this field.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Reader or writer of the current operation. It is kept in a field so onStartCommand and
   * onDestroy can mark it cancelled from the main thread.
   */
  private volatile Playlist.PlaylistFile playlistFile;
  private volatile Playlist.PlaylistExpander expander;
  private LocalBroadcastManager broadcastManager;
  /**
   * Set only by a CANCEL intent. It then stays true for the life of this service instance, so
   * later LOAD and EXPAND intents in the same instance also see it.
   */
  private volatile boolean cancelled;
  /**
   * Static, so it is shared by every instance and outlives the service. It is replaced by a
   * successful LOAD or EXPAND and read by SAVE and EXPAND.
   */
  private static Playlist currentPlaylist;
  /**
   * Returns a playlist only when the read finished without failure or cancellation and the file is
   * fresh; otherwise it returns null. In that case NOT_FOUND, STALE or ERROR_LOADING is set, but a
   * cancelled or FAILED read leaves the caller's LOADING status in place. The listener is told
   * before the caller stores the result as current.
   */
  private Playlist loadPlaylist(String aFilename, long aMaxAgeMillis)
  {
    Playlist bReturn = null;
    if ((this.playlistFile = new Playlist.PlaylistFile()) != null) {
      try {
        long t = System.currentTimeMillis();
        this.playlistFile.read(this, aFilename);
        if ((!this.playlistFile.isCancelled()) && (this.playlistFile.state != Playlist.PlaylistFile.State.FAILED)) {
          // Age is measured from the time taken before the read began, so the read's own duration
          // does not count.
          long ageMillis = t - this.playlistFile.timestampMillis;
          // A max age of 0 or less disables the check. A timestamp in the future counts as stale.
          // Example: with the default of one day, a file written 25 h ago is stale.
          if ((aMaxAgeMillis <= 0L) || ((ageMillis >= 0L) && (ageMillis <= aMaxAgeMillis))) {
            bReturn = new Playlist(this.playlistFile, this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(bReturn);
          } else {
            setStatus(PlaylistStatus.STALE);
          }
        }
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return bReturn;
  }
  /**
   * Writes through openFileOutput in MODE_PRIVATE, which replaces any existing file of that name.
   * It ends with either SAVED plus a PLAYLIST_SAVED broadcast, or ERROR_SAVING plus an ERROR
   * broadcast. A null or empty filename fails before any file is opened.
   */
  private void savePlaylist(Playlist aPlaylist, String aFilename) {
    if ((aPlaylist == null) || (aFilename == null) || ("".equals(aFilename))) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(aFilename, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    this.playlistFile = new Playlist.PlaylistFile(aPlaylist);
    if (this.playlistFile == null) {
      return;
    }
    try
    {
      this.playlistFile.state = Playlist.PlaylistFile.State.RUNNING;

      // The inner catch marks the writer FAILED and rethrows, so the outer catch does the
      // reporting. The nested finally closes the stream even if flush throws; a failure there also
      // reaches the outer catch.
      DataOutputStream os = null;
      try {
        os = new DataOutputStream(new BufferedOutputStream(openFileOutput(aFilename, Context.MODE_PRIVATE)));

        this.playlistFile.write(os);
        this.playlistFile.state = Playlist.PlaylistFile.State.FINISHED;
      } catch (IOException e) {
        this.playlistFile.state = Playlist.PlaylistFile.State.FAILED;
        throw e;
      } finally {
        if (os != null) {
          try {
            os.flush();
          } finally {
            os.close();
          }
        }
      }
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(aFilename, null);
      return;
    }
    setStatus(PlaylistStatus.SAVED);

    Intent broadcast = new Intent();
    broadcast.setAction("com.velsafen.ro9ya_char3iya.Audio54462.PlaylistManager.broadcast.PLAYLIST_SAVED");
    broadcast.addCategory("android.intent.category.DEFAULT");

    broadcast.putExtra("com.velsafen.ro9ya_char3iya.PlaylistManager.extra.FILENAME", aFilename);

    this.broadcastManager.sendBroadcast(broadcast);
  }
  /**
   * commit() writes synchronously on the worker thread, so a readStatus call made right after sees
   * the new value. Only the latest status is kept.
   */
  private void setStatus(PlaylistStatus aStatus) {
    this.status = aStatus;
    SharedPreferences prefs = getSharedPreferences("com.velsafen.ro9ya_char3iya.Audio54462.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("STATUS", aStatus.name());
        editor.commit();
      }
    }
  }
  /**
   * The broadcast carries the status name as its reason, so setStatus must run before this call.
   */
  private void broadcastError(String aFilename, String aPlaylistId) {
    Intent broadcast = new Intent();
    broadcast.setAction("com.velsafen.ro9ya_char3iya.Audio54462.PlaylistManager.broadcast.ERROR");
    broadcast.addCategory("android.intent.category.DEFAULT");

    broadcast.putExtra("com.velsafen.ro9ya_char3iya.PlaylistManager.extra.STATUS", this.status.name());
    if (aFilename != null) {
      broadcast.putExtra("com.velsafen.ro9ya_char3iya.PlaylistManager.extra.FILENAME", aFilename);
    }

    if (aPlaylistId != null) {
      broadcast.putExtra("com.velsafen.ro9ya_char3iya.PlaylistManager.extra.PLAYLIST_ID", aPlaylistId);
    }

    this.broadcastManager.sendBroadcast(broadcast);
  }
  /**
   * Returns UNKNOWN when no status was ever written. valueOf throws if the stored name matches no
   * constant.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus rStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = contextWrapper.getSharedPreferences("com.velsafen.ro9ya_char3iya.Audio54462.PlaylistManager", Context.MODE_PRIVATE);
    if ((prefs != null) && (prefs.contains("STATUS"))) {
      rStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    return rStatus;
  }
  /**
   * A max age of 0 disables the staleness check in loadPlaylist. Intents built elsewhere without
   * this extra get the one-day default.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent("com.velsafen.ro9ya_char3iya.Audio54462.PlaylistManager.action.LOAD", null, context, Audio54462_PlaylistManager.class);

    intent.putExtra("com.velsafen.ro9ya_char3iya.PlaylistManager.extra.FILENAME", filename);

    intent.putExtra("com.velsafen.ro9ya_char3iya.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

    return intent;
  }
  public static String getActionPrefix()
  {
    return "com.velsafen.ro9ya_char3iya.Audio54462.PlaylistManager.";
  }

  /**
   * Plain static access with no locking, while the worker thread also reads and writes this field.
   */
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  /**
   * These helpers read the persisted status, so they reflect the last value written by any
   * instance, even after the service has stopped.
   */
  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus s = readStatus(contextWrapper);
    return (s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING);
  }
  static boolean isExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus s = readStatus(contextWrapper);
    return s == PlaylistStatus.EXPANDING;
  }
  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus s = readStatus(contextWrapper);
    return (s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING);
  }

  public Audio54462_PlaylistManager()
  {
    super("Audio54462_PlaylistManager");
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Every broadcast path uses this manager, so broadcasts can only be sent after onCreate.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A read in progress is marked cancelled, but not while saving, so a save in progress is not
    // marked cancelled.
    if ((this.status != PlaylistStatus.SAVING) && (this.playlistFile != null) && ((this.playlistFile.state == Playlist.PlaylistFile.State.PENDING) || (this.playlistFile.state == Playlist.PlaylistFile.State.RUNNING))) {
      this.playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
    }

    if ((this.expander != null) && ((this.expander.state == Playlist.PlaylistExpander.State.PENDING) || (this.expander.state == Playlist.PlaylistExpander.State.RUNNING))) {
      this.expander.cancel();
    }

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    // IntentService calls this on one worker thread, one intent at a time in arrival order.
    if (intent != null) {
      String action = intent.getAction();

      if ("com.velsafen.ro9ya_char3iya.Audio54462.PlaylistManager.action.LOAD".equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.velsafen.ro9ya_char3iya.PlaylistManager.extra.FILENAME");

        long maxAgeMillis = intent.getLongExtra("com.velsafen.ro9ya_char3iya.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

        if ((filename == null) || ("".equals(filename))) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
        else {
          Playlist bPlaylist = loadPlaylist(filename, maxAgeMillis);
          // Cancellation wins over any result. An expander left from an earlier EXPAND in this
          // instance also counts.
          if ((this.cancelled) || ((this.playlistFile != null) && (this.playlistFile.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (bPlaylist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction("com.velsafen.ro9ya_char3iya.Audio54462.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcast.addCategory("android.intent.category.DEFAULT");
            // The result becomes current before its id is read for the broadcast.
            currentPlaylist = bPlaylist;
            broadcast.putExtra("com.velsafen.ro9ya_char3iya.PlaylistManager.extra.FILENAME", filename);
            broadcast.putExtra("com.velsafen.ro9ya_char3iya.PlaylistManager.extra.PLAYLIST_ID", currentPlaylist.id);

            this.broadcastManager.sendBroadcast(broadcast);
          } else {
            // Sent for NOT_FOUND, STALE and ERROR_LOADING, among others; the STATUS extra says
            // which one.
            Intent broadcast = new Intent();
            broadcast.setAction("com.velsafen.ro9ya_char3iya.Audio54462.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcast.addCategory("android.intent.category.DEFAULT");

            broadcast.putExtra("com.velsafen.ro9ya_char3iya.PlaylistManager.extra.STATUS", this.status.name());
            broadcast.putExtra("com.velsafen.ro9ya_char3iya.PlaylistManager.extra.FILENAME", filename);

            this.broadcastManager.sendBroadcast(broadcast);
          }
        }
      }
      else
      {
        String aPlaylistId;
        if ("com.velsafen.ro9ya_char3iya.Audio54462.PlaylistManager.action.EXPAND".equals(action)) {
          setStatus(PlaylistStatus.EXPANDING);
          if (currentPlaylist != null) {
            aPlaylistId = currentPlaylist.id;

            // Each id names a string-array resource and defaults to 0 when the extra is absent.
            int filesResId = intent.getIntExtra("com.velsafen.ro9ya_char3iya.PlaylistManager.extra.FILES_RES_ID", 0);

            int titlesResId = intent.getIntExtra("com.velsafen.ro9ya_char3iya.PlaylistManager.extra.TITLES_RES_ID", 0);

            int descriptionsResId = intent.getIntExtra("com.velsafen.ro9ya_char3iya.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);

            int trackTypesResId = intent.getIntExtra("com.velsafen.ro9ya_char3iya.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

            String filename = intent.getStringExtra("com.velsafen.ro9ya_char3iya.PlaylistManager.extra.FILENAME");

            // A null filename passes this check; savePlaylist then rejects it with ERROR_SAVING.
            boolean saveAfterExpanding = (!"".equals(filename)) && (intent.getBooleanExtra("com.velsafen.ro9ya_char3iya.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

            Playlist bPlaylist = null;
            if (this.cancelled) {
              setStatus(PlaylistStatus.CANCELLED_EXPANDING);
              broadcastError(null, currentPlaylist.id);
            } else if (currentPlaylist != null) {
              Resources resources = getResources();
              if (resources != null)
              {
                // The new expander takes the id and name, then copies the playback settings, so
                // the expanded playlist keeps them.
                this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);

                if (this.expander != null) {
                  String[] files = resources.getStringArray(filesResId);
                  String[] titles = resources.getStringArray(titlesResId);
                  String[] descriptions = resources.getStringArray(descriptionsResId);
                  String[] trackTypes = resources.getStringArray(trackTypesResId);

                  this.expander.repeatMode = currentPlaylist.repeatMode;
                  this.expander.autoPlay = currentPlaylist.autoPlay;
                  this.expander.shuffleMode = currentPlaylist.shuffleMode;
                  this.expander.startIndex = currentPlaylist.startIndex;

                  bPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                }
              }

            }

            // Checked after the build, so a CANCEL that arrives during addTracks discards the
            // result.
            if ((this.expander != null) && (this.expander.isCancelled())) {
              setStatus(PlaylistStatus.CANCELLED_EXPANDING);
              broadcastError(null, aPlaylistId);
            } else if (bPlaylist != null) {
              setStatus(PlaylistStatus.EXPANDED);
              // The listener receives the expanded playlist. currentPlaylist is replaced afterwards.
              AudioService.onPlaylistExpanded(bPlaylist);
              Intent broadcast = new Intent();
              broadcast.setAction("com.velsafen.ro9ya_char3iya.Audio54462.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              broadcast.addCategory("android.intent.category.DEFAULT");
              currentPlaylist = bPlaylist;
              broadcast.putExtra("com.velsafen.ro9ya_char3iya.PlaylistManager.extra.PLAYLIST_ID", currentPlaylist.id);

              this.broadcastManager.sendBroadcast(broadcast);
              // Saving runs only after the EXPANDED broadcast, so its SAVING status replaces
              // EXPANDED.
              if (saveAfterExpanding) {
                savePlaylist(bPlaylist, filename);
              }
            }
            else {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, aPlaylistId);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
          }
        } else if ("com.velsafen.ro9ya_char3iya.Audio54462.PlaylistManager.action.SAVE".equals(action)) {
          setStatus(PlaylistStatus.SAVING);
          // Saves whatever playlist is current; with none loaded, this ends in ERROR_SAVING.
          savePlaylist(currentPlaylist, intent.getStringExtra("com.velsafen.ro9ya_char3iya.PlaylistManager.extra.FILENAME"));
        }
        else if ("com.velsafen.ro9ya_char3iya.Audio54462.PlaylistManager.action.CANCEL".equals(action));
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Runs on the main thread before the intent is queued, so it can reach an operation already
    // running on the worker. stopSelf leads to onDestroy, and the CANCEL intent is still passed to
    // the superclass.
    if ((intent != null) && ("com.velsafen.ro9ya_char3iya.Audio54462.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
      this.cancelled = true;
      if (this.playlistFile != null) {
        this.playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      stopSelf();
    }

    return super.onStartCommand(intent, flags, startId);
  }
}
