/*
 * Drives DLActivity under Robolectric against a local HttpServer that streams a fixed random
 * payload slowly enough for pause and cancel clicks to land mid-transfer. Each test stores
 * OBB_LINK and OBB_VER in the JSON_DATA preferences before creating the activity. It then clicks
 * buttons and polls the main looper until the download button shows the expected label. The
 * recorded Range headers let a test check that a resume asks for exactly the bytes already on
 * disk.
 */
package com.galtedor.itool;

import static com.galtedor.itool.MainActivityTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Vibrator;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class DLActivityTest {

    /**
     * 32 KiB, sent as 32 chunks of 1 KiB, so a full transfer takes about a second at the server's
     * pace.
     */
    private static final byte[] OBB = new byte[32 * 1024];

    /**
     * Server handler threads append here while the test thread reads, hence a thread-safe list; a
     * request without Range is recorded as the string "null".
     */
    private final List<String> ranges = new CopyOnWriteArrayList<>();
    private HttpServer server;
    private DLActivity activity;
    private Button obbButton;
    private Button cancelButton;

    /** Serves OBB slowly, 1 KiB every 30 ms, from where a Range header asks; any other path is 404. */
    @Before
    public void serveObb() throws IOException {
        new Random(18).nextBytes(OBB);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/obb", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            ranges.add(String.valueOf(range));
            // Strips every non-digit, so "bytes=5120-" yields 5120; only the open-ended form of
            // the header parses this way.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            // The length sent is the remaining bytes, which the downloader adds to its current
            // count to get the total.
            exchange.sendResponseHeaders(range == null ? 200 : 206, OBB.length - from);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = from; i < OBB.length; i += 1024) {
                    out.write(OBB, i, Math.min(1024, OBB.length - i));
                    out.flush();
                    Thread.sleep(30);
                }
            } catch (IOException | InterruptedException e) {
                // the app paused or cancelled
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void start(String path) {
        // commit writes synchronously, so the link and file name are in place before the activity
        // is created.
        RuntimeEnvironment.getApplication().getSharedPreferences("JSON_DATA", Context.MODE_PRIVATE).edit()
                .putString("OBB_LINK", "http://127.0.0.1:" + server.getAddress().getPort() + path)
                .putString("OBB_VER", "main.obb")
                .commit();
        activity = Robolectric.setupActivity(DLActivity.class);
        obbButton = activity.findViewById(R.id.obbbutton);
        cancelButton = activity.findViewById(R.id.cancelobb);
    }

    private static File obbFile() {
        // OBB_VER stored above supplies this file name.
        return new File(Environment.getExternalStorageDirectory(), "Android/obb/com.dts.freefireth/main.obb");
    }

    private void clickAndWaitFor(Button button, int text) throws InterruptedException {
        button.performClick();
        // Waiting on the label ties each step to the callback that changes it, not to a fixed
        // delay.
        waitFor(() -> obbButton.getText().equals(activity.getString(text)));
    }

    @Test
    public void downloadPausesResumesAndCompletesIntoObbFolder() throws Exception {
        start("/obb");
        clickAndWaitFor(obbButton, R.string.pause);

        clickAndWaitFor(obbButton, R.string.resume);
        long paused = obbFile().length();
        // The first pause must leave a partial file, or the resume check below would prove
        // nothing.
        assertTrue(paused < OBB.length);

        clickAndWaitFor(obbButton, R.string.completed);
        // The first request carries no Range, and the resume asks from exactly the length that was
        // on disk when paused.
        assertEquals(List.of("null", "bytes=" + paused + "-"), ranges);
        assertArrayEquals(OBB, Files.readAllBytes(obbFile().toPath()));
        assertFalse(obbButton.isEnabled());
        assertFalse(cancelButton.isEnabled());
        assertEquals(100, ((ProgressBar) activity.findViewById(R.id.obbprogressbar)).getProgress());
        // 32768 bytes format to 0.03 MB on both sides.
        assertEquals("0.03 MB / 0.03 MB", ((TextView) activity.findViewById(R.id.textobbprog)).getText().toString());
    }

    @Test
    public void cancelResetsAndDeletesTheFile() throws Exception {
        start("/obb");
        clickAndWaitFor(obbButton, R.string.pause);
        assertTrue(cancelButton.isEnabled());

        // Cancelling a running download stops the worker's read loop, which deletes the file and
        // posts onCancel; the label wait covers that round trip.
        clickAndWaitFor(cancelButton, R.string.start);
        assertFalse(cancelButton.isEnabled());
        assertFalse(obbFile().exists());
    }

    @Test
    public void missingFileShowsErrorAndReenables() throws Exception {
        start("/missing");

        // The server's 404 makes the download fail, and the button is expected back on its start
        // label.
        clickAndWaitFor(obbButton, R.string.start);
        waitFor(() -> ShadowToast.shownToastCount() > 0);
        assertEquals(activity.getString(R.string.some_error_occurred), ShadowToast.getTextOfLatestToast());
        assertTrue(obbButton.isEnabled());
    }

    @Test
    public void openingWithoutNetworkToasts() {
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        start("/obb");

        assertEquals("No Internet Connection...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backReturnsToMainMenuAndVibrates() {
        start("/obb");

        activity.findViewById(R.id.btn_back_obb).performClick();
        assertEquals(new ComponentName(activity, MainActivity.class), shadowOf(activity).getNextStartedActivity().getComponent());
        assertEquals(100, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }
}
