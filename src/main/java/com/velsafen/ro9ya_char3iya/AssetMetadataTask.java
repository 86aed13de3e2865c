/*
 * Only the first descriptor passed is used. It is closed when reading ends, and a failure to read
 * or close it hands null tags to the listener through deliver.
 */
package com.velsafen.ro9ya_char3iya;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/** Reads the tags of an asset file. */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, String[]> {

    public AssetMetadataTask(Listener listener) {
        super(listener);
    }

    @Override
    protected String[] doInBackground(final AssetFileDescriptor... files) {
        // The start offset and length are passed because an asset can sit inside a larger file at
        // an offset instead of in a file of its own.
        try (AssetFileDescriptor file = files[0]) {
            return readTags(retriever -> retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength()));
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        deliver(tags);
    }
}
