package com.velsafen.ro9ya_char3iya;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of a file on the web. */
public class UrlMetadataTask extends MetadataTask<String, String[]> {

    public UrlMetadataTask(Listener listener) {
        super(listener);
    }

    @Override
    protected String[] doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return retrieve(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        deliver(tags);
    }
}
