/*
 * Opens three screens from the start screen's module grid and checks what key code 139 does on
 * each, with readings coming from a temporary field file. setUp resets the starter, the decoder
 * singleton and the keyboard helper. It then points the handset.field property at a new file,
 * which each scenario fills through UhfTest.putField before it opens a screen. openFromGrid stores
 * settings that leave one module on the grid, runs the start screen through StartRunner.follow,
 * clicks grid position 0 and follows again to reach the opened screen. Key events go straight to
 * the activity, and results are awaited with BarcodeTest.waitFor.
 */
package com.rscja.ht;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Build;
import android.view.KeyEvent;
import android.widget.GridView;

import com.obmeren.helper.KeyboardHelper;
import com.rscja.ht.ui.AppStartActivity;
import com.rscja.ht.ui.ErDSoftActivity;
import com.rscja.ht.ui.ErDSoftActivity_new;
import com.rscja.ht.ui.UHFMainActivity;
import com.rscja.ht.ui.keylayout.ErDSoftScanFragment;
import com.zebra.adc.decoder.Barcode2DWithSoft;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

/** The scan key on the tabbed screens runs the page shown. */
@RunWith(RobolectricTestRunner.class)
public class ScanKeyTest {
    /**
     * Temporary file that handset.field names; each test writes its field lines here, and tearDown
     * deletes it.
     */
    private File field;

    @Before
    public void setUp() throws Exception {
        // Static state is reset before anything is built, so a screen or reader from an earlier
        // test in the same JVM is not reused.
        StartRunner.reset();
        field = File.createTempFile("field", ".txt");
        System.setProperty("handset.field", field.getPath());
        // Clears the private static single on Barcode2DWithSoft by reflection, so a later lookup
        // cannot return an instance that an earlier test left there.
        ReflectionHelpers.setStaticField(Barcode2DWithSoft.class, "single", null);
        // Reset comes before start, so the helper is started exactly once for this test's
        // application.
        KeyboardHelper.reset();
        KeyboardHelper.start(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // The property is cleared before the file is removed, so nothing after this test reads a
        // path that no longer exists.
        System.clearProperty("handset.field");
        field.delete();
    }

    /** Taps the module on the main grid and returns the screen it opens. */
    private static Activity openFromGrid(String module) throws Exception {
        AppContext app = (AppContext) RuntimeEnvironment.getApplication();
        // With ModuleIds holding a single module name, grid position 0 is that module, which is
        // why the click below always uses position 0.
        app.saveSetting("isFirst", "0");
        app.saveSetting("ModuleIds", module);
        // The built start activity is passed through StartRunner.follow, and the activity it
        // returns is used as the grid screen.
        Activity main = StartRunner.follow(Robolectric.buildActivity(AppStartActivity.class).setup().get());
        ((GridView) main.findViewById(R.id.gvModules)).performItemClick(null, 0, 0);
        // The second follow returns the activity that the grid click started; callers cast it to
        // the screen they expect.
        return StartRunner.follow(main);
    }

    private static void scanKey(Activity a, int action) {
        // Builds a bare KeyEvent from only an action and code 139, and dispatches it through the
        // activity's own dispatchKeyEvent.
        a.dispatchKeyEvent(new KeyEvent(action, 139));
    }

    @Test
    public void scanKeyRunsThePageShown() throws Exception {
        // Two UHF tags and one barcode line; the inventory below waits for exactly two tags, and
        // the decoder looks for the barcode text.
        UhfTest.putField(field, "uhf " + UhfTest.EPC1 + "\nuhf " + UhfTest.EPC2 + "\nbarcode QR-2024\n");

        // UHF, inventory page: the key starts the inventory, pressed again it stops it
        final UHFMainActivity uhf = (UHFMainActivity) openFromGrid("UHFMainActivity");
        // Keys are sent only once the reader is powered and the progress dialog has closed; a
        // press before that would find no reader to start.
        BarcodeTest.waitFor(() -> uhf.reader.isPowerOn() && BarcodeTest.dialogGone());
        scanKey(uhf, KeyEvent.ACTION_DOWN);
        scanKey(uhf, KeyEvent.ACTION_UP);
        BarcodeTest.waitFor(() -> uhf.tagList.size() == 2);
        // After the press and release, the inventory keeps running on its own until both tags are
        // listed.
        assertTrue(uhf.scanning);
        scanKey(uhf, KeyEvent.ACTION_DOWN);
        // Checked straight after the second press with no waiting, so stopping has to take effect
        // during dispatch.
        assertFalse(uhf.scanning);
        uhf.finish();

        // soft decoder, scan page: the key decodes the field's barcode
        final Activity soft = openFromGrid("ErDSoftActivity");
        // On the default SDK level, the grid's ErDSoftActivity entry opens ErDSoftActivity_new
        // instead.
        assertTrue(soft instanceof ErDSoftActivity_new);
        BarcodeTest.waitFor(() -> BarcodeTest.dialogGone());
        scanKey(soft, KeyEvent.ACTION_DOWN);
        BarcodeTest.waitFor(() -> BarcodeTest.text(soft, R.id.tv_result).contains("QR-2024"));
        scanKey(soft, KeyEvent.ACTION_UP);
        soft.finish();

        // on a handheld below SDK 24 the grid opens the decoder itself: in single mode, letting the
        // key go stops the running decode
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 23);
        final ErDSoftActivity old;
        try {
            old = (ErDSoftActivity) openFromGrid("ErDSoftActivity");
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
        BarcodeTest.waitFor(() -> old.barcodeReader.isPowerOn() && BarcodeTest.dialogGone());
        // The scan page's private idle flag is read so the test can tell when a decode starts and
        // when it ends.
        AtomicBoolean idle = ReflectionHelpers.getField(UhfTest.page(old, ErDSoftScanFragment.class), "idle");
        // After the press, the loop spins until idle turns false (a decode has started); releasing
        // earlier would test nothing about cancelling.
        scanKey(old, KeyEvent.ACTION_DOWN);
        while (idle.get()) Thread.yield();
        scanKey(old, KeyEvent.ACTION_UP);
        // Releasing the key stops the decode; idle becomes true again, and the result view shows
        // the cancel message without the barcode.
        BarcodeTest.waitFor(() -> idle.get());
        assertEquals(s(R.string.yid_msg_scan_cancel), BarcodeTest.text(old, R.id.tv_result).trim());
    }

    /**
     * Looks up a string resource through the application, so expected texts follow the test's
     * locale.
     */
    private static String s(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
