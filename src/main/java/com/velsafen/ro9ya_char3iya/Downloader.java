/*
 * Fetches a stream server's status page off the main thread and turns its body into a Track.
 * doInBackground builds the page address from the stream address, reads at most about 64 KiB and
 * hands the text to parse. On any failure it reports a status code and yields Track.empty().
 * onPostExecute then passes whatever Track came out to onTrackReady on the main thread, so a
 * failure reaches the listener twice: onStatusChanged on the background thread, then onTrackReady
 * with the empty track.
 */
package com.velsafen.ro9ya_char3iya;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status page, /7.html on the stream's server, whose body is one line:
 * current listeners, status, peak listeners, max listeners, unique listeners, bitrate, song
 * title.
 */
public class Downloader extends MetadataTask<String, Track> {
    /** The status page is not what a stream server gives (wrong content or HTTP status). */
    public static final int STATUS_BAD_PAGE = -1;
    /** The stream's server could not be reached. */
    public static final int STATUS_UNREACHABLE = -3;

    public interface Listener {
        /** The status page has been read; Track.empty() when it could not be. */
        void onTrackReady(Track track);

        /** A failure for the stream's address, with one of the STATUS codes. */
        void onStatusChanged(String uri, int status);
    }

    private final Listener listener;

    public Downloader(Listener listener) {
        super(null);
        this.listener = listener;
    }

    @Override
    protected Track doInBackground(String... uris) {
        Uri stream = Uri.parse(uris[0]);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(stream.getScheme() + "://" + stream.getEncodedAuthority() + "/7.html").openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Any final response code other than 200 counts as a bad page.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                listener.onStatusChanged(uris[0], STATUS_BAD_PAGE);
                return Track.empty();
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                // The size is checked after each chunk is written, so the body stops growing once
                // it reaches 64 KiB, and the last chunk can take it up to 4 KiB past that.
                for (int count; (count = in.read(buffer)) > 0 && body.size() < 65536; ) {
                    body.write(buffer, 0, count);
                }
            }
            // The body is decoded as UTF-8, whatever charset the server names.
            Track track = parse(body.toString("UTF-8"));
            if (track == null) {
                listener.onStatusChanged(uris[0], STATUS_BAD_PAGE);
                return Track.empty();
            }
            return track;
        } catch (IOException e) {
            listener.onStatusChanged(uris[0], STATUS_UNREACHABLE);
            return Track.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** Returns null when the page is not a status page. */
    static Track parse(String html) {
        // Takes the text between the first <body> and the first </body>, trims it and splits it on
        // commas into at most seven fields, so commas in the song title survive. For example,
        // <body>12,1,40,500,30,128,Live, Part 2</body> gives the title "Live, Part 2". Six numeric
        // fields with no title give an empty title. Fewer than six fields, a missing tag, or a
        // non-integer among the first six give null.
        int start = html.indexOf("<body>");
        int end = html.indexOf("</body>");
        if (start < 0 || end < start) {
            return null;
        }
        // The 6 skips the six characters of "<body>".
        String[] fields = html.substring(start + 6, end).trim().split(",", 7);
        if (fields.length < 6) {
            return null;
        }
        try {
            Track track = new Track();
            track.currentListeners = Integer.parseInt(fields[0].trim());
            track.status = Integer.parseInt(fields[1].trim());
            track.peakListeners = Integer.parseInt(fields[2].trim());
            track.maxListeners = Integer.parseInt(fields[3].trim());
            track.uniqueListeners = Integer.parseInt(fields[4].trim());
            track.bitrate = Integer.parseInt(fields[5].trim());
            track.songTitle = fields.length > 6 ? fields[6].trim() : "";
            return track;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(Track track) {
        listener.onTrackReady(track);
    }
}
