/*
 * Serializes the map held by AudioCacheService under the given name with AudioCacheMap.write. It
 * keeps an ongoing foreground notification while writing and removes it before replying. The reply
 * is a local broadcast whose action ends in the result word, with the file name attached.
 */
package com.velsafen.ro9ya_char3iya;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the cache map registered under EXTRA_FILENAME to that app-private file, in the
 * foreground, and answers SAVED, CANCELLED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    private volatile boolean destroyed;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(R.id.audio_saver_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done).setOngoing(true).build());
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String result = "SAVED";
        // When no map is registered under the name, the result is ERROR and the file is not
        // touched.
        if (map == null) {
            result = "ERROR";
        } else {
            // Mode 0 is MODE_PRIVATE, so the file is replaced, not appended to.
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, 0)))) {
                map.write(out);
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        // A service destroyed during the write reports CANCELLED even when the write itself
        // finished.
        if (destroyed) {
            result = "CANCELLED";
        }
        stopForeground(true);
        Intent answer = new Intent("com.velsafen.ro9ya_char3iya.AudioCacheSaver.broadcast." + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
