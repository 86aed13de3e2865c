/*
 * Runs download requests one at a time on the IntentService's worker thread, in the order they
 * arrive. Cancel intents are recorded on the main thread in a static map of address to cancel
 * time, which every instance in the process shares. Each request is checked against that map
 * before it connects, before each chunk is written and again after the stream closes. Data goes to
 * a .part file, which is renamed onto the target only when the download finished without a cancel,
 * so this code never leaves a partial file at the target path.
 */
package com.velsafen.ro9ya_char3iya;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one download at a time, and answers each step with a
 * local broadcast that carries the request's extras back. CANCEL stops the running or a queued
 * download of FROM_URI that was asked for before it.
 */
public class FileDownloader extends IntentService {
    public static final String ACTION_CANCEL = "com.velsafen.ro9ya_char3iya.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.velsafen.ro9ya_char3iya.FileDownloader.broadcast.";
    /**
     * Marks when a request or a cancel was made; isCancelled compares the two.
     */
    private static final String EXTRA_TIMESTAMP = "com.velsafen.ro9ya_char3iya.extra.TIMESTAMP";

    /** The time of the last cancel of each address. */
    private static final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel is noted at once, since the worker only sees it after the running download.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // A cancel without a timestamp takes the time it arrives. A later cancel of the same
            // address replaces the earlier time.
            cancelTimes.put(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI),
                    intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
        }
        // The cancel intent is still queued, and onHandleIntent drops it when its turn comes.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(Intent request) {
        Long cancelTime = cancelTimes.get(request.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        // A request counts as cancelled when its address was cancelled at or after the request's
        // time. A request made at 1000 is stopped by a cancel at 1000 or 1500, but not by one at
        // 900. A request with no timestamp counts as 0, so any recorded cancel of its address
        // stops it.
        return cancelTime != null && cancelTime >= request.getLongExtra(EXTRA_TIMESTAMP, 0L);
    }

    private void answer(Intent request, String name, String errorMessage) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying all of the request's extras lets receivers tell which download an answer belongs
        // to, for example by its FROM_URI.
        intent.putExtras(request.getExtras());
        if (errorMessage != null) {
            intent.putExtra("com.velsafen.ro9ya_char3iya.extra.ERROR_MESSAGE", errorMessage);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null || ACTION_CANCEL.equals(request.getAction())) {
            return;
        }
        String fromUri = request.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        File target = new File(request.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        File partial = new File(target.getPath() + ".part");
        // Checked before connecting, so a download cancelled while it waited in the queue makes no
        // network request.
        if (isCancelled(request)) {
            answer(request, "CANCELLED", null);
            return;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = request.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                answer(request, "ERROR", "HTTP " + connection.getResponseCode());
                return;
            }
            // Parameters after ';' are dropped, so "audio/mpeg; charset=x" is compared as
            // "audio/mpeg". A missing content type is compared as the empty string.
            String type = connection.getContentType() != null ? connection.getContentType().split(";")[0].trim() : "";
            ArrayList<String> refused = request.getStringArrayListExtra("com.velsafen.ro9ya_char3iya.extra.UNACCEPTABLE_MIME_TYPES");
            if (refused != null && refused.contains(type)) {
                answer(request, "ERROR", getString(R.string.download_refused, type));
                return;
            }
            // Sent once, after the response has passed the status and type checks and before any
            // bytes are read.
            answer(request, "DOWNLOADING", null);
            // This is -1 when the server gives no length. The done == total report then never
            // fires, and only the 64 KiB steps are reported.
            long total = connection.getContentLengthLong();
            long done = 0;
            long lastReport = 0;
            // Creates the target's folder, where both the .part file and the renamed target are
            // written.
            target.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[16384];
                for (int count; (count = in.read(buffer)) > 0; ) {
                    // A cancel ends the loop before the chunk just read is written.
                    if (isCancelled(request)) {
                        break;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    // Reports after every 64 KiB and once at the end. For a 100000-byte body read
                    // in 16384-byte chunks, reports come at 65536 and then at 100000.
                    if (done - lastReport >= 65536 || done == total) {
                        lastReport = done;
                        answerProgress(request, done, total);
                    }
                }
            }
            // Checked again because the loop also ends when the stream does, and a cancel may have
            // arrived after the last read.
            if (isCancelled(request)) {
                partial.delete();
                answer(request, "CANCELLED", null);
            } else if (partial.renameTo(target)) {
                answer(request, "DOWNLOADED", null);
            } else {
                // A failed rename counts as an error, and the partial file is removed.
                partial.delete();
                answer(request, "ERROR", "Unable to write " + target);
            }
        } catch (IOException e) {
            // Any I/O failure, whether while connecting, reading or writing, removes the partial
            // file and reports the exception's text.
            partial.delete();
            answer(request, "ERROR", e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void answerProgress(Intent request, long done, long total) {
        // Adds the byte counts to a copy, so the request used for later answers keeps only its own
        // extras.
        Intent extras = new Intent(request);
        extras.putExtra("com.velsafen.ro9ya_char3iya.extra.PROGRESS_BYTES", done);
        extras.putExtra("com.velsafen.ro9ya_char3iya.extra.TOTAL_BYTES", total);
        answer(extras, "PROGRESS", null);
    }
}
