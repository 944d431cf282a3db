/*
 * Drives three screens through their buttons: the UHF reader over Bluetooth, the standalone UHF
 * upgrade, and the needle reader. It reuses UhfTest's static helpers for toasts, pages, clicks and
 * waiting. Each test gets a fresh temp field file and publishes its path as handset.field; the
 * needle test fills that file with a tag line that the scan reports. Firmware files of zero bytes
 * are written to external storage and chosen through LFilePickerActivity or FileManagerActivity,
 * whose results the tests hand back by hand. Work that finishes on other threads, such as upgrades
 * and continuous scans, is awaited with waitFor, which keeps idling the main looper.
 */
package com.rscja.ht;

import static com.rscja.ht.UhfTest.click;
import static com.rscja.ht.UhfTest.page;
import static com.rscja.ht.UhfTest.putField;
import static com.rscja.ht.UhfTest.select;
import static com.rscja.ht.UhfTest.text;
import static com.rscja.ht.UhfTest.toast;
import static com.rscja.ht.UhfTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.rscja.ht.filebrowser.FileItem;
import com.rscja.ht.filebrowser.FileManagerActivity;
import com.rscja.ht.lfilepickerlibrary.ui.LFilePickerActivity;
import com.rscja.ht.ui.AppSetingsActivity;
import com.rscja.ht.ui.NeedleActivity;
import com.rscja.ht.ui.UHFBluetoothActivity;
import com.rscja.ht.ui.UHFUpgradeActivity;
import com.rscja.ht.ui.uhfset.UhfSetFragment;
import com.rscja.ht.ui.uhfset.UhfUpdateFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

/** UHF over Bluetooth, the UHF firmware upgrade and the needle reader. */
@RunWith(RobolectricTestRunner.class)
public class UhfLinkTest {

    /**
     * Replaced in setUp before every test, so no test sees another's field content.
     */
    private File field;

    @Before
    public void setUp() throws Exception {
        // A new empty file per test means an empty field unless the test writes one; deleteOnExit
        // removes it when the JVM ends.
        field = File.createTempFile("field", ".txt");
        field.deleteOnExit();
        System.setProperty("handset.field", field.getPath());
    }

    private static String s(int id) {
        // Assertions resolve resource strings at run time, so they follow the resource text rather
        // than fixed wording.
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static File firmware(String name, int size) throws Exception {
        // Files are placed directly in the external storage root, which is where the picker and
        // the file manager list them below.
        File dir = Environment.getExternalStorageDirectory();
        dir.mkdirs();
        File f = new File(dir, name);
        FileOutputStream out = new FileOutputStream(f);
        // Only the size matters for these tests: the contents are all zero bytes, and size 0 gives
        // an empty file.
        out.write(new byte[size]);
        out.close();
        return f;
    }

    // ---------------------------------------------------------------- 7. UHF over Bluetooth

    @Test
    public void bluetoothReaderSettingsAndFirmwareUpdate() throws Exception {
        // The default adapter is reported as enabled before the screen is built.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        final UHFBluetoothActivity a = Robolectric.buildActivity(UHFBluetoothActivity.class).setup().get();
        TextView status = (TextView) a.findViewById(R.id.tvStatus);

        ((EditText) a.findViewById(R.id.etAddress)).setText("not an address");
        // A text that is not in colon-separated address form must be refused with a toast.
        a.findViewById(R.id.btnConnect).performClick();
        assertEquals(s(R.string.bt_msg_address_err), toast());
        ((EditText) a.findViewById(R.id.etAddress)).setText("00:11:22:33:44:55");
        a.findViewById(R.id.btnConnect).performClick();
        // Idling the main looper lets the posted connection state reach tvStatus before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("CONNECTED", status.getText().toString());

        UhfSetFragment set = page(a, UhfSetFragment.class);
        Spinner power = (Spinner) a.findViewById(R.id.spPower);
        // Setting position 15, then moving the spinner to 0 and pressing Get, must bring back 15,
        // which proves the value came from the reader and not from the spinner.
        select(set, R.id.spPower, 15);
        click(set, R.id.btnSetPower);
        assertEquals(s(R.string.uhf_msg_set_power_succ), toast());
        select(set, R.id.spPower, 0);
        click(set, R.id.btnGetPower);
        assertEquals(15, power.getSelectedItemPosition());

        Spinner mode = (Spinner) a.findViewById(R.id.SpinnerMode);
        String etsi = s(R.string.ETSI_Standard);
        // Looks up the ETSI entry's index in the arrayMode resource, so the test does not depend
        // on the array's order.
        select(set, R.id.SpinnerMode, java.util.Arrays.asList(a.getResources().getStringArray(R.array.arrayMode)).indexOf(etsi));
        click(set, R.id.BtSetFre);
        assertEquals(s(R.string.uhf_msg_set_frequency_succ), toast());
        select(set, R.id.SpinnerMode, 0);
        click(set, R.id.BtGetFre);
        assertEquals(etsi, mode.getSelectedItem());

        // pick the firmware with the file picker
        File bin = firmware("uhf.bin", 150);
        UhfUpdateFragment update = page(a, UhfUpdateFragment.class);
        click(update, R.id.btSelect);
        // The select button must start LFilePickerActivity for a result; that request intent is
        // used both to build the picker and to return its result.
        ShadowActivity.IntentForResult request = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(LFilePickerActivity.class.getName(), request.intent.getComponent().getClassName());
        Activity picker = Robolectric.buildActivity(LFilePickerActivity.class, request.intent).setup().get();
        RecyclerView files = (RecyclerView) picker.findViewById(R.id.recylerview);
        // A RecyclerView creates no view holders until it is measured and laid out; the loop below
        // needs a holder for every listed item inside this 480 by 800 area.
        files.measure(0, 0);
        files.layout(0, 0, 480, 800);
        // The index of the row whose name is uhf.bin; if several rows match, the last one wins.
        int at = -1;
        for (int i = 0; i < files.getAdapter().getItemCount(); i++) {
            TextView name = (TextView) files.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.tv_name);
            if (name.getText().toString().equals("uhf.bin")) at = i;
        }
        files.findViewHolderForAdapterPosition(at).itemView.performClick();
        // Confirming the selection must finish the picker with a result.
        picker.findViewById(R.id.btn_addbook).performClick();
        assertTrue(picker.isFinishing());
        // The picker's own result code and intent are passed to the Bluetooth screen, which then
        // shows the chosen file's full path in tvPath.
        shadowOf(a).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        final TextView path = (TextView) a.findViewById(R.id.tvPath);
        assertEquals(bin.getAbsolutePath(), path.getText().toString());

        // update the reader module: runs through every packet
        a.findViewById(R.id.rbR2000).performClick();
        // The update runs off the main thread, so waitFor polls tvMsg until it starts with the
        // success text. The full message must then be that text, " version=" and the reader's
        // version.
        click(update, R.id.btnUpdata);
        final TextView msg = (TextView) a.findViewById(R.id.tvMsg);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return msg.getText().toString().startsWith(s(R.string.uhf_msg_upgrade_succ));
            }
        });
        assertEquals(s(R.string.uhf_msg_upgrade_succ) + " version=" + a.uhf.getVersion(), msg.getText().toString());

        a.findViewById(R.id.btnDisconnect).performClick();
        // The disconnected state arrives through the looper, the same way as the connected one.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("DISCONNECTED", status.getText().toString());
    }

    // ---------------------------------------------------------------- 8. UHF firmware upgrade

    @Test
    public void uhfUpgradeFromAppSettingsRunsThroughAllPackets() throws Exception {
        // A .bin file to upgrade with, and a .txt file beside it to test the type check.
        File bin = firmware("module.bin", 200);
        firmware("notes.txt", 10);
        Activity settings = Robolectric.buildActivity(AppSetingsActivity.class).setup().get();
        settings.findViewById(R.id.btnUHFUpgrade).performClick();
        // follow builds the UHFUpgradeActivity that the settings button started.
        final UHFUpgradeActivity up = (UHFUpgradeActivity) StartRunner.follow(settings);
        final EditText path = (EditText) up.findViewById(R.id.et_file);
        final TextView msg = (TextView) up.findViewById(R.id.tvMsg);

        // a file of the wrong type
        pick(up, "notes.txt");
        // The type check runs when the upgrade button is pressed, not when the file is picked.
        up.findViewById(R.id.btnUpgrade).performClick();
        assertEquals(s(R.string.msg_file_format_err), toast());

        pick(up, "module.bin");
        assertEquals(bin.getAbsolutePath(), path.getText().toString());
        up.findViewById(R.id.btnUpgrade).performClick();
        // The upgrade reports on another thread; once any text appears, both the message field and
        // the latest toast must hold the success text.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return msg.getText().length() > 0;
            }
        });
        assertEquals(s(R.string.uhf_msg_upgrade_succ), msg.getText().toString());
        assertEquals(s(R.string.uhf_msg_upgrade_succ), toast());

        // an empty file holds no packet: a failure
        firmware("empty.bin", 0);
        // A zero-byte .bin passes the type check but holds no packet, so the upgrade must end with
        // the failure text.
        pick(up, "empty.bin");
        up.findViewById(R.id.btnUpgrade).performClick();
        waitFor(() -> msg.getText().length() > 0);
        assertEquals(s(R.string.uhf_msg_upgrade_fail), msg.getText().toString());
    }

    /** Opens the file manager from the upgrade screen and taps the named file. */
    private static void pick(Activity up, String name) throws Exception {
        // The browse button starts FileManagerActivity, which follow then builds.
        up.findViewById(R.id.btnBrowser).performClick();
        FileManagerActivity files = (FileManagerActivity) StartRunner.follow(up);
        ListView list = files.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            // Rows are FileItem objects matched by name; if no row matches, nothing is tapped and
            // the finishing check below fails.
            if (name.equals(((FileItem) list.getItemAtPosition(i)).getName())) {
                list.performItemClick(null, i, i);
                break;
            }
        }
        // Tapping a file must close the file manager; idling the looper lets the upgrade screen
        // finish its pending work before the test reads et_file.
        assertTrue(files.isFinishing());
        shadowOf(Looper.getMainLooper()).idle();
    }

    // ---------------------------------------------------------------- 9. needle reader

    @Test
    public void needleScanShowsTheTagAndCounts() throws Exception {
        // A single needle line in the field; the scan must show its number without the dash,
        // ending in CRLF.
        putField(field, "needle 900-250000012345\n");
        NeedleActivity a = Robolectric.buildActivity(NeedleActivity.class).setup().get();
        final TextView result = (TextView) a.findViewById(R.id.tv_result);
        final TextView total = (TextView) a.findViewById(R.id.tv_scan_count);
        final TextView succ = (TextView) a.findViewById(R.id.tv_succ_count);

        // One press makes one scan, so the wait ends when the total reads 1; that scan succeeded,
        // so the success count is 1 too.
        a.findViewById(R.id.btn_Start).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return total.getText().toString().equals("1");
            }
        });
        assertEquals("900250000012345\r\n", result.getText().toString());
        assertEquals("1", succ.getText().toString());

        // continuous until stopped; an empty field counts failures
        putField(field, "");
        ((CheckBox) a.findViewById(R.id.cbContinuous)).setChecked(true);
        ((EditText) a.findViewById(R.id.et_between)).setText("5");
        // With continuous mode on and 5 in the interval field, the button turns into a stop button
        // while the scan runs.
        a.findViewById(R.id.btn_Start).performClick();
        assertEquals(s(R.string.title_stop), ((TextView) a.findViewById(R.id.btn_Start)).getText().toString());
        // Waiting for at least four scans over the now empty field gives several failed reads.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return Integer.parseInt(total.getText().toString()) >= 4;
            }
        });
        a.findViewById(R.id.btn_Start).performClick();
        assertEquals(s(R.string.title_scan), ((TextView) a.findViewById(R.id.btn_Start)).getText().toString());
        // After stopping, only the first scan counts as a success, and the result text holds the
        // failure message from the empty reads.
        assertEquals("1", succ.getText().toString());
        assertTrue(result.getText().toString().contains(s(R.string.lf_msg_scan_fail)));

        // Clear resets the total to "0" and empties the result text.
        a.findViewById(R.id.btn_Clear).performClick();
        assertEquals("0", total.getText().toString());
        assertEquals("", result.getText().toString());
    }
}
