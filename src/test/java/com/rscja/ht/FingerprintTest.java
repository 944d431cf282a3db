/*
 * Robolectric tests that drive the generic, FIPS, Morpho and ZAZ fingerprint activities through
 * their fragment pages. The finger the simulated sensor sees comes from a temporary field file,
 * whose path is published in the handset.field system property. Each test writes that file, builds
 * an activity and waits for its asynchronous start-up. It then works the pages and checks their
 * info texts, toasts, menu dialogs and shown bitmaps. The private helpers pass field writing,
 * polling, text reads, text entry and clicks on to CardTest.
 */
package com.rscja.ht;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.rscja.ht.lfilepickerlibrary.ui.LFilePickerActivity;
import com.rscja.ht.ui.FingerprintActivity;
import com.rscja.ht.ui.FingerprintFipsActivity;
import com.rscja.ht.ui.FingerprintMorphoActivity;
import com.rscja.ht.ui.FingerprintZAZActivity;
import com.rscja.ht.ui.fingerprint.FingerprintIdentifyFragment;
import com.rscja.ht.ui.fingerprint.FingerprintRegisterFragment;
import com.rscja.ht.ui.keylayout.AcquireFragment;
import com.rscja.ht.ui.keylayout.FingerSettingsFragment;
import com.rscja.ht.ui.keylayout.FingerprintFragment;
import com.rscja.ht.ui.keylayout.FingerprintGrabFragment;
import com.rscja.ht.ui.keylayout.HistoryFragment;
import com.rscja.ht.ui.keylayout.IdentificationFragment;
import com.rscja.ht.ui.keylayout.IdentifyFragment;
import com.rscja.ht.ui.keylayout.TemplateVerifyFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** The fingerprint screens: generic, FIPS, Morpho and ZAZ, in the start command's graphics mode. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FingerprintTest {

    /**
     * A fresh temporary file for each test; rewriting it between steps changes the finger later
     * captures see.
     */
    private File fieldFile;

    @Before
    public void setUp() throws Exception {
        // Created in @Before, so the property below is set before any test builds an activity;
        // deleteOnExit removes the file when the JVM ends.
        fieldFile = File.createTempFile("field", ".txt");
        fieldFile.deleteOnExit();
        System.setProperty("handset.field", fieldFile.getPath());
        // mkdirs only returns false when the directory is already there, so repeated runs do not
        // fail here.
        new File(AppConfig.handsetDir + "Fingerprint").mkdirs();
    }

    /**
     * Replaces the field contents; the FIPS test calls this mid-test to swap the finger, and an
     * empty string means no finger at all.
     */
    private void field(String items) throws Exception {
        CardTest.field(fieldFile, items);
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        CardTest.waitFor(done);
    }

    /**
     * Returns the root view of the first attached fragment of the given class. A page that is not
     * attached fails with an AssertionError naming that class, instead of a later
     * NullPointerException.
     */
    private static View page(FragmentActivity a, Class<? extends Fragment> c) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (c.isInstance(f)) return f.getView();
        }
        throw new AssertionError("no page " + c.getSimpleName());
    }

    private static String text(View root, int id) {
        return CardTest.text(root, id);
    }

    /**
     * Null after ShadowToast.reset until a new toast appears, which is what the ZAZ waits depend
     * on.
     */
    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Casts the latest dialog to AlertDialog, so this helper suits only menu items that open a
     * plain AlertDialog; the ZAZ about dialog is read through ShadowDialog instead.
     */
    private static String menuDialog(Activity a, int item) {
        shadowOf(a).clickMenuItem(item);
        return shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString();
    }

    /** The bitmap the view shows, null when none (setImageBitmap(null) leaves an empty drawable). */
    private static Bitmap shown(ImageView iv) {
        return iv.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) iv.getDrawable()).getBitmap() : null;
    }

    /**
     * setup() runs the activity through create, start and resume, but power-on finishes later, so
     * callers get the activity only once it reports power on.
     */
    private static FingerprintActivity openFingerprint() throws Exception {
        final FingerprintActivity a = Robolectric.buildActivity(FingerprintActivity.class).setup().get();
        waitFor(() -> a.fingerprint.isPowerOn());
        return a;
    }

    /** Acquires through the generic screen's acquisition page; returns its info text when done. */
    private static String acquire(FingerprintActivity a, String id, String name) throws Exception {
        final View v = page(a, AcquireFragment.class);
        CardTest.setText(v, R.id.etID, id);
        CardTest.setText(v, R.id.etName, name);
        CardTest.click(v, R.id.btnAcquire);
        // Both "Acquire success!" and "Acquire fail!" start with "Acquire", so the wait ends on
        // either outcome.
        waitFor(() -> text(v, R.id.tvInfo).startsWith("Acquire"));
        return text(v, R.id.tvInfo);
    }

    @Test
    public void genericAcquireHistoryIdentifySettingsVersion() throws Exception {
        field("finger alice\n");
        FingerprintActivity a = openFingerprint();
        // The success text lists the entered ID and name on separate lines after the status.
        assertEquals("Acquire success!\nID:7\nname:alice", acquire(a, "7", "alice"));

        // Navigation index 2 selects the tab whose page is HistoryFragment, which is then found by
        // class.
        a.getActionBar().setSelectedNavigationItem(2);
        CardTest.waitFor(() -> true);
        ListView history = (ListView) page(a, HistoryFragment.class).findViewById(R.id.lvHistory);
        assertEquals(1, history.getAdapter().getCount());
        // A null convertView makes the adapter inflate a fresh row, so its texts can be read
        // without laying out the list.
        View row = history.getAdapter().getView(0, null, history);
        assertEquals("ID:7", text(row, R.id.tvPageId));
        assertEquals("alice", text(row, R.id.tvName));

        final View ident = page(a, IdentifyFragment.class);
        CardTest.click(ident, R.id.btnIdent);
        waitFor(() -> text(ident, R.id.tvInfo).startsWith("ID"));
        assertEquals("ID:7\nname:alice", text(ident, R.id.tvInfo));

        // the same ID again is refused and not stored twice
        CardTest.setText(page(a, AcquireFragment.class), R.id.etID, "7");
        // No wait before the toast check: the duplicate-ID refusal must already have shown its
        // toast when the click returns.
        CardTest.click(page(a, AcquireFragment.class), R.id.btnAcquire);
        assertEquals(a.getString(R.string.template_id_existed), toast());

        View set = page(a, FingerSettingsFragment.class);
        CardTest.setText(set, R.id.etMode, "2");
        CardTest.click(set, R.id.btnSet);
        assertEquals("success", toast());
        // a is not final, so the lambda needs this final copy.
        final FingerprintActivity b = a;
        // Applying the mode restarts the device, so the test waits for power-on again before
        // reading the stored setting.
        waitFor(() -> b.fingerprint.isPowerOn());
        assertEquals("2", ((AppContext) a.getApplication()).readSetting("FingerprintMode"));
        // A second activity shows the saved mode "2", so the value persists beyond the first
        // activity.
        FingerprintActivity again = openFingerprint();
        assertEquals("2", text(page(again, FingerSettingsFragment.class), R.id.etMode));

        assertEquals("FP V1.00", menuDialog(again, R.id.action_finger_ver));
    }

    @Test
    public void fipsAcquireIdentifyVerifyGrabVersionDelete() throws Exception {
        field("finger bob\n");
        final FingerprintFipsActivity a = Robolectric.buildActivity(FingerprintFipsActivity.class).setup().get();
        // The FIPS screen exposes an initializing flag; the init toast is checked only after it
        // clears.
        waitFor(() -> !a.initializing);
        assertEquals("init success", toast());

        final View acq = page(a, AcquireFragment.class);
        // The FIPS page hides the ID field, so the device assigns the ID and the test reads it
        // back from the info text.
        assertEquals(View.GONE, acq.findViewById(R.id.etID).getVisibility());
        CardTest.setText(acq, R.id.etName, "bob");
        CardTest.click(acq, R.id.btnAcquire);
        waitFor(() -> text(acq, R.id.tvInfo).startsWith("Acquire"));
        String info = text(acq, R.id.tvInfo);
        assertTrue(info, info.startsWith("Acquire success!\nID:") && info.endsWith("\nname:bob"));
        // For example, "Acquire success!\nID:12\nname:bob" splits into three lines, and
        // "ID:12".substring(3) gives "12".
        String id = info.split("\n")[1].substring(3);

        final View ident = page(a, IdentifyFragment.class);
        CardTest.click(ident, R.id.btnIdent);
        waitFor(() -> text(ident, R.id.tvInfo).startsWith("ID"));
        assertEquals("ID:" + id + "\nname:bob", text(ident, R.id.tvInfo));

        final View verify = page(a, TemplateVerifyFragment.class);
        CardTest.setText(verify, R.id.etID, id);
        CardTest.click(verify, R.id.btnVerify);
        waitFor(() -> text(verify, R.id.tvInfo).startsWith("Verify"));
        assertEquals("Verify success!", text(verify, R.id.tvInfo));
        // another finger does not match the template
        field("finger eve\n");
        CardTest.click(verify, R.id.btnVerify);
        waitFor(() -> text(verify, R.id.tvInfo).startsWith("Verify"));
        assertEquals("Verify fail!", text(verify, R.id.tvInfo));
        // ID 999 was never stored, so the page refuses it at once with a toast and no capture.
        CardTest.setText(verify, R.id.etID, "999");
        CardTest.click(verify, R.id.btnVerify);
        assertEquals("No template of this ID!", toast());

        final View grab = page(a, FingerprintGrabFragment.class);
        final ImageView iv = (ImageView) grab.findViewById(R.id.iv);
        CardTest.click(grab, R.id.btnGRAB);
        // The grab both shows the image and writes finger.bmp under FINGERPRINT_DIR; the width of
        // 256 comes from the bitmap that is shown.
        waitFor(() -> shown(iv) != null);
        File bmp = new File(FingerprintGrabFragment.FINGERPRINT_DIR + "finger.bmp");
        assertTrue(bmp.isFile());
        assertEquals(256, shown(iv).getWidth());
        // busy has to be cleared once the grab ends, or later actions would be blocked.
        assertFalse(a.busy);

        assertEquals("00000001", menuDialog(a, R.id.action_finger_ver));

        // Delete removes the saved bitmap and also clears the image view, so shown() returns null.
        shadowOf(a).clickMenuItem(R.id.action_finger_del);
        assertEquals("OK", toast());
        assertFalse(bmp.exists());
        assertNull(shown(iv));
    }

    @Test
    public void morphoEnrollImageIdentifyMenuErase() throws Exception {
        field("finger carol\n");
        FingerprintMorphoActivity a = Robolectric.buildActivity(FingerprintMorphoActivity.class).setup().get();
        // The Morpho screen has no flag to poll, so the test waits for its init toast instead.
        waitFor(() -> "init success".equals(toast()));
        // Erasing first starts enrollment from an empty base.
        shadowOf(a).clickMenuItem(R.id.action_finger_del);
        assertEquals("Success!", toast());

        final View enroll = page(a, FingerprintFragment.class);
        CardTest.setText(enroll, R.id.etID, "5");
        CardTest.setText(enroll, R.id.etFirstName, "carol");
        ((CheckBox) enroll.findViewById(R.id.cbImage)).setChecked(true);
        CardTest.click(enroll, R.id.btnEnroll);
        final ImageView image = (ImageView) enroll.findViewById(R.id.imageView);
        waitFor(() -> image.getVisibility() == View.VISIBLE && shown(image) != null);
        assertEquals(256, shown(image).getWidth());

        final View ident = page(a, IdentificationFragment.class);
        CardTest.click(ident, R.id.btnIdent);
        // Identification text has lines before the ID, so the test waits for "name:" and checks
        // only the ending.
        waitFor(() -> text(ident, R.id.tvInfo).contains("name:"));
        assertTrue(text(ident, R.id.tvInfo).endsWith("\nID:5\nname:carol"));

        assertEquals("SIM-MORPHO-1.0", menuDialog(a, R.id.action_finger_ver));
        assertEquals("SIM-MORPHO", menuDialog(a, R.id.action_finger_id));

        shadowOf(a).clickMenuItem(R.id.action_finger_del);
        assertEquals("Success!", toast());
        // Erasing templates leaves the device descriptor readable.
        assertFalse(a.fingerprint.getMorphoDescriptor().isEmpty());
    }

    private static FingerprintZAZActivity openZaz() throws Exception {
        final FingerprintZAZActivity a = Robolectric.buildActivity(FingerprintZAZActivity.class).setup().get();
        // The ZAZ screen shows a progress dialog while it initializes; it counts as ready once
        // that dialog is hidden.
        waitFor(() -> !a.progressDialog.isShowing());
        return a;
    }

    /** Registers through the ZAZ register page; returns the toast it ends with. */
    private static String zazRegister(FingerprintZAZActivity a, String id) throws Exception {
        // Without this reset, a toast left from an earlier step would end the wait below before
        // this registration finished.
        ShadowToast.reset();
        View v = page(a, FingerprintRegisterFragment.class);
        CardTest.setText(v, R.id.et_templateId, id);
        CardTest.click(v, R.id.btn_register);
        waitFor(() -> toast() != null);
        return toast();
    }

    @Test
    public void zazRegisterIdentifyInfoClearImport() throws Exception {
        field("finger dave\n");
        FingerprintZAZActivity a = openZaz();
        ShadowToast.reset();
        // Clearing first means ID 3 is free for the first registration.
        shadowOf(a).clickMenuItem(R.id.action_clear);
        waitFor(() -> toast() != null);
        assertEquals(a.getString(R.string.clear_succ), toast());

        View register = page(a, FingerprintRegisterFragment.class);
        ((CheckBox) register.findViewById(R.id.cb_showImg)).setChecked(true);
        assertEquals(a.getString(R.string.register_succ), zazRegister(a, "3"));
        assertNotNull(shown((ImageView) register.findViewById(R.id.iv_fingerprint)));
        // Registering the same ID again is refused with the template-exists message.
        assertEquals(a.getString(R.string.template_id_existed), zazRegister(a, "3"));

        final View ident = page(a, FingerprintIdentifyFragment.class);
        CardTest.click(ident, R.id.btn_identification);
        // Identification writes the matched template ID into et_templateId, so any non-empty text
        // marks completion.
        waitFor(() -> text(ident, R.id.et_templateId).length() > 0);
        assertEquals("3", text(ident, R.id.et_templateId));

        shadowOf(a).clickMenuItem(R.id.action_about);
        Dialog about = ShadowDialog.getLatestDialog();
        // The about dialog is a custom layout, and its tv_msg text includes the device version.
        assertTrue(((TextView) about.findViewById(R.id.tv_msg)).getText().toString().contains("SIM-ZAZ-1.0"));

        // the template saved as hex by the registration, picked with the file picker after a
        // clear: the imported finger is identified
        File[] saved = new File(AppConfig.handsetDir + "FingerprintWithZAZ").listFiles(
                (dir, name) -> name.startsWith("fingerprintData_"));
        // listFiles returns null when the directory is missing; the assertion turns that into a
        // clear failure.
        assertNotNull(saved);
        // Sorting by name and taking the last entry picks one deterministic saved file when
        // several exist.
        Arrays.sort(saved);
        ShadowToast.reset();
        shadowOf(a).clickMenuItem(R.id.action_clear);
        waitFor(() -> toast() != null);
        shadowOf(a).clickMenuItem(R.id.action_import);
        Intent pick = shadowOf(a).getNextStartedActivity();
        assertEquals(LFilePickerActivity.class.getName(), pick.getComponent().getClassName());
        // This result imitates the file picker handing back one path under the "paths" extra.
        Intent result = new Intent().putStringArrayListExtra("paths",
                new ArrayList<String>(Arrays.asList(saved[saved.length - 1].getPath())));
        ShadowToast.reset();
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, result);
        waitFor(() -> toast() != null);
        assertEquals("Imported successfully", toast());
        // After a clear, the imported template is stored as ID 1, not the original 3, and ID 2
        // stays empty, so one template was imported.
        assertTrue(a.fingerprint.exists(1));
        assertFalse(a.fingerprint.exists(2));
        CardTest.click(ident, R.id.btn_identification);
        waitFor(() -> text(ident, R.id.et_templateId).equals("1"));

        ShadowToast.reset();
        shadowOf(a).clickMenuItem(R.id.action_clear);
        waitFor(() -> toast() != null);
        // A final clear removes both the imported ID 1 and the earlier ID 3.
        assertFalse(a.fingerprint.exists(1) || a.fingerprint.exists(3));
    }

    @Test
    public void noFingerCaptureFails() throws Exception {
        // An empty field means no finger on the sensor for any capture in this test.
        field("");
        FingerprintZAZActivity z = openZaz();
        // This is the ZAZ page's exact no-finger toast, and the failed registration leaves ID 9
        // unstored.
        assertEquals("传感器上面没有指纹", zazRegister(z, "9"));
        assertFalse(z.fingerprint.exists(9));

        FingerprintActivity a = openFingerprint();
        // The generic screen reports the failure in its info text, and the history tab then shows
        // no rows.
        assertEquals("Acquire fail!", acquire(a, "8", "nobody"));
        a.getActionBar().setSelectedNavigationItem(2);
        CardTest.waitFor(() -> true);
        ListView history = (ListView) page(a, HistoryFragment.class).findViewById(R.id.lvHistory);
        assertEquals(0, history.getAdapter().getCount());
    }
}
