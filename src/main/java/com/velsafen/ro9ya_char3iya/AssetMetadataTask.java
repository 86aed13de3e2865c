package com.velsafen.ro9ya_char3iya;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of an asset file. */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, String[]> {

    public AssetMetadataTask(Listener listener) {
        super(listener);
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            return retrieve(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
                files[0].close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        deliver(tags);
    }
}
