/*
 * Runs an Android service, both started and bound, that keeps per-file maps of downloaded audio
 * and hands the real work to separate downloader, loader, saver and updater services, turning
 * their local broadcasts into its own. The selected map sits in cacheMap under currentFileName,
 * while the static cacheMaps registry holds maps by file name across service instances. download()
 * marks an item QUEUED, starts FileDownloader and enters the foreground, counted by
 * activeDownloads. The receiver classes move item status on each result, and when the count
 * reaches zero they save a changed map and leave the foreground. loadingFileName and
 * savingFileName block a repeat request for the name already loading or saving, and lastChangeTime
 * against lastSaveTime decides whether a save is due.
 */
package com.velsafen.ro9ya_char3iya;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.support.v4.app.NotificationCompat;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One instance serves intents sent with startService, handled in onStartCommand, and bound
 * clients, which receive a LocalBinder wrapping this instance.
 */
public class AudioCacheService extends Service implements CacheEventListener
{
	@Override
	public void onCreate()
	{
		super.onCreate();

		// The manager must exist before the receivers below are registered and before any map
		// status change, since statusListener sends through it.
		broadcastManager=android.support.v4.content.LocalBroadcastManager.getInstance(this);

		notificationManager=(NotificationManager)getSystemService(NOTIFICATION_SERVICE);

		// Channels exist only from API 26; NotificationCompat ignores the channel id on older
		// systems.
		if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.O)
		{
			// Low importance and the settings below keep the progress notification quiet: no
			// lights, vibration or badge, and hidden on the lock screen.
			NotificationChannel notificationChannel=new NotificationChannel("audio_cache",
				getString(R.string.audio_manager_notification_channel),NotificationManager.IMPORTANCE_LOW);

			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);

			notificationManager.createNotificationChannel(notificationChannel);
		}

		// The map is replaced only when it is null or the shared EMPTY map.
		if(cacheMap==null||cacheMap==AudioCacheMap.EMPTY)
			cacheMap=new AudioCacheMap(deleteCallback);

		// statusListener is declared after cacheMap, so it is still null when the field
		// initializer builds the map; it has to be attached here.
		cacheMap.statusListener=statusListener;

		// Each receiver is registered only while its field is null, and onDestroy unregisters and
		// nulls each one, so the two stay paired.
		if(downloaderReceiver==null)
		{
			// All five FileDownloader results go to one receiver, which branches on the action.
			android.content.IntentFilter intentFilter=new android.content.IntentFilter(
				"com.velsafen.ro9ya_char3iya.FileDownloader.broadcast.DOWNLOADED");

			intentFilter.addAction("com.velsafen.ro9ya_char3iya.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.velsafen.ro9ya_char3iya.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.velsafen.ro9ya_char3iya.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.velsafen.ro9ya_char3iya.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

			downloaderReceiver=new FileDownloaderReceiver();

			if(downloaderReceiver!=null)
				broadcastManager.registerReceiver(downloaderReceiver,intentFilter);
		}

		if(saverReceiver==null)
		{
			// Save results are matched against savingFileName, so clearing it here means no save
			// counts as running when the receiver starts listening.
			android.content.IntentFilter intentFilter=new android.content.IntentFilter(
				"com.velsafen.ro9ya_char3iya.AudioCacheSaver.broadcast.SAVED");

			intentFilter.addAction("com.velsafen.ro9ya_char3iya.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.velsafen.ro9ya_char3iya.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

			saverReceiver=new AudioCacheSaverReceiver();

			if(saverReceiver!=null)
			{
				broadcastManager.registerReceiver(saverReceiver,intentFilter);
				savingFileName="";
			}
		}

		if(loaderReceiver==null)
		{
			// Load results are matched against loadingFileName in the same way, so it starts
			// empty.
			android.content.IntentFilter intentFilter=new android.content.IntentFilter(
				"com.velsafen.ro9ya_char3iya.AudioCacheLoader.broadcast.LOADED");

			intentFilter.addAction("com.velsafen.ro9ya_char3iya.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("com.velsafen.ro9ya_char3iya.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.velsafen.ro9ya_char3iya.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

			loaderReceiver=new AudioCacheLoaderReceiver();

			if(loaderReceiver!=null)
			{
				broadcastManager.registerReceiver(loaderReceiver,intentFilter);
				loadingFileName="";
			}
		}

		if(updaterReceiver==null)
		{
			// These results answer the AudioCacheUpdater requests that FileDownloaderReceiver
			// sends for downloads belonging to a map other than the current one.
			android.content.IntentFilter intentFilter=new android.content.IntentFilter(
				"com.velsafen.ro9ya_char3iya.AudioCacheUpdater.broadcast.SAVED");

			intentFilter.addAction("com.velsafen.ro9ya_char3iya.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("com.velsafen.ro9ya_char3iya.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

			updaterReceiver=new AudioCacheUpdaterReceiver();

			if(updaterReceiver!=null)
				broadcastManager.registerReceiver(updaterReceiver,intentFilter);
		}
	}

	@Override
	public void onDestroy()
	{
		// Receivers are removed first, so no result that arrives during teardown touches cacheMap
		// after it is nulled below.
		if(downloaderReceiver!=null)
		{
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver=null;
		}

		if(saverReceiver!=null)
		{
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver=null;
			savingFileName="";
		}

		if(loaderReceiver!=null)
		{
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver=null;
			loadingFileName="";
		}

		if(updaterReceiver!=null)
		{
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver=null;
		}

		// A last save starts only if the map changed since the last confirmed save. Its result is
		// no longer heard, because the saver receiver is already gone. startSaver registers the
		// map in the static registry, so the map stays reachable after cacheMap is cleared.
		saveIfChanged();

		// Detaching the callbacks keeps a map that stays in the static registry from calling into
		// this destroyed instance.
		if(cacheMap!=null)
		{
			cacheMap.statusListener=null;
			cacheMap.deleteCallback=null;
		}

		cacheMap=null;

		super.onDestroy();
	}

	@Override
	public void onTaskRemoved(android.content.Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public android.os.IBinder onBind(android.content.Intent intent)
	{
		// Every bind gets a new LocalBinder that wraps this instance.
		return new LocalBinder<AudioCacheService>(this);
	}

	@Override
	public boolean onUnbind(android.content.Intent intent)
	{
		// Returning true makes the system call onRebind, not onBind, when clients bind again after
		// all of them have unbound.
		return true;
	}

	/**
	 * These are the actions onStartCommand accepts; START and SET_ITEM are accepted but change
	 * nothing.
	 */
	public static final String ACTION_START="com.velsafen.ro9ya_char3iya.AudioCache.action.START";
	public static final String ACTION_SAVE_CACHE=
		"com.velsafen.ro9ya_char3iya.AudioCache.action.SAVE_CACHE";

	public static final String ACTION_LOAD_CACHE=
		"com.velsafen.ro9ya_char3iya.AudioCache.action.LOAD_CACHE";

	public static final String ACTION_SET_ITEM=
		"com.velsafen.ro9ya_char3iya.AudioCache.action.SET_ITEM";

	public static final String ACTION_DOWNLOAD=
		"com.velsafen.ro9ya_char3iya.AudioCache.action.DOWNLOAD";

	public static final String ACTION_DELETE=
		"com.velsafen.ro9ya_char3iya.AudioCache.action.DELETE";

	/**
	 * Extra keys used both in the intents this service receives and in those it sends to the
	 * helper services and to listeners.
	 */
	public static final String EXTRA_FROM_URI=
		"com.velsafen.ro9ya_char3iya.extra.FROM_URI";

	public static final String EXTRA_TO_PATH=
		"com.velsafen.ro9ya_char3iya.extra.TO_PATH";

	public static final String EXTRA_STATUS=
		"com.velsafen.ro9ya_char3iya.extra.STATUS";

	public static final String EXTRA_FILENAME=
		"com.velsafen.ro9ya_char3iya.extra.FILENAME";

	public static final String EXTRA_FILE=
		"com.velsafen.ro9ya_char3iya.extra.FILE";

	public static final String EXTRA_OVERWRITE=
		"com.velsafen.ro9ya_char3iya.extra.OVERWRITE";

	public static final String EXTRA_MERGE_AND_DELETE=
		"com.velsafen.ro9ya_char3iya.extra.MERGE_AND_DELETE";

	public static final String EXTRA_ACCEPT_HEADER=
		"com.velsafen.ro9ya_char3iya.extra.ACCEPT_HEADER";

	public static final String EXTRA_AUTOPLAY=
		"com.velsafen.ro9ya_char3iya.extra.AUTOPLAY";

	public static final String EXTRA_AUDIO_CACHE_FILENAME=
		"com.velsafen.ro9ya_char3iya.extra.AUDIO_CACHE_FILENAME";

	public static final String EXTRA_ONLY_IF_CHANGED=
		"com.velsafen.ro9ya_char3iya.extra.ONLY_IF_CHANGED";

	/**
	 * Local broadcasts this service sends, each with CATEGORY_DEFAULT, which a receiver's filter
	 * has to include along with the action.
	 */
	public static final String BROADCAST_DOWNLOADING=
		"com.velsafen.ro9ya_char3iya.AudioCache.broadcast.DOWNLOADING";

	public static final String BROADCAST_DOWNLOADED=
		"com.velsafen.ro9ya_char3iya.AudioCache.broadcast.DOWNLOADED";

	public static final String BROADCAST_DELETED=
		"com.velsafen.ro9ya_char3iya.AudioCache.broadcast.DELETED";

	public static final String BROADCAST_LOADED=
		"com.velsafen.ro9ya_char3iya.AudioCache.broadcast.LOADED";

	public static final String BROADCAST_CANCELLED=
		"com.velsafen.ro9ya_char3iya.AudioCache.broadcast.CANCELLED";

	public static final String BROADCAST_SAVED=
		"com.velsafen.ro9ya_char3iya.AudioCache.broadcast.SAVED";

	public static final String BROADCAST_STATUS_CHANGE=
		"com.velsafen.ro9ya_char3iya.AudioCache.broadcast.STATUS_CHANGE";

	public static final String BROADCAST_ALREADY_IN_CACHE=
		"com.velsafen.ro9ya_char3iya.AudioCache.broadcast.ALREADY_IN_CACHE";

	public static final String BROADCAST_ERROR=
		"com.velsafen.ro9ya_char3iya.AudioCache.broadcast.ERROR";

	@Override
	public int onStartCommand(android.content.Intent intent,int flags,int startId)
	{
		// The intent and its action must not be null, since equals is called on the action. An
		// unknown action falls through every branch and changes nothing.
		String action=intent.getAction();

		if(action.equals(ACTION_START))
			; // Do nothing

		else if(action.equals(ACTION_SAVE_CACHE))
		{
			String filename=intent.getStringExtra(EXTRA_FILENAME);

			// A missing or empty name falls back to the current map's name. If both are empty,
			// startSaver gets the empty name and ignores it.
			if((filename==null||filename.length()==0)&&currentFileName!=null&&
				currentFileName.length()>0)
				filename=currentFileName;

			// With ONLY_IF_CHANGED set, the save is skipped unless a status change came after the
			// last confirmed save.
			boolean onlyIfChanged=intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED,false);

			if(!onlyIfChanged||hasChangedSinceSave())
				saveCache(filename);
		}

		else if(action.equals(ACTION_LOAD_CACHE))
		{
			String filename=intent.getStringExtra(EXTRA_FILENAME);

			// Same fallback as for saving; loadCache ignores a name that is still empty.
			if((filename==null||filename.length()==0)&&currentFileName!=null&&
				currentFileName.length()>0)
				filename=currentFileName;

			loadCache(filename);
		}

		else if(action.equals(ACTION_SET_ITEM))
			; // Do nothing

		else if(action.equals(ACTION_DOWNLOAD))
		{
			// The autoplay PendingIntent travels under its own extra key and is passed on to
			// FileDownloader; the boolean result of download is dropped here.
			download(intent.getStringExtra(EXTRA_FROM_URI),
				intent.getBooleanExtra(EXTRA_OVERWRITE,false),
				intent.getBooleanExtra(EXTRA_AUTOPLAY,false),
				intent.getParcelableExtra(
					"com.velsafen.ro9ya_char3iya.extra.AUTOPLAY_INTENT"));
		}

		else if(action.equals(ACTION_DELETE))
			deleteCachedFile(intent.getStringExtra(EXTRA_FROM_URI));

		// With START_NOT_STICKY, the system does not restart the service for these commands if the
		// process is killed.
		return START_NOT_STICKY;
	}

	String currentFileName=""; // Name of the currently selected cache map

	/**
	 * Name to load after the running save ends; each saver result loads it, if set, and then
	 * clears it.
	 */
	private String queuedFileName="";
	/**
	 * Each of these two fields holds the name with a load or save in flight, or an empty string. A
	 * request for the same name is skipped until a result for that name clears the field. Both
	 * start null and are set to empty in onCreate.
	 */
	private String loadingFileName;
	private String savingFileName;

	/**
	 * Created in onCreate; every broadcast in this class and all four receivers use this
	 * in-process manager.
	 */
	android.support.v4.content.LocalBroadcastManager broadcastManager;

	private Set<String> pendingDownloads; // of the current cache map download requests

	/**
	 * Being static, the registry outlives each service instance and is shared by all of them.
	 */
	private static Map<String,AudioCacheMap> cacheMaps; // per file name cache maps

	private NotificationManager notificationManager;
	private android.support.v4.app.NotificationCompat.Builder notificationBuilder;

	/**
	 * Built once and reused, so each download and progress update only changes the text and
	 * progress of the same notification; setOnlyAlertOnce keeps those updates from alerting again.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if(notificationBuilder==null)
		{
			notificationBuilder=
				new NotificationCompat.Builder(getApplicationContext(),"audio_cache").
				setContentTitle(getString(R.string.status_downloading)).
				setCategory(NotificationCompat.CATEGORY_SERVICE).
				setSmallIcon(android.R.drawable.stat_sys_download).
				setTicker("").
				setOnlyAlertOnce(true).
				setOngoing(true).
				setShowWhen(false);
		}

		return notificationBuilder;
	}

	/**
	 * The set is created here on first use, and the receivers set it back to null once it empties,
	 * so null and empty both mean no pending download.
	 */
	private void addPendingDownload(String fromURI)
	{
		if(pendingDownloads==null)
			pendingDownloads=new android.support.v4.util.ArraySet<String>();

		pendingDownloads.add(fromURI);
	}

	/**
	 * Saves the current map under the given name, which may differ from currentFileName;
	 * startSaver skips an empty name or one that is already saving.
	 */
	final void saveCache(String filename)
	{
		startSaver(filename,cacheMap);
	}

	/**
	 * Starts AudioCacheLoader for a non-empty name unless that name is already loading, and the
	 * result comes back to AudioCacheLoaderReceiver. Example: two LOAD_CACHE intents for "a" start
	 * one loader, and a third sent after its LOADED result starts another.
	 */
	final void loadCache(String filename)
	{
		if(filename!=null&&filename.length()>0)
		{
			if(!filename.equals(loadingFileName)) // Not while this file is already loading
			{
				android.content.Intent intent=
					new android.content.Intent(this,AudioCacheLoader.class);

				intent.putExtra(EXTRA_FILENAME,filename);

				// The name is marked before the service starts, so a repeat call that comes before
				// the result is already blocked.
				loadingFileName=filename;

				startService(intent);

				if(filename.equals(queuedFileName))
					queuedFileName="";
			}
		}
	}

	// Added as an anonymous class constructor argument to cacheMap as a delete callback

	private AudioCacheMap.DeleteCallback deleteCallback=new AudioCacheMap.DeleteCallback()
	{
		// Turns each delete result from a map into a DELETED broadcast, or into an ERROR broadcast
		// that names the path.
		@Override
		public void onDeleteResult(String key,String path,boolean success)
		{
			if(success) broadcastDeleted(key,path);
			else broadcastErrorMessage(key,getString(R.string.unable_to_delete_file,path));
		}
	};

	/**
	 * Field initializers run in textual order, so deleteCallback above is already set when this
	 * map is built.
	 */
	AudioCacheMap cacheMap=new AudioCacheMap(deleteCallback);

	private CacheEventListener.CacheStatusListener statusListener=
		new CacheEventListener.CacheStatusListener()
	{
		// Stamps lastChangeTime for hasChangedSinceSave, sends the status by its enum name with
		// the file, and then passes the change to the optional listener. Any map that carries this
		// listener, merged ones included, counts as changed.
		@Override
		public void onStatusChanged(String filename,CacheItem.CacheStatus status)
		{
			lastChangeTime=System.currentTimeMillis();

			android.content.Intent intent=new android.content.Intent();

			intent.setAction(BROADCAST_STATUS_CHANGE);
			intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_STATUS,status.name());
			intent.putExtra(EXTRA_FILE,filename);

			broadcastManager.sendBroadcast(intent);

			if(listener!=null) listener.onStatusChanged(filename,status);
		}
	};

	private CacheEventListener.CacheStatusListener listener; // Also gets the status changes, if set

	/**
	 * Reads the flag that markNotFound stores under "notfound_" plus the name, in this class's
	 * private preferences. An empty name gives false, and the name must not be null, since its
	 * length is read first. Example: after markNotFound(context,"x"), isNotFound(context,"x")
	 * returns true.
	 */
	static boolean isNotFound(android.content.Context context,String filename)
	{
		boolean found=false;
		int length=filename.length();

		if(length>0)
		{
			android.content.SharedPreferences preferences=
				context.getSharedPreferences(AudioCacheService.class.getSimpleName(),
					android.content.Context.MODE_PRIVATE);

			if(preferences!=null)
				found=preferences.getBoolean("notfound_"+filename,false);
		}

		return found;
	}

	/**
	 * Stores the flag for a non-empty name; apply updates the in-memory preferences at once and
	 * writes to disk in the background.
	 */
	private static void markNotFound(android.content.Context context,String filename)
	{
		if(filename!=null&&filename.length()>0)
		{
			android.content.SharedPreferences preferences=
				context.getSharedPreferences(AudioCacheService.class.getSimpleName(),
					android.content.Context.MODE_PRIVATE);

			if(preferences!=null)
			{
				android.content.SharedPreferences.Editor editor=preferences.edit();

				if(editor!=null)
				{
					editor.putBoolean("notfound_"+filename,true);
					editor.apply();
				}
			}
		}
	}

	// Makes the registered cache map of the file name the current one, optionally merging the
	// previous current map into it; without a registered map, a new one is registered and the
	// file is loaded.

	final void selectCache(String filename,boolean overwriteCacheItemData)
	{
		// Example: with map A current for "a" and map B registered for "b", selectCache("b",true)
		// merges A into B and makes B current, and with false A is not merged. With nothing
		// registered for "b", a new empty map becomes current at once and loadCache asks for the
		// file.
		AudioCacheMap newCacheMap=getCache(filename);

		if(newCacheMap==null)
		{
			cacheMap=new AudioCacheMap(deleteCallback);
			cacheMap.statusListener=statusListener;
			registerCache(filename,cacheMap);
			loadCache(filename);
		}
		else
		{
			// Callbacks are attached before the map becomes current, so its later changes reach
			// this instance.
			newCacheMap.deleteCallback=deleteCallback;
			newCacheMap.statusListener=statusListener;

			// The merge is skipped when the registered map already is the current one, which would
			// otherwise merge a map into itself.
			if(overwriteCacheItemData&&cacheMap!=null&&newCacheMap!=cacheMap)
				newCacheMap.merge(cacheMap);

			cacheMap=newCacheMap;
		}

		currentFileName=filename;
	}

	/**
	 * A null map removes the entry and an empty or null name is ignored. ConcurrentHashMap throws
	 * on null keys and values, so these checks are needed.
	 */
	public static void registerCache(String filename,AudioCacheMap cacheMap)
	{
		if(filename!=null&&filename.length()>0)
		{
			if(cacheMaps==null)
				cacheMaps=new ConcurrentHashMap<String,AudioCacheMap>();

			if(cacheMaps!=null)
			{
				if(cacheMap!=null)
					cacheMaps.put(filename,cacheMap);
				else
					cacheMaps.remove(filename);
			}
		}
	}

	/**
	 * Returns null for an empty or null name, or when nothing has been registered yet.
	 */
	public static AudioCacheMap getCache(String filename)
	{
		if(filename!=null&&filename.length()>0&&cacheMaps!=null) return cacheMaps.get(filename);
		else return null;
	}

	/**
	 * Returns true when the URI is already pending, already cached with its file present, or a
	 * download was started. Returns false when there is no map, the URI is empty or the network is
	 * unavailable. Example: a cached item whose file was removed goes on to a new download, since
	 * only an existing file counts as in the cache.
	 */
	public final boolean download(String fromURI,boolean overwrite,boolean playAfterDownload,
		android.app.PendingIntent pendingIntent)
	{
		if(isPending(fromURI)) return true;

		if(cacheMap!=null&&fromURI!=null&&fromURI.length()>0)
		{
			// overwrite only skips this check; the downloader itself is always told not to
			// overwrite, below.
			if(!overwrite&&cacheMap.isCached(fromURI))
			{
				String toPath=cacheMap.getPath(fromURI);

				// Setting READY goes through the map, so a change here still reaches
				// statusListener although nothing was downloaded.
				if(new java.io.File(toPath).exists())
				{
					cacheMap.setStatus(fromURI,CacheItem.CacheStatus.READY);
					android.content.Intent intent=new android.content.Intent();

					intent.setAction(BROADCAST_ALREADY_IN_CACHE);
					intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FROM_URI,fromURI);
					intent.putExtra(EXTRA_TO_PATH,toPath);

					broadcastManager.sendBroadcast(intent);
					return true;
				}
			}

			// Without a network nothing is counted or queued, and the caller gets false.
			if(NetworkUtils.isAvailable())
			{
				Notification notification=getNotificationBuilder().setContentText("").build();

				// Each started download adds one, and each final result for a pending or
				// current-map download takes one away in the receivers. startForeground runs again
				// for each download with the same id, replacing the notification.
				activeDownloads++;

				startForeground(R.id.audio_download_notification,notification);

				cacheMap.setStatus(fromURI,CacheItem.CacheStatus.QUEUED);

				// The result of mkdirs is ignored; it is also false when the directory already
				// exists.
				new java.io.File(cacheMap.getDirectory()).mkdirs();

				// A new file name is created and stored for the item before its path is read, so
				// EXTRA_TO_PATH points at that new name.
				String filename=cacheMap.createFileName(fromURI);

				cacheMap.setFileName(fromURI,filename);

				android.content.Intent startIntent=
					new android.content.Intent(this,FileDownloader.class);

				startIntent.putExtra(EXTRA_FROM_URI,fromURI);
				startIntent.putExtra(EXTRA_TO_PATH,cacheMap.getPath(fromURI));
				startIntent.putExtra(EXTRA_ACCEPT_HEADER,"audio/*");
				startIntent.putExtra(EXTRA_AUTOPLAY,playAfterDownload);
				// The current map's name comes back in the downloader's results, where
				// FileDownloaderReceiver compares it with currentFileName to tell which map the
				// download belongs to.
				startIntent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME,
					currentFileName);
				startIntent.putExtra("com.velsafen.ro9ya_char3iya.extra.TIMESTAMP",
					System.currentTimeMillis());

				if(pendingIntent!=null)
					startIntent.putExtra("com.velsafen.ro9ya_char3iya.extra.AUTOPLAY_INTENT",
						pendingIntent);

				startIntent.putExtra(EXTRA_OVERWRITE,false);

				// Responses of type text/html are listed as unacceptable for FileDownloader.
				ArrayList<String> unacceptableMIMETypes=new ArrayList<String>();

				unacceptableMIMETypes.add("text/html");
				startIntent.putStringArrayListExtra(
					"com.velsafen.ro9ya_char3iya.extra.UNACCEPTABLE_MIME_TYPES",
					unacceptableMIMETypes);

				startService(startIntent);

				// Marked pending after the start, so a second call for the same URI returns at the
				// isPending check without counting again.
				addPendingDownload(fromURI);
				return true;
			}
		}

		return false;
	}

	public final boolean queueDownload(String fromURI) // No autoplay here
	{
		return download(fromURI,false,false,null);
	}

	/**
	 * Returns true for any cached item, even when its path is empty and nothing changes, and false
	 * when the item is not cached or there is no map. An existing file is deleted in
	 * DeleteFileTask, so the item's flags change and DELETED is sent only later, from its
	 * callback.
	 */
	public final boolean deleteCachedFile(final String fromURI)
	{
		if(cacheMap!=null&&fromURI!=null&&fromURI.length()>0)
		{
			if(cacheMap.isCached(fromURI))
			{
				final String toPath=cacheMap.getPath(fromURI);

				if(toPath!=null&&toPath.length()>0)
				{
					if(new java.io.File(toPath).exists())
					{
						new DeleteFileTask(new DeleteFileTask.Callback()
						{
							@Override
							public void onComplete(boolean success)
							{
								if(success)
								{
									cacheMap.setCached(fromURI,false);
									cacheMap.setStatus(fromURI,CacheItem.CacheStatus.READY);
									broadcastDeleted(fromURI,toPath);
								}
								else
									broadcastErrorMessage(fromURI,getString(
										R.string.unable_to_delete_file,toPath));
							}
						}).execute(toPath);

						return true;
					}
					else
					{
						// With the file already gone, the item is reset at once and no broadcast
						// is sent.
						cacheMap.setCached(fromURI,false);
						cacheMap.setStatus(fromURI,CacheItem.CacheStatus.READY);
					}
				}

				return true;
			}
		}

		return false;
	}

	/**
	 * These accessors delegate to the current map and fall back when it is null, as it is after
	 * onDestroy: false, an empty path, or CacheItem.empty().
	 */
	public final boolean isCached(String fromURI)
	{
		if(cacheMap!=null)
			return cacheMap.isCached(fromURI);
		else
			return false;
	}

	public final String getCachePath(String fromURI)
	{
		if(cacheMap!=null)
			return cacheMap.getPath(fromURI);
		else
			return "";
	}

	public final boolean hasEntry(String fromURI)
	{
		if(cacheMap!=null)
			return cacheMap.contains(fromURI);
		else
			return false;
	}

	public final CacheItem getCacheItem(String fromURI)
	{
		if(cacheMap!=null)
			return cacheMap.getItem(fromURI);
		else
			return CacheItem.empty();
	}

	/**
	 * The setters below do nothing once cacheMap is null.
	 */
	public final void setItemStatus(String fromURI,CacheItem.CacheStatus status)
	{
		if(cacheMap!=null)
			cacheMap.setStatus(fromURI,status);
	}

	public final void setItemFlag(String fromURI,boolean flag)
	{
		if(cacheMap!=null)
			cacheMap.setCached(fromURI,flag);
	}

	public final void setItemProgress(String fromURI,int progress)
	{
		if(cacheMap!=null)
			cacheMap.setProgress(fromURI,progress);
	}

	/**
	 * Both callers pass the cache key as fromPath, so the broadcast carries the key under
	 * EXTRA_FROM_URI.
	 */
	final void broadcastDeleted(String fromPath,String toPath)
	{
		android.content.Intent intent=new android.content.Intent();

		intent.setAction(BROADCAST_DELETED);
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI,fromPath);
		intent.putExtra(EXTRA_TO_PATH,toPath);

		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String fromURI,String toPath)
	{
		android.content.Intent intent=new android.content.Intent();

		intent.setAction(BROADCAST_DOWNLOADED);
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI,fromURI);
		intent.putExtra(EXTRA_TO_PATH,toPath);

		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String filename)
	{
		android.content.Intent intent=new android.content.Intent();

		intent.setAction(BROADCAST_LOADED);
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME,filename);

		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename)
	{
		android.content.Intent intent=new android.content.Intent();

		intent.setAction(BROADCAST_CANCELLED);
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME,filename);

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Carries the message, with the key under EXTRA_FILE. broadcastError below sends the same
	 * action with an empty key and no message, for failures not tied to one item.
	 */
	final void broadcastErrorMessage(String key,String message)
	{
		android.content.Intent intent=new android.content.Intent();

		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.velsafen.ro9ya_char3iya.extra.ERROR_MESSAGE",message);
		intent.putExtra(EXTRA_FILE,key);

		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastError()
	{
		android.content.Intent intent=new android.content.Intent();

		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILE,"");

		broadcastManager.sendBroadcast(intent);
	}

	private int activeDownloads=0; // Number of downloads keeping the service in the foreground

	private long lastChangeTime; // Last status or tag change in the cache map, or map change
	/**
	 * Only a SAVED result sets this, to the time its save started, so a cancelled or failed save
	 * leaves hasChangedSinceSave true, and so does a change made while the save ran.
	 */
	private long lastSaveTime;
	private long saveStartTime; // When the save in progress started

	/**
	 * Example: a change at 1000 and a confirmed save started at 1500 give false. A further change
	 * at 2000 gives true.
	 */
	private boolean hasChangedSinceSave() { return lastChangeTime>lastSaveTime; }

	/**
	 * Saves under currentFileName. It is called when the last download ends and from onDestroy.
	 */
	private void saveIfChanged()
	{
		if(hasChangedSinceSave())
		{
			startSaver(currentFileName,cacheMap);
		}
	}

	/**
	 * The map is registered under the name before AudioCacheSaver starts, so getCache(filename)
	 * returns it while the save runs. saveStartTime is the value a SAVED result copies into
	 * lastSaveTime.
	 */
	private void startSaver(String filename,AudioCacheMap map)
	{
		if(filename!=null&&filename.length()>0&&map!=null)
		{
			if(!filename.equals(savingFileName)) // Not while this file is already saving
			{
				android.content.Intent intent=
					new android.content.Intent(this,AudioCacheSaver.class);

				registerCache(filename,map);
				intent.putExtra(EXTRA_FILENAME,filename);
				savingFileName=filename;
				saveStartTime=System.currentTimeMillis();
				// From API 26, the service started this way must call startForeground soon after;
				// on older systems this behaves as startService.
				android.support.v4.content.ContextCompat.startForegroundService(this,intent);
			}
		}
	}

	/**
	 * Each result counts only for the name in savingFileName, so a stale result from an earlier
	 * save is ignored. SAVED, CANCELLED and ERROR each free the slot and start any queued load.
	 */
	public class AudioCacheSaverReceiver extends android.content.BroadcastReceiver
	{
		@Override
		public void onReceive(android.content.Context context,android.content.Intent intent)
		{
			String action=intent.getAction();

			if("com.velsafen.ro9ya_char3iya.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String filename=intent.getStringExtra(EXTRA_FILENAME);

				if(filename!=null&&filename.equals(savingFileName))
				{
					// Only a confirmed save moves lastSaveTime, which is what makes later
					// ONLY_IF_CHANGED requests skip.
					lastSaveTime=saveStartTime;
					broadcastSaved(filename);
					savingFileName="";

					if(queuedFileName!=null&&queuedFileName.length()>0)
					{
						loadCache(queuedFileName);
						queuedFileName="";
					}
				}
			}

			else if("com.velsafen.ro9ya_char3iya.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String filename=intent.getStringExtra(EXTRA_FILENAME);

				if(filename!=null&&filename.equals(savingFileName))
				{
					broadcastCancelled(filename);
					savingFileName="";

					if(queuedFileName!=null&&queuedFileName.length()>0)
					{
						loadCache(queuedFileName);
						queuedFileName="";
					}
				}
			}

			else if("com.velsafen.ro9ya_char3iya.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String filename=intent.getStringExtra(EXTRA_FILENAME);

				if(filename!=null&&filename.equals(savingFileName))
				{
					broadcastError();
					savingFileName="";

					if(queuedFileName!=null&&queuedFileName.length()>0)
					{
						loadCache(queuedFileName);
						queuedFileName="";
					}
				}
			}
		}

		private void broadcastSaved(String filename)
		{
			android.content.Intent intent=new android.content.Intent();

			intent.setAction(AudioCacheService.BROADCAST_SAVED);
			intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			intent.putExtra(AudioCacheService.EXTRA_FILENAME,filename);

			broadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * With MERGE_AND_DELETE the loaded file is an extra map, folded into the current one; without
	 * it, it is the map to select.
	 */
	public class AudioCacheLoaderReceiver extends android.content.BroadcastReceiver
	{
		@Override
		public void onReceive(android.content.Context context,android.content.Intent intent)
		{
			String action=intent.getAction();

			if("com.velsafen.ro9ya_char3iya.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String filename=intent.getStringExtra(EXTRA_FILENAME);

				if(filename!=null&&filename.length()>0)
				{
					boolean mergeAndDelete=intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE,false);

					if(mergeAndDelete)
					{
						if(mergeLoadedCache(filename))
						{
							lastChangeTime=System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					}

					else if(filename.equals(currentFileName))
					{
						selectCache(filename,true); // Merge the previous cache map into the loaded one
						if(filename.equals(queuedFileName)) queuedFileName="";
						lastChangeTime=System.currentTimeMillis();
						broadcastLoaded(filename);
						// Cleared only after selectCache runs. If no map was registered and
						// selectCache calls loadCache, that call is skipped, because the name
						// still counts as loading.
						loadingFileName="";
					}

					// Any result for the name being loaded ends that load, so it can be asked again.
					if(filename.equals(loadingFileName))
						loadingFileName="";
				}
			}

			else if("com.velsafen.ro9ya_char3iya.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String filename=intent.getStringExtra(EXTRA_FILENAME);

				if(filename!=null&&filename.equals(loadingFileName))
				{
					broadcastCancelled(filename);
					loadingFileName="";
				}
			}

			else if("com.velsafen.ro9ya_char3iya.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String filename=intent.getStringExtra(EXTRA_FILENAME);
				boolean mergeAndDelete=intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE,false);

				// For a merge load, a missing file is only recorded; there is no error broadcast
				// and loadingFileName is left as it is.
				if(mergeAndDelete)
					markNotFound(AudioCacheService.this,filename);

				else if(filename!=null&&filename.equals(loadingFileName))
				{
					broadcastError();
					loadingFileName="";
				}
			}

			else if("com.velsafen.ro9ya_char3iya.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String filename=intent.getStringExtra(EXTRA_FILENAME);
				boolean mergeAndDelete=intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE,false);

				// Errors from a merge load are dropped.
				if(!mergeAndDelete&&
					filename!=null&&filename.equals(loadingFileName))
				{
					broadcastError();
					loadingFileName="";
				}
			}
		}

		/**
		 * The map registered under the loaded name absorbs the current map, becomes current and is
		 * registered under currentFileName. Its own name is then dropped from the registry, its
		 * file deleted and the name marked not found. Example: current "main" with map M and merge
		 * load "old" with map O; O gets M's items, "main" now maps to O, and "old" is gone.
		 */
		private boolean mergeLoadedCache(String filename) // For an additional cache map
		{
			// Don't replace a current cache map

			if(filename!=null&&filename.length()>0&&!filename.equals(currentFileName))
			{
				AudioCacheMap loadedCache=getCache(filename);

				if(loadedCache!=null) // The cache map exists
				{
					loadedCache.deleteCallback=deleteCallback;
					loadedCache.statusListener=statusListener;

					if(loadedCache!=cacheMap&&cacheMap!=null)
						loadedCache.merge(cacheMap);

					cacheMap=loadedCache;

					registerCache(currentFileName,cacheMap);

					// Delete a potential surplus file
					{
						// getFileStreamPath resolves the name inside the app's private files
						// directory; the result of the delete is ignored.
						java.io.File file=getFileStreamPath(filename);
						final String path=file.getAbsolutePath();

						if(file.exists())
						{
							new DeleteFileTask(new DeleteFileTask.Callback()
							{
								@Override
								public void onComplete(boolean success)
								{ }
							}).execute(path);
						}
					}

					markNotFound(AudioCacheService.this,filename);

					if(filename!=null&&filename.length()>0&&cacheMaps!=null)
						cacheMaps.remove(filename);

					return true;

				} // if(loadedCache!=null)
			}

			return false;
		}

	} // AudioCacheLoaderReceiver

	/**
	 * currentFile is true when the result names the map that is current now. Results for other
	 * maps still update cacheMap when it holds the URI.
	 */
	public class FileDownloaderReceiver extends android.content.BroadcastReceiver
	{
		@Override
		public void onReceive(android.content.Context context,android.content.Intent intent)
		{
			String action=intent.getAction();

			String fileName=intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
			boolean currentFile=(fileName!=null&&fileName.equals(AudioCacheService.this.currentFileName));

			// This test stands alone and the DOWNLOADED test starts the else-if chain; since the
			// action has one value, at most one branch runs.
			if("com.velsafen.ro9ya_char3iya.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String fromURI=intent.getStringExtra(EXTRA_FROM_URI);

				if(fromURI!=null&&fromURI.length()>0)
				{
					if(currentFile||cacheMap.contains(fromURI))
					{
						String toPath=intent.getStringExtra(EXTRA_TO_PATH);

						cacheMap.setStatus(fromURI,CacheItem.CacheStatus.DOWNLOADING);
						// A download started elsewhere becomes pending here, so its later results
						// take the pending path below.
						addPendingDownload(fromURI);

						android.content.Intent downloadingIntent=new android.content.Intent();

						downloadingIntent.setAction(BROADCAST_DOWNLOADING);
						downloadingIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
						downloadingIntent.putExtra(EXTRA_FROM_URI,fromURI);
						downloadingIntent.putExtra(EXTRA_TO_PATH,toPath);

						broadcastManager.sendBroadcast(downloadingIntent);
					}
				}
			}

			if("com.velsafen.ro9ya_char3iya.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String fromURI=intent.getStringExtra(EXTRA_FROM_URI);

				if(fromURI!=null&&fromURI.length()>0)
				{
					if(currentFile||cacheMap.contains(fromURI))
					{
						String toPath=intent.getStringExtra(EXTRA_TO_PATH);

						cacheMap.setCached(fromURI,true);
						cacheMap.setStatus(fromURI,CacheItem.CacheStatus.DOWNLOADED);

						// The PendingIntent given to download() comes back in the result extras; a
						// cancelled one is ignored.
						if(intent.getBooleanExtra(EXTRA_AUTOPLAY,false))
						{
							android.app.PendingIntent pendingIntent=intent.getParcelableExtra(
								"com.velsafen.ro9ya_char3iya.extra.AUTOPLAY_INTENT");

							if(pendingIntent!=null)
							{
								try { pendingIntent.send(); }
								catch(android.app.PendingIntent.CanceledException ignore) {}
							}
						}

						// It's a cache map download if the item at fromURI was pending, or
						// if the receiver is operating on the current cache map

						boolean cacheMapDownload=currentFile||isPending(fromURI);

						// The pending state was read above, before the URI is removed here,
						// because isPending is false afterwards.
						if(pendingDownloads!=null)
						{
							pendingDownloads.remove(fromURI);

							if(pendingDownloads.isEmpty())
								pendingDownloads=null;
						}

						AudioCacheService.this.broadcastDownloaded(fromURI,toPath);

						if(cacheMapDownload)
						{
							activeDownloads--;

							// Example: with two downloads running the count is 2. The first result
							// leaves 1 and keeps the foreground. The second gives 0, starts a save
							// if the map changed and removes the notification. The clamp keeps
							// further results from taking the count below zero.
							if(activeDownloads<=0)
							{
								activeDownloads=0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}

					// For a map other than the current one, the result goes to AudioCacheUpdater
					// with all of the original extras plus KEY and PATH, and its answer comes back
					// to AudioCacheUpdaterReceiver.
					if(!currentFile) // Another cache map file gets updated
					{
						String toPath=intent.getStringExtra(EXTRA_TO_PATH);

						if(fileName!=null&&!fileName.isEmpty()&&
							fromURI!=null&&!fromURI.isEmpty()&&
							toPath!=null&&!toPath.isEmpty())
						{
							android.content.Intent broadcastIntent=
								new android.content.Intent(
								"com.velsafen.ro9ya_char3iya.AudioCacheUpdater.action.SET_DOWNLOADED",
								null,getApplicationContext(),AudioCacheUpdater.class);

							if(intent!=null)
								broadcastIntent.putExtras(intent.getExtras());

							broadcastIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME,fileName);
							broadcastIntent.putExtra("com.velsafen.ro9ya_char3iya.extra.KEY",fromURI);
							broadcastIntent.putExtra("com.velsafen.ro9ya_char3iya.extra.PATH",toPath);
							android.support.v4.content.ContextCompat.
								startForegroundService(AudioCacheService.this,broadcastIntent);
						}
					}
				}
			}

			else if("com.velsafen.ro9ya_char3iya.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fromURI=intent.getStringExtra(EXTRA_FROM_URI);

				if(fromURI!=null&&fromURI.length()>0)
				{
					if(currentFile||cacheMap.contains(fromURI))
					{
						long progress=intent.getLongExtra(
							"com.velsafen.ro9ya_char3iya.extra.PROGRESS_BYTES",0);
						long total=intent.getLongExtra(
							"com.velsafen.ro9ya_char3iya.extra.TOTAL_BYTES",0);
						String toPath=intent.getStringExtra(EXTRA_TO_PATH);
						String displayName="";

						// Example: "/data/x/a1.mp3" shows as "a1.mp3". A backslash is looked for
						// only when there is no slash, and a path with neither shows whole.
						if(toPath!=null)
						{
							displayName=toPath;

							int pos=displayName.lastIndexOf('/');

							if(pos<0) pos=displayName.lastIndexOf('\\');
							if(pos>=0) displayName=displayName.substring(pos+1);
						}

						Notification notification=
							getNotificationBuilder().setContentText(displayName).
							setProgress((int)total,(int)progress,false).build();

						// Uses the id that startForeground used, so the foreground notification
						// itself shows the progress.
						notificationManager.notify(R.id.audio_download_notification,notification);
					}
				}
			}

			else if("com.velsafen.ro9ya_char3iya.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromURI=intent.getStringExtra(EXTRA_FROM_URI);

				if(fromURI!=null&&fromURI.length()>0)
				{
					if(currentFile||cacheMap.contains(fromURI))
					{
						// The status changes for any map holding the URI, but the count only drops
						// for a current-map or pending download.
						cacheMap.setStatus(fromURI,CacheItem.CacheStatus.CANCELLED);

						if(currentFile||isPending(fromURI)) // It's a cache map download
						{
							if(pendingDownloads!=null)
							{
								pendingDownloads.remove(fromURI);

								if(pendingDownloads.isEmpty())
									pendingDownloads=null;
							}

							activeDownloads--;

							if(activeDownloads<=0)
							{
								activeDownloads=0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}

			else if("com.velsafen.ro9ya_char3iya.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromURI=intent.getStringExtra(EXTRA_FROM_URI);

				if(fromURI!=null&&fromURI.length()>0)
				{
					if(currentFile||cacheMap.contains(fromURI))
					{
						cacheMap.setStatus(fromURI,CacheItem.CacheStatus.ERROR);

						String errorMessage=
							intent.getStringExtra("com.velsafen.ro9ya_char3iya.extra.ERROR_MESSAGE");

						// The downloader's message is forwarded with the URI; without one, the
						// generic error with an empty key is sent.
						if(errorMessage!=null&&errorMessage.length()>0)
						{
							android.content.Intent errorIntent=new android.content.Intent();

							errorIntent.setAction(BROADCAST_ERROR);
							errorIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
							errorIntent.putExtra("com.velsafen.ro9ya_char3iya.extra.ERROR_MESSAGE",errorMessage);
							errorIntent.putExtra(EXTRA_FILE,fromURI);

							broadcastManager.sendBroadcast(errorIntent);
						}
						else
							AudioCacheService.this.broadcastError();

						if(currentFile||isPending(fromURI)) // It's a cache map download
						{
							if(pendingDownloads!=null)
							{
								pendingDownloads.remove(fromURI);

								if(pendingDownloads.isEmpty())
									pendingDownloads=null;
							}

							activeDownloads--;

							if(activeDownloads<=0)
							{
								activeDownloads=0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}

		}
	} // FileDownloaderReceiver

	/**
	 * Handles results of AudioCacheUpdater, which writes downloads into maps other than the
	 * current one. A pending key ends its download here, as FileDownloaderReceiver does for the
	 * current map.
	 */
	public class AudioCacheUpdaterReceiver extends android.content.BroadcastReceiver
	{
		@Override
		public void onReceive(android.content.Context context,android.content.Intent intent)
		{
			String action=intent.getAction();

			if("com.velsafen.ro9ya_char3iya.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String key=intent.getStringExtra("com.velsafen.ro9ya_char3iya.extra.KEY");

				if(key!=null&&key.length()>0)
				{
					String toPath=intent.getStringExtra("com.velsafen.ro9ya_char3iya.extra.PATH");

					if(intent.getBooleanExtra(EXTRA_AUTOPLAY,false))
					{
						android.app.PendingIntent pendingIntent=intent.getParcelableExtra(
							"com.velsafen.ro9ya_char3iya.extra.AUTOPLAY_INTENT");

						if(pendingIntent!=null)
						{
							try { pendingIntent.send(); }
							catch(android.app.PendingIntent.CanceledException ignore) {}
						}
					}

					// DOWNLOADED is sent in both branches; only a pending key also lowers the
					// count and can leave the foreground.
					if(isPending(key))
					{
						if(pendingDownloads!=null)
						{
							pendingDownloads.remove(key);

							if(pendingDownloads.isEmpty())
								pendingDownloads=null;
						}

						AudioCacheService.this.broadcastDownloaded(key,toPath);

						activeDownloads--;

						if(activeDownloads<=0)
						{
							activeDownloads=0;
							saveIfChanged();
							stopForeground(true);
						}
					}
					else
						AudioCacheService.this.broadcastDownloaded(key,toPath);
				} // if(key!=null&&key.length()>0)
			}

			else if("com.velsafen.ro9ya_char3iya.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String key=intent.getStringExtra("com.velsafen.ro9ya_char3iya.extra.KEY");

				if(key!=null&&key.length()>0)
				{
					// Cancel and error results only end the count for a pending key; no broadcast
					// is sent for them.
					if(isPending(key))
					{
						if(pendingDownloads!=null)
						{
							pendingDownloads.remove(key);

							if(pendingDownloads.isEmpty())
								pendingDownloads=null;
						}

						activeDownloads--;

						if(activeDownloads<=0)
						{
							activeDownloads=0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}

			else if("com.velsafen.ro9ya_char3iya.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String key=intent.getStringExtra("com.velsafen.ro9ya_char3iya.extra.KEY");

				if(key!=null&&key.length()>0)
				{
					if(isPending(key))
					{
						if(pendingDownloads!=null)
						{
							pendingDownloads.remove(key);

							if(pendingDownloads.isEmpty())
								pendingDownloads=null;
						}

						activeDownloads--;

						if(activeDownloads<=0)
						{
							activeDownloads=0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Set in onCreate and nulled in onDestroy; null means not registered.
	 */
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * True only for a non-null URI in a set that exists.
	 */
	final boolean isPending(String fromURI)
	{
		return (pendingDownloads!=null&&fromURI!=null&&pendingDownloads.contains(fromURI));
	}

}
