/*
 * A playlist screen that plays audio through a bound playback service and tracks downloads through
 * a bound audio cache service. onCreate builds the playlist from resource arrays, or asks the
 * playlist manager service to load or expand a saved JSON copy. Broadcasts from that manager
 * replace the playlist and push it into the player service, while broadcasts from the player drive
 * the seek bar, times, title and play/pause buttons. onStart binds both services and registers
 * three local receivers, and onStop undoes all of it; audioService and audioCacheService stay null
 * until their connections report in, so nearly every method checks them first. Shuffle and repeat
 * modes live in a shared preferences file and are reread whenever a decision needs them, and a
 * background CacheSyncTask reconciles cache entries with files on storage.
 */
package com.velsafen.ro9ya_char3iya;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity is its own click listener for the transport buttons and its own item-click and
 * context-menu listener for the track adapter; refreshPlaylistView passes this instance to the
 * adapter in all three roles.
 */
public class Audio54462 extends AndromoActivity implements View.OnClickListener, AudioTrackAdapter.OnItemClickListener, AudioTrackAdapter.OnCreateItemContextMenuListener {
   private static boolean enabled = true;
   /**
    * Shared helper that answers isParentReachable for this screen, called with the "material"
    * style name.
    */
   private static AndromoActivity.ParentNavigator activityHelper = new AndromoActivity.ParentNavigator();
   private int toolbarColor;
   /**
    * Last text written to the title view through setTrackTitle, kept even when the view is
    * missing. It is saved as "StatusText", written back to the view in onCreate, and compared with
    * the no_track string to decide whether the title may be replaced.
    */
   private String statusText;
   /**
    * Set only by playerConnection once the binder arrives and cleared in onDestroy; until then
    * every use is guarded by a null check.
    */
   private AudioService audioService;
   private Audio54462.AudioServiceReceiver audioServiceReceiver;
   /**
    * True between onServiceConnected and onStop or a disconnect.
    */
   private boolean serviceBound;
   /**
    * Set just before bindService so a second onStart or playTrack does not bind again while the
    * first request is still pending. onStop unbinds when either this flag or serviceBound is set.
    */
   private boolean bindRequested;
   /**
    * Holds the boolean returned by bindService in onStart and is set again when the cache
    * connection reports in, so onStop knows it has a binding to release.
    */
   private boolean cacheServiceBound;
   private AudioCacheService audioCacheService;
   private Audio54462.SetRingtoneReceiver setRingtoneReceiver;
   private Audio54462.PlaylistManagerReceiver playlistManagerReceiver;
   private LocalBroadcastManager broadcastManager;
   /**
    * At most one sync runs at a time: startCacheSync only creates a task while this is null, and
    * only onStop cancels it and sets it back to null, so one sync runs per start cycle.
    */
   private Audio54462.CacheSyncTask cacheSyncTask;
   private View trackInfoView;
   /**
    * Scroll offset of the info dialog's scroll view, captured in onSaveInstanceState and reapplied
    * by a posted scrollTo in onPrepareDialog.
    */
   int trackInfoScrollY;
   /**
    * Texts shown by the track info dialog (id 2). They are filled by showTrackInfo or the metadata
    * listener, saved under matching keys and restored in onCreate, so the dialog survives a
    * configuration change.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * The item whose info is being fetched for the progress dialog (id 3). Non-null means a fetch
    * is in progress; it is saved as "GettingTrackInfo" and makes onCreate load the playlist with a
    * zero max age.
    */
   AudioItem trackInfoItem;
   /**
    * The running info fetch, kept so cancelling the progress dialog or destroying the activity can
    * cancel it.
    */
   MetadataTask trackInfoTask;
   /**
    * Compared by isTrackChanged with a live stream's URI: when the two are equal the info dialog
    * opens with an empty Track instead of starting a download. Saved and restored under
    * "LastBad7Html".
    */
   volatile String lastBadHtml;
   /**
    * True when the playlist comes through the playlist manager (load, expand, save) rather than
    * being built directly from resources.
    */
   private boolean playlistExpandable;
   /**
    * When set, track 0 is played as soon as both the playlist and the player service are present,
    * unless autoPlayTrack asks for a specific track first.
    */
   private boolean resumePending;
   private boolean pausedForConfigChange;
   protected RecyclerView playlistView;
   protected LinearLayoutManager layoutManager;
   /**
    * The options-menu refresh item, or null before the menu exists or when refreshRequired is
    * false; showRefreshAction needs it to show the spinner.
    */
   private MenuItem refreshMenuItem;
   /**
    * Records that the refresh spinner was requested before the menu item existed;
    * onCreateOptionsMenu applies it once the item is found.
    */
   private boolean refreshPending;
   /**
    * Whether the options menu keeps its refresh item; set for playlists served by the playlist
    * manager.
    */
   private boolean refreshRequired;
   /**
    * True while the track info dialog is, or should be, on screen; its buttons and cancel clear
    * it, and onPrepareDialog fills the views only while it is set.
    */
   boolean showingTrackInfo;
   private Playlist playlist;
   private CacheEventListener cacheLoader;
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView trackTitleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   /**
    * Index of this class in the activity_000_classes array, or -1 when absent; the share actions
    * use it to fetch a fallback title.
    */
   int activityIndex = -1;
   /**
    * Menu type (1, 2 or 3) of a ringtone, notification or alarm request that is waiting on a
    * permission screen, or -1 when nothing is waiting.
    */
   private int pendingRequestCode = -1;
   /**
    * Playlist position belonging to pendingRequestCode, or -1.
    */
   private int pendingSoundPosition = -1;
   private PlayerType playerType;
   /**
    * One Toast reused by showToast so quick repeated messages replace each other instead of
    * queuing up.
    */
   private Toast toast = null;
   /**
    * Tint for active controls and for shuffle/repeat when they are on; idleColor is the tint for
    * shuffle/repeat when off. applyToolbarTheme recomputes both from the theme.
    */
   private int playColor;
   private int idleColor;
   /**
    * Next visibility for the current-time view during blinking; each blink tick flips it.
    */
   private boolean timeBlinkOn;
   /**
    * Switches that decide which context-menu entries appear and whether their handlers act.
    */
   private boolean ringtoneAllowed;
   private boolean notificationSoundAllowed;
   private boolean alarmSoundAllowed;
   private boolean shareAllowed;
   /**
    * When false, onCreateOptionsMenu removes the share item instead of pinning it to the toolbar.
    */
   private boolean shareMenuShown;
   /**
    * Created in the constructor, on the thread that builds the activity, so runnables posted to it
    * touch the views from that thread.
    */
   private final Handler handler;
   private int rotation;
   /**
    * Track index from the launching intent's "AutoPlayTrack" extra, played once the service and
    * playlist are ready and then reset to -1.
    */
   private int autoPlayTrack;
   /**
    * Built once in the constructor so the same object is handed to bindService and later to
    * unbindService.
    */
   private ServiceConnection playerConnection;
   private ServiceConnection cacheConnection;
   private Blinker progressBlinker;
   private Runnable progressUpdater;

   /**
    * Sets the default colours, permissions and player type and builds the connection and timer
    * objects that live as long as the activity.
    */
   public Audio54462() {
      this.playerType = PlayerType.STREAM;
      this.playColor = -536870913;
      this.idleColor = -536870913;
      this.timeBlinkOn = false;
      this.ringtoneAllowed = true;
      this.notificationSoundAllowed = true;
      this.alarmSoundAllowed = true;
      this.shareAllowed = true;
      this.shareMenuShown = true;
      this.handler = new Handler();
      this.rotation = -1;
      this.autoPlayTrack = -1;
      this.playerConnection = new ServiceConnection() {
         // Runs once the player service has bound; it shares the playlist with the service and
         // applies any pending auto-play.
         @Override
         public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service instance; if that reference yields
            // null, audioService stays null and the later null checks skip the playlist work.
            Audio54462.this.audioService = (AudioService)((LocalBinder)binder).serviceReference.get();
            Audio54462.this.serviceBound = true;
            Audio54462.this.refreshPlaybackUi();
            // A service already paused on this playlist makes the current time blink right away,
            // as the Paused broadcast would.
            if (Audio54462.this.audioService != null && Audio54462.this.isServicePlayingThis() && Audio54462.this.audioService.getState() == AudioService.State.Paused) {
               Audio54462.this.startBlinking();
            }

            if (Audio54462.this.playlist != null && Audio54462.this.audioService != null) {
               Playlist servicePlaylist = Audio54462.this.audioService.getPlaylist();
               // A service with a non-empty playlist that matches ours is adopted as is, so both
               // sides share one instance with its current index and state. A service with a
               // non-matching playlist is left alone, and a service with no or an empty playlist
               // receives ours.
               if (servicePlaylist != null && servicePlaylist.size() != 0) {
                  if (Audio54462.this.playlist.matches(servicePlaylist)) {
                     Audio54462.this.playlist = servicePlaylist;
                     Audio54462.this.audioService.retryCount = 0;
                     // The retry count and auto-resume flag on the service are reset whenever this
                     // screen hands it a playlist, here and in the other hand-over spots.
                     Audio54462.this.audioService.setAutoResume(false);
                     AudioTrackAdapter adapter = (AudioTrackAdapter)Audio54462.this.playlistView.getAdapter();
                     if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                     }
                  }
               } else {
                  Audio54462.this.audioService.setPlaylist(Audio54462.this.playlist);
                  Audio54462.this.audioService.retryCount = 0;
                  Audio54462.this.audioService.setAutoResume(false);
               }

               // An explicit auto-play track wins over resumePending, and both are cleared after
               // use so a later reconnect does not start playback again.
               if (Audio54462.this.autoPlayTrack >= 0) {
                  Audio54462.this.playTrack(Audio54462.this.autoPlayTrack);
                  Audio54462.this.autoPlayTrack = -1;
                  Audio54462.this.resumePending = false;
               } else if (Audio54462.this.resumePending) {
                  Audio54462.this.playTrack(0);
                  Audio54462.this.resumePending = false;
               }
            }

            // Icons are drawn from the saved preferences rather than from either playlist, since
            // the preferences are where setShuffleMode and setRepeatMode store the choice.
            Audio54462.this.updateShuffleIcon(Audio54462.this.getSavedShuffleMode());
            Audio54462.this.updateRepeatIcon(Audio54462.this.getSavedRepeatMode());
            // The sync needs both services, so whichever connection reports last is the call that
            // actually starts it.
            Audio54462.this.startCacheSync();
         }

         @Override
         public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            Audio54462.this.serviceBound = false;
         }
      };
      this.cacheConnection = new ServiceConnection() {
         @Override
         public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio54462.this.audioCacheService = (AudioCacheService)((LocalBinder)binder).serviceReference.get();
            Audio54462.this.cacheServiceBound = true;
            AudioCacheService cacheService= Audio54462.this.audioCacheService;
            // "audio_cache.dat" becomes the selected cache. With no map loaded it is selected with
            // false; with a different named file loaded, that file is registered and saved first
            // and then this one selected with false; with a map but no current name it is selected
            // with true.
            String cacheName = "audio_cache.dat";
            if(cacheName.length() > 0) {
               if(cacheService.cacheMap != null) {
                  if(!cacheName.equals(cacheService.currentFileName)) {
                     if(cacheService.currentFileName != null && cacheService.currentFileName.length() > 0) {
                        AudioCacheService.registerCache(cacheService.currentFileName, cacheService.cacheMap);
                        cacheService.saveCache(cacheService.currentFileName);
                        cacheService.selectCache(cacheName, false);
                     } else {
                        cacheService.selectCache(cacheName, true);
                     }
                  }
               } else {
                  cacheService.selectCache(cacheName, false);
               }
            }
            // When a per-screen file named "Audio54462_cache.dat" exists and is not the file in
            // use, AudioCacheLoader is started with MERGE_AND_DELETE set to fold it into the
            // shared cache.
            cacheName = "Audio54462_cache.dat";
            if(cacheName.length() > 0 && !AudioCacheService.isNotFound(cacheService, cacheName) && !cacheName.equals(cacheService.currentFileName)) {
               Intent mergeIntent = new Intent(cacheService, AudioCacheLoader.class);
               mergeIntent.putExtra("com.velsafen.ro9ya_char3iya.extra.FILENAME", cacheName);
               mergeIntent.putExtra("com.velsafen.ro9ya_char3iya.extra.MERGE_AND_DELETE", true);
               cacheService.startService(mergeIntent);
            }
            // Same rule as in the player connection: the sync starts only once both services are
            // present.
            Audio54462.this.startCacheSync();
         }

         @Override
         public final void onServiceDisconnected(ComponentName name) {
            Audio54462.this.cacheServiceBound = false;
            // A lost cache service also drops the cache listener reference.
            Audio54462.this.cacheLoader = null;
         }
      };
      // Each tick swaps the current-time view between visible and invisible; startBlinking
      // schedules the first tick and stopBlinking cancels it and leaves the view visible.
      this.progressBlinker = new Blinker(new Runnable() {
         @Override
         public final void run() {
            if (Audio54462.this.currentTimeView != null) {
               Audio54462.this.currentTimeView.setVisibility(Audio54462.this.timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
               Audio54462.this.timeBlinkOn = !Audio54462.this.timeBlinkOn;
            }

         }
      });
      // Moves the seek bar and the current time to the service's position and reposts itself every
      // 1000 ms for as long as the service reports playing.
      this.progressUpdater = new Runnable() {
         @Override
         public final void run() {
            if (Audio54462.this.audioService != null && Audio54462.this.seekBar != null) {
               int position = Audio54462.this.audioService.getCurrentPosition();
               // A position of -1 means no position is known; the time then reads 0:00.
               if (position != -1) {
                  Audio54462.this.seekBar.setProgress(position);
                  Audio54462.this.setCurrentTime(TimeFormatter.format(position));
               } else {
                  Audio54462.this.seekBar.setProgress(position);
                  Audio54462.this.setCurrentTime("0:00");
               }

               // When playback stops the runnable simply does not repost, which ends the updates
               // until refreshPlaybackUi posts it again.
               if (Audio54462.this.audioService.isPlaying()) {
                  Audio54462.this.seekBar.postDelayed(Audio54462.this.progressUpdater, 1000L);
               }

            }
         }
      };
   }

   /**
    * Static entry points that act on a given activity instance, for callers that hold the activity
    * and need its package-private track-info state.
    */
   static void showTrackInfoFor(Audio54462 activity, AudioItem audioItem, Track track) {
      activity.showTrackInfo(audioItem, track);
   }

   static void resetTrackInfoScroll(Audio54462 activity) {
      activity.trackInfoScrollY = 0;
   }

   static void clearTrackInfoTask(Audio54462 activity) {
      activity.trackInfoTask = null;
   }

   static void clearTrackInfoItem(Audio54462 activity) {
      activity.trackInfoItem = null;
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return this.getString(R.string.Audio54462_activity_title);
   }

   /**
    * Builds the share text for one item. Example: title "Song", album "A", artist "B" gives "Song
    * (A, B)"; title with only an artist "B" and shoutcast "S" gives "Song (B, S)"; a title alone
    * stays "Song".
    */
   private String formatNowPlaying(AudioItem audioItem) {
      String listeningTo = "";
      if (audioItem != null) {
         String title = audioItem.title;
         if (title != null && title.length() > 0) {
            String album = audioItem.album;
            String artist = audioItem.artist;
            String shoutcast = audioItem.shoutcast;
            boolean hasAlbum;
            if (album != null && album.length() > 0) {
               hasAlbum = true;
            } else {
               hasAlbum = false;
            }

            boolean hasArtist;
            if (artist != null && artist.length() > 0) {
               hasArtist = true;
            } else {
               hasArtist = false;
            }

            boolean hasShoutcast;
            if (shoutcast != null && shoutcast.length() > 0) {
               hasShoutcast = true;
            } else {
               hasShoutcast = false;
            }

            // The parenthesis is opened only when at least one of album, artist or shoutcast has
            // text, and the parts inside are separated by ", ".
            if (hasAlbum || hasArtist || hasShoutcast) {
               listeningTo = title + " (";
               if (hasAlbum) {
                  listeningTo = listeningTo + album;
                  if (hasArtist) {
                     listeningTo = listeningTo + ", " + artist;
                  }

                  if (hasShoutcast) {
                     listeningTo = listeningTo + ", " + shoutcast;
                  }
               } else if (hasArtist) {
                  listeningTo = listeningTo + artist;
                  if (hasShoutcast) {
                     listeningTo = listeningTo + ", " + shoutcast;
                  }
               } else if (hasShoutcast) {
                  listeningTo = listeningTo + shoutcast;
               }

               listeningTo = listeningTo + ")";
            } else {
               listeningTo = title;
            }

            // Remote items get their URI appended after a space, e.g. "Song (A) " followed by the
            // stream address.
            if (audioItem.isRemote()) {
               if (listeningTo.length() > 0) {
                  listeningTo = listeningTo + " ";
               }

               listeningTo = listeningTo + audioItem.uri;
            }
         } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
            listeningTo = audioItem.uri;
         }
      }

      // The result is always passed through the listening_to format string.
      return this.getString(R.string.listening_to, listeningTo);
   }

   private void requestSoundPermission(int type, int position) {
      // The pending fields let onRequestPermissionsResult and onActivityResult resume the action
      // later. pendingRequestCode holds the menu type (1..3) and pendingSoundPosition holds the
      // playlist position.
      this.pendingRequestCode = type;
      this.pendingSoundPosition = position;

      // Without storage permission, a rationale dialog is shown when the platform asks for one;
      // otherwise permission is requested directly with the menu type as request code, so
      // onRequestPermissionsResult can tell which sound was asked for.
      if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            String message = this.getString(R.string.file_save_permission_request);
            DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface dialog, int which) {
                  switch (which) {
                     case Dialog.BUTTON_POSITIVE: {
                        // Uses the stored pending code because the listener runs later, after the
                        // dialog has been shown.
                        ActivityCompat.requestPermissions(Audio54462.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio54462.this.pendingRequestCode);
                        return;
                     }
                     case Dialog.BUTTON_NEGATIVE: {
                        Audio54462.this.pendingRequestCode = -1;
                        Audio54462.this.pendingSoundPosition = -1;
                        return;
                     }
                     default: {
                        Audio54462.this.pendingRequestCode = -1;
                        Audio54462.this.pendingSoundPosition = -1;
                        return;
                     }
                  }
               }
            };
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialogInterface) {
                  Audio54462.this.pendingRequestCode = -1;
                  Audio54462.this.pendingSoundPosition = -1;
               }
            };
            showConfirmDialog(message, positiveListener, cancelListener);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
        }
      } else {
         // With permission already granted the sound is set at once. Menu types map to sound masks
         // 1→1, 2→2 and 3→4, so the alarm entry (type 3) reaches setAsSound with 4, the value
         // getSoundTypeName maps to alarm.
         switch (type) {
            case 1:
               setAsSound(position, 1);
               break;
            case 2:
               setAsSound(position, 2);
               break;
            case 3:
               setAsSound(position, 4);
         }

         // The action has finished, so nothing may be resumed later.
         this.pendingRequestCode = -1;
         this.pendingSoundPosition = -1;
      }
   }

   /**
    * Asks the playlist manager service to load "Audio54462_playlist.json", passing maxAgeMillis as
    * its max-age extra. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
    * handled by PlaylistManagerReceiver.
    */
   private void loadPlaylist(long maxAgeMillis) {
      Intent intent = new Intent("com.velsafen.ro9ya_char3iya.Audio54462.PlaylistManager.action.LOAD", null, this, Audio54462_PlaylistManager.class);
      intent.putExtra("com.velsafen.ro9ya_char3iya.PlaylistManager.extra.FILENAME", "Audio54462_playlist.json");
      intent.putExtra("com.velsafen.ro9ya_char3iya.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      this.startService(intent);
   }

   /**
    * Request code 50 is the system write-settings screen opened by requestWriteSettingsPermission;
    * returning with the right granted resumes the saved sound request at its storage-permission
    * step.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      if (requestCode == 50) {
         // The grant is read again here rather than trusting resultCode, because the settings
         // screen reports the outcome only through the platform check.
         if (canWriteSettings()) {
            if (this.pendingRequestCode != -1 && this.pendingSoundPosition != -1) {
               this.requestSoundPermission(this.pendingRequestCode, this.pendingSoundPosition);
            }
         } else {
            // Without the right the saved request is dropped.
            this.pendingRequestCode = -1;
            this.pendingSoundPosition = -1;
         }
      }
      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   /**
    * Fills the info-dialog texts for a live stream and opens dialog 2. The work is posted to the
    * handler so it runs on the UI thread even when a fetch callback triggers it.
    */
   private void showTrackInfo(final AudioItem audioItem, final Track track) {
      this.trackInfoTask = null;
      this.trackInfoItem = null;
      if (this.handler != null) {
         this.handler.post(new Runnable() {
            @Override
            public final void run() {
               // The progress dialog (id 3) is removed before the info dialog is shown so the two
               // do not stack.
               Audio54462.this.removeDialog(3);
               String statusText;
               String shoutcastInfo;
               // Track.empty() is compared by identity and marks a stream for which no status data
               // was obtained.
               if (track != null && track != Track.empty()) {
                  String lineSeparator = System.getProperty("line.separator");
                  String description;
                  // Example: item title "Radio X" and song "Tune" give "Radio X", a blank line,
                  // then "Tune"; an empty song title leaves only "Radio X".
                  if (track.getSongTitle().length() > 0) {
                     description = audioItem.title + lineSeparator + lineSeparator + track.getSongTitle();
                  } else {
                     description = audioItem.title;
                  }

                  Audio54462.this.trackInfoTitle = description;
                  // Any non-zero status counts as online.
                  if (track.status != 0) {
                     statusText = Audio54462.this.getString(R.string.metadata_status_online);
                  } else {
                     statusText = Audio54462.this.getString(R.string.metadata_status_offline);
                  }

                  // Five lines: status, current and unique listeners, peak listeners, maximum
                  // listeners and bitrate.
                  shoutcastInfo = statusText + lineSeparator + Audio54462.this.getString(R.string.metadata_current_listeners, track.currentListeners, track.uniqueListeners) + lineSeparator + Audio54462.this.getString(R.string.metadata_peak_listeners, track.peakListeners) + lineSeparator + Audio54462.this.getString(R.string.metadata_max_listeners, track.maxListeners) + lineSeparator + Audio54462.this.getString(R.string.metadata_bitrate, track.bitrate);
               } else {
                  Audio54462.this.trackInfoTitle = audioItem.title;
                  shoutcastInfo = "";
               }

               Audio54462.this.trackInfoShoutcast = shoutcastInfo;
               // Streams have no artist, album or year, so those fields are emptied and
               // onPrepareDialog hides their sections.
               Audio54462.this.trackInfoArtist = "";
               Audio54462.this.trackInfoAlbum = "";
               Audio54462.this.trackInfoYear = "";
               Audio54462.this.trackInfoDescription = audioItem.description;
               Audio54462.this.trackInfoScrollY = 0;
               Audio54462.this.showingTrackInfo = true;
               // showDialog(2) makes onPrepareDialog copy these fields into the dialog's views.
               Audio54462.this.showDialog(2);
            }
         });
      }
   }

   /**
    * Tints the shuffle button. SHUFFLE changes only the tint and keeps the drawable already in
    * place; SEQUENTIAL and any other mode reset the drawable and use the idle tint.
    */
   private void updateShuffleIcon(Playlist.Mode mode) {
      ImageButton indicateShuffle = this.findViewById(R.id.indicator_shuffle);
      if (indicateShuffle != null) {
         switch (mode) {
            case SEQUENTIAL: {
               indicateShuffle.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               indicateShuffle.setColorFilter(this.idleColor, PorterDuff.Mode.SRC_IN);
               break;
            }
            case SHUFFLE: {
               indicateShuffle.setColorFilter(this.playColor, PorterDuff.Mode.SRC_IN);
               break;
            }
            default: {
               indicateShuffle.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               indicateShuffle.setColorFilter(this.idleColor, PorterDuff.Mode.SRC_IN);
            }
         }
      }
   }

   /**
    * Applies a shuffle mode to this screen's playlist and to the service's playlist, updates the
    * icon, stores the mode and optionally shows a toast.
    */
   private void setShuffleMode(Playlist.Mode mode, String message) {
      if (this.playlist != null) {
         this.playlist.shuffleMode = mode;
         if (mode == Playlist.Mode.SHUFFLE) {
            // Turning shuffle on builds a fresh order on this screen's playlist first, so it can
            // be copied to the service below.
            this.playlist.shuffle();
         }
      }

      Playlist currentPlaylist = null;
      if (audioService != null) {
         currentPlaylist = this.audioService.getPlaylist();
      }

      if (currentPlaylist != null) {
         currentPlaylist.shuffleMode = mode;
         if (mode == Playlist.Mode.SHUFFLE) {
            boolean orderCopied = false;
            if (this.playlist != null) {
               Playlist ownPlaylist = this.playlist;
               // The order is copied only when the lengths agree or the service list is empty.
               // Example: an order of 10 indices and a service list of 10 items are copied; with
               // 12 service items the service shuffles on its own.
               if (ownPlaylist != null && ownPlaylist.shuffleOrder != null && (currentPlaylist.items == null || currentPlaylist.items.size() == 0 || ownPlaylist.shuffleOrder.size() == currentPlaylist.items.size())) {
                  currentPlaylist.shuffleOrder = new ArrayList<>(ownPlaylist.shuffleOrder);
                  orderCopied = true;
               }
            }

            if (!orderCopied) {
               currentPlaylist.shuffle();
            }
         }
      }

      this.updateShuffleIcon(mode);
      SharedPreferences prefs = this.getPrefs();
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            // The enum name is stored, and getSavedShuffleMode reads it back with valueOf; commit
            // writes synchronously before the toast.
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
         }
      }

      if (message != null && message.length() > 0) {
         this.showToast(message);
      }

   }

   /**
    * Draws the repeat button: ONE_TRACK uses the repeat-one drawable, OFF and any other value use
    * the plain drawable with the idle tint, ALL_TRACKS uses the plain drawable with the active
    * tint.
    */
   private void updateRepeatIcon(Playlist.Repeat repeat) {
      ImageView indicateRepeat = this.findViewById(R.id.indicator_repeat);
      if (indicateRepeat != null) {
         switch (repeat) {
            case OFF: {
               indicateRepeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               indicateRepeat.setColorFilter(this.idleColor, PorterDuff.Mode.SRC_IN);
               break;
            }
            case ONE_TRACK: {
               indicateRepeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               indicateRepeat.setColorFilter(this.playColor, PorterDuff.Mode.SRC_IN);
               break;
            }
            case ALL_TRACKS: {
               indicateRepeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               int colorPrimary = ThemeUtils.getAttributeColor(this, R.attr.colorPrimary);
               indicateRepeat.setColorFilter(colorPrimary);
               indicateRepeat.setColorFilter(this.playColor, PorterDuff.Mode.SRC_IN);
               break;
            }
            default: {
               indicateRepeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               indicateRepeat.setColorFilter(this.idleColor, PorterDuff.Mode.SRC_IN);
            }
         }
      }
   }

   /**
    * Sends the repeat mode to the service and to this screen's playlist, redraws the icon, stores
    * the enum name under "REPEAT_MODE" and optionally shows a toast.
    */
   private void setRepeatMode(Playlist.Repeat repeat, String message) {
      if (this.audioService != null) {
         this.audioService.setRepeatMode(repeat);
      }

      if (this.playlist != null) {
         this.playlist.repeatMode = repeat;
      }

      this.updateRepeatIcon(repeat);
      SharedPreferences prefs = this.getPrefs();
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("REPEAT_MODE", repeat.name());
            editor.commit();
         }
      }

      if (message != null && message.length() > 0) {
         this.showToast(message);
      }

   }

   /**
    * One listener serves both OK and Cancel and tells them apart by its which argument; dismissing
    * by back or outside touch goes to cancelListener instead.
    */
   private void showConfirmDialog(String message, DialogInterface.OnClickListener positiveListener, DialogInterface.OnCancelListener cancelListener) {
      new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, positiveListener).setNegativeButton(android.R.string.cancel, positiveListener).setOnCancelListener(cancelListener).create().show();
   }

   /**
    * Exactly one of play and pause is visible. Pause shows only when the caller says playing and
    * the service is on this screen's playlist; views are looked up once and kept.
    */
   private void updatePlayPauseButtons(boolean playing) {
      playing = playing && this.isServicePlayingThis();
      if(this.playButton == null) {
         this.playButton = this.findViewById(R.id.play);
      }

      if(this.playButton != null) {
         if(playing) {
            this.playButton.setVisibility(View.GONE);
         } else {
            this.playButton.setVisibility(View.VISIBLE);
         }
      }

      if(this.pauseButton == null) {
         this.pauseButton = this.findViewById(R.id.pause);
      }

      if(this.pauseButton != null) {
         if(playing) {
            this.pauseButton.setVisibility(View.VISIBLE);
         } else {
            this.pauseButton.setVisibility(View.GONE);
         }
      }
   }

   /**
    * True for a non-null URI that differs from lastBadHtml; a null URI returns false, which leads
    * to the empty-Track info dialog.
    */
   private boolean isTrackChanged(String resourcePath) {
      return resourcePath != null && !resourcePath.equals(this.lastBadHtml);
   }

   /**
    * Asks the user to allow writing system settings, the first step for ringtone, notification and
    * alarm sounds. OK opens the system screen for this package with request code 50, and
    * onActivityResult continues from there.
    */
   private void requestWriteSettingsPermission(int type, int position) {
      this.pendingRequestCode = type;
      this.pendingSoundPosition = position;
      String message = this.getString(R.string.write_settings_permission_request);
      DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
         @Override
         public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
               case Dialog.BUTTON_POSITIVE: {
                  Intent manageWriteSettings = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                  manageWriteSettings.setData(Uri.parse("package:com.velsafen.ro9ya_char3iya"));
                  Audio54462.this.startActivityForResult(manageWriteSettings, 50);
                  break;
               }
               case Dialog.BUTTON_NEGATIVE: {
                  Audio54462.this.pendingRequestCode = -1;
                  Audio54462.this.pendingSoundPosition = -1;
                  break;
               }
               default: {
                  Audio54462.this.pendingRequestCode = -1;
                  Audio54462.this.pendingSoundPosition = -1;
               }
            }
         }
      };
      DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
         @Override
         public final void onCancel(DialogInterface dialog) {
            Audio54462.this.pendingRequestCode = -1;
            Audio54462.this.pendingSoundPosition = -1;
         }
      };
      showConfirmDialog(message, listener, cancelListener);
   }

   // Keeps the service's playlist in step with a freshly loaded one, carrying over the current track.
   private void syncServicePlaylist(Playlist newPlaylist) {
      if (this.audioService != null && newPlaylist != null) {
         Playlist servicePlaylist = this.audioService.getPlaylist();
         if (servicePlaylist != null) {
            Playlist.checkInitialized();
            Playlist current = this.playlist;
            boolean same = true;
            // Field-by-field comparison of this screen's playlist with the service's: when all
            // fields are equal, only the player state is copied below; a null current fails
            // instanceof and counts as different.
            if (current != servicePlaylist) {
               if (current instanceof Playlist) {
                  if (!ObjectUtils.equal(servicePlaylist.name, current.name) || !ObjectUtils.equal(servicePlaylist.id, current.id)
                        || !ObjectUtils.equal(servicePlaylist.label, current.label) || !ObjectUtils.equal(servicePlaylist.folder, current.folder)
                        || !ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode) || !ObjectUtils.equal(servicePlaylist.source, current.source)
                        || !ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode) || !ObjectUtils.equal(servicePlaylist.version, current.version)
                        || !ObjectUtils.equal(servicePlaylist.items, current.items) || !ObjectUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
                     same = false;
                  }
               } else {
                  same = false;
               }
            }

            if (!same) {
               if (!servicePlaylist.matches(newPlaylist)) {
                  return;
               }

               // The service's current index is trusted only if it still points at the item the
               // service is playing.
               int index = servicePlaylist.getCurrentIndex();
               if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                  AudioItem currentTrack = this.audioService.getCurrentItem();
                  index = -1;
                  if (currentTrack != null) {
                     // Otherwise the playing item is searched in the new list, first by equals and
                     // then by case-insensitive URI. Example: the service plays "A.mp3" and the
                     // new list holds "a.mp3" at position 5, so index becomes 5.
                     if (newPlaylist.items != null) {
                        int size = newPlaylist.items.size();
                        for (int k = 0; k < size; k++) {
                           if (currentTrack.equals(newPlaylist.items.get(k))) {
                              index = k;
                              break;
                           }
                        }
                     }

                     if (index == -1) {
                        String uri = currentTrack.uri;
                        if (newPlaylist.items != null && uri != null) {
                           int size = newPlaylist.items.size();
                           for (int k = 0; k < size; k++) {
                              if (uri.equalsIgnoreCase(newPlaylist.items.get(k).uri)) {
                                 index = k;
                                 break;
                              }
                           }
                        }
                     }
                  }
               }

               // An index of -1, or one outside the new list, leaves the new playlist's current
               // index unchanged.
               if (newPlaylist.isValidIndex(index)) {
                  newPlaylist.setCurrentIndex(index);
               }
            }

            // The new playlist takes over the service's play state so savePlaylistState stores
            // what the service is actually doing.
            newPlaylist.playerState = this.audioService.getState();
         }

         this.audioService.setPlaylist(newPlaylist);
         this.audioService.retryCount = 0;
      }
   }

   /**
    * Starts the cache/file reconciliation in the background once both services are present and no
    * sync task exists.
    */
   private void startCacheSync() {
      if (this.audioService != null && this.audioCacheService != null && this.cacheSyncTask == null) {
         this.cacheSyncTask = new Audio54462.CacheSyncTask();
         this.cacheSyncTask.activity = this;
         this.cacheSyncTask.execute();
      }
   }

   private boolean hasCachedFile(String fileName) {
      // False with no cache service or an empty name; otherwise checks for the file inside the
      // cache map's directory.
      return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.cacheMap.getDirectory(), fileName).exists();
   }

   /**
    * Negative positions, such as a row that is no longer bound, are ignored. The analytics helpers
    * are called for their side effects only; their return values are not used.
    */
   @Override
   public final void onItemClick(int position) {
      if (position < 0) {
         return;
      }
      playTrack(position);
      analyticsEventName();
      getActivityTitleForAnalytics();
   }

   @Override
   public final void onCreateItemContextMenu(ContextMenu menu, int position) {
      if (this.playlist != null && this.playlist.isValidIndex(position)) {
         AudioItem audioItem = this.playlist.getItem(position);
         if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }
         // The ringtone entry needs a device with telephony; see hasPhone.
         if (this.ringtoneAllowed && hasPhone()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
         }
         if (this.notificationSoundAllowed) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
         }
         if (this.alarmSoundAllowed) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
         }
         if (this.shareAllowed) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
         }
         // The cache and player entries are offered where their handlers would act on this row.
         boolean cached = audioItem != null && this.audioCacheService != null && this.audioCacheService.isCached(audioItem.uri);
         // Without a cache service or item the status counts as NONE, so neither download nor
         // cancel entries depend on it.
         CacheItem.CacheStatus cacheStatus = this.audioCacheService != null && audioItem != null ? this.audioCacheService.getCacheItem(audioItem.uri).status : CacheItem.CacheStatus.NONE;
         boolean downloading = cacheStatus == CacheItem.CacheStatus.QUEUED || cacheStatus == CacheItem.CacheStatus.DOWNLOADING;
         // Download entries appear only for downloadable, non-live items that are neither cached
         // nor already queued or downloading.
         if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream() && !downloading && !cached) {
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
         }
         if (downloading) {
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
         }
         // A row counts as current only when the service holds this playlist and the row is its
         // current index. Example: current and paused gives Resume and Stop; current and playing
         // gives Pause and Stop; any other row gives Play.
         boolean current = this.audioService != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);
         if (current && this.audioService.isPaused()) {
            menu.add(15, position, 0, R.string.audio_context_menu_resume);
         } else if (!current || this.audioService.isStopped()) {
            menu.add(14, position, 0, R.string.audio_context_menu_play);
         }
         if (current && this.audioService.isPlaying()) {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
         }
         if (current && !this.audioService.isStopped()) {
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
         }
         // Reset progress needs either the player, for a current row, or the cache service, which
         // stores progress for any row.
         if (current || this.audioCacheService != null) {
            menu.add(18, position, 0, R.string.audio_context_menu_reset_progress);
         }
         if (cached) {
            menu.add(19, position, 0, R.string.audio_context_menu_delete_cached_file);
         }
      }
   }

   @Override
   public void onClick(View view) {
      if(view != null) {
         int id = view.getId();
         if(id == R.id.play) {
            if(this.audioService == null) {
               return;
            }

            // Play hands this playlist to the service before starting, so the service plays this
            // screen's list even if it held another.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.retryCount = 0;
            Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            int trackIndex;
            // Playback starts at the playlist's current index, or 0 when there is no playlist.
            if(this.playlist != null) {
               trackIndex = this.playlist.getCurrentIndex();
            } else {
               trackIndex = 0;
            }

            playIntent.putExtra("com.velsafen.ro9ya_char3iya.extra.TRACK_INDEX", trackIndex);
            playIntent.putExtra("com.velsafen.ro9ya_char3iya.extra.PLAYER_TYPE", 0);
            startService(playIntent);
            analyticsEventName();
            getActivityTitleForAnalytics();
         } else if(id == R.id.pause) {
            if(this.audioService == null) {
               return;
            }

            startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
         } else if(id == R.id.stop) {
            if(this.audioService == null) {
               return;
            }

            startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
         } else {
            if(id == R.id.prev) {
               // While the service plays this playlist, prev and next go to the service. Otherwise
               // only the on-screen index moves and the list is redrawn, without starting
               // playback.
               if(this.isServicePlayingThis()) {
                  startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
               } else {
                  if(this.playlist == null) {
                     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                     return;
                  }

                  this.playlist.moveToPrevious();
                  RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                  if(adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
            } else if(id == R.id.next) {
               if(this.isServicePlayingThis()) {
                  this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
               } else {
                  if(this.playlist == null) {
                     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                     return;
                  }

                  this.playlist.moveToNext(Playlist.AdvanceTrigger.MANUAL);
                  RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                  if(adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
            } else if(id == R.id.indicator_shuffle) {
               // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the saved mode, not on
               // either playlist.
               if(this.getSavedShuffleMode() == Playlist.Mode.SEQUENTIAL) {
                  this.setShuffleMode(Playlist.Mode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
               } else {
                  this.setShuffleMode(Playlist.Mode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
               }
            } else if(id == R.id.indicator_repeat) {
               Playlist.Repeat repeatMode = this.getSavedRepeatMode();
               // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, each step with its own toast.
               switch (repeatMode) {
                  case OFF:
                     this.setRepeatMode(Playlist.Repeat.ONE_TRACK, this.getString(R.string.repeating_current_song));
                     break;
                  case ONE_TRACK:
                     this.setRepeatMode(Playlist.Repeat.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                     break;
                  case ALL_TRACKS:
                     this.setRepeatMode(Playlist.Repeat.OFF, this.getString(R.string.repeat_is_off));
               }
            }
         }
      }

   }

   /**
    * Runs the action chosen in the track context menu; group ids match those assigned in
    * onCreateItemContextMenu.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item) {
      int position = item.getItemId();
      // An item id of -1 carries no playlist position, so the item is left to the superclass.
      if (position == -1) {
         return super.onContextItemSelected(item);
      }

      int groupId = item.getGroupId();
      // Track info starts with the progress dialog; onPrepareDialog for id 3 launches the fetch
      // for trackInfoItem.
      if (groupId == 6) {
         if(this.playlist != null) {
            AudioItem audioItem = this.playlist.getItem(position);
            if(audioItem != null) {
               this.trackInfoItem = audioItem;
               this.showDialog(3);
            }
         }
         return true;
      }

      // Track actions report an analytics event before returning.
      boolean trackAction = false;
      switch (groupId) {
         // Sound entries run in two steps: without the write-settings right the settings screen
         // comes first, and with it the flow goes straight to the storage-permission step.
         case 1: {
            if (this.ringtoneAllowed) {
               if (canWriteSettings()) {
                  requestSoundPermission(1, position);
                  return true;
               }
               requestWriteSettingsPermission(1, position);
               return true;
            }
            break;
         }
         case 2: {
            if (this.notificationSoundAllowed) {
               if (canWriteSettings()) {
                  requestSoundPermission(2, position);
                  return true;
               }
               requestWriteSettingsPermission(2, position);
               return true;
            }
            break;
         }
         case 3: {
            if (this.alarmSoundAllowed) {
               if (canWriteSettings()) {
                  requestSoundPermission(3, position);
                  return true;
               }
               requestWriteSettingsPermission(3, position);
               return true;
            }
            break;
         }
         case 4: {
            if (this.shareAllowed) {
               Intent shareIntent = null;
               if (this.playlist != null) {
                  AudioItem audioItem = this.playlist.getItem(position);
                  if (audioItem != null) {
                     // Sharing a row uses the same "listening to" text as the toolbar share,
                     // falling back to the activity title.
                     String listeningTo = this.formatNowPlaying(audioItem);
                     if (listeningTo.length() == 0) {
                        listeningTo = this.getString(R.string.listening_to, ActivityTitleHelper.getTitle(this, this.activityIndex));
                     }

                     shareIntent = new Intent("android.intent.action.SEND");
                     shareIntent.setType("text/plain");
                     shareIntent.putExtra("android.intent.extra.TEXT", listeningTo);
                  } else {
                     Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                  }
               } else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }

               if (shareIntent != null) {
                  this.startActivity(shareIntent);
                  return true;
               }
            }
            break;
         }
         // Download-and-play builds a PendingIntent that plays this row on AudioService once the
         // download finishes, with the playlist id, manager prefix, title and a nested
         // PendingIntent that reloads the playlist JSON.
         case 11: {
            if (this.playlist != null) {
               AudioItem audioItem = this.playlist.getItem(position);
               if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) {
                  break;
               }

               // Separate generated request codes keep the play and reload PendingIntents from
               // being matched as one another.
               int requestCode = RequestCodeGenerator.next();
               Playlist currentPlaylist = this.playlist;
               String title = audioItem.title;
               Intent startPlayIntent = new Intent("com.velsafen.ro9ya_char3iya.audio.action.PLAY", null, this, AudioService.class);
               startPlayIntent.putExtra("com.velsafen.ro9ya_char3iya.extra.TRACK_INDEX", position);
               startPlayIntent.putExtra("com.velsafen.ro9ya_char3iya.extra.PLAYER_TYPE", 0);

               if (currentPlaylist != null) {
                  startPlayIntent.putExtra("com.velsafen.ro9ya_char3iya.extra.PLAYLIST_ID", currentPlaylist.id);
               }

               startPlayIntent.putExtra("com.velsafen.ro9ya_char3iya.extra.PLAYLIST_MANAGER_PREFIX", Audio54462_PlaylistManager.getActionPrefix());
               if (title != null && !title.isEmpty()) {
                  startPlayIntent.putExtra("com.velsafen.ro9ya_char3iya.extra.TITLE", title);
               }

               Intent plmIntent = Audio54462_PlaylistManager.createLoadIntent(this, "Audio54462_playlist.json");
               startPlayIntent.putExtra("com.velsafen.ro9ya_char3iya.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodeGenerator.next(), plmIntent, 0));
               PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, startPlayIntent, 0);
               if (autoplayIntent != null) {
                  // A bound cache service takes the request directly; otherwise the same request
                  // goes to the cache service as a DOWNLOAD intent.
                  if (this.audioCacheService != null) {
                     this.audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
                     trackAction = true;
                     break;
                  }

                  Intent download = new Intent("com.velsafen.ro9ya_char3iya.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                  download.putExtra("com.velsafen.ro9ya_char3iya.extra.FROM_URI", audioItem.uri);
                  download.putExtra("com.velsafen.ro9ya_char3iya.extra.AUTOPLAY", true);
                  download.putExtra("com.velsafen.ro9ya_char3iya.extra.AUTOPLAY_INTENT", autoplayIntent);
                  this.startService(download);
                  trackAction = true;
                  break;
               }

               // Reached only when no PendingIntent was produced.
               Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
               return true;
            }
            break;
         }
         // Download only: queued on the bound cache service, or sent as a DOWNLOAD intent with
         // autoplay off.
         case 12: {
            if (this.playlist != null) {
               AudioItem audioItem = this.playlist.getItem(position);
               if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                  if (this.audioCacheService != null) {
                     this.audioCacheService.queueDownload(audioItem.uri);
                     return true;
                  }

                  Intent download = new Intent("com.velsafen.ro9ya_char3iya.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                  download.putExtra("com.velsafen.ro9ya_char3iya.extra.FROM_URI", audioItem.uri);
                  download.putExtra("com.velsafen.ro9ya_char3iya.extra.AUTOPLAY", false);
                  this.startService(download);
                  return true;
               }
            }
            break;
         }
         case 13: {
            if (this.playlist != null && this.audioCacheService != null) {
               AudioItem audioItem = this.playlist.getItem(position);
               if (audioItem != null) {
                  AudioCacheService cacheService = this.audioCacheService;
                  String fromUri = audioItem.uri;
                  // Cancel is sent only while the item is queued or downloading; the request goes
                  // to FileDownloader with the URI, the current time and the cache file name.
                  if (cacheService.cacheMap != null && fromUri != null && fromUri.length() > 0) {
                     CacheItem.CacheStatus status = cacheService.cacheMap.getStatus(fromUri);
                     if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                        Intent cancelIntent = new Intent("com.velsafen.ro9ya_char3iya.FileDownloader.action.CANCEL", null, cacheService.getApplicationContext(), FileDownloader.class);
                        cancelIntent.putExtra("com.velsafen.ro9ya_char3iya.extra.FROM_URI", fromUri);
                        cancelIntent.putExtra("com.velsafen.ro9ya_char3iya.extra.TIMESTAMP", System.currentTimeMillis());
                        cancelIntent.putExtra("com.velsafen.ro9ya_char3iya.extra.AUDIO_CACHE_FILENAME", cacheService.currentFileName);
                        cacheService.startService(cancelIntent);
                        return true;
                     }
                  }
               }
            }
            break;
         }
         // Play and Resume both go through playTrack, which restarts the service on this row.
         case 14:
         case 15: {
            this.playTrack(position);
            trackAction = true;
            break;
         }
         case 16: {
            if (this.audioService != null && this.playlist != null) {
               // The row is checked again because the menu may have been built before playback
               // moved on.
               boolean currentTrackIsThis = this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);
               if (currentTrackIsThis) {
                  this.audioService.retryCount = 0;
                  this.audioService.setAutoResume(false);
                  this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                  return true;
               }
            }
            break;
         }
         case 17: {
            if (this.audioService != null && this.playlist != null) {
               boolean currentTrackIsThis = this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);
               if (currentTrackIsThis) {
                  this.audioService.retryCount = 0;
                  this.audioService.setAutoResume(false);
                  this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                  return true;
               }
            }
            break;
         }
         // On the current row playback also seeks to 0; on any other row only the stored progress
         // in the cache is reset.
         case 18: {
            if (this.audioService != null && this.playlist != null) {
               boolean progressReset = false;
               boolean currentTrackIsThis = this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);
               if (currentTrackIsThis) {
                  this.audioService.retryCount = 0;
                  this.audioService.setAutoResume(false);
                  this.audioService.seekTo(0);
                  if (this.audioCacheService != null) {
                     this.audioCacheService.setItemProgress(this.playlist.getItemUri(position), 0);
                  }
                  progressReset = true;
               } else if (this.audioCacheService != null) {
                  this.audioCacheService.setItemProgress(this.playlist.getItemUri(position), 0);
                  progressReset = true;
               }

               if (progressReset) {
                  RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                     return true;
                  }
               }
            }
            break;
         }
         case 19: {
            if (this.playlist != null) {
               AudioItem audioItem = this.playlist.getItem(position);
               if (audioItem != null) {
                  if (this.audioCacheService != null) {
                     this.audioCacheService.deleteCachedFile(audioItem.uri);
                     return true;
                  }

                  Intent deleteIntent = new Intent("com.velsafen.ro9ya_char3iya.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                  deleteIntent.putExtra("com.velsafen.ro9ya_char3iya.extra.FROM_URI", audioItem.uri);
                  this.startService(deleteIntent);
                  return true;
               }
            }
            break;
         }
         default:
            return super.onContextItemSelected(item);
      }

      // Only play and download-and-play report an analytics event.
      if (trackAction) {
         analyticsEventName();
         getActivityTitleForAnalytics();
      }
      return true;
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Audio";
   }

   /**
    * Wires the controls and the list, works out this activity's index, restores saved dialog and
    * menu state, and then either builds the playlist or asks the playlist manager for it.
    */
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
      this.setToolbarTitle(R.string.Audio54462_activity_title);
      // The music controls come from a stub; if inflation yields nothing, the stub is hidden.
      ViewStub progressViewStub = this.findViewById(R.id.music_controls);
      if(progressViewStub != null) {
         progressViewStub.setLayoutResource(R.layout.music_controls);
         progressViewStub.setInflatedId(View.NO_ID);
         if(progressViewStub.inflate() == null) {
            progressViewStub.setVisibility(View.GONE);
         }
      }

      if(this.playButton == null) {
         this.playButton = this.findViewById(R.id.play);
      }

      if(this.playButton != null) {
         this.playButton.setOnClickListener(this);
      }

      if(this.pauseButton == null) {
         this.pauseButton = this.findViewById(R.id.pause);
      }

      if(this.pauseButton != null) {
         this.pauseButton.setOnClickListener(this);
      }

      ImageButton prevButton = this.findViewById(R.id.prev);
      if(prevButton != null) {
         prevButton.setOnClickListener(this);
      }

      ImageButton nextButton = this.findViewById(R.id.next);
      if(nextButton != null) {
         nextButton.setOnClickListener(this);
      }

      ImageButton indicateShuffle = this.findViewById(R.id.indicator_shuffle);
      if(indicateShuffle != null) {
         indicateShuffle.setOnClickListener(this);
      }

      ImageButton indicateRepeat = this.findViewById(R.id.indicator_repeat);
      if(indicateRepeat != null) {
         indicateRepeat.setOnClickListener(this);
      }

      // playlistView is assumed present from here on; other methods call getAdapter on it without
      // a null check.
      this.playlistView = this.findViewById(R.id.recycler);
      this.playlistView.setHasFixedSize(true);
      this.layoutManager = new LinearLayoutManager(this);
      this.playlistView.setLayoutManager(this.layoutManager);
      if(this.activityIndex == -1) {
         String[] actNames = this.getResources().getStringArray(R.array.activity_000_classes);
         String className = this.getClass().getName();
         String prefix = this.getPackageName() + ".";
         int index = -1;

         // Example: with package "com.velsafen.ro9ya_char3iya" and an array entry "Audio54462",
         // the prefixed name equals this class name and k becomes the index.
         for(int k = 0; k < actNames.length; ++k) {
            if(className.equals(prefix + actNames[k])) {
               index = k;
               break;
            }
         }

         this.activityIndex = index;
      }

      boolean loadingInfo = false;
      // Restores what onSaveInstanceState wrote, using the same keys.
      if(savedInstanceState != null) {
         this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
         this.trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
         if(this.trackInfoItem != null) {
            loadingInfo = true;
         }

         this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         this.statusText = savedInstanceState.getString("StatusText");
         if(this.statusText != null) {
            this.setTrackTitle(this.statusText);
         }

         this.refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         this.refreshRequired = savedInstanceState.getBoolean("NeedRefreshAction");
         this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      Intent intent = this.getIntent();
      if(intent != null) {
         this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      }

      this.resumePending = false;
      // If the manager is idle, an expandable playlist is loaded from its JSON and any other
      // playlist is built at once from the resource arrays. If the manager is busy, the result
      // arrives later by broadcast, so only the flags and the spinner are set.
      if(!Audio54462_PlaylistManager.isLoadingOrExpanding(this)) {
         this.playlistExpandable = Playlist.isExpandable(this);
         if(this.playlistExpandable) {
            this.refreshRequired = true;
            // A day at most. A zero age is passed instead while the track-info dialog is shown or
            // being fetched.
            long maxAge = DateUtils.DAY_IN_MILLIS;
            if(this.showingTrackInfo || loadingInfo) {
               maxAge = 0L;
            }

            this.loadPlaylist(maxAge);
         } else {
            // The track arrays are parallel: files, titles, descriptions and types at the same
            // index describe one track.
            Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
            playlistExpander.playlistKey = "Audio54462/playlist_431976_437239_54462";
            playlistExpander.sourceType = Playlist.PlaylistExpander.SourceType.RESOURCES;
            Resources resources = this.getResources();
            playlistExpander.setTracks(resources.getStringArray(R.array.Audio54462_track_files),
                     resources.getStringArray(R.array.Audio54462_track_titles),
                     resources.getStringArray(R.array.Audio54462_track_descriptions),
                     resources.getStringArray(R.array.Audio54462_track_types));
            playlistExpander.displayOrder = Playlist.DisplayOrder.AUTOMATIC;
            playlistExpander.shuffleMode = this.getSavedShuffleMode();
            playlistExpander.repeatMode = this.getSavedRepeatMode();
            playlistExpander.activityClassName = this.getClass().getName();
            this.playlist = playlistExpander.build();
            // The playlist exists now, so the adapter can be attached and any auto-play attempted.
            this.refreshPlaylistView();
         }
      } else {
         if(savedInstanceState == null) {
            this.playlistExpandable = Playlist.isExpandable(this);
            this.refreshRequired = this.playlistExpandable;
         }

         // An expansion already in progress keeps the refresh spinner showing.
         if(Audio54462_PlaylistManager.isExpanding(this)) {
            this.showRefreshAction();
         }
      }

      // Volume keys adjust the music stream while this screen is in front.
      this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
      AdHelper.loadContentAd(this, this.findViewById(R.id.contentAdLayout));
      Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
      if(display != null) {
         this.rotation = display.getRotation();
      }

      // -1 means no swatch colour, so the colours come from the toolbar theme.
      this.applyToolbarTheme(-1);
   }

   /**
    * Builds managed dialogs: 2 is the info dialog, whose inflated view is kept in trackInfoView
    * for onPrepareDialog and onSaveInstanceState; 3 is the progress dialog shown while info is
    * fetched.
    */
   protected Dialog onCreateDialog(int id) {
      Dialog dialog;
      switch (id) {
         case 2:
            this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface dialog, int which) {
                  // Closing the info dialog in either way clears the flag so it is not reopened
                  // after a restart.
                  Audio54462.this.showingTrackInfo = false;
               }
            };
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog) {
                  Audio54462.this.showingTrackInfo = false;
               }
            };
            dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, clickListener).setOnCancelListener(cancelListener).create();
            break;
         case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(this.getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog) {
                  // Cancelling the wait stops the fetch and removes the dialog, so the next
                  // showDialog(3) builds it again and prepares a new fetch.
                  if (Audio54462.this.trackInfoTask != null) {
                     Audio54462.this.trackInfoTask.cancel(true);
                     Audio54462.this.trackInfoTask = null;
                     Audio54462.this.trackInfoItem = null;
                     Audio54462.this.removeDialog(3);
                  }

               }
            });
            dialog = progressDialog;
            break;
         default:
            dialog = super.onCreateDialog(id);
      }

      return dialog;
   }

   /**
    * Builds the options menu from the current flags; it is called again whenever the menu is
    * invalidated.
    */
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater menuInflater = this.getMenuInflater();
      menuInflater.inflate(R.menu.audio_list_options_menu, menu);
      if (this.shareMenuShown) {
         MenuItem shareMenuItem = menu.findItem(R.id.share);
         if (shareMenuItem != null) {
            shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
         }
      } else {
         menu.removeItem(R.id.share);
      }

      // Keeping a reference to the refresh item lets showRefreshAction put the spinner on it; a
      // spinner requested earlier is applied now.
      if (this.refreshRequired) {
         this.refreshMenuItem = menu.findItem(R.id.refresh);
         if (this.refreshPending) {
            this.showRefreshAction();
         }
      } else {
         this.refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(menuInflater, menu, false);
   }

   /**
    * Reloads the content ad after the superclass's delayed ad load.
    */
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      AdHelper.loadContentAd(this, this.findViewById(R.id.contentAdLayout));
   }

   /**
    * Cancels an info fetch still running so its callback does not reach a destroyed activity.
    */
   protected void onDestroy() {
      if (this.trackInfoTask != null) {
         this.trackInfoTask.cancel(true);
         this.trackInfoTask = null;
      }

      this.trackInfoItem = null;
      audioService = null;
      super.onDestroy();
   }

   /**
    * Runs options-menu actions; unhandled ones fall through to the superclass.
    */
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled = false;

      int id = item.getItemId();
      Intent intent;
      switch (id) {
         // Scrolls to the row of the track the player holds from this list; with none, a toast says so.
         case R.id.goto_current_track:
            if (this.isServicePlayingThis() && !this.audioService.isStopped() && this.layoutManager != null) {
               this.layoutManager.scrollToPosition(this.audioService.getPlaylist().getCurrentIndex());
            } else {
               Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            handled = true;
            break;
         case R.id.refresh: {
            // Refresh stores the list position first, then rebuilds the playlist through the
            // manager, which shows the spinner.
            savePlaylistState();
            expandPlaylist();
            analyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
         }
         case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.Mode.SHUFFLE, null);
            break;
         case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.Mode.SEQUENTIAL, null);
            break;
         case R.id.repeat_mode_off:
            if (this.playlist != null) {
               setRepeatMode(Playlist.Repeat.OFF, null);
               handled = true;
            }
            break;
         case R.id.repeat_mode_single:
            if (this.playlist != null) {
               setRepeatMode(Playlist.Repeat.ONE_TRACK, null);
               handled = true;
            }
            break;
         case R.id.repeat_mode_all:
            if (this.playlist != null) {
               setRepeatMode(Playlist.Repeat.ALL_TRACKS, null);
               handled = true;
            }
            break;
         case R.id.share: {
            String listeningTo = "";
            // Share text prefers the service's now-playing text when it has prepared a track and
            // the text is not the no_track string, then adds the URI of a remote item; otherwise
            // the current row of this playlist is described.
            if (this.audioService != null && this.audioService.isPrepared()) {
               String nowPlaying = this.audioService.getNowPlayingText();
               if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                  listeningTo = this.getString(R.string.listening_to, nowPlaying);
               }
               AudioItem currentItem = this.audioService.getCurrentItem();
               if (currentItem != null && currentItem.isRemote()) {
                  if (listeningTo.length() > 0) {
                     listeningTo = listeningTo + " ";
                  }

                  listeningTo = listeningTo + currentItem.uri;
               }
            } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
               AudioItem currentItem = this.playlist.getCurrentItem();
               listeningTo = this.formatNowPlaying(currentItem);
            }
            if (listeningTo.length() == 0) {
               listeningTo = this.getString(R.string.listening_to, ActivityTitleHelper.getTitle(this, this.activityIndex));
            }
            intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", listeningTo);
            this.startActivity(intent);
            handled = true;
            break;
         }
         // The menu stop acts on whatever the service plays, without checking the playlist.
         case R.id.stop: {
            if (this.audioService != null) {
               intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
               this.startService(intent);
            }

            handled = true;
            break;
         }
      }

      if (!handled) {
         if (super.onOptionsItemSelected(item)) {
            return true;
         }
         return false;
      } else {
         return true;
      }
   }

   /**
    * Every pause stores the list position and play state, so refreshPlaylistView can scroll back.
    */
   protected void onPause() {
      super.onPause();
      this.savePlaylistState();
      this.pausedForConfigChange = false;
   }

   /**
    * Dialog 2 is refilled from the trackInfo fields; dialog 3 starts fetching info for
    * trackInfoItem.
    */
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      View descriptionHeading;
      View descriptionLine;
      View shoutcastHeading;
      View yearHeading;
      View yearLine;
      View albumHeading;
      View albumLine;
      View artistHeading;
      View artistLine;
      TextView text;
      if (id == 2) {
         if (this.showingTrackInfo && this.trackInfoView != null) {
            TextView titleText = this.trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
               String title;
               if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                  title = this.trackInfoTitle;
               } else {
                  title = this.getString(R.string.track_has_no_title);
               }

               titleText.setText(title);
            }

            artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            text = this.trackInfoView.findViewById(R.id.artist_text);
            // Each section, with heading, divider line and text, is shown only when its text is
            // non-empty and hidden as a group otherwise.
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
               if (artistHeading != null) {
                  artistHeading.setVisibility(View.VISIBLE);
               }

               if (artistLine != null) {
                  artistLine.setVisibility(View.VISIBLE);
               }

               if (text != null) {
                  text.setText(this.trackInfoArtist);
                  text.setVisibility(View.VISIBLE);
               }
            } else {
               if (artistHeading != null) {
                  artistHeading.setVisibility(View.GONE);
               }

               if (artistLine != null) {
                  artistLine.setVisibility(View.GONE);
               }

               if (text != null) {
                  text.setVisibility(View.GONE);
               }
            }

            albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            albumLine = this.trackInfoView.findViewById(R.id.album_line);
            text = this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
               if (albumHeading != null) {
                  albumHeading.setVisibility(View.VISIBLE);
               }

               if (albumLine != null) {
                  albumLine.setVisibility(View.VISIBLE);
               }

               if (text != null) {
                  text.setText(this.trackInfoAlbum);
                  text.setVisibility(View.VISIBLE);
               }
            } else {
               if (albumHeading != null) {
                  albumHeading.setVisibility(View.GONE);
               }

               if (albumLine != null) {
                  albumLine.setVisibility(View.GONE);
               }

               if (text != null) {
                  text.setVisibility(View.GONE);
               }
            }

            yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            yearLine = this.trackInfoView.findViewById(R.id.year_line);
            text = this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
               if (yearHeading != null) {
                  yearHeading.setVisibility(View.VISIBLE);
               }

               if (yearLine != null) {
                  yearLine.setVisibility(View.VISIBLE);
               }

               if (text != null) {
                  text.setText(this.trackInfoYear);
                  text.setVisibility(View.VISIBLE);
               }
            } else {
               if (yearHeading != null) {
                  yearHeading.setVisibility(View.GONE);
               }

               if (yearLine != null) {
                  yearLine.setVisibility(View.GONE);
               }

               if (text != null) {
                  text.setVisibility(View.GONE);
               }
            }

            shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            text = this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
               if (shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.VISIBLE);
               }

               if (shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.VISIBLE);
               }

               if (text != null) {
                  text.setText(this.trackInfoShoutcast);
                  text.setVisibility(View.VISIBLE);
               }
            } else {
               if (shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.GONE);
               }

               if (shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.GONE);
               }

               if (text != null) {
                  text.setVisibility(View.GONE);
               }
            }

            descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            text = this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
               if (descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.VISIBLE);
               }

               if (descriptionLine != null) {
                  descriptionLine.setVisibility(View.VISIBLE);
               }

               if (text != null) {
                  text.setText(this.trackInfoDescription);
                  text.setVisibility(View.VISIBLE);
                  final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                  if (scrollView != null) {
                     // The scroll is posted so it runs after the new text has been laid out;
                     // scrolling earlier could clamp to the old height.
                     scrollView.post(new Runnable() {
                        @Override
                        public final void run() {
                           scrollView.scrollTo(0, Audio54462.this.trackInfoScrollY);
                        }
                     });
                  }
               }
            } else {
               if (descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.GONE);
               }

               if (descriptionLine != null) {
                  descriptionLine.setVisibility(View.GONE);
               }

               if (text != null) {
                  text.setVisibility(View.GONE);
               }
            }
         }
      } else if (id == 3) {
         final AudioItem audioItem = this.trackInfoItem;
         if (audioItem != null) {
            // Live streams fetch stream status unless isTrackChanged says no, in which case the
            // info dialog opens with an empty Track.
            if (audioItem.type.isLiveStream()) {
               if (this.isTrackChanged(audioItem.uri)) {
                  this.trackInfoItem = audioItem;
                  Downloader downloader = new Downloader(new Audio54462_StreamStatusListener(this, audioItem));
                  this.trackInfoTask = downloader;
                  downloader.execute(audioItem.uri);
               } else {
                  this.showTrackInfo(audioItem, Track.empty());
               }
            } else {
               this.trackInfoItem = audioItem;
               // Used by both metadata tasks: it closes the progress dialog, falls back to the
               // item title when the metadata title is empty, and opens the info dialog.
               MetadataTask.Listener metadataListener = new MetadataTask.Listener() {
                  @Override
                  public void onMetadataRetrieved(String title, String album, String artist, String year) {
                     Audio54462.this.trackInfoTask = null;
                     Audio54462.this.trackInfoItem = null;
                     Audio54462.this.removeDialog(3);
                     Audio54462.this.trackInfoTitle = title != null && title.length() > 0 ? title : audioItem.title;
                     Audio54462.this.trackInfoAlbum = album;
                     Audio54462.this.trackInfoArtist = artist;
                     Audio54462.this.trackInfoYear = year;
                     Audio54462.this.trackInfoShoutcast = "";
                     Audio54462.this.trackInfoDescription = audioItem.description;
                     Audio54462.this.trackInfoScrollY = 0;
                     Audio54462.this.showingTrackInfo = true;
                     Audio54462.this.showDialog(2);
                  }
               };
               if (audioItem.isAsset()) {
                  AssetMetadataTask assetTask = new AssetMetadataTask(metadataListener);
                  this.trackInfoTask = assetTask;

                  try {
                     String fileName = audioItem.uri;
                     String folder = this.playlist != null ? this.playlist.folder : null;
                     // Example: folder "audio" and file "a.mp3" open "audio/a.mp3"; a null or
                     // empty folder opens "a.mp3".
                     String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                     assetTask.execute(this.getAssets().openFd(assetPath));
                  } catch (IOException e) {
                     e.printStackTrace();
                     this.trackInfoTask = null;
                     this.trackInfoItem = null;
                     if (this.handler != null) {
                        this.handler.post(new Runnable() {
                           @Override
                           public final void run() {
                              Audio54462.this.showTrackInfo(audioItem, Track.empty());
                           }
                        });
                     }
                  }
               } else {
                  UrlMetadataTask urlTask = new UrlMetadataTask(metadataListener);
                  this.trackInfoTask = urlTask;
                  // Anything that is neither a live stream nor an asset is read from its URI.
                  urlTask.execute(audioItem.uri);
               }
            }
         } else {
            // With no item there is nothing to fetch, so the progress dialog is removed in a
            // posted runnable, after this prepare call has returned.
            if (this.handler != null) {
               this.handler.post(new Runnable() {
                  @Override
                  public final void run() {
                     Audio54462.this.removeDialog(3);
                  }
               });
            }
         }
      }

   }

   /**
    * Checks the shuffle and repeat sub-menu entries that match the saved modes before the menu is
    * shown.
    */
   public boolean onPrepareOptionsMenu(Menu menu) {
      MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
      if (shuffleMenu != null) {
         SubMenu subMenu = shuffleMenu.getSubMenu();
         if (subMenu != null) {
            Playlist.Mode mode = this.getSavedShuffleMode();
            int selectedItem;
            if (mode == Playlist.Mode.SEQUENTIAL) {
               selectedItem = R.id.shuffle_mode_off;
            } else {
               selectedItem = R.id.shuffle_mode_on;
            }

            MenuItem selectedMenuItem = subMenu.findItem(selectedItem);
            if (selectedMenuItem != null) {
               selectedMenuItem.setChecked(true);
            }
         }
      }

      MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
      if (repeatMenu != null) {
         SubMenu subMenu = repeatMenu.getSubMenu();
         if (subMenu != null) {
            Playlist.Repeat repeatMode = this.getSavedRepeatMode();
            int selectedItem = R.id.repeat_mode_off;
            // OFF, and any value not listed, leave repeat_mode_off checked.
            switch (repeatMode) {
               case ONE_TRACK:
                  selectedItem = R.id.repeat_mode_single;
                  break;
               case ALL_TRACKS:
                  selectedItem = R.id.repeat_mode_all;
               default:

            }
            MenuItem selectedMenuItem = subMenu.findItem(selectedItem);
            if (selectedMenuItem != null) {
               selectedMenuItem.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      int soundType = 0;
      switch (requestCode) {
         case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               soundType = 1;
               this.setAsSound(this.pendingSoundPosition, soundType);
            }
            break;
         case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               soundType = 2;
               this.setAsSound(this.pendingSoundPosition, soundType);
            }
            break;
         case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               soundType = 4;
               this.setAsSound(this.pendingSoundPosition, soundType);
            }
            break;
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }

      this.pendingRequestCode = -1;
      this.pendingSoundPosition = -1;
   }

   /**
    * After a restart a manager-served playlist is refreshed from the manager's last status:
    * EXPANDED expands again, SAVED reloads the file with a one-day max age, and other statuses do
    * nothing.
    */
   protected void onRestart() {
      super.onRestart();
      if (this.playlistExpandable) {
         AdHelper.onActivityRestart();
         PlaylistStatus playlistStatus = Audio54462_PlaylistManager.readStatus(this);
         if (playlistStatus == PlaylistStatus.EXPANDED) {
            this.expandPlaylist();
         } else if (playlistStatus == PlaylistStatus.SAVED) {
            this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
         }
      }

   }

   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   protected void onResume() {
      super.onResume();
   }

   /**
    * Marks that the activity is going down for a configuration change; onPause clears the mark
    * again.
    */
   public Object onRetainCustomNonConfigurationInstance() {
      this.pausedForConfigChange = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Writes the dialog and menu state read back in onCreate. The scroll offset is captured only
    * while the info dialog is showing.
    */
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      if (this.trackInfoItem != null) {
         outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
      }

      outState.putString("LastBad7Html", this.lastBadHtml);
      outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
      View scrollView;
      if (this.showingTrackInfo && this.trackInfoView != null) {
         scrollView = this.trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null) {
            this.trackInfoScrollY = scrollView.getScrollY();
            outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
         }
      }

      outState.putString("TrackInfoTitle", this.trackInfoTitle);
      outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
      outState.putString("TrackInfoArtist", this.trackInfoArtist);
      outState.putString("TrackInfoYear", this.trackInfoYear);
      outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
      outState.putString("TrackInfoDescription", this.trackInfoDescription);
      outState.putBoolean("StartProgressWhenActionReady", this.refreshPending);
      outState.putBoolean("NeedRefreshAction", this.refreshRequired);
      outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
      outState.putString("StatusText", this.statusText);
   }

   /**
    * Binds the player and cache services and registers the three local receivers, then draws the
    * playback controls from whatever state is known.
    */
   protected void onStart() {
      super.onStart();
      this.playerType = PodcastPreferences.getPlayerType(this);
      // bindRequested guards against a second bind while the first one is still pending.
      if (!this.serviceBound && !this.bindRequested) {
         this.bindRequested = true;
         Intent serviceIntent = new Intent("com.velsafen.ro9ya_char3iya.audio.action.START", null, this, AudioService.class);
         serviceIntent.putExtra("com.velsafen.ro9ya_char3iya.extra.PLAYER_TYPE", 0);
         this.bindService(serviceIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
      }

      if (!this.cacheServiceBound) {
         this.cacheServiceBound = this.bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
      }

      IntentFilter filter;
      // Each receiver is registered only if it does not exist yet, matching onStop, which
      // unregisters it and sets it back to null.
      if (this.audioServiceReceiver == null) {
         filter = new IntentFilter("com.velsafen.ro9ya_char3iya.broadcast.STATE_CHANGED");
         filter.addAction("com.velsafen.ro9ya_char3iya.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.velsafen.ro9ya_char3iya.broadcast.POSITION_CHANGED");
         filter.addAction("com.velsafen.ro9ya_char3iya.broadcast.TRACK_CHANGED");
         filter.addAction("com.velsafen.ro9ya_char3iya.broadcast.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.audioServiceReceiver = new Audio54462.AudioServiceReceiver();
         if (this.audioServiceReceiver != null) {
            this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
         }
      }

      if (this.setRingtoneReceiver == null) {
         IntentFilter setRingtoneFilter = new IntentFilter("com.velsafen.ro9ya_char3iya.SetRingtoneService.RINGTONE_SET");
         setRingtoneFilter.addAction("com.velsafen.ro9ya_char3iya.SetRingtoneService.ERROR");
         setRingtoneFilter.addCategory("android.intent.category.DEFAULT");
         this.setRingtoneReceiver = new Audio54462.SetRingtoneReceiver();
         if (this.setRingtoneReceiver != null) {
            this.broadcastManager.registerReceiver(this.setRingtoneReceiver, setRingtoneFilter);
         }
      }

      if (this.playlistManagerReceiver == null) {
         IntentFilter playlistFilter = new IntentFilter("com.velsafen.ro9ya_char3iya.Audio54462.PlaylistManager.broadcast.PLAYLIST_LOADED");
         playlistFilter.addAction("com.velsafen.ro9ya_char3iya.Audio54462.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         playlistFilter.addAction("com.velsafen.ro9ya_char3iya.Audio54462.PlaylistManager.broadcast.PLAYLIST_SAVED");
         playlistFilter.addAction("com.velsafen.ro9ya_char3iya.Audio54462.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         playlistFilter.addAction("com.velsafen.ro9ya_char3iya.Audio54462.PlaylistManager.broadcast.ERROR");
         playlistFilter.addCategory("android.intent.category.DEFAULT");
         this.playlistManagerReceiver = new Audio54462.PlaylistManagerReceiver();
         if (this.playlistManagerReceiver != null) {
            this.broadcastManager.registerReceiver(this.playlistManagerReceiver, playlistFilter);
         }
      }

      this.refreshPlaybackUi();
   }

   /**
    * Undoes onStart: saves a manager-served playlist when the manager is idle, stops the cache
    * sync, unbinds both services and unregisters the receivers.
    */
   protected void onStop() {
      super.onStop();
      if (this.playlistExpandable && !Audio54462_PlaylistManager.isSavingOrExpanding(this)) {
         this.savePlaylist();
      }

      if (this.cacheSyncTask != null) {
         this.cacheSyncTask.cancel(true);
         this.cacheSyncTask = null;
      }

      // Both flags are reset so the next onStart binds again. A bind still pending is released too.
      if (this.serviceBound || this.bindRequested) {
         this.unbindService(this.playerConnection);
         this.serviceBound = false;
         this.bindRequested = false;
      }

      if (this.cacheServiceBound) {
         this.unbindService(this.cacheConnection);
         this.cacheServiceBound = false;
      }

      if (this.audioServiceReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
         this.audioServiceReceiver = null;
      }

      if (this.setRingtoneReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
         this.setRingtoneReceiver = null;
      }

      if (this.playlistManagerReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
         this.playlistManagerReceiver = null;
      }

      // Cached views are dropped so they are looked up again after the next start.
      this.trackTitleView = null;
      this.seekBar = null;
      this.hideRefreshAction();
   }

   /**
    * A text swatch of -1 means none was found, and the controls keep their background; the control
    * colour goes through applyToolbarTheme either way.
    */
   protected void onToolbarSwatchReady(int textSwatchColor, int controlSwatchColor) {
      if(textSwatchColor != -1) {
         this.toolbarColor = textSwatchColor;
         LinearLayout musicControls = this.findViewById(R.id.music_controls);
         if(musicControls != null) {
            musicControls.setBackgroundColor(this.toolbarColor);
         }
      }

      this.applyToolbarTheme(controlSwatchColor);
   }

   protected void onUserLeaveHint() {
   }

   /**
    * Ignores null or empty messages and reuses one Toast, changing only its text.
    */
   private void showToast(String message) {
      if (message != null && message.length() > 0) {
         if (this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }

         if (this.toast != null) {
            this.toast.setText(message);
            this.toast.show();
         }
      }

   }

   /**
    * Picks the active colour, either the given control colour or, for -1, a contrast to the
    * toolbar theme colour, and derives the idle colour from it. Shuffle and repeat get the idle
    * tint here; their icons are retinted by updateShuffleIcon and updateRepeatIcon when a mode is
    * on.
    */
   private void applyToolbarTheme(int controlColor) {
      if (controlColor == -1) {
         int toolbarThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
         if (toolbarThemeId != 0) {
            this.playColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(this, toolbarThemeId));
         }
      } else {
         this.playColor = controlColor;
      }

      this.idleColor = this.playColor;
      int toolbarThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
      if (toolbarThemeId != 0) {
         this.idleColor = ThemeUtils.getIndicatorColor(ThemeUtils.getThemeColor(this, toolbarThemeId), this.playColor);
      }

      ImageView playView = this.findViewById(R.id.play);
      if (playView != null) {
         playView.setColorFilter(playColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView pauseView = this.findViewById(R.id.pause);
      if (pauseView != null) {
         pauseView.setColorFilter(playColor, PorterDuff.Mode.SRC_IN);
      }

      TextView trackTitle = this.findViewById(R.id.track_title);
      if (trackTitle != null) {
         trackTitle.setTextColor(this.playColor);
      }

      TextView trackTimeCurrent = this.findViewById(R.id.time_current);
      if (trackTimeCurrent != null) {
         trackTimeCurrent.setTextColor(this.playColor);
      }

      ImageView prev = this.findViewById(R.id.prev);
      if (prev != null) {
         prev.setColorFilter(this.playColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView next = this.findViewById(R.id.next);
      if (next != null) {
         next.setColorFilter(this.playColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView indicatorShuffle = this.findViewById(R.id.indicator_shuffle);
      if (indicatorShuffle != null) {
         indicatorShuffle.setColorFilter(this.idleColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView indicatorRepeat = this.findViewById(R.id.indicator_repeat);
      if (indicatorRepeat != null) {
         indicatorRepeat.setColorFilter(this.idleColor, PorterDuff.Mode.SRC_IN);
      }

      TextView trackTimeTotal = this.findViewById(R.id.time_total);
      if (trackTimeTotal != null) {
         trackTimeTotal.setTextColor(this.playColor);
      }

   }

   /**
    * Versions before Android 6.0 have no runtime check for writing settings, so the right counts
    * as granted.
    */
   private boolean canWriteSettings() {
      return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
   }

   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   public String[] getParentClassNamesArray() {
      return this.getResources().getStringArray(R.array.activity_000_classes);
   }

   /**
    * Always yields "audio_event": "Audio" lowercased plus "_event".
    */
   private static String analyticsEventName() {
      String type = "Audio".toLowerCase();
      return type + "_event";
   }

   private boolean hasPhone() {
      TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
      // A missing TelephonyManager counts as having a phone.
      return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   /**
    * Sends one playlist row to SetRingtoneService as the given sound type (1 ringtone, 2
    * notification, 4 alarm). Shared external storage must be mounted; its outcome arrives as a
    * broadcast for SetRingtoneReceiver.
    */
   private void setAsSound(int playlistIndex, int soundType) {
      if ("mounted".equals(Environment.getExternalStorageState())) {
         if (this.playlist != null) {
            AudioItem audioItem = null;
            if (this.playlist.isValidIndex(playlistIndex)) {
               audioItem = this.playlist.getItem(playlistIndex);
            }

            if (audioItem != null) {
               Intent setRingtoneIntent;
               // Live streams cannot become a sound, and a ringtone needs telephony; both cases
               // end with a toast and no intent.
               if (audioItem.type.isLiveStream()) {
                  setRingtoneIntent = null;
                  String soundTypeName = this.getSoundTypeName(soundType);
                  Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, soundTypeName), Toast.LENGTH_LONG).show();
               } else if (!this.hasPhone() && soundType == 1) {
                  setRingtoneIntent = null;
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
               } else {
                  setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                  setRingtoneIntent.putExtra("com.velsafen.ro9ya_char3iya.SetRingtoneService.AUDIO_ITEM", audioItem);
                  setRingtoneIntent.putExtra("com.velsafen.ro9ya_char3iya.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
               }

               if (setRingtoneIntent != null) {
                  setRingtoneIntent.putExtra("com.velsafen.ro9ya_char3iya.SetRingtoneService.RINGTONE_TYPE", soundType);
                  this.startService(setRingtoneIntent);
               }
            } else {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else {
         String soundTypeName = this.getSoundTypeName(soundType);
         Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, soundTypeName), Toast.LENGTH_LONG).show();
      }

   }

   /**
    * Names for the sound masks used by setAsSound; any other value throws
    * IllegalArgumentException.
    */
   private String getSoundTypeName(int soundType) {
      switch (soundType) {
         case 1:
            return this.getString(R.string.ringtone);
         case 2:
            return this.getString(R.string.notification_sound);
         case 4:
            return this.getString(R.string.alarm_sound);
         default:
            throw new IllegalArgumentException("Invalid type: " + soundType);
      }
   }

   /**
    * The view is looked up on first use and kept until onStop clears it.
    */
   private void setCurrentTime(String timeText) {
      if(this.currentTimeView == null) {
         this.currentTimeView = this.findViewById(R.id.time_current);
      }

      if(this.currentTimeView != null) {
         this.currentTimeView.setText(timeText);
      }

   }

   private void setTotalTime(String timeText) {
      if(this.totalTimeView == null) {
         this.totalTimeView = this.findViewById(R.id.time_total);
      }

      if(this.totalTimeView != null) {
         this.totalTimeView.setText(timeText);
      }

   }

   /**
    * Makes trackIndex current and asks the service to play it. The item is read through the
    * adapter's playlist, so without an adapter or a service nothing is started.
    */
   private void playTrack(int trackIndex) {
      if (this.playlist != null) {
         this.playlist.setCurrentIndex(trackIndex);
      }

      AudioTrackAdapter adapter = (AudioTrackAdapter)this.playlistView.getAdapter();
      AudioItem audioItem= null;
      if (adapter != null) {
         audioItem = adapter.playlist != null ? adapter.playlist.getItem(trackIndex) : null;
      }

      if(audioItem != null && this.audioService != null) {
         this.audioService.setPlaylist(this.playlist);
         this.audioService.retryCount = 0;
         this.audioService.setAutoResume(false);
         Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
         playIntent.putExtra("com.velsafen.ro9ya_char3iya.extra.TRACK_INDEX", trackIndex);
         this.startService(playIntent);
         // Clearing the cached title view makes refreshPlaybackUi write the new now-playing text.
         this.trackTitleView = null;
         // An unbound service is bound with the same play intent; the connection callback then
         // refreshes the UI.
         if(!this.serviceBound) {
            this.bindRequested = true;
            this.bindService(playIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
         } else {
            this.refreshPlaybackUi();
         }
      }

   }

   /**
    * Stores the text even when no view exists yet, so onSaveInstanceState and refreshPlaybackUi
    * still see it.
    */
   private void setTrackTitle(String title) {
      this.statusText = title;
      if(this.trackTitleView == null) {
         this.trackTitleView = this.findViewById(R.id.track_title);
      }

      if(this.trackTitleView != null) {
         this.trackTitleView.setText(title);
      }

   }

   /**
    * Rebuilds the playlist through the manager. The expander is published as the manager's current
    * playlist, the resource array ids are passed as extras, and the manager is asked to save after
    * expanding; the answer comes as a PLAYLIST_EXPANDED broadcast.
    */
   private void expandPlaylist() {
      Intent expandIntent = new Intent("com.velsafen.ro9ya_char3iya.Audio54462.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio54462_PlaylistManager.class);
      Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
      playlistExpander.playlistKey = "Audio54462/playlist_431976_437239_54462";
      playlistExpander.displayOrder = Playlist.DisplayOrder.AUTOMATIC;
      playlistExpander.shuffleMode = this.getSavedShuffleMode();
      playlistExpander.repeatMode = this.getSavedRepeatMode();
      playlistExpander.activityClassName = this.getClass().getName();
      Audio54462_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
      expandIntent.putExtra("com.velsafen.ro9ya_char3iya.PlaylistManager.extra.FILES_RES_ID", R.array.Audio54462_track_files);
      expandIntent.putExtra("com.velsafen.ro9ya_char3iya.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio54462_track_titles);
      expandIntent.putExtra("com.velsafen.ro9ya_char3iya.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio54462_track_descriptions);
      expandIntent.putExtra("com.velsafen.ro9ya_char3iya.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio54462_track_types);
      expandIntent.putExtra("com.velsafen.ro9ya_char3iya.PlaylistManager.extra.FILENAME", "Audio54462_playlist.json");
      expandIntent.putExtra("com.velsafen.ro9ya_char3iya.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      this.startService(expandIntent);
      this.showRefreshAction();
   }

   /**
    * Attaches or updates the adapter, scrolls back to the saved position, then runs a pending
    * auto-play or resume.
    */
   private void refreshPlaylistView() {
      if (this.playlistView != null) {
         if (this.playlistView.getAdapter() == null) {
            this.playlistView.setAdapter(new AudioTrackAdapter(this, this, this, this.playlist));
         } else {
            AudioTrackAdapter adapter = (AudioTrackAdapter)this.playlistView.getAdapter();
            if (adapter != null) {
               adapter.setPlaylist(this.playlist);
            }
         }

         SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
         if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
               this.layoutManager.scrollToPosition(listIndex);
            }
         }

         if (this.playlist != null && this.audioService != null) {
            boolean shouldStartTrack;
            if (this.autoPlayTrack >= 0) {
               // && binds tighter than ||, so playback starts when the service is stopped, or
               // paused on a different playlist. Example: paused on another screen's list with
               // autoPlayTrack 2 plays track 2; paused on this list does not.
               shouldStartTrack = this.audioService.isStopped() || this.audioService.isPaused() && !this.playlist.matches(this.audioService.getPlaylist());
               if (shouldStartTrack) {
                  this.playTrack(this.autoPlayTrack);
               }

               // The auto-play request is used up even if it did not start anything.
               this.autoPlayTrack = -1;
            } else if (this.resumePending) {
               shouldStartTrack = this.audioService.isStopped() || this.audioService.isPaused() && !this.playlist.matches(this.audioService.getPlaylist());
               if (shouldStartTrack) {
                  this.playTrack(0);
               }
            } else {
               // Nothing was pending, so resumePending keeps its value.
               return;
            }

            this.resumePending = false;
         }

      }
   }

   /**
    * Shared by every audio screen, unlike getPreferences, which is per activity class and holds
    * the list position.
    */
   private SharedPreferences getPrefs() {
      return this.getSharedPreferences("com.velsafen.ro9ya_char3iya.AudioActivity", Context.MODE_PRIVATE);
   }

   private Playlist.Repeat getSavedRepeatMode() {
      SharedPreferences prefs = this.getPrefs();

      Playlist.Repeat savedRepeat = null;
      if (prefs != null) {
         // A missing key gives OFF; a stored name that is not a Repeat value makes valueOf throw.
         // The fallbacks below are reached only when prefs is null.
         savedRepeat = Playlist.Repeat.valueOf(prefs.getString("REPEAT_MODE", Playlist.Repeat.OFF.name()));
      }

      if (savedRepeat == null) {
         if (this.playlist != null) {
            savedRepeat = this.playlist.repeatMode;
         } else if (this.audioService != null) {
            savedRepeat = this.audioService.getRepeatMode();
         } else {
            savedRepeat = Playlist.Repeat.OFF;
         }
      }

      return savedRepeat;
   }

   private Playlist.Mode getSavedShuffleMode() {
      SharedPreferences prefs = this.getPrefs();

      Playlist.Mode savedShuffleMode = null;
      if (prefs != null) {
         // A missing key gives SEQUENTIAL, and the fallbacks below apply only when prefs is null,
         // as for the repeat mode.
         savedShuffleMode = Playlist.Mode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.Mode.SEQUENTIAL.name()));
      }

      if (savedShuffleMode == null) {
         if (this.playlist != null) {
            savedShuffleMode = this.playlist.shuffleMode;
         } else if (this.audioService != null) {
            savedShuffleMode = this.audioService.getShuffleMode();
         } else {
            savedShuffleMode = Playlist.Mode.SEQUENTIAL;
         }
      }

      return savedShuffleMode;
   }

   /**
    * Saves the first fully visible row, the player state name and the current index in this
    * activity's preferences; refreshPlaylistView reads "listIndex" back.
    */
   private void savePlaylistState() {
      if(this.layoutManager != null) {
         // When no row is fully visible, the list is restored to the top.
         int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
         if(listIndex == RecyclerView.NO_POSITION) {
            listIndex = 0;
         }

         SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
         if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
               editor.putInt("listIndex", listIndex);
               if (this.playlist != null) {
                  editor.putString("playerState", this.playlist.playerState.name());
                  editor.putInt("currentTrack", this.playlist.getCurrentIndex());
               }

               editor.commit();
            }
         }
      }

   }

   /**
    * True whenever the service's playlist matches this one, whether it is playing, paused or
    * stopped; callers add their own state checks.
    */
   private boolean isServicePlayingThis() {
      return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
   }

   /**
    * The manager reads the playlist to save from its static current-playlist slot, so it is
    * published before the intent is sent.
    */
   private void savePlaylist() {
      Intent saveIntent = new Intent(
         "com.velsafen.ro9ya_char3iya.Audio54462.PlaylistManager.action.SAVE",
         null, this,
         Audio54462_PlaylistManager.class
      );
      saveIntent.putExtra(
         "com.velsafen.ro9ya_char3iya.PlaylistManager.extra.FILENAME",
         "Audio54462_playlist.json"
      );
      Audio54462_PlaylistManager.setCurrentPlaylist(this.playlist);
      this.startService(saveIntent);
   }

   /**
    * The running flag keeps a second call from posting another tick while one is already
    * scheduled.
    */
   private void startBlinking() {
      if (this.progressBlinker != null) {
         Blinker blinker = this.progressBlinker;
         if (!blinker.running) {
            blinker.handler.postDelayed(blinker.runnable, blinker.intervalMillis);
            blinker.running = true;
         }
      }
   }

   /**
    * Does nothing until the time view has been looked up; otherwise it cancels the tick and leaves
    * the time visible.
    */
   private void stopBlinking() {
      if (this.progressBlinker != null) {
         if (this.currentTimeView != null) {
            Blinker blinker = this.progressBlinker;
            blinker.handler.removeCallbacks(blinker.runnable);
            blinker.running = false;
            this.currentTimeView.setVisibility(View.VISIBLE);
         }
      }
   }

   /**
    * Without the menu item yet, the request is remembered in refreshPending and applied by
    * onCreateOptionsMenu.
    */
   private void showRefreshAction() {
      boolean pending;
      if (this.refreshMenuItem != null) {
         MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
         pending = false;
      } else {
         pending = true;
      }

      this.refreshPending = pending;
   }

   /**
    * Removes the spinner and clears any pending request.
    */
   private void hideRefreshAction() {
      if (this.refreshMenuItem != null) {
         MenuItemCompat.setActionView(this.refreshMenuItem, null);
      }

      this.refreshPending = false;
   }

   /**
    * Syncs the seek bar, times, title and buttons with the service. When the service does not hold
    * this playlist, the controls are reset to an idle state.
    */
   private void refreshPlaybackUi() {
      this.seekBar = this.findViewById(R.id.seekbar);
      if (this.seekBar != null) {
         if (this.audioService != null && this.isServicePlayingThis()) {
            this.seekBar.setEnabled(true);
            if (this.audioService.isPrepared()) {
               this.seekBar.setMax(this.audioService.getDuration());
               // The title is replaced only when it is not yet shown or still reads no_track, so
               // an error message set from a broadcast stays until playback starts.
               if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                  String nowPlaying = this.audioService.getNowPlayingText();
                  this.setTrackTitle(nowPlaying);
               }

               int position = this.audioService.getCurrentPosition();
               if (position != -1) {
                  this.seekBar.setProgress(position);
                  this.setCurrentTime(TimeFormatter.format(position));
               } else {
                  this.seekBar.setProgress(0);
                  this.setCurrentTime("0:00");
               }

               int duration = this.audioService.getDuration();
               String totalTime;
               if (duration != -1) {
                  totalTime = TimeFormatter.format(duration);
               } else {
                  totalTime = "0:00";
               }

               this.setTotalTime(totalTime);
               // Progress updates run only while playing; the updater reposts itself from there.
               if (this.audioService.isPlaying()) {
                  this.seekBar.postDelayed(this.progressUpdater, 1000L);
               }
            } else {
               this.seekBar.setProgress(0);
            }

            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               @Override
               public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                  // Drags move the time label always but seek only when the service is on this
                  // playlist.
                  if (fromUser && Audio54462.this.audioService != null) {
                     if (Audio54462.this.isServicePlayingThis()) {
                        Audio54462.this.audioService.seekTo(progress);
                     }

                     Audio54462.this.setCurrentTime(TimeFormatter.format(progress));
                  }

               }

               @Override
               public final void onStartTrackingTouch(SeekBar seekBar) {
               }

               @Override
               public final void onStopTrackingTouch(SeekBar seekBar) {
               }
            });
            this.updatePlayPauseButtons(this.audioService.isPlaying());
         } else {
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTime("0:00");
            this.setTotalTime("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.stopBlinking();
            // The list is redrawn so no row stays marked as playing.
            RecyclerView.Adapter adapter = this.playlistView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }

      }
   }

   protected boolean isToolbarEnabled() {
      return true;
   }

   protected boolean isParentReachable() {
      return activityHelper.isParentReachable(this, "material");
   }

   protected boolean isDetailActivity() {
      return false;
   }

   protected void setContentView() {
      this.setContentView(R.layout.audio_main);
   }

   /**
    * Applies results from the playlist manager. Load and expand replace this screen's playlist
    * with the manager's, apply the saved modes and pass it to the service; a failed load starts an
    * expansion.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         Playlist playlist;
         boolean updateService;
         if ("com.velsafen.ro9ya_char3iya.Audio54462.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            updateService = true;
            // Decided before the playlist is replaced: the service is updated only if it has no
            // playlist or its playlist matches the old one, so playback of another screen's list
            // is left alone.
            if (Audio54462.this.audioService == null || Audio54462.this.audioService.getPlaylist() != null && !Audio54462.this.audioService.getPlaylist().matches(Audio54462.this.playlist)) {
               updateService = false;
            }

            Playlist.Repeat repeatMode = Audio54462.this.getSavedRepeatMode();
            Playlist.Mode shuffleMode = Audio54462.this.getSavedShuffleMode();
            playlist = Audio54462_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
               Audio54462.this.playlist = playlist;
               Audio54462.this.playlist.repeatMode = repeatMode;
               Audio54462.this.playlist.shuffleMode = shuffleMode;
               Audio54462.this.syncServicePlaylist(Audio54462.this.playlist);
               Audio54462.this.refreshPlaylistView();
               Audio54462.this.updateShuffleIcon(Audio54462.this.getSavedShuffleMode());
               Audio54462.this.updateRepeatIcon(Audio54462.this.getSavedRepeatMode());
               // A loaded playlist is saved back at once; the expanded branch below has no such
               // call.
               Audio54462.this.savePlaylist();
               if (updateService) {
                  Audio54462.this.audioService.setPlaylist(Audio54462.this.playlist);
                  Audio54462.this.audioService.retryCount = 0;
               }

               Audio54462.this.refreshPlaybackUi();
               // A service paused on this playlist makes the time blink again after the reload.
               if (Audio54462.this.audioService != null && Audio54462.this.isServicePlayingThis() && Audio54462.this.audioService.getState() == AudioService.State.Paused) {
                  Audio54462.this.startBlinking();
               }
            }
         } else {
            if ("com.velsafen.ro9ya_char3iya.Audio54462.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
               Audio54462.this.expandPlaylist();
               return;
            }

            if ("com.velsafen.ro9ya_char3iya.Audio54462.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
               updateService = true;
               if (Audio54462.this.audioService == null || Audio54462.this.audioService.getPlaylist() != null && !Audio54462.this.audioService.getPlaylist().matches(Audio54462.this.playlist)) {
                  updateService = false;
               }

               Playlist.Repeat repeatMode = Audio54462.this.getSavedRepeatMode();
               Playlist.Mode shuffleMode = Audio54462.this.getSavedShuffleMode();
               playlist = Audio54462_PlaylistManager.getCurrentPlaylist();
               if (playlist != null) {
                  Audio54462.this.playlist = playlist;
                  Audio54462.this.playlist.repeatMode = repeatMode;
                  Audio54462.this.playlist.shuffleMode = shuffleMode;
                  Audio54462.this.syncServicePlaylist(Audio54462.this.playlist);
                  Audio54462.this.refreshPlaylistView();
                  Audio54462.this.updateShuffleIcon(Audio54462.this.getSavedShuffleMode());
                  Audio54462.this.updateRepeatIcon(Audio54462.this.getSavedRepeatMode());
                  if (updateService) {
                     Audio54462.this.audioService.setPlaylist(Audio54462.this.playlist);
                     Audio54462.this.audioService.retryCount = 0;
                  }
               }

               // An expansion always ends the refresh spinner, even when no playlist was produced.
               Audio54462.this.hideRefreshAction();
            } else {
               // Only ERROR broadcasts get here with work to do: an ERROR_EXPANDING status hides
               // the spinner, and other statuses leave the screen as it is.
               if (!"com.velsafen.ro9ya_char3iya.Audio54462.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                     && "com.velsafen.ro9ya_char3iya.Audio54462.PlaylistManager.broadcast.ERROR".equals(action)) {
                  String statusStr = intent.getStringExtra("com.velsafen.ro9ya_char3iya.PlaylistManager.extra.STATUS");
                  if (statusStr != null) {
                     PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                     switch(status) {
                     case ERROR_SAVING:
                     case ERROR_LOADING:
                        break;
                     case ERROR_EXPANDING:
                        Audio54462.this.hideRefreshAction();
                        return;
                     default:
                        return;
                     }
                  }

               }
            }
         }
      }
   }

   /**
    * Registered for both outcomes of setting a sound, and reacts to neither.
    */
   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.velsafen.ro9ya_char3iya.SetRingtoneService.RINGTONE_SET".equals(action)) {
            ;
         } else if ("com.velsafen.ro9ya_char3iya.SetRingtoneService.ERROR".equals(action)) {
            ;
         }

      }
   }

   /**
    * Reconciles cache entries with the files on storage and with the player's state, on a
    * background thread, reading the activity's fields directly.
    */
   final class CacheSyncTask extends AsyncTask {
      Audio54462 activity;

      @Override
      protected final Object doInBackground(Object[] params) {
         Playlist playlist = this.activity.playlist;
         boolean retVal = false;
         if (playlist != null && this.activity.audioCacheService != null) {
            String storageState = Environment.getExternalStorageState();
            boolean storageAvailable;
            // Storage counts as available when mounted for writing or read-only.
            if (!"mounted".equals(storageState) && !"mounted_ro".equals(storageState)) {
               storageAvailable = false;
            } else {
               storageAvailable = true;
            }

            boolean allowDownloads = NetworkUtils.isDownloadAllowed();
            if (this.activity.audioService != null) {
               boolean playlistIsCurrent = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
               AudioItem currentTrackItem;
               // Only when the service holds this playlist is its current item compared; otherwise
               // AudioItem.none() stands in and no row counts as current.
               if (playlistIsCurrent) {
                  currentTrackItem = this.activity.audioService.getCurrentItem();
               } else {
                  currentTrackItem = AudioItem.none();
               }

               int count = this.activity.playlist.size();
               retVal = false;

               for (int i = 0; i < count && !this.isCancelled(); ++i) {
                  AudioItem audioItem = this.activity.playlist.getItem(i);
                  if (audioItem != null) {
                     String fromUri = audioItem.uri;
                     boolean isCurrent;
                     if (currentTrackItem != null && audioItem.uri != null && currentTrackItem.uri != null) {
                        isCurrent = AudioItem.normalizeUri(audioItem.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentTrackItem.uri));
                     } else {
                        isCurrent = false;
                     }

                     if (this.activity.audioCacheService.hasEntry(fromUri)) {
                        CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(fromUri);
                        // An entry flagged as cached whose file is gone loses the flag. An entry
                        // marked DOWNLOADED gets the flag if its file exists and goes back to NONE
                        // if not.
                        if (cacheItem.isCached) {
                           if (!(storageAvailable && this.activity.hasCachedFile(cacheItem.fileName))) {
                              this.activity.audioCacheService.setItemFlag(fromUri, false);
                              retVal = true;
                           }
                        } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                           if (storageAvailable && this.activity.hasCachedFile(cacheItem.fileName)) {
                              this.activity.audioCacheService.setItemFlag(fromUri, true);
                           } else {
                              this.activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheStatus.NONE);
                           }

                           retVal = true;
                        }

                        CacheItem.CacheStatus status = cacheItem.status;
                        // Queued items are queued again only while downloads are allowed and only
                        // if still downloadable and not live.
                        if (allowDownloads && status == CacheItem.CacheStatus.QUEUED) {
                           if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                              this.activity.audioCacheService.queueDownload(audioItem.uri);
                           }
                        } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) && (!playlistIsCurrent || !isCurrent)) {
                           this.activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheStatus.STOPPED);
                           retVal = true;
                        }
                     }

                     if (playlistIsCurrent && isCurrent) {
                        AudioCacheService cacheService;
                        CacheItem.CacheStatus newStatus;
                        // The current row gets STREAMING or PLAYING while playing and PAUSED while
                        // paused; in any other state its status is left as it is.
                        if (this.activity.audioService.isPlaying()) {
                           if (this.activity.audioService.isStreaming()) {
                              cacheService = this.activity.audioCacheService;
                              newStatus = CacheItem.CacheStatus.STREAMING;
                           } else {
                              cacheService = this.activity.audioCacheService;
                              newStatus = CacheItem.CacheStatus.PLAYING;
                           }
                        } else {
                           if (!this.activity.audioService.isPaused()) {
                              continue;
                           }

                           cacheService = this.activity.audioCacheService;
                           newStatus = CacheItem.CacheStatus.PAUSED;
                        }

                        cacheService.setItemStatus(fromUri, newStatus);
                        retVal = true;
                     }
                  }
               }
            } else {
               // Without a player, only the cached flag and the DOWNLOADED status are checked
               // against the files.
               int count = this.activity.playlist.size();
               retVal = false;

               for (int i = 0; i < count && !this.isCancelled(); ++i) {
                  AudioItem audioItem = this.activity.playlist.getItem(i);
                  if (audioItem != null) {
                     String fromUri = audioItem.uri;
                     if (this.activity.audioCacheService.hasEntry(fromUri)) {
                        CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(fromUri);
                        if (cacheItem.isCached) {
                           if (storageAvailable && this.activity.hasCachedFile(cacheItem.fileName)) {
                              continue;
                           }

                           this.activity.audioCacheService.setItemFlag(fromUri, false);
                        } else {
                           if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                              continue;
                           }

                           if (storageAvailable && this.activity.hasCachedFile(cacheItem.fileName)) {
                              this.activity.audioCacheService.setItemFlag(fromUri, true);
                           } else {
                              this.activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheStatus.NONE);
                           }
                        }

                        retVal = true;
                     }
                  }
               }
            }
         }

         return retVal;
      }

      @Override
      protected final void onCancelled() {
      }

      /**
       * The result is redrawn only if the task was not cancelled and something changed.
       */
      @Override
      protected final void onPostExecute(Object result) {
         Boolean booleanVal = (Boolean)result;
         if (!this.isCancelled() && booleanVal && this.activity.playlistView != null) {
            RecyclerView.Adapter adapter = this.activity.playlistView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }

      }
   }

   /**
    * Applies player broadcasts to the controls; broadcasts are ignored when the service is not on
    * this screen's playlist.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if (!Audio54462.this.isServicePlayingThis()) {
            return;
         }
         if ("com.velsafen.ro9ya_char3iya.broadcast.STATE_CHANGED".equals(action)) {
            String state = intent.getStringExtra("com.velsafen.ro9ya_char3iya.extra.STATE");
            // A missing or unknown state extra makes valueOf throw.
            AudioService.State audioServiceState = AudioService.State.valueOf(state);
            switch (audioServiceState) {
               // Preparing shows the new title and the pause button and resets the position to
               // zero before the track starts.
               case Preparing:
                  if (Audio54462.this.audioService != null) {
                     String playTitle = Audio54462.this.audioService.getNowPlayingText();
                     Audio54462.this.setTrackTitle(playTitle);
                  }

                  Audio54462.this.updatePlayPauseButtons(true);
                  Audio54462.this.stopBlinking();
                  if (Audio54462.this.seekBar != null) {
                     Audio54462.this.seekBar.setProgress(0);
                  }

                  Audio54462.this.setCurrentTime("0:00");
                  break;
               case Playing:
                  // Playing redraws all controls, which also restarts the progress updates.
                  Audio54462.this.refreshPlaybackUi();
                  Audio54462.this.updatePlayPauseButtons(true);
                  Audio54462.this.stopBlinking();
                  break;
               case Paused:
                  Audio54462.this.updatePlayPauseButtons(false);
                  Audio54462.this.startBlinking();
                  break;
               case Stopped:
                  if (Audio54462.this.seekBar == null) {
                     Audio54462.this.seekBar = Audio54462.this.findViewById(R.id.seekbar);
                  }

                  if (Audio54462.this.seekBar != null) {
                     Audio54462.this.seekBar.setProgress(0);
                  }

                  Audio54462.this.setCurrentTime("0:00");
                  Audio54462.this.updatePlayPauseButtons(false);
                  Audio54462.this.stopBlinking();
                  // A stopped player blanks the title unless it already reads no_track.
                  if (Audio54462.this.statusText != null && !Audio54462.this.statusText.equals(Audio54462.this.getString(R.string.no_track))) {
                     Audio54462.this.setTrackTitle("");
                  }
            }

            // Every state change redraws the list so the row markers follow the player.
            RecyclerView.Adapter adapter = Audio54462.this.playlistView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         } else {
            String playingText;
            if ("com.velsafen.ro9ya_char3iya.broadcast.POSITION_CHANGED".equals(action)) {
               int progress;
               if (Audio54462.this.seekBar != null) {
                  // The seek position extra defaults to 0 when missing.
                  progress = intent.getIntExtra("com.velsafen.ro9ya_char3iya.extra.SEEK_POSITION", 0);
                  Audio54462.this.seekBar.setProgress(progress);
                  playingText = TimeFormatter.format(progress);
                  Audio54462.this.setCurrentTime(playingText);
               }
            } else if ("com.velsafen.ro9ya_char3iya.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
               playingText = intent.getStringExtra("com.velsafen.ro9ya_char3iya.extra.NOW_PLAYING_TEXT");
               // An empty now-playing text shows no_track; while stopped with a title other than
               // no_track, the title is blanked instead.
               if (playingText == null || playingText.length() == 0) {
                  playingText = Audio54462.this.getString(R.string.no_track);
               } else if (Audio54462.this.audioService != null && Audio54462.this.audioService.getState() == AudioService.State.Stopped && Audio54462.this.statusText != null && !Audio54462.this.statusText.equals(Audio54462.this.getString(R.string.no_track))) {
                  playingText = "";
               }

               Audio54462.this.setTrackTitle(playingText);
            } else if ("com.velsafen.ro9ya_char3iya.broadcast.TRACK_CHANGED".equals(action)) {
               ;
            } else if ("com.velsafen.ro9ya_char3iya.broadcast.ERROR".equals(action)) {
               // Error messages replace the title; a broadcast without a message leaves it
               // unchanged.
               playingText = intent.getStringExtra("com.velsafen.ro9ya_char3iya.extra.ERROR_MESSAGE");
               if (playingText != null) {
                  Audio54462.this.setTrackTitle(playingText);
               }
            }
         }

      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
      }
   }


}
