/*
 * Downloads a url to a local file on a single worker thread, one request at a time, and reports
 * each step as a local broadcast. onStartCommand runs on the main thread: it records each download
 * request in queued before passing it on to the worker, or handles a cancel at once.
 * onHandleIntent then claims a request only if it is still queued, and download streams the body
 * while checking the cancelled flag. queued, current and cancelled are the state the two threads
 * share, the first two under lock. Every broadcast copies the request's extras, so receivers can
 * tell which request it concerns.
 */
package com.fenridor.songs.lasthits;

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
import java.util.Iterator;
import java.util.List;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, and reports each step with a local
 * broadcast that carries the request's extras. A CANCEL request drops queued downloads of its url
 * and stops the running one at its next read.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.fenridor.songs.lasthits.FileDownloader.action.CANCEL";
    /**
     * Prefix of every broadcast action; answer appends DOWNLOADING, PROGRESS, DOWNLOADED,
     * CANCELLED or ERROR.
     */
    private static final String BROADCAST = "com.fenridor.songs.lasthits.FileDownloader.broadcast.";
    private static final String EXTRA = "com.fenridor.songs.lasthits.extra.";
    private static final int TIMEOUT_MILLIS = 30000;
    /**
     * At most one PROGRESS broadcast per 250 ms, and because lastReport starts at 0 the first
     * chunk read always reports.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    // Guards queued and current, shared by onStartCommand (main thread) and the worker.
    private final Object lock = new Object();
    private final List<Intent> queued = new ArrayList<>();
    private Intent current;
    /**
     * Set by cancel on the main thread and read by the copy loop without the lock, hence volatile;
     * reset when each request starts so an earlier cancel cannot stop it.
     */
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel is acted on here on the main thread rather than waiting on the worker behind
        // the downloads queued before it.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            cancel(intent.getStringExtra(EXTRA + "FROM_URI"));
        }
        else {
            synchronized (lock) {
                queued.add(intent);
            }
        }
        // A cancel also goes through the queue (as a no-op) so the service still stops itself.
        return super.onStartCommand(intent, flags, startId);
    }

    private void cancel(String fromUri) {
        List<Intent> dropped = new ArrayList<>();
        synchronized (lock) {
            for (Iterator<Intent> it = queued.iterator(); it.hasNext(); ) {
                Intent request = it.next();
                if (isCancelledBy(request, fromUri)) {
                    it.remove();
                    dropped.add(request);
                }
            }
            // Only the flag is set here, and the worker sees it at its next check, so a request
            // that is past its final check still reports DOWNLOADED.
            if (current != null && isCancelledBy(current, fromUri)) {
                cancelled = true;
            }
        }
        for (Intent request : dropped) {
            send(answer("CANCELLED", request));
        }
    }

    // Requests arrive in order, so every one queued or running was made before the cancel.
    private static boolean isCancelledBy(Intent request, String fromUri) {
        // A request without FROM_URI never matches, since equals with null is false.
        return fromUri.equals(request.getStringExtra(EXTRA + "FROM_URI"));
    }

    @Override
    protected void onHandleIntent(Intent request) {
        // Claiming the request and resetting cancelled under one lock means a cancel finds the
        // request either still in queued or as current, never between the two.
        synchronized (lock) {
            // Not queued: a cancel request, or a download cancelled while it waited.
            if (!queued.remove(request)) {
                return;
            }
            current = request;
            cancelled = false;
        }
        try {
            download(request);
        } finally {
            synchronized (lock) {
                current = null;
            }
        }
    }

    private void download(Intent request) {
        File file = new File(request.getStringExtra(EXTRA + "TO_PATH"));
        String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
        ArrayList<String> refusedTypes = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
        boolean created = false;
        HttpURLConnection connection = null;

        send(answer("DOWNLOADING", request));
        try {
            connection = (HttpURLConnection) new URL(request.getStringExtra(EXTRA + "FROM_URI")).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }

            // Any status outside 200 to 299 is an ERROR sent before a file is opened, so no
            // partial file is left; a 404, for example, sends the message formatted with 404.
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                sendError(request, getString(R.string.cache_download_http_error, code));
                return;
            }
            String type = connection.getContentType();
            if (type != null && refusedTypes != null) {
                // Only the media type is compared, without parameters and ignoring case:
                // "Audio/MPEG; charset=x" becomes "Audio/MPEG" and matches a refused "audio/mpeg".
                String mimeType = type.split(";")[0].trim();
                for (String refused : refusedTypes) {
                    if (refused.equalsIgnoreCase(mimeType)) {
                        sendError(request, getString(R.string.cache_download_refused_type, mimeType));
                        return;
                    }
                }
            }

            // getContentLength gives -1 when the length is unknown, so TOTAL_BYTES is 0 in that
            // case and receivers cannot work out a fraction.
            long total = Math.max(connection.getContentLength(), 0);
            long done = 0;
            long lastReport = 0;
            InputStream in = connection.getInputStream();
            try {
                OutputStream out = new FileOutputStream(file);
                created = true;
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    // cancelled is checked before each read, so a cancel takes effect only after
                    // the read in progress returns, which can take up to the read timeout.
                    while (!cancelled && (count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                        done += count;
                        long now = System.currentTimeMillis();
                        if (now - lastReport >= PROGRESS_INTERVAL_MILLIS) {
                            lastReport = now;
                            Intent progress = answer("PROGRESS", request);
                            progress.putExtra(EXTRA + "PROGRESS_BYTES", done);
                            progress.putExtra(EXTRA + "TOTAL_BYTES", total);
                            send(progress);
                        }
                    }
                }
                finally {
                    out.close();
                }
            }
            finally {
                in.close();
            }

            if (cancelled) {
                file.delete();
                send(answer("CANCELLED", request));
            }
            else {
                send(answer("DOWNLOADED", request));
            }
        }
        catch (IOException e) {
            // created is set only once FileOutputStream has opened the file, so a failure before
            // that does not delete a file this request never wrote.
            if (created) {
                file.delete();
            }
            // When an IOException has no message, its class name, such as SocketTimeoutException,
            // is reported instead.
            String reason = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
            sendError(request, getString(R.string.cache_download_failed, reason));
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void sendError(Intent request, String message) {
        Intent error = answer("ERROR", request);
        error.putExtra(EXTRA + "ERROR_MESSAGE", message);
        send(error);
    }

    /**
     * The action is BROADCAST plus name, and all of the request's extras are copied, so receivers
     * get FROM_URI, TO_PATH and the rest back.
     */
    private static Intent answer(String name, Intent request) {
        Intent broadcast = new Intent(BROADCAST + name);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(request);
        return broadcast;
    }

    private void send(Intent broadcast) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
