/*
 * Robolectric tests for the info dialog that the app opens for playlist entries. They cover
 * bundled tracks, whose tags are planted in the shadow metadata retriever, live streams, whose
 * status page is served by a local HTTP server, and remote files, whose response headers are read.
 * Each test builds a playlist or uses the bundled tracks and picks an entry through the context
 * menu. It then runs the device's pending work and reads the latest dialog as a list of six texts.
 * The server, its request counter and the release latch are shared by the handler and the tests.
 */
package com.fenridor.songs.lasthits;

import static java.util.Arrays.asList;
import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Tracing liveStreamShowsItsStatusPage: 3 is shown as listeners, 1 as online, 10 as peak, 100
     * as maximum, 2 as unique and 128 as bitrate. The rest becomes the title line, with the entity
     * decoded to "&".
     */
    private static final String PAGE = "<html><BODY><b>3,1,10,100,2,128,Artist - Song, Live &amp; Loud</b></BODY></html>";
    private final Device device = new Device();
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Holds requests to /slow paths until a test or tearDown counts it down.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private String gone;

    @Before
    public void setUp() throws IOException {
        // Every request, HEAD included, bumps the counter, so a test can prove that no new request
        // was made.
        server = Device.serve(ex -> {
            requests.incrementAndGet();
            String path = ex.getRequestURI().getPath();
            try {
                // A zero timeout returns at once. A /slow request waits up to 30 seconds unless
                // the latch is released first.
                release.await(path.startsWith("/slow") ? 30 : 0, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            // Only /radio/7.html and /slow/7.html get the status page; any other path gets a page
            // without it. The unescaped dot in the pattern matches any character.
            byte[] body = (path.matches("/(radio|slow)/7.html") ? PAGE : "<html>Sorry</html>").getBytes();
            boolean head = "HEAD".equals(ex.getRequestMethod());
            ex.getResponseHeaders().add("icy-br", "128");
            // Any path starting with /missing, /missing.ogg included, answers 404. A length of -1
            // sends no body, which HEAD needs.
            ex.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, head ? -1 : body.length);
            ex.getResponseBody().write(head ? new byte[0] : body);
            ex.close();
        });
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Port 0 binds a free port and the socket is closed at once, so nothing listens at the
        // gone address.
        try (ServerSocket socket = new ServerSocket(0)) {
            gone = "http://127.0.0.1:" + socket.getLocalPort() + "/";
        }
    }

    @After
    public void tearDown() {
        // Releases any handler still held on /slow before the server is stopped.
        release.countDown();
        server.stop(0);
    }

    @Test
    public void bundledTrackShowsItsTags() throws IOException {
        tagTrack1();
        device.start();
        assertEquals(asList("Morning Tone", "Last Hits Ensemble", "Tones of the Day", "2021", null,
                "A clear 440 Hz sine tone to start the day."), fields(info(0)));
    }

    @Test
    public void fileTagsFallBackToTheDateAndLeaveNothingStale() throws IOException {
        tagTrack1();
        // Track 2 has only a date, and the year shown is its first four digits, 2022. Track 3
        // makes the retriever throw, so only the title and description remain.
        addMetadata(source(2), METADATA_KEY_DATE, "20220131T120000.000Z");
        ShadowMediaMetadataRetriever.addException(source(3), new IllegalArgumentException());
        device.start();
        // Opening the fully tagged track 0 first shows that its artist, album and year do not
        // linger in later dialogs.
        info(0);
        assertEquals(asList("Noon Chime", null, null, "2022", null, "A soft triangle wave at 330 Hz."), fields(info(1)));
        assertEquals(asList("Evening Pulse", null, null, null, null, "A buzzing square wave at 262 Hz."), fields(info(2)));
    }

    @Test
    public void liveStreamShowsItsStatusPage() throws IOException {
        startWithPlaylist();
        assertEquals(asList("Test Radio\n\nArtist - Song, Live & Loud", null, null, null, "Status: online\n"
                + "Listeners: 3 (2 unique)\nPeak listeners: 10\nMaximum listeners: 100\nBitrate: 128 kbps",
                null), fields(info(0)));
    }

    @Test
    public void failedFetchShowsTheTitleAloneAndIsNotRepeated() throws IOException {
        startWithPlaylist();
        assertEquals(alone("Bad Radio"), fields(info(1)));
        assertEquals(base + "/bad", device.activity.lastMetadataHtml);
        // The second lookup of Bad Radio must reuse the failed result without contacting the
        // server again.
        int count = requests.get();
        assertEquals("Bad Radio", fields(info(1)).get(0));
        assertEquals(count, requests.get());
        assertEquals(alone("Gone Radio"), fields(info(2)));
        assertEquals(gone, device.activity.lastMetadataHtml);
        assertEquals(alone("Missing Radio"), fields(info(3)));
        assertEquals(gone, device.activity.lastMetadataHtml);
    }

    @Test
    public void remoteFileShowsItsHeaders() throws IOException {
        startWithPlaylist();
        // A file gets zero counts, and its bitrate comes from the icy-br header of 128.
        assertEquals(asList("Remote Song", null, null, null, "Status: online\nListeners: 0 (0 unique)\n"
                + "Peak listeners: 0\nMaximum listeners: 0\nBitrate: 128 kbps", null), fields(info(4)));
        // Position 6, Missing Song, gets a 404 and so is reported offline.
        assertTrue(fields(info(6)).get(4).startsWith("Status: offline\n"));
        assertEquals(alone("Gone Song"), fields(info(7)));
    }

    @Test
    public void cancellingTheProgressCancelsTheLookup() throws IOException {
        startWithPlaylist();
        // Slow Radio's request is held, so the progress dialog is still up when it is cancelled.
        Dialog progress = ask(5);
        TrackInfoTask<?, ?> task = device.activity.currentTask;
        progress.cancel();
        device.idleMain();
        // The request is let go only after the cancel, so the late answer must not show a new
        // dialog.
        release.countDown();
        device.run();
        assertTrue(task.isCancelled());
        assertFalse(progress.isShowing());
        assertEquals(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void rotationKeepsTheShownInfoAndScroll() throws IOException {
        tagTrack1();
        startWithPlaylist();
        // Position 8 is track_1 with a 60-line description, long enough for the scroll view to
        // move by 40.
        Dialog dialog = info(8);
        dialog.findViewById(R.id.scrollview).scrollTo(0, 40);
        List<String> shown = fields(dialog);
        device.rotate();
        Dialog restored = ShadowDialog.getLatestDialog();
        assertNotSame(dialog, restored);
        assertTrue(restored.isShowing());
        assertEquals(shown, fields(restored));
        assertEquals(40, restored.findViewById(R.id.scrollview).getScrollY());
    }

    private DataSource source(int track) throws IOException {
        // Descriptor data sources are keyed as "asset@" plus their offset, and each asset starts
        // at its own offset in the package. The metadata added under this key therefore matches
        // the descriptor the app opens for that track.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        return DataSource.toDataSource("asset@"
                + device.app.getAssets().openFd(Device.FOLDER + "/track_" + track + ".ogg").getStartOffset());
    }

    private void tagTrack1() throws IOException {
        addMetadata(source(1), METADATA_KEY_ARTIST, "Last Hits Ensemble");
        addMetadata(source(1), METADATA_KEY_ALBUM, "Tones of the Day");
        addMetadata(source(1), METADATA_KEY_YEAR, "2021");
    }

    private void startWithPlaylist() throws IOException {
        // Positions 0 to 8 follow this order. The last entry is written out by hand because item
        // always appends a comma.
        device.playlist(0, item("Test Radio", "/radio/") + item("Bad Radio", "/bad") + item("Gone Radio", gone)
                + item("Missing Radio", "/missing") + item("Remote Song", "/song.ogg") + item("Slow Radio", "/slow")
                + item("Missing Song", "/missing.ogg")
                + item("Gone Song", gone + "song.ogg") + "{'title':'Morning Tone','url':'track_1.ogg','description':'"
                + "A long story.\\n".repeat(60) + "'}");
        device.start();
    }

    private String item(String title, String url) {
        // A path starting with "/" is prefixed with the local server's address. For example,
        // "/bad" becomes base plus "/bad", typed live because it does not end in .ogg.
        return "{'title':'" + title + "','url':'" + (url.startsWith("/") ? base + url : url)
                + (url.endsWith(".ogg") ? "'}," : "','type':'live'},");
    }

    private Dialog ask(int position) {
        // Returns the dialog shown right after the menu choice, before any queued work has run.
        device.contextItem(6, position);
        return ShadowDialog.getLatestDialog();
    }

    private Dialog info(int position) {
        ask(position);
        // Runs the pending lookup so the latest dialog is the finished one.
        device.run();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static List<String> alone(String title) {
        return asList(title, null, null, null, null, null);
    }

    /** The title, then each row's text or null when hidden (heading, line and text together). */
    private static List<String> fields(Dialog dialog) {
        List<String> texts = new ArrayList<>();
        texts.add(((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        // For each row, the heading and line must be visible exactly when the text is, and every
        // mismatch fails with the row's name.
        for (String row : asList("artist", "album", "year", "shoutcast", "description")) {
            boolean shown = view(dialog, row + "_text").getVisibility() == View.VISIBLE;
            assertEquals(row, shown, view(dialog, row + "_heading").getVisibility() == View.VISIBLE);
            assertEquals(row, shown, view(dialog, row + "_line").getVisibility() == View.VISIBLE);
            texts.add(shown ? ((TextView) view(dialog, row + "_text")).getText().toString() : null);
        }
        return texts;
    }

    private static View view(Dialog dialog, String name) {
        // Ids are resolved from their names, since the rows are given as strings.
        return dialog.findViewById(dialog.getContext().getResources().getIdentifier(name, "id",
                dialog.getContext().getPackageName()));
    }
}
