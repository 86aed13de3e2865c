/*
 * Marks one download as done in a saved cache map. It takes the live map registered under the file
 * name, or else reads that file. It then sets the key's file name, cached flag and DOWNLOADED
 * status, and writes the whole map back to the same private file. It stays in the foreground while
 * working and replies with a local broadcast that copies every extra of the request.
 */
package com.velsafen.ro9ya_char3iya;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download made for a cache map that is not the current one: KEY becomes cached at
 * PATH in the map file named by AUDIO_CACHE_FILENAME. It answers SAVED or ERROR with the extras
 * it was given.
 */
public class AudioCacheUpdater extends IntentService {
    public static final String ACTION_SET_DOWNLOADED = "com.velsafen.ro9ya_char3iya.AudioCacheUpdater.action.SET_DOWNLOADED";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(R.id.audio_saver_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done).setOngoing(true).build());
        String result = "SAVED";
        // Any other action writes nothing but still answers SAVED.
        if (ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
            String key = intent.getStringExtra("com.velsafen.ro9ya_char3iya.extra.KEY");
            String path = intent.getStringExtra("com.velsafen.ro9ya_char3iya.extra.PATH");
            try {
                // A map in use under that name gets the record too, so its next save keeps it.
                AudioCacheMap map = AudioCacheService.getCache(filename);
                if (map == null) {
                    map = readMap(filename);
                }
                // Only the file's name is stored, and getPath later joins it to the cache folder,
                // so a file elsewhere would not be found again. setFileName also deletes the file
                // of an earlier name.
                map.setFileName(key, new File(path).getName());
                map.setCached(key, true);
                // setStatus also informs the map's status listener, if one is set.
                map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, 0)))) {
                    map.write(out);
                }
            } catch (IOException | RuntimeException e) {
                result = "ERROR";
            }
        }
        stopForeground(true);
        Intent answer = new Intent("com.velsafen.ro9ya_char3iya.AudioCacheUpdater.broadcast." + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras lets the receiver see which key, path and map file the
        // answer is about.
        answer.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }

    private AudioCacheMap readMap(String filename) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)))) {
            return AudioCacheMap.read(in);
        } catch (FileNotFoundException e) {
            // When no saved file exists yet, an empty map is used, and the write above then
            // creates the file.
            return new AudioCacheMap(null);
        }
    }
}
