/*
 * Drives the 13.56 MHz card screens under Robolectric and checks what they show, count and play.
 * Before each test a fresh temp file is named by the "handset.field" system property. Each test
 * writes one line per card into it with field(...) before acting: a protocol, a UID and, for type
 * A, a card type. Writing an empty string makes later reads fail, as the no-card assertions show.
 * Screens work off the main thread, so results are awaited with waitFor, which sleeps and drains
 * the main looper in turn.
 */
package com.rscja.ht;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.SoundPool;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.rscja.deviceapi.RFIDWithISO14443A;
import com.rscja.deviceapi.entity.DESFireFile;
import com.rscja.ht.model.ModuleEntry;
import com.rscja.ht.ui.A14443Activity;
import com.rscja.ht.ui.ISO14443A4CPUActivity;
import com.rscja.ht.ui.ISO14443BActivity;
import com.rscja.ht.ui.keylayout.DesfireFragment;
import com.rscja.ht.ui.keylayout.M1Item;
import com.rscja.ht.ui.keylayout.M1Type14443BItem;
import com.rscja.ht.ui.keylayout.RfidScanFragment;
import com.rscja.ht.ui.keylayout.UltralightItem;
import com.rscja.ht.util.SoundUtils;
import com.rscja.ht.view.AppView;
import com.rscja.ht.view.DesfireFileView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/** 13.56 MHz screens: 14443A scan, M1/Ultralight, DESFire, 14443A CPU card, 14443B. */
@RunWith(RobolectricTestRunner.class)
public class CardTest {

    /**
     * Per-test card file, replaced in setUp so no card line carries over from one test into the
     * next.
     */
    private File fieldFile;

    @Before
    public void setUp() throws Exception {
        // A new temp file per test, deleted when the JVM exits; its path is published through the
        // property below.
        fieldFile = File.createTempFile("field", ".txt");
        fieldFile.deleteOnExit();
        System.setProperty("handset.field", fieldFile.getPath());
    }

    /**
     * FileWriter without append overwrites the whole file, so each call replaces the cards present
     * rather than adding to them.
     */
    static void field(File file, String items) throws Exception {
        try (FileWriter w = new FileWriter(file)) {
            w.write(items);
        }
    }

    private void field(String items) throws Exception {
        field(fieldFile, items);
    }

    /**
     * Polls up to 500 times with a 10 ms sleep, about 5 s in all, and drains the main looper after
     * each sleep so results posted from worker threads reach the views. The condition is checked
     * before the first sleep, so one that is already true returns at once. The final assert fails
     * the test if the condition never turned true.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Reads the static soundPool field of SoundUtils by reflection; get(null) works only because
     * the field is static. The shadow lets tests ask which raw resources were played, and a
     * renamed field makes getDeclaredField throw.
     */
    static ShadowSoundPool sounds() throws Exception {
        Field f = SoundUtils.class.getDeclaredField("soundPool");
        f.setAccessible(true);
        return shadowOf((SoundPool) f.get(null));
    }

    /**
     * Expects the latest toast to use the app's custom view holding ivory_toast_text; with no
     * toast, or a toast without that view, this throws instead of returning text.
     */
    static String toast() {
        Toast t = ShadowToast.getLatestToast();
        return ((TextView) t.getView().findViewById(R.id.ivory_toast_text)).getText().toString();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static void setText(View root, int id, String s) {
        ((TextView) root.findViewById(id)).setText(s);
    }

    /**
     * Fails the test when the view has no click listener, because performClick returns false then.
     */
    static void click(View root, int id) {
        assertTrue(root.findViewById(id).performClick());
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /**
     * Drains the main looper after the click so work posted by the button's handler, such as a
     * toast or the next dialog, is visible to the next assertion.
     */
    static void ok(AlertDialog d) {
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Opens the 14443A screen as the main screen's module does and waits for the reader. */
    private static A14443Activity openA14443() throws Exception {
        // setup() runs create, start and resume; the reader powers on afterwards, hence the wait
        // on isPowerOn.
        final A14443Activity a = Robolectric.buildActivity(A14443Activity.class).setup().get();
        waitFor(() -> a.rfidReader.isPowerOn());
        return a;
    }

    /**
     * Returns the view of the first fragment of the given type, or throws AssertionError when the
     * activity holds no such page, as with the type B tab on a model that does not add it.
     */
    private static <T extends Fragment> View page(A14443Activity a, Class<T> c) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (c.isInstance(f)) return f.getView();
        }
        throw new AssertionError("no page " + c.getSimpleName());
    }

    /**
     * Opens the version item of the options menu and returns the message of the dialog it shows.
     */
    private static String menuVersion(Activity a) {
        shadowOf(a).clickMenuItem(R.id.action_ver);
        return shadowOf(dialog()).getMessage().toString();
    }

    @Test
    public void scan14443aSingleContinuousAndNoCard() throws Exception {
        field("14443a 04A1B2C3 Mifare_One_S50\n");
        A14443Activity a = openA14443();
        final View v = page(a, RfidScanFragment.class);
        // Cleared first so the beep assertion below reflects only this scan.
        sounds().clearPlayed();
        click(v, R.id.btn_Start);
        waitFor(() -> text(v, R.id.tv_result).length() > 0);
        // Result line format: "ID:" and the UID, three spaces, "TYPE:" and the type, then a
        // newline.
        assertEquals("ID:04A1B2C3   TYPE:Mifare_One_S50\n", text(v, R.id.tv_result));
        assertTrue(sounds().wasResourcePlayed(R.raw.barcodebeep));

        ((CheckBox) v.findViewById(R.id.cbContinuous)).setChecked(true);
        setText(v, R.id.et_between, "5");
        click(v, R.id.btn_Start);
        // While continuous scanning runs, the start button shows the stop title; the next click
        // stops it.
        assertEquals(a.getString(R.string.title_stop), text(v, R.id.btn_Start));
        waitFor(() -> Integer.parseInt(text(v, R.id.tv_succ_count)) >= 4);
        click(v, R.id.btn_Start);
        assertEquals(a.getString(R.string.title_scan), text(v, R.id.btn_Start));
        // A scan in progress when stop was pressed may still post a result; sleeping and then
        // draining lets it land before the counters are compared. With the card present every
        // attempt succeeds, so the scan and success counts match.
        Thread.sleep(50);
        ShadowLooper.idleMainLooper();
        assertEquals(text(v, R.id.tv_scan_count), text(v, R.id.tv_succ_count));

        field("");
        ((CheckBox) v.findViewById(R.id.cbContinuous)).setChecked(false);
        // Clear resets the counters, so the single failed scan below leaves the scan count at 1
        // and the success count at 0.
        click(v, R.id.btn_Clear);
        assertEquals("0", text(v, R.id.tv_scan_count));
        sounds().clearPlayed();
        click(v, R.id.btn_Start);
        waitFor(() -> text(v, R.id.tv_result).length() > 0);
        assertEquals(a.getString(R.string.rfid_msg_scan_fail) + "\n", text(v, R.id.tv_result));
        assertEquals("1", text(v, R.id.tv_scan_count));
        assertEquals("0", text(v, R.id.tv_succ_count));
        // No beep on a failed read.
        assertFalse(sounds().wasResourcePlayed(R.raw.barcodebeep));

        assertEquals("SIM-RFID-1.0", menuVersion(a));
    }

    @Test
    public void m1BlockAndUltralightPageWriteThenRead() throws Exception {
        // M1 block work on an S50 card: sector 2, block 1, key type at spinner index 1, and 16
        // data bytes as 32 hex digits.
        field("14443a 04D1D2D3 Mifare_One_S50\n");
        A14443Activity a = openA14443();
        View m1 = page(a, M1Item.class);
        setText(m1, R.id.etSector, "2");
        setText(m1, R.id.etBlock, "1");
        ((Spinner) m1.findViewById(R.id.spKeyType)).setSelection(1);
        setText(m1, R.id.etData, "00112233445566778899AABBCCDDEEFF");
        click(m1, R.id.btnWrite);
        // Write, then read, both with the key field left untouched; the read returns the bytes
        // just written.
        assertEquals(a.getString(R.string.m1_msg_write_succ), text(m1, R.id.tv_result));
        click(m1, R.id.btnRead);
        assertEquals("00112233445566778899AABBCCDDEEFF", text(m1, R.id.tv_result));

        sounds().clearPlayed();
        // A different key fails authentication, shown both as text and as the error sound.
        setText(m1, R.id.etKey, "A0A1A2A3A4A5");
        click(m1, R.id.btnRead);
        assertEquals(a.getString(R.string.m1_msg_auth_fail), text(m1, R.id.tv_result));
        assertTrue(sounds().wasResourcePlayed(R.raw.serror));
        // Twelve characters, but the last is not hex, so input checking rejects it before any card
        // access.
        setText(m1, R.id.etKey, "FFFFFFFFFFFG");
        click(m1, R.id.btnRead);
        assertEquals(a.getString(R.string.rfid_mgs_error_nohex), text(m1, R.id.tv_result));

        // Switches the field to a card with a 7-byte UID; the M1 page keeps its state.
        field("14443a 04E1E2E3E4E5E6 Mifare_UltraLight\n");
        View ul = page(a, UltralightItem.class);
        setText(ul, R.id.etPage, "6");
        setText(ul, R.id.etData, "DEADBEEF");
        click(ul, R.id.btnWrite);
        assertEquals(a.getString(R.string.m1_msg_write_succ), text(ul, R.id.tv_result));
        // The data field is cleared so the read result can only come from the card.
        setText(ul, R.id.etData, "");
        click(ul, R.id.btnRead);
        assertEquals("DEADBEEF", text(ul, R.id.tv_result));
        // Page 0 holds the first four UID bytes: from 04E1E2E3E4E5E6 it returns 04E1E2E3.
        setText(ul, R.id.etPage, "0");
        click(ul, R.id.btnRead);
        assertEquals("04E1E2E3", text(ul, R.id.tv_result));

        // CWJ600 adds the type B tab
        ShadowBuild.setModel("CWJ600");
        // A fresh activity is opened after the model change; the expected strings still come from
        // the first activity, which uses the same app resources.
        field("14443b 1234ABCD\n");
        View b = page(openA14443(), M1Type14443BItem.class);
        click(b, R.id.btnRead);
        // UID label, then CRLF, then the UID.
        assertEquals(a.getString(R.string.b14443_msg_uid) + "\r\n1234ABCD", text(b, R.id.tv_result));
    }

    /**
     * Builds a fresh item view from the adapter, because performItemClick needs a view argument.
     */
    private static View gridItem(GridView grid, int position) {
        return grid.getAdapter().getView(position, null, grid);
    }

    /**
     * Label of the adapter's ModuleEntry at the position; the assertions use it as the app or file
     * number.
     */
    private static String label(GridView grid, int position) {
        return ((ModuleEntry) grid.getAdapter().getItem(position)).getLabel();
    }

    @Test
    public void desfireAppsFilesAndKeys() throws Exception {
        // A DESFire card with a 7-byte UID.
        field("14443a 04112233445566 Mifare_DESFire\n");
        final A14443Activity a = openA14443();
        final View v = page(a, DesfireFragment.class);
        final FrameLayout box = (FrameLayout) v.findViewById(R.id.llContainer);
        click(v, R.id.btn_Start);
        // The first child of llContainer becomes visible once the card is found.
        waitFor(() -> box.getChildAt(0).getVisibility() == View.VISIBLE);
        assertEquals("04112233445566", text(box, R.id.tv_result));

        // card level: a non-hex key is refused and the dialog stays, then the zero key opens it
        click(box, R.id.ibCard);
        // Password dialog for the card-level key.
        AlertDialog pwd = dialog();
        setText(pwd.getWindow().getDecorView(), R.id.etKey, "12XY");
        ok(pwd);
        assertEquals(a.getString(R.string.desfire_msg_pwd_not_hex), toast());
        // The refused key keeps the dialog open, so the same dialog takes the next key.
        assertTrue(pwd.isShowing());
        setText(pwd.getWindow().getDecorView(), R.id.etKey, "0");
        ok(pwd);
        // After the card key is accepted, the container's first child is the application view.
        final AppView apps = (AppView) box.getChildAt(0);
        final GridView appGrid = apps.getGvApps();
        // A non-null getApps is the signal that the application list has been loaded.
        waitFor(() -> apps.getApps() != null);

        click(apps, R.id.btnVersion);
        // The version dialog's message starts with the card UID line.
        assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("UID:04112233445566\n"));
        click(apps, R.id.btnProperties);
        AlertDialog props = dialog();
        // The properties dialog shows the key-change option checked, and confirming it unchanged
        // reports success.
        assertTrue(((CheckBox) props.findViewById(R.id.cbPwdChg)).isChecked());
        ok(props);
        assertEquals(a.getString(R.string.desfire_msg_operator_succ), toast());

        // Two applications, each with file count 02 and communication setting 0F, added in this
        // order.
        for (String aid : new String[]{"A1B2C3", "010203"}) {
            click(apps, R.id.btnApp);
            AlertDialog add = dialog();
            setText(add.getWindow().getDecorView(), R.id.etAppId, aid);
            setText(add.getWindow().getDecorView(), R.id.etFileNum, "02");
            setText(add.getWindow().getDecorView(), R.id.etCommSetting, "0F");
            ok(add);
            waitFor(() -> apps.getApps() != null);
        }
        assertEquals(2, appGrid.getAdapter().getCount());
        // Position 1 holds the second application added, so the grid keeps creation order.
        assertEquals("010203", label(appGrid, 1));
        // Deletion asks for confirmation; ok() confirms it, and the list reloads with one
        // application left.
        apps.deleteApp(1);
        ok(dialog());
        waitFor(() -> apps.getApps() != null && appGrid.getAdapter().getCount() == 1);
        assertEquals("A1B2C3", label(appGrid, 0));
        // Format also asks first and leaves no application; one is then created again for the file
        // steps.
        click(apps, R.id.btnFormat);
        ok(dialog());
        waitFor(() -> apps.getApps() != null && appGrid.getAdapter().getCount() == 0);
        click(apps, R.id.btnApp);
        AlertDialog add = dialog();
        setText(add.getWindow().getDecorView(), R.id.etAppId, "A1B2C3");
        setText(add.getWindow().getDecorView(), R.id.etFileNum, "02");
        setText(add.getWindow().getDecorView(), R.id.etCommSetting, "0F");
        ok(add);
        waitFor(() -> apps.getApps() != null && appGrid.getAdapter().getCount() == 1);

        // into the application with its key 0
        appGrid.performItemClick(gridItem(appGrid, 0), 0, 0);
        // Opening the application asks for its key, and "00" is accepted.
        AlertDialog appPwd = dialog();
        setText(appPwd.getWindow().getDecorView(), R.id.etKey, "00");
        ok(appPwd);
        // The container now holds the file view in place of the application view.
        final DesfireFileView files = (DesfireFileView) box.getChildAt(0);
        final GridView fileGrid = files.getGvFiles();
        waitFor(() -> files.getFiles() != null);

        click(files, R.id.btnFile);
        AlertDialog std = dialog();
        // First file: a standard data file of 8 bytes, using the dialog's default file type.
        setText(std.getWindow().getDecorView(), R.id.etFileSize, "8");
        ok(std);
        waitFor(() -> files.getFiles() != null && fileGrid.getAdapter().getCount() == 1);
        click(files, R.id.btnFile);
        AlertDialog val = dialog();
        View vv = val.getWindow().getDecorView();
        ((RadioGroup) vv.findViewById(R.id.rgFileType)).check(R.id.rbValueData);
        setText(vv, R.id.etMin, "0");
        setText(vv, R.id.etMax, "1000");
        setText(vv, R.id.etCurr, "100");
        ok(val);
        waitFor(() -> files.getFiles() != null && fileGrid.getAdapter().getCount() == 2);
        // Files are numbered in creation order, starting at 00.
        assertEquals("00", label(fileGrid, 0));
        assertEquals("01", label(fileGrid, 1));

        fileGrid.performItemClick(gridItem(fileGrid, 0), 0, 0);
        AlertDialog data = dialog();
        // An 8-byte file reads as 16 hex zeros before any write.
        assertEquals("0000000000000000", text(data.getWindow().getDecorView(), R.id.etFileContent));
        // Writing 2 bytes at the start leaves the other 6 bytes zero, so it reads back as
        // A1B2000000000000.
        setText(data.getWindow().getDecorView(), R.id.etFileContent, "A1B2");
        ok(data);
        assertEquals(a.getString(R.string.desfire_msg_operator_succ), toast());
        fileGrid.performItemClick(gridItem(fileGrid, 0), 0, 0);
        assertEquals("A1B2000000000000", text(dialog().getWindow().getDecorView(), R.id.etFileContent));

        fileGrid.performItemClick(gridItem(fileGrid, 1), 1, 1);
        AlertDialog value = dialog();
        assertEquals("100", text(value.getWindow().getDecorView(), R.id.etBalance));
        // Credit and debit are applied in one confirm: 100 + 50 − 30 = 120, as read back below.
        setText(value.getWindow().getDecorView(), R.id.etCredit, "50");
        setText(value.getWindow().getDecorView(), R.id.etDebit, "30");
        ok(value);
        assertEquals(a.getString(R.string.desfire_msg_operator_succ), toast());
        fileGrid.performItemClick(gridItem(fileGrid, 1), 1, 1);
        assertEquals("120", text(dialog().getWindow().getDecorView(), R.id.etBalance));

        // file settings: MACed, read key E (free)
        files.showFileProperties(0);
        AlertDialog settings = dialog();
        ((Spinner) settings.findViewById(R.id.spFileEncry)).setSelection(1);
        ((Spinner) settings.findViewById(R.id.spRead)).setSelection(14);
        ok(settings);
        assertEquals(a.getString(R.string.desfire_msg_operator_succ), toast());
        waitFor(() -> files.getFiles() != null);
        // Read from the reloaded file list, so the settings checked are those the card returns,
        // not the dialog's.
        DESFireFile f = files.getFiles().get(0);
        assertEquals(RFIDWithISO14443A.DESFireEncryptionTypekEnum.MACed, f.getEncryptionType());
        assertEquals("E", f.getReadPermissions());
    }

    @Test
    public void cpuCardActivateSendAutoAndBadCommand() throws Exception {
        field("14443a 0A0B0C0D CPU_Card\n");
        final ISO14443A4CPUActivity a = Robolectric.buildActivity(ISO14443A4CPUActivity.class).setup().get();
        // Waits for the type A reader to power on before any button is used.
        waitFor(() -> a.typeAReader.isPowerOn());
        final View v = a.findViewById(R.id.container);
        click(v, R.id.btnInit);
        waitFor(() -> text(v, R.id.tv_result).length() > 0);
        // Activation shows the UID and a response-data line, each after its label and separated by
        // CRLF.
        assertEquals(a.getString(R.string.b14443_msg_num) + "\r\n0A0B0C0D\r\n"
                + a.getString(R.string.b14443_msg_rev) + "\r\n0205", text(v, R.id.tv_result));

        setText(v, R.id.etCmd, "00A40000023F00");
        click(v, R.id.btnSend);
        waitFor(() -> text(v, R.id.tv_result).startsWith(a.getString(R.string.b14443_msg_cmd_data)));
        assertEquals(a.getString(R.string.b14443_msg_cmd_data) + "\r\n3F009000", text(v, R.id.tv_result));

        // While auto sending runs, the button shows the stop title and Send is disabled; it is
        // stopped after at least one success, and no failure may have been counted.
        click(v, R.id.btnAuto);
        assertEquals(a.getString(R.string.b14443_title_stop), text(v, R.id.btnAuto));
        assertFalse(v.findViewById(R.id.btnSend).isEnabled());
        waitFor(() -> Integer.parseInt(text(v, R.id.tv_succ_count)) >= 1);
        click(v, R.id.btnAuto);
        assertEquals(a.getString(R.string.b14443_title_auto), text(v, R.id.btnAuto));
        assertEquals("0", text(v, R.id.tv_fail_count));
        assertTrue(text(v, R.id.tv_result).endsWith("3F009000"));

        // Empty and non-hex commands are rejected at once, with no wait, before anything reaches
        // the card.
        setText(v, R.id.etCmd, "");
        click(v, R.id.btnSend);
        assertEquals(a.getString(R.string.rfid_mgs_error_not_write_null), text(v, R.id.tv_result));
        setText(v, R.id.etCmd, "00A4Z0");
        click(v, R.id.btnSend);
        assertEquals(a.getString(R.string.rfid_mgs_error_nohex), text(v, R.id.tv_result));

        // With the field empty, activation shows the init error.
        field("");
        click(v, R.id.btnInit);
        waitFor(() -> text(v, R.id.tv_result).equals(a.getString(R.string.b14443_msg_init_err)));
        assertEquals("SIM-RFID-1.0", menuVersion(a));
    }

    @Test
    public void iso14443bUidResetSendAndAuto() throws Exception {
        field("14443b 1234ABCD\n");
        final ISO14443BActivity a = Robolectric.buildActivity(ISO14443BActivity.class).setup().get();
        waitFor(() -> a.reader.isPowerOn());
        final View v = a.findViewById(R.id.container);
        click(v, R.id.btnGetUID);
        waitFor(() -> text(v, R.id.tv_result).length() > 0);
        assertEquals(a.getString(R.string.b14443_msg_uid) + "\r\n1234ABCD", text(v, R.id.tv_result));

        // Init shows a data line that contains the card's UID bytes.
        click(v, R.id.btnInit);
        waitFor(() -> text(v, R.id.tv_result).startsWith(a.getString(R.string.b14443_msg_data)));
        assertEquals(a.getString(R.string.b14443_msg_data) + "\r\n501234ABCD00000000000000", text(v, R.id.tv_result));

        setText(v, R.id.etCmd, "00A4040000");
        click(v, R.id.btnSend);
        waitFor(() -> text(v, R.id.tv_result).startsWith(a.getString(R.string.b14443_msg_cmd_data)));
        assertEquals(a.getString(R.string.b14443_msg_cmd_data) + "\r\n9000", text(v, R.id.tv_result));
        // Each successful send counts once, so one send so far.
        assertEquals("1", text(v, R.id.tv_succ_count));

        click(v, R.id.btnAuto);
        waitFor(() -> Integer.parseInt(text(v, R.id.tv_succ_count)) >= 1);
        click(v, R.id.btnAuto);
        assertEquals(a.getString(R.string.b14443_title_auto), text(v, R.id.btnAuto));
        assertEquals("0", text(v, R.id.tv_fail_count));

        // With no card, the UID read reports its error.
        field("");
        click(v, R.id.btnGetUID);
        waitFor(() -> text(v, R.id.tv_result).equals(a.getString(R.string.b14443_msg_uid_err)));
        assertEquals("SIM-RFID-1.0", menuVersion(a));
    }
}
