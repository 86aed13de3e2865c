/*
 * Handles one intent at a time on the IntentService worker thread. It picks the public folder for
 * the requested sound kind, streams the track's bytes into a file there, inserts a media-store row
 * flagged only for that kind, and makes that row the system default for the kind. Any I/O or
 * runtime failure deletes the partial copy. Either way the outcome goes out as a local broadcast
 * that carries the sound type, so a caller learns of both success and failure.
 */
package com.velsafen.ro9ya_char3iya;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification or alarm sound: it copies the track to the
 * shared folder of that kind of sound, adds it to the media store and sets it in the system
 * settings. It answers RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.velsafen.ro9ya_char3iya.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type means TYPE_RINGTONE, and any value other than alarm or notification is
        // also stored in the ringtones folder.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
        File target = new File(Environment.getExternalStoragePublicDirectory(directory),
                item.uri.substring(item.uri.lastIndexOf('/') + 1));
        // The answer starts as ERROR and is replaced only after the insert returns a row, so a
        // null row also reports ERROR.
        Intent answer = new Intent(PREFIX + "ERROR");
        try {
            target.getParentFile().mkdirs();
            try (InputStream in = open(item, folder); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[16384];
                // Copying stops when read returns 0 or -1.
                for (int count; (count = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, count);
                }
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            String mimeType = URLConnection.guessContentTypeFromName(target.getName());
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri entry = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
            if (entry != null) {
                // A failure here, such as a SecurityException from the settings write, is caught
                // below as a RuntimeException, so the copy is deleted and ERROR is sent.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, entry);
                answer = new Intent(PREFIX + "RINGTONE_SET");
                answer.setData(entry);
            }
        } catch (IOException | RuntimeException e) {
            target.delete();
        }
        // Receivers listen with CATEGORY_DEFAULT in their filters, and the answer carries it too.
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra(PREFIX + "RINGTONE_TYPE", type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }

    /** The track's bytes: an asset of the folder, the downloaded file, or the remote file. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // An asset path gets the folder prefix only when the folder is non-empty, e.g. folder
            // "tracks" and uri "a.mp3" give "tracks/a.mp3".
            return getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
        }
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        // The cached copy is used only when the map lists it and the file still exists; otherwise
        // the remote URL is opened.
        if (cache != null && cache.isCached(item.uri) && new File(cache.getPath(item.uri)).exists()) {
            return new FileInputStream(cache.getPath(item.uri));
        }
        return new URL(item.uri).openStream();
    }
}
