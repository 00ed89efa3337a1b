/*
 * Exercises the download manager end to end under Robolectric: each test opens Main, presses its
 * buttons, dialogs and row menus, and checks rows, toasts, notifications and the files saved in
 * the Downloads directory. Before each test a local HttpServer is started that serves one fixed
 * 8192-byte file for any path, and words in the path choose its behaviour: missing gives a 404,
 * empty a body-less 200, nodate leaves out Last-Modified, and slow stops halfway until the release
 * semaphore grants a permit. Background work is awaited by polling, and each poll idles the main
 * looper so that updates posted to the views are applied.
 */
package ralveno.xvideodownloader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import ralveno.xvideodownloader.Activity.MainActivity;
import unnamed.Language;

/** Drives Main as a user does, against an HTTP server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class MainTest {

    /**
     * The bytes of every served file; assertArrayEquals against this array checks that a download,
     * including a resumed one, saved the whole file in order.
     */
    private static final byte[] DATA = new byte[8192];

    static {
        for (int i = 0; i < DATA.length; i++) {
            DATA[i] = (byte) (i * 31 + i / 256);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every Range header the server received, in arrival order, with a missing header stored as
     * the string "null". The copy-on-write list lets server threads append while the test thread
     * reads.
     */
    private final List<String> ranges = new CopyOnWriteArrayList<>();
    /** A path with "slow" sends half of the file, then waits for a permit before the rest. */
    private final Semaphore release = new Semaphore(0);
    /** The Last-Modified date of every file; a test changes it to change the files. */
    private String modified = "Wed, 01 Jan 2025 00:00:00 GMT";
    private HttpServer server;
    /**
     * Ends in a slash; tests append a file name whose words choose how the server responds.
     */
    private String base;

    @Before
    public void startServer() throws Exception {
        // Port 0 asks the system for a free port, which is read back below to build the base URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool gives each request its own thread, so a response parked on the semaphore
        // does not hold up the request of another download.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::serve);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stopServer() {
        // Grants enough permits for any server thread still parked on a slow path to finish
        // instead of staying blocked after the test.
        release.release(100);
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws java.io.IOException {
        String path = exchange.getRequestURI().getPath();
        String range = exchange.getRequestHeaders().getFirst("Range");
        ranges.add(String.valueOf(range));
        if (path.contains("missing")) {
            // With slow as well, the 404 is held back until a permit arrives, so the failing
            // download keeps its queue slot until then; the queue test relies on this.
            if (path.contains("slow")) {
                release.acquireUninterruptibly();
            }
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        if (!path.contains("nodate")) {
            exchange.getResponseHeaders().set("Last-Modified", modified);
        }
        if (path.contains("empty")) {
            // A length of -1 means the response has no body; the tests expect Main to count this
            // as a failed download.
            exchange.sendResponseHeaders(200, -1);
            return;
        }
        int from = 0;
        String ifRange = exchange.getRequestHeaders().getFirst("If-Range");
        // A range is honoured when no If-Range was sent or it equals the current Last-Modified
        // value. Once a test changes modified, a stale If-Range makes the server send the whole
        // file with status 200.
        if (range != null && (ifRange == null || ifRange.equals(modified))) {
            // Removing every non-digit turns "bytes=4096-" into 4096; only an open-ended range
            // with one start offset can be parsed this way.
            from = Integer.parseInt(range.replaceAll("\\D", ""));
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (DATA.length - 1) + "/" + DATA.length);
        }
        // A range that starts at 0 still gets a 200. The declared length is what remains: 8192 -
        // 4096 = 4096 for a resume from halfway.
        exchange.sendResponseHeaders(from > 0 ? 206 : 200, DATA.length - from);
        try (OutputStream out = exchange.getResponseBody()) {
            // Only a fresh request stops halfway; a request with a Range header is sent straight
            // through.
            if (path.contains("slow") && range == null) {
                out.write(DATA, 0, DATA.length / 2);
                out.flush();
                // The server thread blocks here until the test releases a permit. Meanwhile the
                // client holds 4096 of 8192 bytes, which the tests wait for as "50%".
                release.acquireUninterruptibly();
                // The write below then sends the second half.
                from = DATA.length / 2;
            }
            out.write(DATA, from, DATA.length - from);
        }
    }

    // ---- helpers: what a user sees and does ----

    private Main start(Intent intent) {
        // setup() takes the activity through create, start, resume and visible, so the screen is
        // laid out when it is returned.
        return Robolectric.buildActivity(Main.class, intent).setup().get();
    }

    private Main start() {
        return start(new Intent(app, Main.class));
    }

    /**
     * Tests store options before starting Main, which reads them from the default shared
     * preferences; commit writes them synchronously.
     */
    private SharedPreferences.Editor options() {
        return PreferenceManager.getDefaultSharedPreferences(app).edit();
    }

    private static void idle() {
        // Tasks posted to the main looper run only when the looper is idled under Robolectric.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static LinearLayout rows(Main main) {
        return main.findViewById(R.id.linearDownload);
    }

    /** Types the URL into the add dialog, presses Add and returns the dialog. */
    private Dialog typeUrl(Main main, String url) {
        main.findViewById(R.id.btnAdd).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.etUrl)).setText(url);
        // cbAddDownload is the dialog's add button. The dialog stays open when the URL is
        // rejected, which callers check with isShowing.
        dialog.findViewById(R.id.cbAddDownload).performClick();
        return dialog;
    }

    private View add(Main main, String url) {
        // Asserts the URL was accepted, then takes the newest row, since the new row is expected
        // last in the list.
        assertFalse(typeUrl(main, url).isShowing());
        return rows(main).getChildAt(rows(main).getChildCount() - 1);
    }

    private static String progress(View row) {
        // Reads ProgressBarText's private text field by reflection, because the bar only draws its
        // text and has no getter.
        return ReflectionHelpers.getField(row.findViewById(R.id.pbtDownload), "text");
    }

    private static String info(View row) {
        return ((TextView) row.findViewById(R.id.txtInfo)).getText().toString();
    }

    private static ImageButton button(View row) {
        return row.findViewById(R.id.btnPause);
    }

    private static void waitUntil(String what, BooleanSupplier done) throws InterruptedException {
        // Polls every 10 ms for up to 10 seconds, idling the looper each round so that posted
        // updates reach the views before the check.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            idle();
            if (done.getAsBoolean()) {
                return;
            }
        }
        // The message names what never came, for example "no Completed".
        fail("no " + what);
    }

    private static void waitFor(View row, String progressText) throws InterruptedException {
        waitUntil(progressText, () -> progressText.equals(progress(row)));
    }

    private static void waitForFailure(View row) throws InterruptedException {
        waitUntil("failure", () -> Language.get("cannotdownload").equals(info(row)));
    }

    /** Starts a download that waits for a permit and one that waits in the queue behind it. */
    private View[] slowAndQueued(Main main, String slow, String queued) {
        // The first download parks halfway on the semaphore and keeps its slot, so under each
        // caller's options the second must show the queue text with its button disabled.
        View[] rows = {add(main, base + slow), add(main, base + queued)};
        assertEquals(Language.get("waitinginqueue"), info(rows[1]));
        assertFalse(button(rows[1]).isEnabled());
        return rows;
    }

    /** Opens the row's context menu and returns its items' titles. */
    private static List<String> menu(View row) {
        // Tapping a row opens an alert dialog whose list items depend on the state of the
        // download.
        row.performClick();
        ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
        List<String> titles = new java.util.ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            titles.add(items.getAdapter().getItem(i).toString());
        }
        return titles;
    }

    private static void choose(View row, String key) {
        int position = menu(row).indexOf(Language.get(key));
        assertTrue("no menu item " + key, position >= 0);
        // Clicks the item at its position in the list, then idles so the chosen action reaches the
        // views.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, position, 0);
        idle();
    }

    private static File downloaded(String name) {
        // The saved file is named after the URL's last path segment in the public Downloads
        // directory, which is how DownloadList builds the destination.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name);
    }

    private static byte[] bytes(String name) throws Exception {
        return Files.readAllBytes(downloaded(name).toPath());
    }

    private int notifications() {
        // Counts the notifications currently posted; an open Main shows one unless
        // opt_notifications is off.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size();
    }

    // ---- jobs ----

    @Test
    public void startOpensMainFromLauncher() {
        // The package's launch intent must resolve to MainActivity.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        ((android.view.ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0).performClick();
        Main main = start(shadowOf(launcher).getNextStartedActivity());

        for (int id : new int[] {R.id.btnAdd, R.id.btnFolder, R.id.btnClean, R.id.btnExit, R.id.btnConfig}) {
            assertNotNull(main.findViewById(id));
        }
        assertEquals(0, rows(main).getChildCount());
        View adArea = main.findViewById(R.id.native_ad_container);
        assertEquals(View.VISIBLE, adArea.getVisibility());
        assertNotNull(adArea.findViewById(R.id.native_ad_media));
        assertEquals(1, ((LinearLayout) adArea.findViewById(R.id.ad_choices_container)).getChildCount());
        // One notification while Main is open with the default options.
        assertEquals(1, notifications());
    }

    @Test
    public void adAreaHiddenWithoutNetworkAndNoNotificationWhenOff() {
        // Null network info means there is no connection, and the ad area is then expected to be
        // gone.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        options().putBoolean("opt_notifications", false).commit();
        Main main = start();
        assertEquals(View.GONE, main.findViewById(R.id.native_ad_container).getVisibility());
        assertEquals(0, notifications());
    }

    @Test
    public void backOpensMainActivityAndFinishes() {
        Main main = start();
        // Both key down and key up are sent because an activity handles back on key up after a
        // tracked key down.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(MainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void addRejectsBadUrlsThenDownloadsGoodOne() throws Exception {
        Main main = start();
        // Each of these must be rejected: an empty URL, one without a scheme, the name localhost,
        // and three site URLs that Main turns away.
        for (String bad : new String[] {"", "127.0.0.1/file.bin", "http://localhost/file", "http://www.youtube.com/watch.v",
                "http://youtu.be/x.y", "http://www.google.com/x"}) {
            // Resetting ensures the toast checked comes from this attempt and not an earlier one.
            ShadowToast.reset();
            assertTrue(bad, typeUrl(main, bad).isShowing());
            assertEquals(Language.get("urlincorrect"), ShadowToast.getTextOfLatestToast());
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The cancel button closes the dialog without adding a row.
        dialog.findViewById(R.id.cbCancelDownload).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(0, rows(main).getChildCount());

        View row = add(main, base + "file.bin");
        waitFor(row, Language.get("completed"));
        assertArrayEquals(DATA, bytes("file.bin"));
        // 8192 bytes is formatted as 8.0 KB, since one division by 1024 gives exactly 8.
        assertEquals("8.0 KB \t100% [8.0 KB]", info(row));
        // Once the download completes, the row button shows the open icon.
        assertEquals(R.drawable.ic_open, shadowOf(button(row).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void viewIntentStartsMainOrReachesRunningOne() throws Exception {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(base + "first.bin"));
        // A view intent for an http URL must resolve to Main through the manifest.
        assertEquals(Main.class.getName(), app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class, view).setup();
        waitFor(rows(controller.get()).getChildAt(0), Language.get("completed"));

        // A new intent delivered to the running Main must add a second row at index 1.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(base + "second.bin")));
        waitFor(rows(controller.get()).getChildAt(1), Language.get("completed"));
        assertArrayEquals(DATA, bytes("first.bin"));
        assertArrayEquals(DATA, bytes("second.bin"));
    }

    private View pauseHalfway(Main main, String name) throws InterruptedException {
        View row = add(main, base + name);
        waitFor(row, "50%");
        button(row).performClick();
        // Lets the server thread finish. The later resume range of 4096 shows that the client kept
        // only the first half.
        release.release();
        waitFor(row, Language.get("paused"));
        return row;
    }

    @Test
    public void pauseThenResumeContinuesFromSavedBytes() throws Exception {
        Main main = start();
        View row = pauseHalfway(main, "slow.bin");
        assertEquals(R.drawable.ic_play, shadowOf(button(row).getDrawable()).getCreatedFromResId());
        choose(row, "resume");
        waitFor(row, Language.get("completed"));
        // The last request is the resume; it asked for the rest from byte 4096, half of 8192.
        assertEquals("bytes=4096-", ranges.get(ranges.size() - 1));
        assertArrayEquals(DATA, bytes("slow.bin"));

        // With no Last-Modified date the rest is asked for without If-Range
        row = pauseHalfway(main, "slow-nodate.bin");
        choose(row, "resume");
        waitFor(row, Language.get("completed"));
        assertEquals("bytes=4096-", ranges.get(ranges.size() - 1));
        assertArrayEquals(DATA, bytes("slow-nodate.bin"));

        // A file changed on the server comes whole and is written from the start
        row = pauseHalfway(main, "slow-changed.bin");
        // The new Last-Modified value makes the client's If-Range stale, so the server sends all
        // 8192 bytes with 200, and the file must still equal DATA exactly.
        modified = "Thu, 02 Jan 2025 00:00:00 GMT";
        choose(row, "resume");
        waitFor(row, Language.get("completed"));
        assertArrayEquals(DATA, bytes("slow-changed.bin"));
    }

    @Test
    public void cancelShowsSizeAndMovesQueueOn() throws Exception {
        // In queue mode the second download must wait behind the first.
        options().putString("opt_downloadmode", "queue").commit();
        View[] rows = slowAndQueued(start(), "slow.bin", "file.bin");
        waitFor(rows[0], "50%");
        choose(rows[0], "cancel");
        assertEquals(Language.get("cancelled"), progress(rows[0]));
        // After a cancel, the info line shows only the total size, 8192 bytes as 8.0 KB.
        assertEquals("8.0 KB", info(rows[0]));
        // The cancel freed the slot, so the queued row runs to completion.
        waitFor(rows[1], Language.get("completed"));
    }

    @Test
    public void deleteStopsRemovesFileAndEmptiesRow() throws Exception {
        View row = add(start(), base + "slow.bin");
        waitFor(row, "50%");
        choose(row, "delete");
        // Delete empties the row view instead of removing it, so the row reference here stays
        // usable.
        assertEquals(0, ((LinearLayout) row).getChildCount());
        release.release();
        // Gives the stopped download time to settle after the server is unblocked, before checking
        // that its partial file is gone.
        Thread.sleep(200);
        idle();
        assertFalse(downloaded("slow.bin").exists());
    }

    @Test
    public void restartFetchesCancelledDownloadAfresh() throws Exception {
        View row = add(start(), base + "slow.bin");
        waitFor(row, "50%");
        choose(row, "cancel");
        // One permit frees the cancelled response. The restart below is a fresh request on a slow
        // path and parks halfway again, so it uses the second permit.
        release.release(2);
        // A stopped row shows the play icon; clicking it then restarts the download.
        waitUntil("stop", () -> shadowOf(button(row).getDrawable()).getCreatedFromResId() == R.drawable.ic_play);

        button(row).performClick();
        waitFor(row, Language.get("completed"));
        // The restart sent no Range header, recorded as "null", so the file was fetched from byte
        // 0.
        assertEquals("null", ranges.get(ranges.size() - 1));
        assertArrayEquals(DATA, bytes("slow.bin"));
    }

    @Test
    public void openSendsViewIntentWithMimeType() throws Exception {
        Main main = start();
        View row = add(main, base + "picture.png");
        waitFor(row, Language.get("completed"));
        button(row).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The .png name must map to the image/png MIME type.
        assertEquals("image/png", open.getType());
        assertEquals(Uri.fromFile(downloaded("picture.png")), open.getData());
    }

    @Test
    public void removeRowKeepsFile() throws Exception {
        View row = add(start(), base + "file.bin");
        waitFor(row, Language.get("completed"));
        // A completed row offers only Open and Clean.
        assertEquals(List.of(Language.get("open"), Language.get("clean")), menu(row));
        choose(row, "clean");
        assertEquals(0, ((LinearLayout) row).getChildCount());
        assertArrayEquals(DATA, bytes("file.bin"));
    }

    @Test
    public void failuresShowCannotDownloadAndOfferRestart() throws Exception {
        Main main = start();
        int closedPort;
        // Binds a free port and closes the socket at once, so connecting to it is refused and no
        // HTTP response ever comes.
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // Three kinds of failure: a refused connection, a 404, and a 200 with no body.
        for (String url : new String[] {"http://127.0.0.1:" + closedPort + "/a.bin", base + "missing.bin", base + "empty.bin"}) {
            View row = add(main, url);
            waitForFailure(row);
            // A failed row offers only Restart and Delete.
            assertEquals(List.of(Language.get("restart"), Language.get("delete")), menu(row));
        }
    }

    @Test
    public void queueStartsWaitingDownloadWhenSlotFrees() throws Exception {
        // With a maximum of one, the second download queues behind the parked first.
        options().putString("opt_maximumdownloads", "1").commit();
        Main main = start();
        View[] rows = slowAndQueued(main, "slow.bin", "file.bin");
        // One permit lets the first download finish, after which the queued one must start.
        release.release();
        waitFor(rows[0], Language.get("completed"));
        waitFor(rows[1], Language.get("completed"));

        // A failed download frees its slot too
        rows = slowAndQueued(main, "slow-missing.bin", "next.bin");
        release.release();
        waitForFailure(rows[0]);
        waitFor(rows[1], Language.get("completed"));
    }

    @Test
    public void cleanEmptiesOnlyCheckedKinds() throws Exception {
        Main main = start();
        View completed = add(main, base + "file.bin");
        View failed = add(main, base + "missing.bin");
        waitFor(completed, Language.get("completed"));
        waitForFailure(failed);

        main.findViewById(R.id.btnClean).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.ckbCompletedDownloads).performClick();
        // Only the completed kind is checked, so only the completed row is emptied and the failed
        // row keeps its views.
        dialog.findViewById(R.id.cbClear).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(0, ((LinearLayout) completed).getChildCount());
        assertTrue(((LinearLayout) failed).getChildCount() > 0);
    }

    @Test
    public void folderListsDownloadFolder() throws Exception {
        Main main = start();
        // downloaded("") is the Downloads directory itself; it is created so that Files.write,
        // which makes no directories, succeeds.
        downloaded("").mkdirs();
        Files.write(downloaded("saved.bin").toPath(), DATA);
        main.findViewById(R.id.btnFolder).performClick();
        Folder folder = Robolectric.buildActivity(Folder.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ListView list = (ListView) ((android.view.ViewGroup) folder.findViewById(android.R.id.content)).getChildAt(0);
        // The list must hold just the file written here.
        assertEquals(1, list.getCount());
        assertEquals("saved.bin", list.getItemAtPosition(0));
    }

    @Test
    @SuppressWarnings("deprecation")
    public void optionsChangesAreAppliedOnResume() throws Exception {
        options().putString("opt_maximumdownloads", "1").commit();
        // The controller is kept so the test can drive Main's lifecycle around the options screen.
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        Main main = controller.get();
        View second = slowAndQueued(main, "slow.bin", "file.bin")[1];
        assertEquals(1, notifications());

        main.findViewById(R.id.btnConfig).performClick();
        // Pause and stop stand for leaving Main for the options screen, which is built from the
        // intent Main recorded.
        controller.pause().stop();
        Options options = Robolectric.buildActivity(Options.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ((EditTextPreference) options.findPreference("opt_maximumdownloads")).setText("2");
        ((CheckBoxPreference) options.findPreference("opt_notifications")).setChecked(false);
        // Main must read the options again on resume: its notification goes away, and the queued
        // row runs once two slots are allowed.
        controller.restart().resume();

        assertEquals(0, notifications());
        waitFor(second, Language.get("completed"));
    }

    @Test
    public void exitAsksWhileDownloadRunsThenCloses() throws Exception {
        Main main = start();
        waitFor(add(main, base + "slow.bin"), "50%");
        main.findViewById(R.id.btnExit).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The confirmation message joins the two texts with ". ".
        assertEquals(Language.get("alldownloadswillbecancelled") + ". " + Language.get("doyouwantcloseapp"),
                shadowOf(dialog).getMessage().toString());
        // Confirming closes Main and removes its notification.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(main.isFinishing());
        assertEquals(0, notifications());
    }

    @Test
    public void exitWithoutConfirmationClosesAtOnce() {
        options().putBoolean("opt_confirmexit", false).commit();
        Main main = start();
        main.findViewById(R.id.btnExit).performClick();
        // With opt_confirmexit off, no dialog is shown at all.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(main.isFinishing());
    }
}
