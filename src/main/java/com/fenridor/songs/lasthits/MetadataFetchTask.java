/*
 * Fetches a SHOUTcast status page for a stream url and turns its comma-separated body into a
 * StreamMetadata. doInBackground builds the page address, checks the response and hands the text
 * to parse. It records url and an error code in fields that onPostExecute reads afterwards to
 * notify the listener.
 */
package com.fenridor.songs.lasthits;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Reads a SHOUTcast server's status page, <url>/7.html, whose body is
 * "current,status,peak,max,unique,bitrate,song title".
 */
public class MetadataFetchTask extends TrackInfoTask<String, StreamMetadata> {

    public interface Listener {
        void onMetadataFetched(StreamMetadata metadata);

        void onMetadataError(String url, int code);
    }

    /**
     * Error codes passed to onMetadataError alongside plain HTTP status codes: the server could
     * not be reached, or it answered with something other than a status page.
     */
    static final int ERROR_NOT_REACHABLE = -1;
    static final int ERROR_NOT_STATUS_PAGE = -3;

    private static final int TIMEOUT_MILLIS = 10000;

    private final Listener listener;
    private String url;
    private int errorCode;

    public MetadataFetchTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamMetadata doInBackground(String... params) {
        url = params[0];
        HttpURLConnection connection = null;

        try {
            String base = url;

            if (base.endsWith("/")) {
                base = base.substring(0, base.length() - 1);
            }

            connection = (HttpURLConnection) new URL(base + "/7.html").openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // SHOUTcast v1 serves the status page only to browsers, others get the stream
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");

            int code = connection.getResponseCode();

            if (code == -1) {
                // Not an HTTP answer at all
                errorCode = ERROR_NOT_STATUS_PAGE;
                return null;
            }

            // Any other status outside 200 to 299 is reported to the listener as the status
            // itself, for example 404.
            if (code < 200 || code >= 300) {
                errorCode = code;
                return null;
            }

            StreamMetadata metadata = parse(readPage(connection));

            if (metadata == null) {
                errorCode = ERROR_NOT_STATUS_PAGE;
            }
            return metadata;
        }
        catch (IOException e) {
            errorCode = ERROR_NOT_REACHABLE;
            return null;
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        // A failure calls onMetadataError first and then still calls onMetadataFetched with the
        // empty metadata, so the listener gets a fetched result on both paths.
        if (metadata == null) {
            listener.onMetadataError(url, errorCode);
            metadata = StreamMetadata.empty();
        }
        listener.onMetadataFetched(metadata);
    }

    private static String readPage(HttpURLConnection connection) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = connection.getInputStream();

        try {
            byte[] buffer = new byte[4096];
            int count;

            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
        finally {
            in.close();
        }
        // Decoded as UTF-8 whatever charset the server declares.
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Returns null when the page is not a status page.
     */
    static StreamMetadata parse(String page) {
        // Tags are searched case-insensitively in the lowercased copy, while the body text is cut
        // from the original page so the title keeps its case.
        String lower = page.toLowerCase(Locale.US);
        int start = lower.indexOf("<body");
        int end = lower.indexOf("</body>");

        if (start < 0 || end < start) {
            return null;
        }

        // Skips past the '>' that closes the body tag, so attributes such as bgcolor do not end up
        // in the text.
        start = lower.indexOf('>', start) + 1;
        String body = page.substring(start, end).replaceAll("<[^>]*>", "").trim();
        // The title is the last field and may itself contain commas
        String[] fields = body.split(",", 7);

        // Example: "12,1,40,100,9,128,Artist - Song, Live" gives 7 fields, the last being "Artist
        // - Song, Live"; fewer than six commas means it is not a status page.
        if (fields.length < 7) {
            return null;
        }

        int[] values = new int[6];

        try {
            for (int i = 0; i < values.length; i++) {
                // Each of the first six fields must parse as an int after trimming; any other text
                // rejects the page.
                values[i] = Integer.parseInt(fields[i].trim());
            }
        }
        catch (NumberFormatException e) {
            return null;
        }

        StreamMetadata metadata = new StreamMetadata(decodeEntities(fields[6].trim()));
        metadata.currentListeners = values[0];
        metadata.online = values[1];
        metadata.peakListeners = values[2];
        metadata.maxListeners = values[3];
        metadata.uniqueListeners = values[4];
        metadata.bitrate = values[5];
        return metadata;
    }

    private static String decodeEntities(String text) {
        // &amp; is replaced last, so "&amp;lt;" becomes "&lt;" rather than being decoded twice
        // into "<".
        return text.replace("&lt;", "<")
                .replace("&gt;", ">")
                .replace("&quot;", "\"")
                .replace("&#39;", "'")
                .replace("&apos;", "'")
                .replace("&amp;", "&");
    }
}
