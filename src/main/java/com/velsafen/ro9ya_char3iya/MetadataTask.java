/*
 * Serves as a base for AsyncTasks that read tags from an audio source and report them to a
 * Listener. readTags points a MediaMetadataRetriever at the source through a Source and copies
 * four tags out. deliver then calls the listener with exactly four values. Read failures become a
 * null array in readTags, and deliver turns that into four nulls, so the listener sees an
 * unreadable source the same way as a track with no tags.
 */
package com.velsafen.ro9ya_char3iya;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A background fetch of a track's details, which the screen holds while the progress dialog
 * shows and cancels when the listener gives up.
 */
public abstract class MetadataTask<P, R> extends AsyncTask<P, Void, R> {

    public interface Listener {
        void onMetadataRetrieved(String title, String album, String artist, String year);
    }

    private final Listener listener;

    protected MetadataTask(Listener listener) {
        this.listener = listener;
    }

    /** Points a retriever at the track to read. */
    protected interface Source {
        void applyTo(MediaMetadataRetriever retriever) throws IOException;
    }

    /**
     * Title, album, artist and year of the source, null where a tag is missing; null when the
     * source cannot be read.
     */
    protected static String[] readTags(Source source) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The retriever is released in finally on every path, after the tags have been copied
            // into the array.
            source.applyTo(retriever);
            return new String[]{
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }

    /** Hands the tags to the listener; a source that could not be read gives no tags at all. */
    protected void deliver(String[] tags) {
        // A non-null tags array must have at least four entries, or the call below throws.
        if (tags == null) {
            tags = new String[4];
        }
        listener.onMetadataRetrieved(tags[0], tags[1], tags[2], tags[3]);
    }
}
