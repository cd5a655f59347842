/*
 * Tests MainActivity's start screen under Robolectric with a local HttpServer that serves a JSON
 * config whose APP_VER field is set per test. The itool.server property points the activity at
 * that server, and waitFor idles the main looper so that callbacks posted from worker threads run.
 * The tests cover the storage-permission request and how config fields are stored under preference
 * keys in JSON_DATA. They also cover the update prompt, backup and restore by renaming the obb
 * folder, the network check, the screens opened after a progress dialog, and opening the game only
 * when it is installed. DLActivityTest reuses waitFor.
 */
package com.galtedor.itool;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Vibrator;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * String.format fills %s with appVersion; the other fields are fixed short values that the
     * config test expects under renamed keys.
     */
    private static final String CONFIG = "{\"OBBVER\":\"v\",\"OBB\":\"o\",\"ANTVER\":\"a\",\"ANT_ON\":\"n\",\"ANT_OFF\":\"f\","
            + "\"TUTOL\":\"t\",\"STATUS\":\"s\",\"APP_VER\":\"%s\",\"GPLAY\":\"market://g\"}";

    private HttpServer server;
    /**
     * The server reads this on each request, so a test sets it before starting the activity; the
     * tests treat "1" as the app's own version and "2" as a different one.
     */
    private String appVersion = "1";

    /** Idles the main looper until the condition holds, 10 s at most. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Each pass sleeps so worker threads can progress, then runs whatever they posted to the
        // main looper.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        // Checking again after the loop makes a timeout fail the test instead of returning
        // quietly.
        assertTrue(condition.getAsBoolean());
    }

    @Before
    public void serveConfig() throws Exception {
        // Port 0 picks a free port, which is read back for the property below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/config", exchange -> {
            byte[] body = String.format(CONFIG, appVersion).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.setProperty("itool.server", "http://127.0.0.1:" + server.getAddress().getPort() + "/config");
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private static MainActivity startWithStorage() {
        // Without this grant the activity asks for storage at start, as the first test shows.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return Robolectric.setupActivity(MainActivity.class);
    }

    private static Map<String, ?> config(Context context) {
        return context.getSharedPreferences("JSON_DATA", Context.MODE_PRIVATE).getAll();
    }

    @Test
    public void startShowsMenuAndAsksForStorageOrToastsWhyItIsNeeded() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        for (int id : new int[] {R.id.backup, R.id.restore, R.id.get_obb, R.id.open_game, R.id.exit_app, R.id.footer_text}) {
            assertTrue(activity.findViewById(id).isShown());
        }
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);

        // When a rationale should be shown, a newly created activity is expected to toast the
        // reason instead of requesting again.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(request.requestedPermissions[0], true);
        activity = Robolectric.setupActivity(MainActivity.class);
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Read and Write Storage Permission Is Required"));
    }

    @Test
    public void configIsStoredAndCurrentVersionOpensNothing() throws Exception {
        MainActivity activity = startWithStorage();

        waitFor(() -> !config(activity).isEmpty());
        // Each server field lands under its own key: for example ANT_ON becomes ANT_ONL, TUTOL
        // becomes TUT_LINK and OBBVER becomes OBB_VER.
        assertEquals(Map.of("OBB_VER", "v", "OBB_LINK", "o", "ANT_VER", "a", "ANT_ONL", "n", "ANT_OFFL", "f",
                "TUT_LINK", "t", "STAT_TEXT", "s", "APP_VERS", "1", "GPL_LINK", "market://g"), config(activity));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void otherVersionOpensUpdateLink() throws Exception {
        appVersion = "2";
        MainActivity activity = startWithStorage();

        waitFor(() -> ShadowToast.shownToastCount() > 0);
        assertEquals("New Update Available!", ShadowToast.getTextOfLatestToast());
        Intent update = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, update.getAction());
        assertEquals(Uri.parse("market://g"), update.getData());
    }

    @Test
    public void brokenConfigOrUnreachableServerChangesNothing() throws Exception {
        // A lone quote makes the formatted body invalid JSON.
        appVersion = "\"";
        // The second pass runs after server.stop, so the same checks also cover a server that
        // cannot be reached.
        for (int run = 0; run < 2; run++, server.stop(0)) {
            MainActivity activity = startWithStorage();

            // Polls for a fixed half second, since there is no state change to wait for when
            // nothing should happen.
            for (int i = 0; i < 50; i++) {
                Thread.sleep(10);
                shadowOf(getMainLooper()).idle();
            }
            assertTrue(config(activity).isEmpty());
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
    }

    @Test
    public void backupAndRestoreRenameObbFolder() throws Exception {
        File obb = new File(Environment.getExternalStorageDirectory(), "Android/obb/com.dts.freefireth");
        // Backup appends "123" to the folder name; a repeated backup is expected to fail once the
        // source folder has moved.
        File backup = new File(obb.getParent(), "com.dts.freefireth123");
        // Calling mkdirs on the file path creates main.obb as a directory, which is enough to see
        // it move with its folder.
        assertTrue(new File(obb, "main.obb").mkdirs());
        MainActivity activity = startWithStorage();

        activity.findViewById(R.id.backup).performClick();
        assertTrue(new File(backup, "main.obb").exists());
        assertFalse(obb.exists());
        assertEquals("Backup Done", ShadowToast.getTextOfLatestToast());
        assertEquals(100, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        activity.findViewById(R.id.backup).performClick();
        assertEquals("Backup Failed", ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.restore).performClick();
        assertTrue(new File(obb, "main.obb").exists());
        assertFalse(backup.exists());
        assertEquals("Restore Done", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.restore).performClick();
        assertEquals("Restore Failed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void getObbWithoutNetworkOnlyToasts() {
        MainActivity activity = startWithStorage();
        // The network is removed only after creation, so that only the click path is tested.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        activity.findViewById(R.id.get_obb).performClick();
        // Two seconds covers the 1 s delay of the dialog path, showing that no screen opens later
        // either.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("No Internet Connection...", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** Clicks the view and checks the dialog, then the screen that opens after 1 s with its toast. */
    private static MainActivity assertOpensAfterDialog(int viewId, Class<?> screen, String toast) {
        MainActivity activity = startWithStorage();
        activity.findViewById(viewId).performClick();

        // The dialog is expected at once, while the new screen is held back until the looper
        // advances one second.
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Connecting, Please Wait...", shadowOf(dialog).getMessage());
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(new ComponentName(activity, screen), shadowOf(activity).getNextStartedActivity().getComponent());
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());
        return activity;
    }

    @Test
    public void getObbOpensDownloadCenterAfterDialog() {
        assertOpensAfterDialog(R.id.get_obb, DLActivity.class, "Download Center..");
    }

    @Test
    public void footerOpensMiscellaneousCenterWithStatusTutorialAndBack() throws Exception {
        MainActivity main = assertOpensAfterDialog(R.id.footer_text, ToolActivity.class, "Miscellaneous Center..");
        // ToolActivity reads its texts in onCreate, so the config must be stored before it is
        // created.
        waitFor(() -> !config(main).isEmpty());
        ToolActivity activity = Robolectric.setupActivity(ToolActivity.class);

        assertEquals("s", ((TextView) activity.findViewById(R.id.stat_text)).getText().toString());
        activity.findViewById(R.id.tutorial).performClick();
        Intent tutorial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tutorial.getAction());
        assertEquals(Uri.parse("t"), tutorial.getData());

        activity.findViewById(R.id.btn_back_tool).performClick();
        assertEquals(new ComponentName(activity, MainActivity.class), shadowOf(activity).getNextStartedActivity().getComponent());
        assertTrue(shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
    }

    @Test
    public void openGameStartsItOnlyWhenInstalled() {
        MainActivity activity = startWithStorage();
        View openGame = activity.findViewById(R.id.open_game);

        openGame.performClick();
        assertEquals("Free Fire Not Installed!!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Registering a launcher activity for the game's package makes it count as installed for
        // the second click.
        ComponentName launcher = new ComponentName("com.dts.freefireth", "com.dts.freefireth.Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(launcher, filter);

        openGame.performClick();
        assertEquals(launcher, shadowOf(activity).getNextStartedActivity().getComponent());
        assertEquals("Opening Free Fire...", ShadowToast.getTextOfLatestToast());
    }
}
