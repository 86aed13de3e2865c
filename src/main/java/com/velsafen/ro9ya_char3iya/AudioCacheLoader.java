/*
 * Runs on the IntentService worker thread, one intent at a time. It opens the app-private file,
 * parses it with AudioCacheMap.read and registers the parsed map with AudioCacheService, unless
 * the service is being destroyed. The reply is a local broadcast whose action ends in the result
 * word. It carries the file name and the caller's merge flag, so the receiver can decide what to
 * do with the map.
 */
package com.velsafen.ro9ya_char3iya;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map file named by EXTRA_FILENAME, registers the map under that name and
 * answers LOADED, FILE_NOT_FOUND, CANCELLED or ERROR, passing MERGE_AND_DELETE back.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Set on the main thread in onDestroy and read on the worker thread, hence volatile.
     */
    private volatile boolean destroyed;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result = "LOADED";
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)))) {
            AudioCacheMap map = AudioCacheMap.read(in);
            // Checked after parsing, so a map read during shutdown is not registered.
            if (destroyed) {
                result = "CANCELLED";
            } else {
                AudioCacheService.registerCache(filename, map);
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | RuntimeException e) {
            result = "ERROR";
        }
        Intent answer = new Intent("com.velsafen.ro9ya_char3iya.AudioCacheLoader.broadcast." + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        answer.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
