/*
 * Reads tags for the first URL passed to execute through MetadataTask's readTags, using an empty
 * header map, then passes the resulting array to deliver from onPostExecute.
 */
package com.velsafen.ro9ya_char3iya;

import java.util.HashMap;

/** Reads the tags of a file on the web. */
public class UrlMetadataTask extends MetadataTask<String, String[]> {

    public UrlMetadataTask(Listener listener) {
        super(listener);
    }

    @Override
    protected String[] doInBackground(final String... urls) {
        return readTags(retriever -> retriever.setDataSource(urls[0], new HashMap<String, String>()));
    }

    @Override
    protected void onPostExecute(String[] tags) {
        deliver(tags);
    }
}
