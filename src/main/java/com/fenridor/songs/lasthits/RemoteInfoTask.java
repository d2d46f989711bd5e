/*
 * Sends a HEAD request to the URL given to execute on a background thread. It turns the response
 * into a StreamMetadata, which onPostExecute hands to the listener on the main thread. Only online
 * and bitrate are filled in. Any IOException yields the shared empty() marker instead, which
 * callers tell apart by reference.
 */
package com.fenridor.songs.lasthits;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks the server for a remote file's headers: online when it answers with success, and the
 * bitrate from an icy-br header.
 */
public class RemoteInfoTask extends TrackInfoTask<String, StreamMetadata> {

    /**
     * Applies separately to connecting and to reading, so an unresponsive server ends the task
     * after 10000 ms per phase instead of blocking it.
     */
    private static final int TIMEOUT_MILLIS = 10000;

    private final Listener listener;

    public RemoteInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamMetadata doInBackground(String... params) {
        HttpURLConnection connection = null;

        try {
            // Only the first parameter is used. A malformed URL throws MalformedURLException, an
            // IOException, and so also ends in the empty marker.
            connection = (HttpURLConnection) new URL(params[0]).openConnection();
            connection.setRequestMethod("HEAD");
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);

            int code = connection.getResponseCode();
            StreamMetadata metadata = new StreamMetadata(null);
            // 1 for any 2xx status such as 200 or 204, and 0 for others such as 404 or 500.
            metadata.online = code >= 200 && code < 300 ? 1 : 0;
            metadata.bitrate = bitrateOf(connection.getHeaderField("icy-br"));
            return metadata;
        }
        catch (IOException e) {
            return StreamMetadata.empty();
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        listener.onTrackInfo(metadata);
    }

    /**
     * A header of " 128 " gives 128; an absent header or a non-numeric one such as "128k" gives 0.
     */
    private static int bitrateOf(String header) {
        if (header != null) {
            try {
                return Integer.parseInt(header.trim());
            }
            catch (NumberFormatException e) {
                // Not a number
            }
        }
        return 0;
    }
}
