/*
 * Drives the PSAM card screen and the RFID and PSAM firmware-upgrade screens under Robolectric,
 * using CardTest's helpers for clicks, text, toasts, dialogs and polling. The PSAM test sends
 * commands, changes the card settings, checks the saved log, rejects non-hex input and shows the
 * version. The upgrade tests reach each upgrade screen from App settings, pick a file in the file
 * manager and tap Upgrade through the upgrade helper. firmware writes two files with identical
 * content that differ only in extension, so the outcome depends on the file type alone.
 */
package com.rscja.ht;

import static com.rscja.ht.CardTest.click;
import static com.rscja.ht.CardTest.dialog;
import static com.rscja.ht.CardTest.setText;
import static com.rscja.ht.CardTest.text;
import static com.rscja.ht.CardTest.toast;
import static com.rscja.ht.CardTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.rscja.deviceapi.PSAM;
import com.rscja.ht.filebrowser.FileItem;
import com.rscja.ht.filebrowser.FileManagerActivity;
import com.rscja.ht.ui.AppSetingsActivity;
import com.rscja.ht.ui.PSAMActivity;
import com.rscja.ht.ui.PSAMUpgradeActivity;
import com.rscja.ht.ui.RFIDUpgradeActivity;
import com.rscja.ht.view.DropEditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** PSAM screen and the PSAM / RFID firmware upgrades started from App settings. */
@RunWith(RobolectricTestRunner.class)
public class PsamTest {


    /**
     * Every send or set appends one line to this text, so tests count lines to tell when a new
     * reply has arrived.
     */
    private static String result(Activity a) {
        return text(a.getWindow().getDecorView(), R.id.tvPsamResult);
    }

    /**
     * One screen takes in turn: a preset command, an empty-data command, a settings change with
     * logging, two non-hex inputs and the version menu.
     */
    @Test
    public void psamSendPickSelectSaveAndVersion() throws Exception {
        // Mounted storage and an existing handset folder are needed for the log saved under PSAM.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        new File(AppConfig.handsetDir).mkdirs();
        final PSAMActivity a = Robolectric.buildActivity(PSAMActivity.class).setup().get();
        // Commands are sent only after the screen has powered the PSAM on in the background.
        waitFor(() -> PSAM.getInstance().isPowerOn());
        View root = a.getWindow().getDecorView();

        setText(root, R.id.etCmd, "01");
        DropEditText drop = (DropEditText) a.findViewById(R.id.drop_edit);
        // Child 1 of the drop-down edit text opens the preset popup, whose list is then read from
        // the latest popup window.
        drop.getChildAt(1).performClick();
        ListView presets = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        presets.performItemClick(presets.getAdapter().getView(1, null, presets), 1, 1);
        assertEquals("00A40000023F00", drop.getText().toString());
        click(root, R.id.btnSend);
        waitFor(() -> result(a).length() > 0);
        // The first reply is also the first result line, ending in a newline.
        assertEquals("3F009000\n", result(a));

        drop.getText().clear();
        click(root, R.id.btnSend);
        // With the data field cleared, the second reply is eight hex digits followed by 9000.
        waitFor(() -> result(a).split("\n").length == 2);
        assertTrue(result(a).split("\n")[1].matches("[0-9A-F]{8}9000"));

        ((RadioButton) ((RadioGroup) a.findViewById(R.id.rbCard1).getParent()).getChildAt(1)).setChecked(true);
        ((Spinner) a.findViewById(R.id.spVoltage)).setSelection(1);
        ((Spinner) a.findViewById(R.id.spBaud)).setSelection(2);
        ((CheckBox) a.findViewById(R.id.cbSave)).setChecked(true);
        // The settings chosen above (second card, voltage 1, baud 2, save on) are applied; with
        // saving on, the log file is written and a tip toast appears.
        click(root, R.id.btnSet);
        waitFor(() -> result(a).split("\n").length == 3);
        assertEquals("9000", result(a).split("\n")[2]);
        assertEquals(a.getString(R.string.psam_title_tips), toast());
        File[] saved = new File(AppConfig.handsetDir, "PSAM").listFiles();
        assertEquals(1, saved.length);
        // The log file name is 14 digits followed by .txt.
        assertTrue(saved[0].getName().matches("\\d{14}\\.txt"));
        String log = new String(Files.readAllBytes(saved[0].toPath()), StandardCharsets.UTF_8);
        // The chosen second card shows up in the log as card 02, followed by the command, data and
        // result that were sent.
        assertTrue(log, log.contains("card:\n02\ncmd:\n6D\ndata:\n0002\nresult:\n9000"));

        // "G" is not a hex digit, so the command is refused before sending.
        setText(root, R.id.etCmd, "0G");
        click(root, R.id.btnSend);
        assertEquals(a.getString(R.string.rfid_mgs_error_nohex), toast());
        setText(root, R.id.etCmd, "01");
        drop.getText().clear();
        // A valid command with non-hex data is refused with the same message.
        drop.getText().append("00B0XX");
        click(root, R.id.btnSend);
        assertEquals(a.getString(R.string.rfid_mgs_error_nohex), toast());

        shadowOf(a).clickMenuItem(R.id.action_ver);
        // The version menu shows PSAM.VERSION in a dialog.
        assertEquals(PSAM.VERSION, shadowOf(dialog()).getMessage().toString());
    }

    /** App settings → upgrade screen → file manager → pick name → Upgrade; returns the screen. */
    private static Activity upgrade(int button, String fileName) throws Exception {
        // Each upgrade screen is opened from App settings, as a user would reach it.
        Activity settings = Robolectric.buildActivity(AppSetingsActivity.class).setup().get();
        click(settings.getWindow().getDecorView(), button);
        Activity screen = StartRunner.follow(settings);
        click(screen.getWindow().getDecorView(), R.id.btnBrowser);
        FileManagerActivity files = (FileManagerActivity) StartRunner.follow(screen);
        ListView list = files.getListView();
        // Clicks every row whose name matches, so a duplicate name would be clicked twice.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((FileItem) list.getAdapter().getItem(i)).getName().equals(fileName)) {
                shadowOf(list).performItemClick(i);
            }
        }
        // Picking a file closes the file manager, which hands the chosen path back to the upgrade
        // screen.
        assertTrue(files.isFinishing());
        // Runs the queued tasks that put the returned path into et_file.
        ShadowLooper.idleMainLooper();
        assertEquals(new File(Environment.getExternalStorageDirectory(), fileName).getPath(),
                text(screen.getWindow().getDecorView(), R.id.et_file));
        click(screen.getWindow().getDecorView(), R.id.btnUpgrade);
        return screen;
    }

    /**
     * Writes the same 1000 bytes, 0 to 999 each cast to byte and so repeating every 256, to fw.bin
     * and fw.txt in external storage.
     */
    private static void firmware() throws Exception {
        File dir = Environment.getExternalStorageDirectory();
        byte[] image = new byte[1000];
        for (int i = 0; i < image.length; i++) image[i] = (byte) i;
        try (FileOutputStream out = new FileOutputStream(new File(dir, "fw.bin"))) {
            out.write(image);
        }
        try (FileOutputStream out = new FileOutputStream(new File(dir, "fw.txt"))) {
            out.write(image);
        }
    }

    /**
     * Both upgrades take the same fw.bin and must each report their own success message.
     */
    @Test
    public void rfidAndPsamUpgradeFromAppSettings() throws Exception {
        firmware();
        final Activity rfid = upgrade(R.id.btnRFIDUpgrade, "fw.bin");
        assertTrue(rfid instanceof RFIDUpgradeActivity);
        // The upgrade runs in the background, so the message is awaited rather than read at once.
        waitFor(() -> text(rfid.getWindow().getDecorView(), R.id.tvMsg).length() > 0);
        assertEquals(rfid.getString(R.string.rfid_msg_upgrade_succ), text(rfid.getWindow().getDecorView(), R.id.tvMsg));

        final Activity psam = upgrade(R.id.btnPSAMUpgrade, "fw.bin");
        assertTrue(psam instanceof PSAMUpgradeActivity);
        waitFor(() -> text(psam.getWindow().getDecorView(), R.id.tvMsg).length() > 0);
        assertEquals(psam.getString(R.string.psam_msg_upgrade_succ), text(psam.getWindow().getDecorView(), R.id.tvMsg));
    }

    /**
     * A .txt file is refused by both upgrade screens with a format error toast, and no upgrade
     * message is shown.
     */
    @Test
    public void upgradeRefusesWrongFileType() throws Exception {
        firmware();
        Activity rfid = upgrade(R.id.btnRFIDUpgrade, "fw.txt");
        assertEquals(rfid.getString(R.string.msg_file_format_err), toast());
        Activity psam = upgrade(R.id.btnPSAMUpgrade, "fw.txt");
        assertEquals(psam.getString(R.string.msg_file_format_err), toast());
        assertEquals("", text(psam.getWindow().getDecorView(), R.id.tvMsg));
    }
}
