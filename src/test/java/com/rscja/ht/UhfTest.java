/*
 * Drives UHFMainActivity's tabs for inventory, read, write, kill, lock, settings and menu. The
 * reader's tags come from a temp field file whose path is published as handset.field, and tests
 * rewrite that file while the screen is open. setUp also resets the stored AppConfig flags,
 * because the config singleton outlives each test. The static helpers putField, waitFor, toast,
 * page, view, click, select, type and text are shared with UhfLinkTest; click and select idle the
 * main looper so posted UI work is done before any assertion. open() records each activity
 * controller so tearDown can destroy it and end its reader threads.
 */
package com.rscja.ht;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.rscja.ht.ui.UHFMainActivity;
import com.rscja.ht.ui.keylayout.KillFragment;
import com.rscja.ht.ui.keylayout.LockTab;
import com.rscja.ht.ui.keylayout.SetTab;
import com.rscja.ht.ui.keylayout.UhfReadFragment;
import com.rscja.ht.ui.keylayout.UhfReadTagFragment;
import com.rscja.ht.ui.keylayout.UhfWriteFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

/** UHFMainActivity and its tabs over the simulated reader and field. */
@RunWith(RobolectricTestRunner.class)
public class UhfTest {

    /**
     * The first tag's EPC and TID are written into the field lines, then compared with what the
     * screens show.
     */
    static final String EPC1 = "E2003412B802011526808D41", TID1 = "E2003412B802011526808D42";
    /**
     * The second tag's values are used the same way; the first 8 hex digits of TID2, which is 32
     * bits, serve as its filter data.
     */
    static final String EPC2 = "300833B2DDD9014000000001", TID2 = "E28011052000745D47D60001";

    /**
     * Recreated for each test in setUp; putField writes into it.
     */
    private File field;

    @Before
    public void setUp() throws Exception {
        // Each test starts with an empty field; twoTags or putField fill it when a test needs
        // tags.
        field = File.createTempFile("field", ".txt");
        field.deleteOnExit();
        System.setProperty("handset.field", field.getPath());
        // AppConfig keeps its first context, so stored flags would outlive a test
        AppConfig config = AppConfig.getInstance(org.robolectric.RuntimeEnvironment.getApplication());
        // All three flags are set true, and R2000 and the United States standard are set off. This
        // way every screen opens with the same stored values, including after
        // savedFlagsAreTheOnesTheUhfScreensRead changed them.
        for (String flag : new String[]{"voltageDetection", "countRepeat", "soundRepeat"}) {
            config.setBoolean(flag, true);
        }
        config.setR2000Enabled(false);
        config.setUnitedStatesStandard(false);
    }

    static void putField(File field, String text) throws Exception {
        // FileWriter without append replaces the whole file, so an empty string empties the field.
        FileWriter w = new FileWriter(field);
        w.write(text);
        w.close();
    }

    private void twoTags() throws Exception {
        // Two "uhf" lines, EPC1's first; its line carries an extra 00000000 token. Because EPC1
        // comes first, it is the tag that single inventory and unfiltered reads or kills act on.
        putField(field, "uhf " + EPC1 + " " + TID1 + " 00000000\nuhf " + EPC2 + " " + TID2 + "\n");
    }

    /** Idles the main looper until the condition holds (at most 10 s). */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline is taken once: 10000 ms from the first call, checked only after each
        // round's condition.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Each round idles the looper before checking, so results that reader threads posted
            // are applied to the views before the check runs.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // The short sleep lets the background threads make progress between rounds; an
            // exception from the condition ends the wait at once.
            Thread.sleep(10);
        }
    }

    /** Text of the last toast (UIHelper's toasts carry it in their own view). */
    static String toast() {
        Toast t = ShadowToast.getLatestToast();
        // Returns null when no toast has been shown since Robolectric last reset its record of
        // toasts.
        if (t == null) return null;
        View v = t.getView();
        // Toasts from makeText carry the plain TextView that ShadowDefaultViewToast adds, which
        // has no ivory_toast_text child, so they fall back to the recorded text.
        TextView tv = v == null ? null : (TextView) v.findViewById(R.id.ivory_toast_text);
        return tv != null ? tv.getText().toString() : ShadowToast.getTextOfLatestToast();
    }

    static <T extends Fragment> T page(FragmentActivity a, Class<T> type) {
        // Returns the first attached fragment of the type; every tab is looked up this way, so
        // every tab must already be in the support FragmentManager.
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        throw new AssertionError("no page " + type.getSimpleName());
    }

    @SuppressWarnings("unchecked")
    static <V extends View> V view(Fragment f, int id) {
        // The cast is unchecked: the type at the call site decides it, so a wrong type fails with
        // ClassCastException there. The fragment must already have its view.
        return (V) f.getView().findViewById(id);
    }

    static void click(Fragment f, int id) {
        view(f, id).performClick();
        // Idling after the click runs whatever the handler posted, such as toasts and list
        // updates, before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void select(Fragment f, int id, int position) {
        Spinner s = view(f, id);
        // Idling lets the spinner's selection handling run, as some tabs change fields when an
        // item is chosen.
        s.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void type(Fragment f, int id, String text) {
        ((EditText) view(f, id)).setText(text);
    }

    static String text(Fragment f, int id) {
        return ((TextView) view(f, id)).getText().toString();
    }

    /**
     * Filled by open(); a test that opens a second screen leaves both here.
     */
    private final List<ActivityController<UHFMainActivity>> opened = new ArrayList<>();

    /** Closes the screens, which also ends their reader threads. */
    @After
    public void tearDown() {
        for (ActivityController<UHFMainActivity> c : opened) {
            // Screens that are already destroyed are skipped, because
            // savedFlagsAreTheOnesTheUhfScreensRead calls tearDown itself and JUnit then calls it
            // again.
            if (!c.get().isDestroyed()) c.pause().stop().destroy();
        }
    }

    private UHFMainActivity open() throws Exception {
        // setup() runs create, start and resume, so the fragments and their views exist on return.
        ActivityController<UHFMainActivity> c = Robolectric.buildActivity(UHFMainActivity.class).setup();
        opened.add(c);
        final UHFMainActivity a = c.get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                android.app.Dialog d = ShadowDialog.getLatestDialog();
                // The screen is ready only when its reader exists and reports power on, and the
                // latest dialog, if any, is no longer showing.
                return a.reader != null && a.reader.isPowerOn() && (d == null || !d.isShowing());
            }
        });
        return a;
    }

    private String s(int id) {
        return org.robolectric.RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * Returns the index of the first row whose tagEpc equals the given EPC, or -1 if no row has
     * it.
     */
    private static int rowOf(UHFMainActivity a, String epc) {
        for (int i = 0; i < a.tagList.size(); i++) {
            if (epc.equals(a.tagList.get(i).get("tagEpc"))) return i;
        }
        return -1;
    }

    // ---------------------------------------------------------------- 1. inventory

    @Test
    public void inventoryListsTheFieldsTagsWithCountsAndRssi() throws Exception {
        twoTags();
        final UHFMainActivity a = open();
        final UhfReadTagFragment scan = page(a, UhfReadTagFragment.class);
        ListView list = view(scan, R.id.LvTags);

        // single: one tag a press, a repeat counts up
        ((RadioButton) view(scan, R.id.RbInventorySingle)).setChecked(true);
        // Two single presses read EPC1 twice, giving one row with count 2. tv_count shows the
        // number of distinct tags and tv_countRead the number of reads.
        click(scan, R.id.BtInventory);
        click(scan, R.id.BtInventory);
        assertEquals(1, list.getAdapter().getCount());
        HashMap<String, String> row = a.tagList.get(0);
        assertEquals(EPC1, row.get("tagEpc"));
        assertEquals("2", row.get("tagCount"));
        // The RSSI is shown in full on failure; only its "-60" start is fixed.
        assertTrue(row.get("tagRssi"), row.get("tagRssi").startsWith("-60"));
        assertEquals("1", text(scan, R.id.tv_count));
        assertEquals("2", text(scan, R.id.tv_countRead));

        // continuous: every tag of the field, until stopped
        ((RadioButton) view(scan, R.id.RbInventoryLoop)).setChecked(true);
        // In loop mode the button turns into a stop button until it is pressed again.
        click(scan, R.id.BtInventory);
        assertEquals(s(R.string.title_stop_Inventory), text(scan, R.id.BtInventory));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The wait ends once EPC2 has a row and the first row has been counted more than
                // three times, which proves the field was read repeatedly.
                return rowOf(a, EPC2) >= 0 && Integer.parseInt(a.tagList.get(0).get("tagCount")) > 3;
            }
        });
        click(scan, R.id.BtInventory);
        Thread.sleep(100); // a tag the reader thread read before the stop still arrives
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(s(R.string.btInventory), text(scan, R.id.BtInventory));
        // After stopping, the scanning flag is false and both field tags are listed, so tv_count
        // reads 2.
        assertFalse(a.scanning);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("2", text(scan, R.id.tv_count));

        click(scan, R.id.BtClear);
        // Clear empties both the list and the distinct-tag count.
        assertEquals(0, list.getAdapter().getCount());
        assertEquals("0", text(scan, R.id.tv_count));

        // a reader set to EPC+TID: the row holds both
        assertTrue(a.reader.setEPCAndTIDMode());
        ((RadioButton) view(scan, R.id.RbInventorySingle)).setChecked(true);
        // With the reader in EPC+TID mode, a single read fills tagTid as well; the comparison
        // below trims it.
        click(scan, R.id.BtInventory);
        assertEquals(EPC1, a.tagList.get(0).get("tagEpc"));
        assertEquals(TID1, a.tagList.get(0).get("tagTid").trim());
        // The mode goes back to EPC only so the steps below see EPC rows again.
        assertTrue(a.reader.setEPCMode());

        // a filter of whole bytes (TID, 32 bits from 0) picks the second tag
        click(scan, R.id.BtClear);
        click(scan, R.id.cbFilter);
        // The filter targets the TID bank; 32 bits are 8 hex digits, matching TID2's first 8
        // characters, so only the second tag passes.
        click(scan, R.id.rbTID);
        type(scan, R.id.etLen, "32");
        type(scan, R.id.etData, TID2.substring(0, 8));
        click(scan, R.id.btnOk);
        assertEquals(s(R.string.uhf_msg_set_filter_succ), toast());
        click(scan, R.id.BtInventory);
        // Only the second tag passes the filter, so the first row after a single inventory is
        // EPC2.
        assertEquals(EPC2, a.tagList.get(0).get("tagEpc"));
        // Unchecking the filter and applying a length of 0 ends the test's filtered section.
        click(scan, R.id.cbFilter);
        type(scan, R.id.etLen, "0");
        click(scan, R.id.btnOk);
    }

    @Test
    public void inventoryOfAnEmptyFieldListsNothing() throws Exception {
        final UHFMainActivity a = open();
        UhfReadTagFragment scan = page(a, UhfReadTagFragment.class);
        ((RadioButton) view(scan, R.id.RbInventorySingle)).setChecked(true);
        click(scan, R.id.BtInventory);
        // With an empty field, a single inventory reports failure by toast and adds no row.
        assertEquals(s(R.string.uhf_msg_inventory_fail), toast());

        ((RadioButton) view(scan, R.id.RbInventoryLoop)).setChecked(true);
        click(scan, R.id.BtInventory);
        // A continuous run over nothing for 200 ms must also leave the list empty after it stops.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        click(scan, R.id.BtInventory);
        assertEquals(0, ((ListView) view(scan, R.id.LvTags)).getAdapter().getCount());
    }

    // ---------------------------------------------------------------- 2./3. read and write

    @Test
    public void readShowsTheBankOfTheFilteredTag() throws Exception {
        twoTags();
        UHFMainActivity a = open();
        UhfReadFragment read = page(a, UhfReadFragment.class);

        // EPC bank, from word 2, 6 words: the first tag's EPC
        click(read, R.id.BtRead);
        // The read shows hex in either case; upper-casing makes the comparison case-independent.
        assertEquals(EPC1, text(read, R.id.EtData_Read).toUpperCase());

        // TID filter (32 bits from bit 0) picks the second tag
        click(read, R.id.cb_filter);
        click(read, R.id.rbTID_filter);
        // Choosing the TID filter leaves its pointer at 0, so 32 bits from bit 0 compares TID2's
        // first 8 hex digits.
        assertEquals("0", text(read, R.id.etPtr_filter));
        type(read, R.id.etLen_filter, "32");
        type(read, R.id.etData_filter, TID2.substring(0, 8));
        click(read, R.id.BtRead);
        // With the filter set, the same default read returns the second tag's EPC.
        assertEquals(EPC2, text(read, R.id.EtData_Read).toUpperCase());
    }

    @Test
    public void readRejectsABadAccessPasswordAndReportsAFailedRead() throws Exception {
        twoTags();
        UHFMainActivity a = open();
        UhfReadFragment read = page(a, UhfReadFragment.class);

        // The access password must be hex: the "G" is refused first.
        type(read, R.id.EtAccessPwd_Read, "1234567G");
        click(read, R.id.BtRead);
        assertEquals(s(R.string.rfid_mgs_error_nohex), toast());
        type(read, R.id.EtAccessPwd_Read, "1234");
        click(read, R.id.BtRead);
        // A hex password shorter than 8 digits is refused for its length.
        assertEquals(s(R.string.uhf_msg_addr_must_len8), toast());

        // beyond the end of the bank
        type(read, R.id.EtAccessPwd_Read, "");
        // An empty password passes the checks; 60 words runs past the bank's end, so the read
        // fails and the data field is left empty.
        type(read, R.id.EtLen_Read, "60");
        click(read, R.id.BtRead);
        assertEquals(s(R.string.uhf_msg_read_data_fail), toast());
        assertEquals("", text(read, R.id.EtData_Read));
    }

    @Test
    public void writtenDataIsReadBack() throws Exception {
        twoTags();
        UHFMainActivity a = open();
        UhfWriteFragment write = page(a, UhfWriteFragment.class);
        // After picking bank position 3, the pointer field reads 0; 2 words hold 8 hex digits, as
        // in "12345678".
        select(write, R.id.SpinnerBank_Write, 3);
        assertEquals("0", text(write, R.id.EtPtr_Write));
        type(write, R.id.EtLen_Write, "2");
        type(write, R.id.EtData_Write, "12345678");
        click(write, R.id.BtWrite);
        assertEquals(s(R.string.uhf_msg_write_succ), toast());

        // the data must fill whole words
        type(write, R.id.EtData_Write, "123456");
        // A word is 4 hex digits, so 6 digits do not fill whole words and the write is refused.
        click(write, R.id.BtWrite);
        assertEquals(s(R.string.uhf_msg_write_must_len4x), toast());

        UhfReadFragment read = page(a, UhfReadFragment.class);
        select(read, R.id.SpinnerBank_Read, 3);
        type(read, R.id.EtLen_Read, "2");
        click(read, R.id.BtRead);
        // With no filter, the read goes to the same tag as the write and returns its data.
        assertEquals("12345678", text(read, R.id.EtData_Read));
    }

    // ---------------------------------------------------------------- 4. kill and lock

    @Test
    public void aKilledTagLeavesTheField() throws Exception {
        twoTags();
        UHFMainActivity a = open();
        KillFragment kill = page(a, KillFragment.class);

        click(kill, R.id.btnKill);
        // With no password, kill is refused before the hex check.
        assertEquals(s(R.string.rfid_mgs_error_nopwd), toast());
        type(kill, R.id.EtAccessPwd, "1234567G");
        click(kill, R.id.btnKill);
        assertEquals(s(R.string.rfid_mgs_error_nohex), toast());

        // the second tag, chosen by its TID; only its kill password kills it
        type(kill, R.id.EtAccessPwd, "11111111");
        // From here on the filter picks TID2's tag by its first 32 TID bits.
        click(kill, R.id.cb_filter);
        click(kill, R.id.rbTID_filter);
        type(kill, R.id.etLen_filter, "32");
        type(kill, R.id.etData_filter, TID2.substring(0, 8));
        click(kill, R.id.btnKill);
        // A wrong password fails, the right one kills, and a second kill fails because the tag no
        // longer answers.
        assertEquals(s(R.string.rfid_mgs_kill_fail), toast());
        type(kill, R.id.EtAccessPwd, "00000000");
        click(kill, R.id.btnKill);
        assertEquals(s(R.string.rfid_mgs_kill_succ), toast());
        click(kill, R.id.btnKill);
        assertEquals(s(R.string.rfid_mgs_kill_fail), toast());

        UhfReadTagFragment scan = page(a, UhfReadTagFragment.class);
        ((RadioButton) view(scan, R.id.RbInventorySingle)).setChecked(true);
        click(scan, R.id.BtInventory);
        // Inventory now finds only EPC1, so the killed tag has left the field.
        assertEquals(1, a.tagList.size());
        assertEquals(EPC1, a.tagList.get(0).get("tagEpc"));

        // no filter: the tag in front of the reader
        click(kill, R.id.cb_filter);
        // Clicking the checkbox again turns the filter off, so the kill reaches EPC1; after that,
        // single inventory finds nothing.
        click(kill, R.id.btnKill);
        assertEquals(s(R.string.rfid_mgs_kill_succ), toast());
        click(scan, R.id.BtInventory);
        assertEquals(s(R.string.uhf_msg_inventory_fail), toast());
    }

    @Test
    public void lockNeedsAHexPasswordAndATag() throws Exception {
        twoTags();
        UHFMainActivity a = open();
        LockTab lock = page(a, LockTab.class);

        type(lock, R.id.EtAccessPwd_Lock, "1234");
        click(lock, R.id.btnLock);
        // Each password here breaks only one rule: "1234" is too short, and "1234567G" has the
        // right length but is not hex.
        assertEquals(s(R.string.uhf_msg_addr_must_len8), toast());
        type(lock, R.id.EtAccessPwd_Lock, "1234567G");
        click(lock, R.id.btnLock);
        assertEquals(s(R.string.rfid_mgs_error_nohex), toast());

        // only the tag's access password locks it
        type(lock, R.id.EtAccessPwd_Lock, "12345678");
        select(lock, R.id.spLockBank, 2);
        // Bank spinner position 2 and mode position 1; with these, the outcome depends only on the
        // password.
        select(lock, R.id.spLockMode, 1);
        click(lock, R.id.btnLock);
        assertEquals(s(R.string.uhf_msg_lock_fail), toast());
        type(lock, R.id.EtAccessPwd_Lock, "00000000");
        click(lock, R.id.btnLock);
        // Only 00000000 locks, and 12345678 is refused.
        assertEquals(s(R.string.uhf_msg_lock_succ), toast());

        // a locked EPC is still read
        UhfReadFragment read = page(a, UhfReadFragment.class);
        click(read, R.id.BtRead);
        // After the lock, the unfiltered EPC read still returns EPC1.
        assertEquals(EPC1, text(read, R.id.EtData_Read).toUpperCase());

        putField(field, "");
        // With the field emptied, lock has no tag to act on and fails.
        click(lock, R.id.btnLock);
        assertEquals(s(R.string.uhf_msg_lock_fail), toast());
    }

    // ---------------------------------------------------------------- 5. settings

    @Test
    public void settingsAreSetOnTheReaderAndReadBack() throws Exception {
        UHFMainActivity a = open();
        SetTab set = page(a, SetTab.class);

        // Set, then reset the spinner to 0, then Get: Get must restore position 20.
        select(set, R.id.spPower_set, 20);
        click(set, R.id.btnSetPower_set);
        assertEquals(s(R.string.uhf_msg_set_power_succ), toast());
        select(set, R.id.spPower_set, 0);
        click(set, R.id.btnGetPower_set);
        assertEquals(20, ((Spinner) view(set, R.id.spPower_set)).getSelectedItemPosition());
        // Position 20 corresponds to reader power 25.
        assertEquals(25, a.reader.getPower());

        String[] modes = a.getResources().getStringArray(R.array.arrayMode);
        for (String mode : new String[]{s(R.string.ETSI_Standard), s(R.string.United_States_Standard),
                s(R.string.China_Standard_plus)}) {
            // Each standard's index is looked up in the arrayMode resource, then set, read back
            // and compared by its display text.
            int index = java.util.Arrays.asList(modes).indexOf(mode);
            select(set, R.id.spMode_set, index);
            click(set, R.id.btnSetFre_set);
            assertEquals(s(R.string.uhf_msg_set_frequency_succ), toast());
            select(set, R.id.spMode_set, 0);
            click(set, R.id.btnGetFre_set);
            assertEquals(mode, ((Spinner) view(set, R.id.spMode_set)).getSelectedItem());
        }
    }

    @Test
    public void savedFlagsAreTheOnesTheUhfScreensRead() throws Exception {
        twoTags();
        UHFMainActivity a = open();
        SetTab set = page(a, SetTab.class);
        // Each flag box starts checked because setUp stored true, and each click turns it off.
        for (int id : new int[]{R.id.cbVoltageDetection, R.id.cbCountRepeat, R.id.cbSoundRepeat}) {
            assertTrue(((CheckBox) view(set, id)).isChecked());
            click(set, id);
        }
        // Clicking R2000 turns it on; countRepeat on the activity is already false without a
        // restart.
        click(set, R.id.cbR2000);
        assertFalse(a.countRepeat);

        AppConfig config = AppConfig.getInstance(a);
        // The default of true proves the false value was actually stored, not just missing.
        assertFalse(config.getBoolean("voltageDetection", true));
        assertTrue(config.isR2000Enabled());

        // a new screen starts with the stored flags: repeats are not counted
        tearDown();
        // The first screen is destroyed, so this second screen reads the stored flags at start.
        UHFMainActivity b = open();
        assertFalse(b.countRepeat);
        assertFalse(b.soundRepeat);
        assertFalse(((CheckBox) view(page(b, SetTab.class), R.id.cbCountRepeat)).isChecked());
        UhfReadTagFragment scan = page(b, UhfReadTagFragment.class);
        ((RadioButton) view(scan, R.id.RbInventorySingle)).setChecked(true);
        click(scan, R.id.BtInventory);
        click(scan, R.id.BtInventory);
        // With repeats not counted, two presses over EPC1 leave its count at 1.
        assertEquals("1", b.tagList.get(0).get("tagCount"));
    }

    // ---------------------------------------------------------------- 6. menu

    @Test
    public void menuShowsTheVersionAndExportsTheListedTags() throws Exception {
        twoTags();
        UHFMainActivity a = open();
        shadowOf(a).clickMenuItem(R.id.action_export_data);
        // Exporting with an empty list shows a plain "fail" toast, read from Robolectric's
        // recorded text.
        assertEquals("fail", ShadowToast.getTextOfLatestToast());

        shadowOf(a).clickMenuItem(R.id.action_ver);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                android.app.Dialog d = ShadowDialog.getLatestDialog();
                // ProgressDialog extends AlertDialog, so it is excluded; the wait ends at the
                // version dialog.
                return d instanceof AlertDialog && !(d instanceof android.app.ProgressDialog);
            }
        });
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The message is the reader's version, a newline, "UHF model: " and the temperature
        // followed by ℃.
        assertEquals(a.reader.getVersion() + "\n" + "UHF model: " + a.reader.getTemperature() + "℃",
                shadowOf(dialog).getMessage().toString());

        UhfReadTagFragment scan = page(a, UhfReadTagFragment.class);
        ((RadioButton) view(scan, R.id.RbInventorySingle)).setChecked(true);
        click(scan, R.id.BtInventory);
        // Two single presses give EPC1 one row with count 2, which the export must write.
        click(scan, R.id.BtInventory);
        final File dir = new File(AppConfig.handsetDir, "UHF");
        // A snapshot of the folder before exporting, so that only a new file counts; it is null
        // while the folder does not exist.
        final File[] before = dir.listFiles();
        shadowOf(a).clickMenuItem(R.id.action_export_data);
        final File[] found = new File[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                File[] now = dir.listFiles();
                if (now == null) return false;
                for (File f : now) {
                    // Requiring exactly two lines, the header and one row, also waits until the
                    // file has been written out.
                    if (f.getName().endsWith(".xls") && (before == null || !java.util.Arrays.asList(before).contains(f))
                            && Files.readAllLines(f.toPath()).size() == 2) {
                        found[0] = f;
                        return true;
                    }
                }
                return false;
            }
        });
        // The name is 14 digits followed by .xls.
        assertTrue(found[0].getName().matches("\\d{14}\\.xls"));
        List<String> lines = Files.readAllLines(found[0].toPath());
        assertEquals("EPC,TID,COUNT,RSSI", lines.get(0));
        // The reader is in EPC-only mode, so the TID column is empty; the count is 2 and the RSSI
        // matches the listed row.
        assertEquals(EPC1 + ",,2," + a.tagList.get(0).get("tagRssi"), lines.get(1));
        // the export holds its dialog for 6 s
        final android.app.Dialog progress = ShadowDialog.getLatestDialog();
        // The 10 s limit of waitFor covers that hold; the wait stops the test from ending while
        // the dialog is still up.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !progress.isShowing();
            }
        });
    }
}
