package com.rscja.ht;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obmeren.helper.KeyboardHelper;
import com.quatevia.barcodeservice.LicenseService;
import com.rscja.deviceapi.Barcode2D;
import com.rscja.ht.model.ModuleEntry;
import com.rscja.ht.ui.AppSetingsActivity;
import com.rscja.ht.ui.ErDActivity;
import com.rscja.ht.ui.ErDSoftActivity;
import com.rscja.ht.ui.ErDSoftActivity_new;
import com.rscja.ht.ui.GlobalSetActivity;
import com.rscja.ht.ui.PSAMUpgradeActivity;
import com.rscja.ht.ui.RFIDUpgradeActivity;
import com.rscja.ht.ui.UHFUpgradeActivity;
import com.zebra.adc.decoder.Barcode2DWithSoft;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.Callable;

/** Barcode screens: serial 2D, soft decoder (both versions), licence, app settings. */
@RunWith(RobolectricTestRunner.class)
public class BarcodeTest {
    private File field;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        field = File.createTempFile("field", ".txt");
        System.setProperty("handset.field", field.getPath());
        System.clearProperty("handset.scanner");
        ReflectionHelpers.setStaticField(Barcode2DWithSoft.class, "single", null);
        KeyboardHelper.reset();
    }

    @After
    public void tearDown() {
        System.clearProperty("handset.field");
        System.clearProperty("handset.scanner");
        field.delete();
    }

    private void field(String text) throws Exception {
        Files.write(field.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Runs the main looper until cond holds (real threads report through it); at most ~5 s. */
    static void waitFor(Callable<Boolean> cond) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.call()) return;
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String s(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Text of the last toast, also for UIHelper's toast with its own text view. */
    static String toast() {
        shadowOf(Looper.getMainLooper()).idle();
        Toast t = ShadowToast.getLatestToast();
        View v = t == null || t.getView() == null ? null : t.getView().findViewById(R.id.ivory_toast_text);
        return v != null ? ((TextView) v).getText().toString() : ShadowToast.getTextOfLatestToast();
    }

    static boolean dialogGone() {
        return ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing();
    }

    static File stateFile() {
        return new File(Environment.getExternalStorageDirectory(), ".2DScannerState");
    }

    @Test
    public void serial2D_singleContinuousCompareKeyAndEmptyField() throws Exception {
        field("barcode 6901234567892\n");
        final ErDActivity a = Robolectric.buildActivity(ErDActivity.class).setup().get();
        waitFor(() -> Barcode2D.getInstance().isPowerOn() && dialogGone());

        // single scan
        a.findViewById(R.id.btn_Start).performClick();
        waitFor(() -> text(a, R.id.tv_scan_count).equals("1"));
        assertTrue(text(a, R.id.tv_result).contains("6901234567892"));
        assertEquals("1", text(a, R.id.tv_succ_count));
        assertTrue(text(a, R.id.tv_decode_time).matches("\\d+ ms"));

        // compare mode: a read that differs from the reference is an error
        ((CheckBox) a.findViewById(R.id.cbCompare)).setChecked(true);
        ((EditText) a.findViewById(R.id.et_init_barcode)).setText("1111");
        a.findViewById(R.id.btn_Start).performClick();
        waitFor(() -> text(a, R.id.tv_scan_count).equals("2"));
        assertEquals("1", text(a, R.id.tv_error_count));
        assertTrue(text(a, R.id.tv_result).contains(s(R.string.yid_msg_scan_error)));
        ((CheckBox) a.findViewById(R.id.cbCompare)).setChecked(false);

        // continuous at an interval, started and stopped with the scan key
        a.findViewById(R.id.btn_Clear).performClick();
        ((CheckBox) a.findViewById(R.id.cbContinuous)).setChecked(true);
        ((EditText) a.findViewById(R.id.et_between)).setText("20");
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, 139));
        assertEquals(s(R.string.title_stop), text(a, R.id.btn_Start));
        assertFalse(a.findViewById(R.id.btn_Clear).isEnabled());
        waitFor(() -> Integer.parseInt(text(a, R.id.tv_scan_count)) >= 3);
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, 139));
        assertEquals(s(R.string.title_scan), text(a, R.id.btn_Start));
        String total = "";
        for (int i = 0; i < 20 && !total.equals(text(a, R.id.tv_scan_count)); i++) {
            total = text(a, R.id.tv_scan_count);
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("stopped", total, text(a, R.id.tv_scan_count));
        assertEquals(total, text(a, R.id.tv_succ_count));
        assertEquals("0", text(a, R.id.tv_fail_count));

        // empty field: the scan counts as a failure
        ((CheckBox) a.findViewById(R.id.cbContinuous)).setChecked(false);
        a.findViewById(R.id.btn_Clear).performClick();
        field("");
        a.findViewById(R.id.btn_Start).performClick();
        waitFor(() -> text(a, R.id.tv_scan_count).equals("1"));
        assertEquals("1", text(a, R.id.tv_fail_count));
        assertEquals("1000‰", text(a, R.id.tv_fail_rate));
        assertTrue(text(a, R.id.tv_result).contains(s(R.string.yid_msg_scan_fail)));
    }

    @Test
    public void softDecoderNew_helperBroadcastModeScanSettingsAndRestore() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        KeyboardHelper.start(app);
        Map<String, String> before = KeyboardHelper.settings();
        field("barcode QR-2024\n");
        // The screen gives the helper 800 ms to answer its request (sent from onResume). The host's
        // first layout is slow (cold classes), so the classes are loaded once beforehand and the
        // window shows after the answer.
        ActivityController<ErDSoftActivity_new> warm = Robolectric.buildActivity(ErDSoftActivity_new.class).create().start().visible();
        shadowOf(Looper.getMainLooper()).idle();
        warm.destroy();

        // the launcher's entry picks the new version on SDK 24 and up
        Activity from = Robolectric.buildActivity(GlobalSetActivity.class).setup().get();
        new ModuleEntry("2D", 0, "ErDSoftActivity", true).launchActivity(from);
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(ErDSoftActivity_new.class.getName(), next.getComponent().getClassName());
        ActivityController<ErDSoftActivity_new> c = Robolectric.buildActivity(ErDSoftActivity_new.class, next)
                .create().start().postCreate(null).resume();
        final ErDSoftActivity_new a = c.get();
        waitFor(() -> "2".equals(KeyboardHelper.settings().get("scanner_target")) && dialogGone());
        c.postResume().visible();
        shadowOf(Looper.getMainLooper()).idle();
        Map<String, String> testing = KeyboardHelper.settings();
        assertEquals("com.obmeren.broadcast", testing.get("scanner_etBroadcast"));
        assertEquals("data", testing.get("scanner_etBroadcastKey"));
        assertEquals("true", testing.get("scanner_failureBroadcast"));
        assertEquals("false", testing.get("scanner_cbEnter"));

        // a scan: the helper answers with the result broadcast, the scan tab shows it
        a.findViewById(R.id.btn_Start).performClick();
        waitFor(() -> text(a, R.id.tv_scan_count).equals("1"));
        assertTrue(text(a, R.id.tv_result).contains("QR-2024"));
        assertEquals("1", text(a, R.id.tv_succ_count));
        assertEquals("1000‰", text(a, R.id.tv_succ_rate));
        field("");
        a.findViewById(R.id.btn_Start).performClick();
        waitFor(() -> text(a, R.id.tv_scan_count).equals("2"));
        assertEquals("1", text(a, R.id.tv_fail_count));

        // settings tab: a parameter set goes to the helper
        ((EditText) a.findViewById(R.id.etParamNum)).setText("764");
        ((EditText) a.findViewById(R.id.etParamVal)).setText("7");
        a.findViewById(R.id.btnSet).performClick();
        assertEquals("OK", toast());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Integer.valueOf(7), KeyboardHelper.zebraParam(764));

        // leaving gives the helper its own settings back
        c.pause();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before, KeyboardHelper.settings());
        c.stop().destroy();
    }

    @Test
    public void softDecoderOld_scanIlluminationAndScannerStateGuard() throws Exception {
        field("barcode ABC-123\n");
        ActivityController<ErDSoftActivity> c = Robolectric.buildActivity(ErDSoftActivity.class).setup();
        final ErDSoftActivity a = c.get();
        waitFor(() -> a.barcodeReader.isPowerOn() && dialogGone());

        a.findViewById(R.id.btn_Start).performClick();
        waitFor(() -> text(a, R.id.tv_scan_count).equals("1"));
        assertTrue(text(a, R.id.tv_result).contains("ABC-123"));
        assertEquals("1", text(a, R.id.tv_succ_count));

        // illumination: the bar's level is written on stop and read back through "get"
        SeekBar bar = (SeekBar) a.findViewById(R.id.sb_illumination);
        bar.setProgress(4);
        assertEquals("Illumination Power Level:4", text(a, R.id.tv_Illumination));
        c.pause().stop().start().resume();
        ((EditText) a.findViewById(R.id.etParamNum)).setText("764");
        a.findViewById(R.id.btnGet).performClick();
        assertEquals("4", text(a, R.id.etParamVal));
        ((EditText) a.findViewById(R.id.etParamVal)).setText("9");
        a.findViewById(R.id.btnSet).performClick();
        assertEquals(s(R.string.er_dsoft_Set_succ), toast());
        c.pause().stop().destroy();

        // the keyboard helper holds the scanner: the screen refuses to open
        Files.write(stateFile().toPath(), "1".getBytes(StandardCharsets.UTF_8));
        ErDSoftActivity refused = Robolectric.buildActivity(ErDSoftActivity.class).create().get();
        assertTrue(refused.isFinishing());
        assertEquals(s(R.string.has_opened_in_keyboardemulator), toast());
        // below SDK 24 the launcher's entry checks the same file and starts nothing
        ShadowToast.reset();
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 23);
        try {
            new ModuleEntry("2D", 0, "ErDSoftActivity", true).launchActivity(refused);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
        assertEquals(s(R.string.has_opened_in_keyboardemulator), toast());
        assertNull(shadowOf(refused).getNextStartedActivity());
    }

    @Test
    public void licence_IA400S_refusedAndEmptyCode() throws Exception {
        System.setProperty("handset.scanner", "IA400S");
        Application app = RuntimeEnvironment.getApplication();
        // the host's networks carry no type names; the screen looks for one typed WIFI or MOBILE
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (NetworkInfo n : cm.getAllNetworkInfo()) {
            ReflectionHelpers.setField(n, "mTypeName", n.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
        }
        Intent bind = new Intent("com.quatevia.barcodecore.ILicenseService").setPackage("com.quatevia.barcodeservice");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.quatevia.barcodeservice", LicenseService.class.getName()),
                Robolectric.setupService(LicenseService.class).onBind(bind));
        final ErDSoftActivity a = Robolectric.buildActivity(ErDSoftActivity.class).setup().get();
        waitFor(() -> a.barcodeReader.isPowerOn() && dialogGone());
        EditText code = (EditText) a.findViewById(R.id.et_License);
        assertTrue(code.isShown());

        a.findViewById(R.id.btnActivate).performClick();
        assertEquals(s(R.string.prompt_input_activationcode), toast());

        // the licence is in force: nothing is decoded on IA400S
        field("barcode ABC-123\n");
        a.findViewById(R.id.btn_Start).performClick();
        waitFor(() -> text(a, R.id.tv_scan_count).equals("1"));
        assertEquals("1", text(a, R.id.tv_fail_count));

        code.setText("0123-4567-89AB");
        a.findViewById(R.id.btnActivate).performClick();
        waitFor(() -> s(R.string.prompt_activate_Activatefail).equals(toast()));
        assertTrue(dialogGone());
    }

    @Test
    public void appSettings_flagsClearHelperAndUpgrades() throws Exception {
        KeyboardHelper.start(RuntimeEnvironment.getApplication());
        Activity global = Robolectric.buildActivity(GlobalSetActivity.class).setup().get();
        global.findViewById(R.id.btnAppSettings).performClick();
        Activity a = StartRunner.follow(global);
        assertTrue(a instanceof AppSetingsActivity);

        a.findViewById(R.id.cbERKOS).performClick();
        a.findViewById(R.id.ck2D).performClick();
        Activity again = Robolectric.buildActivity(AppSetingsActivity.class).setup().get();
        assertTrue(((CheckBox) again.findViewById(R.id.cbERKOS)).isChecked());
        assertTrue(((CheckBox) again.findViewById(R.id.ck2D)).isChecked());
        again.findViewById(R.id.ck2D).performClick();
        assertFalse(AppConfig.getInstance(again).is2DEnabled());

        Files.write(stateFile().toPath(), "1".getBytes(StandardCharsets.UTF_8));
        a.findViewById(R.id.btn_clear_helper_data).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0", new String(Files.readAllBytes(stateFile().toPath()), StandardCharsets.UTF_8).trim());
        assertEquals("false", KeyboardHelper.settings().get("scanner_cbOpen"));
        assertEquals("success", toast());

        int[] buttons = {R.id.btnPSAMUpgrade, R.id.btnRFIDUpgrade, R.id.btnUHFUpgrade};
        Class<?>[] screens = {PSAMUpgradeActivity.class, RFIDUpgradeActivity.class, UHFUpgradeActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            a.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
