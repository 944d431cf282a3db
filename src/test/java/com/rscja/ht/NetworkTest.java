/*
 * Runs the app's network screens under Robolectric against a local HTTP server child process,
 * started once for the whole class and stopped after it. The server's working directory is the
 * shared state: tests write files into its dfile folder for the app to download, and read back
 * what the app uploads into its upload folder or records in property files. Each test first points
 * the app's "server" setting at the host and port parsed from the server's first line of output,
 * and clears the files a previous test left behind. Work done on background threads is awaited
 * with waitFor, which keeps running main-looper tasks while it polls.
 */
package com.rscja.ht;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.rscja.ht.filebrowser.FileItem;
import com.rscja.ht.filebrowser.FileManagerActivity;
import com.rscja.ht.ui.AutoRunNetworkActivity;
import com.rscja.ht.ui.DownloadActivity;
import com.rscja.ht.ui.GPRSActivity;
import com.rscja.ht.ui.JavascriptInterface;
import com.rscja.ht.ui.NetworkStatusActivity;
import com.rscja.ht.ui.ToServicePageActivity;
import com.rscja.ht.ui.UploadActivity;
import com.rscja.ht.util.FileUtils;
import com.rscja.ht.view.ChartView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The network screens against the replacement server stubs/server/TestServer.java (127.0.0.1 only). */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {

    /**
     * The child server process, shared by every test in the class.
     */
    private static Process server;
    /**
     * Host and port, as "host:port", that every request URL and the app's server setting are built
     * from.
     */
    private static String address;
    /**
     * Temporary root that is handed to the server; tests write under dfile and inspect upload and
     * the property files here.
     */
    private static File serverDir;
    private Application app;

    @BeforeClass
    public static void startServer() throws Exception {
        // A fresh temporary directory per run, so files from an earlier run never appear in the
        // download list.
        serverDir = Files.createTempDirectory("testserver").toFile();
        // Uses the java launcher of the JVM running the tests, so the server runs on the same Java
        // installation.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // Passing a .java file straight to the launcher compiles and runs it in one step; stderr
        // is merged so the first line read below is whatever the process prints first, including
        // an error.
        server = new ProcessBuilder(java, new File("stubs/server/TestServer.java").getAbsolutePath(), "0",
                serverDir.getAbsolutePath()).redirectErrorStream(true).start();
        // readLine blocks until the server prints its first line, and returns null if the process
        // closes its output first, for example by exiting.
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        assertNotNull("server did not start", line);
        address = line.replaceAll(".*http://([^/]+)/.*", "$1");
    }

    @AfterClass
    public static void stopServer() {
        // Stops the child process so it does not outlive the test JVM.
        server.destroy();
    }

    /**
     * Resets shared state before each test, because all tests use the same server directory and
     * the same app configuration.
     */
    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Called first so each test starts from StartRunner's initial state.
        StartRunner.reset();
        // Each test sends its requests to the local server; gprsCountsAFailedRequest replaces this
        // value with an address where nothing listens.
        AppConfig.getInstance(app).setProperty("server", address);
        // Empties both folders so counts such as "two files listed" or "no upload stored" depend
        // only on this test; listFiles returns null for a missing folder, so both folders must
        // exist.
        for (String sub : new String[] {"dfile", "upload"}) {
            for (File f : new File(serverDir, sub).listFiles()) f.delete();
        }
        // Removed so stored() reads only the bindings and uploads made by the current test.
        new File(serverDir, "bindings.properties").delete();
        new File(serverDir, "macstr.properties").delete();
        // Removed so the no-network test can prove the download never wrote this file.
        new File(AppConfig.handsetDir + "Downloadtest/down.tmp").delete();
    }

    /** Text of the last toast, also of UIHelper's toast with its own text view. */
    private static String toast() {
        // With no toast shown yet, t is null and the shadow's recorded text is used instead.
        Toast t = ShadowToast.getLatestToast();
        // A toast with a custom layout shows its text in ivory_toast_text, so that view is read
        // whenever it is present.
        View v = t == null || t.getView() == null ? null : t.getView().findViewById(R.id.ivory_toast_text);
        return v != null ? ((TextView) v).getText().toString() : ShadowToast.getTextOfLatestToast();
    }

    /**
     * Writes size pseudo-random bytes to dfile/name, seeding Random with size so equal sizes
     * always give equal content, and returns the bytes for later comparison.
     */
    private static byte[] serverFile(String name, int size) throws Exception {
        byte[] data = new byte[size];
        new Random(size).nextBytes(data);
        Files.write(new File(serverDir, "dfile/" + name).toPath(), data);
        return data;
    }

    /**
     * Runs pending main-looper tasks before every check, so results posted from worker threads
     * reach the UI; throws after 10 s without the condition holding.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // Short sleep that gives background threads time to progress between polls.
            Thread.sleep(20);
        }
    }

    /**
     * Waits until from has started an activity, then lets StartRunner build the started activity
     * and returns it.
     */
    private static Activity next(final Activity from) throws Exception {
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        return StartRunner.follow(from);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Builds a new row view from the adapter and passes position as both position and id, as a
     * real tap on that row would.
     */
    private static void clickRow(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private String str(int id) {
        return app.getString(id);
    }

    /**
     * Two files are seeded and both are downloaded in turn, checking the saved bytes and the
     * report dialog each time.
     */
    @Test
    public void downloadListsServerFilesAndSavesTheChosenOne() throws Exception {
        // 102400 bytes is 100 KiB and 10240 bytes is 10 KiB, matching the file names.
        byte[] big = serverFile("100kb.rar", 102400);
        byte[] small = serverFile("10kb.rar", 10240);
        Activity screen = Robolectric.buildActivity(DownloadActivity.class).setup().get();
        final ListView files = (ListView) screen.findViewById(R.id.lvFiles);
        // The adapter is only set once the file list has arrived from the server.
        waitFor(() -> files.getAdapter() != null);
        assertEquals(2, files.getAdapter().getCount());
        TextView row = (TextView) files.getAdapter().getView(0, null, files).findViewById(R.id.tvTitle);
        assertEquals("100kb.rar", row.getText().toString());

        // The larger file first, then the smaller one: down.tmp holds just the last download.
        File saved = new File(AppConfig.handsetDir + "Downloadtest/down.tmp");
        // Both files pass through the same checks: row tap, confirm, wait for the report, compare
        // bytes and report text.
        for (byte[] expected : new byte[][] {big, small}) {
            clickRow(files, expected == big ? 0 : 1);
            // Tapping a row opens a confirmation dialog; its positive button starts the download.
            final AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
            confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Waits for a dialog other than the confirmation that is also not the progress dialog
            // shown while downloading, which is the report shown at the end.
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != confirm
                    && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
            assertArrayEquals(expected, Files.readAllBytes(saved.toPath()));
            String report = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
            // The report begins with the size formatted by the same helper, and the loop below
            // checks that every timing and speed label appears.
            assertTrue(report, report.startsWith("File size: " + FileUtils.formatSize(expected.length)));
            for (int id : new int[] {R.string.up_msg_start_time, R.string.up_msg_stop_time,
                    R.string.download_msg_total_time, R.string.up_msg_avg_speed}) {
                assertTrue(report, report.contains(str(id)));
            }
        }
        assertEquals(str(R.string.download_msg_down_succ), toast());
    }

    /**
     * With no active network the download must stop at once with a toast and write nothing.
     */
    @Test
    public void downloadWithoutNetworkShowsNotConnected() throws Exception {
        serverFile("10kb.rar", 10240);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network info is how the app is expected to detect that no network is
        // connected.
        shadowOf(cm).setActiveNetworkInfo(null);
        Activity screen = Robolectric.buildActivity(DownloadActivity.class).setup().get();
        final ListView files = (ListView) screen.findViewById(R.id.lvFiles);
        waitFor(() -> files.getAdapter() != null);
        clickRow(files, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The check runs on the main thread, so running queued tasks once is enough to show the
        // toast.
        ShadowLooper.idleMainLooper();
        assertEquals(str(R.string.up_msg_net_not_conn), toast());
        assertFalse(new File(AppConfig.handsetDir + "Downloadtest/down.tmp").exists());
    }

    /**
     * The upload is first tried with a path that does not exist, then with a file chosen in the
     * file browser, and the server's copy is compared byte for byte.
     */
    @Test
    public void uploadSendsThePickedFile() throws Exception {
        // 30000 random bytes from a fixed seed, written to external storage so the file browser
        // lists it.
        byte[] data = new byte[30000];
        new Random(3).nextBytes(data);
        File file = new File(Environment.getExternalStorageDirectory(), "pick.bin");
        Files.write(file.toPath(), data);
        final Activity screen = Robolectric.buildActivity(UploadActivity.class).setup().get();

        ((EditText) screen.findViewById(R.id.et_file)).setText(file.getPath() + ".missing");
        // The path ends in ".missing", which does not exist, so the screen must refuse with a
        // toast and not upload.
        screen.findViewById(R.id.btnUpload).performClick();
        assertEquals(str(R.string.up_msg_file_not_exist), toast());

        screen.findViewById(R.id.btnBrowser).performClick();
        FileManagerActivity browser = (FileManagerActivity) StartRunner.follow(screen);
        ListView list = browser.getListView();
        // Stays -1 if pick.bin is not listed, in which case clickRow fails while building the row.
        int position = -1;
        for (int i = 0; i < list.getCount(); i++) {
            if (((FileItem) list.getAdapter().getItem(i)).getName().equals("pick.bin")) position = i;
        }
        clickRow(list, position);
        // Runs the main-looper tasks that deliver the chosen path back to the upload screen.
        ShadowLooper.idleMainLooper();
        assertEquals(file.getPath(), text(screen, R.id.et_file));

        screen.findViewById(R.id.btnUpload).performClick();
        waitFor(() -> text(screen, R.id.tvResult).length() > 0);
        // The server stores an upload under its original file name in the upload folder.
        assertArrayEquals(data, Files.readAllBytes(new File(serverDir, "upload/pick.bin").toPath()));
        String report = text(screen, R.id.tvResult);
        assertTrue(report, report.startsWith(str(R.string.up_msg_file_size) + FileUtils.formatSize(data.length)));
        assertTrue(report, report.contains(str(R.string.up_msg_total_time)) && report.contains(str(R.string.up_msg_avg_speed)));
    }

    /**
     * Starts the automatic run and follows each activity it opens until an AutoRunNetworkActivity
     * appears again, then returns that final screen; if the chain never gets back, next times out
     * after 10 s.
     */
    private Activity runAutoChain() throws Exception {
        Activity auto = Robolectric.buildActivity(AutoRunNetworkActivity.class).setup().get();
        auto.findViewById(R.id.btnAutoStart).performClick();
        Activity current = next(auto);
        while (!(current instanceof AutoRunNetworkActivity)) current = next(current);
        return current;
    }

    /**
     * With a file available the ping, download and upload steps all succeed and are shown in
     * green.
     */
    @Test
    public void autoRunShowsPingDownloadAndUploadResults() throws Exception {
        byte[] data = serverFile("10kb.rar", 10240);
        Activity result = runAutoChain();
        assertEquals(View.VISIBLE, result.findViewById(R.id.llAutoResult).getVisibility());
        String ping = text(result, R.id.tvPing);
        assertTrue(ping, ping.startsWith("ping 127.0.0.1") && ping.contains("Received = 4, Lost = 0"));
        String download = text(result, R.id.tvDownload);
        assertTrue(download, download.startsWith("http://" + address + "/test/dfile/10kb.rar\n"
                + str(R.string.up_msg_file_size) + FileUtils.formatSize(10240)));
        String upload = text(result, R.id.tvUpload);
        assertTrue(upload, upload.startsWith("http://" + address + "/Test/Upload.aspx\n" + str(R.string.up_msg_file_size)));
        // The uploaded down.tmp holds the same bytes that were downloaded, so the upload step
        // sends the file the download step saved.
        assertArrayEquals(data, Files.readAllBytes(new File(serverDir, "upload/down.tmp").toPath()));
        int green = app.getResources().getColor(R.color.green);
        for (int id : new int[] {R.id.tvPing, R.id.tvDownload, R.id.tvUpload}) {
            assertEquals(green, ((TextView) result.findViewById(id)).getCurrentTextColor());
        }
    }

    /**
     * Nothing is seeded in dfile, so the download fails; the ping still passes, while the download
     * and the upload that depends on it are shown in red and nothing reaches the server.
     */
    @Test
    public void autoRunShowsAFailedDownloadAsFailed() throws Exception {
        Activity result = runAutoChain();
        assertEquals(app.getResources().getColor(R.color.green), ((TextView) result.findViewById(R.id.tvPing)).getCurrentTextColor());
        assertEquals(Color.RED, ((TextView) result.findViewById(R.id.tvDownload)).getCurrentTextColor());
        assertTrue(text(result, R.id.tvDownload).endsWith(str(R.string.download_msg_down_fail)));
        assertEquals(Color.RED, ((TextView) result.findViewById(R.id.tvUpload)).getCurrentTextColor());
        assertEquals(0, new File(serverDir, "upload").list().length);
    }

    /**
     * First one upload round, then a repeated GET run that is stopped after its second request.
     */
    @Test
    public void gprsRepeatsRequestsAndUploadsAndStops() throws Exception {
        ActivityController<GPRSActivity> controller = Robolectric.buildActivity(GPRSActivity.class).setup();
        final Activity screen = controller.get();
        final Button send = (Button) screen.findViewById(R.id.send);

        ((Spinner) screen.findViewById(R.id.spinner1)).setSelection(1); // upload, once
        // Send stays disabled while a run is in progress, so its re-enabling marks the end of the
        // run.
        send.performClick();
        waitFor(() -> send.isEnabled());
        assertEquals("成功：1", text(screen, R.id.tv_success));
        File[] stored = new File(serverDir, "upload").listFiles();
        assertEquals(1, stored.length);
        assertTrue(stored[0].getName().endsWith("t.log"));
        // One stored upload of exactly 50 KiB whose name ends in t.log.
        assertEquals(50 * 1024, stored[0].length());

        ((Spinner) screen.findViewById(R.id.spinner)).setSelection(1); // 10 times
        ((Spinner) screen.findViewById(R.id.spinner1)).setSelection(0); // GET
        // Starting a new run resets the success count, which the next wait relies on.
        send.performClick();
        // The next round starts 3 s after the last one ended; stop is tapped during the wait after
        // the second, so no third request starts.
        waitFor(() -> text(screen, R.id.tv_success).equals("成功：1"));
        // Moves the looper clock forward by the 3 s gap so the delayed second round starts.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        waitFor(() -> text(screen, R.id.tv_success).equals("成功：2"));
        // End must re-enable send at once, without waiting for the pending round.
        screen.findViewById(R.id.end).performClick();
        assertTrue(send.isEnabled());
        // Another 3 s plus a short real wait give any round still scheduled a chance to run, so
        // unchanged counts show that none did.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertEquals("成功：2", text(screen, R.id.tv_success));
        assertEquals("失败：0", text(screen, R.id.tv_fail));
        // Taking the screen through pause, stop and destroy keeps it from running work in later
        // tests.
        controller.pause().stop().destroy();
    }

    /**
     * A request to a port where nothing listens must count as one failure.
     */
    @Test
    public void gprsCountsAFailedRequest() throws Exception {
        // Binding port 0 on the loopback address yields a free port; closing the socket right away
        // leaves that port with no listener, so the connection is refused.
        ServerSocket closed = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        int port = closed.getLocalPort();
        closed.close();
        AppConfig.getInstance(app).setProperty("server", "127.0.0.1:" + port);
        final Activity screen = Robolectric.buildActivity(GPRSActivity.class).setup().get();
        screen.findViewById(R.id.send).performClick();
        waitFor(() -> screen.findViewById(R.id.send).isEnabled());
        assertEquals("失败：1", text(screen, R.id.tv_fail));
        assertEquals("请求失败", text(screen, R.id.result));
    }

    /**
     * Sets the device ID and Wi-Fi MAC, either of which may be null, opens the service page and
     * returns the object the page's scripts call as "dictionary".
     */
    private JavascriptInterface openServicePage(String imei, String mac) throws Exception {
        // Without this permission the device ID could not be read, and the IMEI paths would not be
        // exercised.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(imei);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setMacAddress(mac);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        Activity screen = Robolectric.buildActivity(ToServicePageActivity.class).setup().get();
        WebView web = (WebView) screen.findViewById(R.id.webview);
        String url = shadowOf(web).getLastLoadedUrl();
        // The page is the server's xqds.htm with a t query parameter appended.
        assertTrue(url, url.startsWith("http://" + address + "/taob6/xqds.htm?t="));
        return (JavascriptInterface) shadowOf(web).getJavascriptInterface("dictionary");
    }

    /**
     * Reads the page straight from the server over HTTP, outside the app, to see what the server
     * now lists.
     */
    private static String page() throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL("http://" + address + "/taob6/xqds.htm").openConnection();
        assertEquals(200, conn.getResponseCode());
        return new String(conn.getInputStream().readAllBytes(), "UTF-8");
    }

    /**
     * Loads a property file the server wrote; a missing file throws FileNotFoundException.
     */
    private static Properties stored(String name) throws Exception {
        Properties p = new Properties();
        try (FileInputStream in = new FileInputStream(new File(serverDir, name))) {
            p.load(in);
        }
        return p;
    }

    /**
     * The bridge reports the device identifiers, and its two calls store the IMEI on the server
     * under the given key.
     */
    @Test
    public void servicePageBridgeReachesTheServer() throws Exception {
        JavascriptInterface bridge = openServicePage("867530900000001", "aa:bb:cc:dd:ee:01");
        assertEquals("867530900000001", bridge.getLocalIMEI());
        assertEquals("aa:bb:cc:dd:ee:01", bridge.getLocalMac());
        assertEquals(Build.SERIAL, bridge.getLocalSN());
        // getMac joins IMEI, an empty field, MAC and Build.DISPLAY with commas, hence the two
        // commas after the IMEI.
        assertEquals("867530900000001,,aa:bb:cc:dd:ee:01," + Build.DISPLAY, bridge.getMac());

        // The call works in the background and its result appears as a toast, which waitFor polls
        // for.
        bridge.bindMac("7");
        waitFor(() -> "绑定成功".equals(toast()));
        assertEquals("867530900000001", stored("bindings.properties").getProperty("7"));
        bridge.upMacStr("8");
        waitFor(() -> "上传成功".equals(toast()));
        assertEquals("867530900000001", stored("macstr.properties").getProperty("8"));
        // The page served afterwards lists the new binding as "key = IMEI".
        assertTrue(page().contains("<li>7 = 867530900000001</li>"));
    }

    /**
     * With neither IMEI nor MAC available, the value bound is the app's unique install ID.
     */
    @Test
    public void servicePageWithoutImeiOrMacBindsTheInstallId() throws Exception {
        JavascriptInterface bridge = openServicePage(null, null);
        bridge.bindMac("9");
        waitFor(() -> "绑定成功".equals(toast()));
        assertEquals(((AppContext) app).getUniqueId(), stored("bindings.properties").getProperty("9"));
    }

    /**
     * Builds a scan result with the fields the Wi-Fi list shows; 2437 MHz is 2.4 GHz channel 6.
     */
    private static ScanResult ap(String ssid, String bssid, int level, String caps) {
        ScanResult r = new ScanResult();
        r.SSID = ssid;
        r.BSSID = bssid;
        r.level = level;
        r.capabilities = caps;
        r.frequency = 2437;
        return r;
    }

    /**
     * Lists two access points, connects to the secured one with a password, then feeds two RSSI
     * changes into the chart.
     */
    @Test
    public void wifiStatusListsConnectsAndChartsRssi() throws Exception {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(Arrays.asList(ap("Lab", "00:11:22:33:44:55", -48, "[WPA2-PSK-CCMP][ESS]"),
                ap("Guest", "00:11:22:33:44:66", -71, "[ESS]")));
        ActivityController<NetworkStatusActivity> controller = Robolectric.buildActivity(NetworkStatusActivity.class).setup();
        final Activity screen = controller.get();
        final ListView list = (ListView) screen.findViewById(R.id.lvWiFi);
        // The list is filled once the screen has read both scan results.
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals("2", text(screen, R.id.tvWifiSize));
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Lab", ((TextView) row.findViewById(R.id.tvSsid)).getText().toString());
        assertEquals("-48 dBm", ((TextView) row.findViewById(R.id.tvLevel)).getText().toString());
        assertEquals("[WPA2-PSK-CCMP][ESS]", ((TextView) row.findViewById(R.id.tvSecurity)).getText().toString());
        // The AP whose capabilities hold no security type shows a fixed label instead of its
        // capabilities string.
        assertEquals("开放", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.tvSecurity)).getText().toString());

        clickRow(list, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.etPwd)).setText("secret123");
        // Confirming the password dialog should add a network configuration and enable it.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        WifiConfiguration config = null;
        // WifiConfiguration keeps SSIDs and pre-shared keys in double quotes, so the quoted forms
        // are compared.
        for (WifiConfiguration c : wifi.getConfiguredNetworks()) if (c.SSID.equals("\"Lab\"")) config = c;
        assertNotNull(config);
        assertEquals("\"secret123\"", config.preSharedKey);
        // The network that was enabled last must be the configuration just added.
        assertEquals(config.networkId, (int) shadowOf(wifi).getLastEnabledNetwork().first);

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Marks Wi-Fi as connected, which is the state in which RSSI broadcasts are compared
        // against the chart text.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        ChartView chart = (ChartView) screen.findViewById(R.id.llChart);
        // The chart's first child is the text view that shows the current signal.
        TextView signal = (TextView) chart.getChildAt(0);
        for (int rssi : new int[] {-60, -52}) {
            Intent changed = new Intent(WifiManager.RSSI_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NEW_RSSI, rssi);
            app.sendBroadcast(changed);
            ShadowLooper.idleMainLooper();
            // Each broadcast value appears in the chart text as "<rssi> dBm".
            assertEquals(rssi + " dBm", signal.getText().toString());
        }
        // Destroying the screen so its broadcast handling does not carry into other tests.
        controller.pause().stop().destroy();
    }
}
