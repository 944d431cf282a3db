/*
 * Drives the key test, sensor, NFC, printer, reboot and app-settings screens under Robolectric.
 * Shadows stand in for the hardware: ShadowBuild sets the model the key test builds its layout
 * for, and the shadow SensorManager delivers sensor events. A dynamic proxy over the hidden
 * INfcTag interface answers NDEF and MIFARE calls for hand-built Tags, and the printer.out
 * property directs printer output to a cache directory. Results are read back from views, toasts,
 * notifications, queued broadcasts and activity starts, the printed file and the app's saved
 * settings.
 */
package com.rscja.ht;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.rscja.ht.filebrowser.FileItem;
import com.rscja.ht.ui.AppSetActivity;
import com.rscja.ht.ui.KeyTestActivity;
import com.rscja.ht.ui.LightAndPSensorActivity;
import com.rscja.ht.ui.NFCActivity;
import com.rscja.ht.ui.PrinterActivity;
import com.rscja.ht.ui.RebootActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** Key test, light/proximity sensors, NFC, printer, reboot test and AppSetActivity. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class DeviceScreensTest {


    /**
     * The application Robolectric created for the test; the reboot test casts it to AppContext.
     */
    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Text of the last toast, also for UIHelper's toast with its own text view. */
    private static String toast() {
        // Drains the looper first so toasts posted by handlers are counted.
        ShadowLooper.idleMainLooper();
        Toast t = ShadowToast.getLatestToast();
        // Uses the custom text view when the toast has one; otherwise it falls back to the text
        // ShadowToast recorded for a plain toast.
        View v = t == null || t.getView() == null ? null : t.getView().findViewById(R.id.ivory_toast_text);
        return v != null ? ((TextView) v).getText().toString() : ShadowToast.getTextOfLatestToast();
    }

    /**
     * Resource id the view's background drawable was created from; the key test compares it with
     * the pressed and tested drawables.
     */
    private static int background(View v) {
        return shadowOf(v.getBackground()).getCreatedFromResId();
    }

    /**
     * Depth-first, pre-order walk that collects the text of every TextView, buttons and edit
     * fields included.
     */
    private static void texts(View v, List<String> out) {
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        }
    }

    // ---- 1. key test ----

    @Test
    public void keyTestShowsTheModelsLayoutAndMarksKeys() throws Exception {
        // model, key code, view of that key, text shown on it
        Object[][] cases = {
                {"robolectric", 131, R.id.tv_key, "131"},
                {"C4050", 82, R.id.tv_key_menu, "82"},
                {"C4000", 82, R.id.tv_key_menu, "82"},
                {"C6000", 66, R.id.tv_key_et_mini, "66"},
                {"H100", 280, R.id.tv_left_up, "280"},
                {"C72", 25, R.id.tv_left_up, "25"},
                {"C75", KeyEvent.KEYCODE_CAPS_LOCK, R.id.tvCAP, "CAP"},
                {"C66", 24, R.id.tv_left_up_up2, "24"},
        };
        // A new activity per row, built after the model is set, because the model decides which
        // layout and key views exist.
        for (Object[] c : cases) {
            ShadowBuild.setModel((String) c[0]);
            KeyTestActivity a = Robolectric.buildActivity(KeyTestActivity.class).setup().get();
            int code = (Integer) c[1];
            TextView key = (TextView) a.findViewById((Integer) c[2]);
            // A null view means this model's layout has no view with that id.
            assertNotNull(c[0] + " layout", key);
            // onKeyDown must report the key consumed; the view then shows the code, or "CAP" for
            // caps lock, on the pressed background.
            assertTrue(a.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code)));
            assertEquals(c[0] + " code", c[3], key.getText().toString());
            assertEquals(c[0] + " pressed", R.drawable.textfield_pressed, background(key));
            // Releasing the key switches the view to the tested background.
            a.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
            assertEquals(c[0] + " tested", R.drawable.textfield_disabled_selected, background(key));
        }
        // C4050's mini layout: the left key marks the left arrow
        ShadowBuild.setModel("C4050");
        KeyTestActivity a = Robolectric.buildActivity(KeyTestActivity.class).setup().get();
        // Switching to the mini layout changes which view a key code marks.
        a.findViewById(R.id.rbMini).performClick();
        a.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        // KEYCODE_DPAD_LEFT is 21, the text expected on the left-arrow view.
        assertEquals("21", ((TextView) a.findViewById(R.id.tv_key_left_mini)).getText().toString());
    }

    @Test
    public void keyBroadcastMarksTheKeyAndMenuOpensSensorTest() throws Exception {
        // The property lists the key codes the broadcast handler marks; only 139 is listed here.
        ShadowSystemProperties.override("persist.sys.rscja.keycode", "139");
        ShadowBuild.setModel("C6000");
        KeyTestActivity a = Robolectric.buildActivity(KeyTestActivity.class).setup().get();
        // Sent through the activity's context, so the receiver sees it once the looper runs.
        a.sendBroadcast(new Intent("com.rscja.android.KEY_DOWN").putExtra("keycode", 139));
        ShadowLooper.idleMainLooper();
        TextView scan = (TextView) a.findViewById(R.id.tv_key_scan_mini);
        assertEquals("139", scan.getText().toString());
        assertTrue(toast().startsWith(a.getString(R.string.kettest_msg_broadcast_tip)));

        // a code not in the property list only shows the toast
        a.sendBroadcast(new Intent("com.rscja.android.KEY_DOWN").putExtra("keycode", 66));
        ShadowLooper.idleMainLooper();
        // Any text on the key view passes here except the code itself.
        assertFalse("66".equals(((TextView) a.findViewById(R.id.tv_key_et_mini)).getText().toString()));

        // The key test's menu leads to the sensor screen; the queued start intent is checked, and
        // the activity is not run.
        shadowOf(a).clickMenuItem(R.id.action_lightandsensoractivity);
        assertEquals(LightAndPSensorActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    // ---- 2. light and proximity sensor ----

    @Test
    public void sensorValuesAndLedColours() throws Exception {
        // Both sensors are added to the shadow manager before the activity is built.
        SensorManager sm = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
        Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadowOf(sm).addSensor(light);
        shadowOf(sm).addSensor(proximity);
        LightAndPSensorActivity a = Robolectric.buildActivity(LightAndPSensorActivity.class).setup().get();

        // Events reach every registered listener; the floats appear with one decimal, 120f as
        // "120.0".
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(light, new float[]{120f}).build());
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[]{5f}).build());
        assertEquals("Light sensor 120.0",
                ((TextView) a.findViewById(R.id.tvLightSensor)).getText().toString());
        assertEquals(a.getString(R.string.lp_title_psensor) + "5.0",
                ((TextView) a.findViewById(R.id.tvPSensor)).getText().toString());

        // LED colours are read from the notification with id 8888.
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Manual mode: pick green, then apply.
        a.findViewById(R.id.rbG).performClick();
        a.findViewById(R.id.btnOper).performClick();
        assertEquals(Color.GREEN, shadowOf(nm).getNotification(8888).ledARGB);

        // Auto mode cycles the colour once per second of looper time: red at once, green after 1
        // s, blue after 2 s.
        a.findViewById(R.id.btnAuto).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Color.RED, shadowOf(nm).getNotification(8888).ledARGB);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(Color.GREEN, shadowOf(nm).getNotification(8888).ledARGB);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(Color.BLUE, shadowOf(nm).getNotification(8888).ledARGB);
        // A second click stops the cycle; after 3 more seconds the notification is gone.
        a.findViewById(R.id.btnAuto).performClick();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertNull(shadowOf(nm).getNotification(8888));

        shadowOf(a).clickMenuItem(R.id.action_keytest);
        assertEquals(KeyTestActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    // ---- 3. NFC ----

    /**
     * A tag as the NFC service hands it over. The service side (hidden INfcTag) is a small proxy:
     * it keeps the NDEF message written, answers MIFARE READ (0x30) from the given 16-byte blocks
     * and passes key-A authentication (0x60) for key FFFFFFFFFFFF only.
     */
    private static Tag tag(byte[] id, int[] techs, Bundle[] extras, final Map<Integer, byte[]> blocks,
                           final NdefMessage[] stored) {
        // Dispatches on the method name only; for ndefWrite and transceive the payload is args[1].
        InvocationHandler service = (proxy, m, args) -> {
            switch (m.getName()) {
                // These status calls report a present, writable NDEF tag whatever techs the Tag
                // lists.
                case "isTagUpToDate": case "isNdef": case "isPresent": case "ndefIsWritable":
                    return true;
                case "ndefWrite":
                    // The message goes into the caller's one-element array, so the test can read
                    // what the screen wrote, and the next ndefRead returns it.
                    stored[0] = (NdefMessage) args[1];
                    return 0;
                case "ndefRead":
                    return stored[0];
                case "transceive":
                    byte[] cmd = (byte[]) args[1];
                    // cmd[1] is the block number used as the map key; a block missing from the map
                    // comes back as null data.
                    if (cmd[0] == 0x30) return new TransceiveResult(TransceiveResult.RESULT_SUCCESS, blocks.get((int) cmd[1]));
                    // Anything that is not a read is treated as authentication. It passes only for
                    // command 0x60 with bytes 6 to 11 all 0xFF, so wrong keys and other commands
                    // get RESULT_FAILURE and no data.
                    boolean keyOk = cmd[0] == 0x60;
                    for (int i = 6; keyOk && i < 12; i++) keyOk = cmd[i] == (byte) 0xFF;
                    return new TransceiveResult(keyOk ? TransceiveResult.RESULT_SUCCESS : TransceiveResult.RESULT_FAILURE, new byte[0]);
                default:
                    // Other methods get neutral values: 0 for int, false for boolean and null for
                    // anything else.
                    Class<?> r = m.getReturnType();
                    return r == int.class ? (Object) 0 : r == boolean.class ? (Object) false : null;
            }
        };
        // The proxy implements the binder interface the Tag constructor takes, so no NFC service
        // is involved.
        INfcTag s = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(), new Class<?>[]{INfcTag.class}, service);
        Tag tag = new Tag(id, techs, extras, 1, 0L, s);
        // Robolectric's ShadowBasicTagTechnology makes connect()/close() a flag only, so the tag is
        // marked connected to the technology under test (the last one) here.
        tag.setConnectedTechnology(techs[techs.length - 1]);
        return tag;
    }

    /**
     * Extras for the NfcA tech: the given SAK and a fixed ATQA.
     */
    private static Bundle nfcA(int sak) {
        Bundle b = new Bundle();
        b.putShort("sak", (short) sak);
        b.putByteArray("atqa", new byte[]{0x44, 0x00});
        return b;
    }

    /**
     * Uses NDEF_DISCOVERED when messages are passed, else TECH_DISCOVERED.
     */
    private static Intent discovered(Tag tag, NdefMessage... msgs) {
        Intent i = new Intent(msgs.length > 0 ? NfcAdapter.ACTION_NDEF_DISCOVERED : NfcAdapter.ACTION_TECH_DISCOVERED);
        i.putExtra(NfcAdapter.EXTRA_TAG, tag);
        if (msgs.length > 0) i.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, msgs);
        return i;
    }

    /** Delivers a new tag to the screen in front, as foreground dispatch does. */
    private static void deliver(ActivityController<NFCActivity> c, Intent intent) {
        // Pause, new intent, then resume is the sequence a foreground-dispatch activity sees; the
        // looper is drained so work posted while resuming has run.
        c.pause().newIntent(intent).resume();
        ShadowLooper.idleMainLooper();
    }

    /**
     * All texts under llResult, in view order.
     */
    private static List<String> readerTexts(Activity a) {
        List<String> out = new ArrayList<String>();
        texts(a.findViewById(R.id.llResult), out);
        return out;
    }

    @Test
    public void nfcReaderListsTextAndUriRecords() throws Exception {
        // A smart poster's payload is itself an NDEF message, here the text "Shop" and a URI, so
        // both show only if the reader unpacks nested records.
        byte[] poster = new NdefMessage(NdefRecord.createTextRecord("en", "Shop"),
                NdefRecord.createUri("http://example.com/shop")).toByteArray();
        NdefMessage msg = new NdefMessage(NdefRecord.createTextRecord("en", "hello"),
                NdefRecord.createUri("tel:123"),
                new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_SMART_POSTER, new byte[0], poster));
        // The message comes with the launching intent; the tag extra is null, so the screen has
        // only the NDEF messages extra to go on.
        NFCActivity a = Robolectric.buildActivity(NFCActivity.class, discovered(null, msg)).setup().get();
        ShadowLooper.idleMainLooper();
        List<String> shown = readerTexts(a);
        assertTrue(shown.toString(), shown.contains("hello"));
        assertTrue(shown.toString(), shown.contains("tel:123"));
        assertTrue(shown.toString(), shown.contains("Shop"));
        assertTrue(shown.toString(), shown.contains("http://example.com/shop"));
    }

    @Test
    public void nfcWriterWritesTextThatReaderShows() throws Exception {
        // Extras for the Ndef tech; the Ndef class reads these keys from the bundle.
        Bundle ndef = new Bundle();
        ndef.putInt("ndefmaxlength", 137);
        ndef.putInt("ndefcardstate", 2); // read-write
        ndef.putInt("ndeftype", 2);
        // Shared with the proxy, which stores what the screen writes.
        NdefMessage[] stored = new NdefMessage[1];
        Tag tag = tag(new byte[]{4, 1, 2, 3}, new int[]{TagTechnology.NFC_A, TagTechnology.NDEF},
                new Bundle[]{nfcA(0), ndef}, new HashMap<Integer, byte[]>(), stored);

        ActivityController<NFCActivity> c = Robolectric.buildActivity(NFCActivity.class).setup();
        NFCActivity a = c.get();
        ((EditText) a.findViewById(R.id.etData)).setText("hello nfc");
        // Write is armed first, and the tag delivered next is written to.
        a.findViewById(R.id.btnWrite).performClick();
        deliver(c, discovered(tag));
        assertEquals(a.getString(R.string.nfc_msg_write_succ), toast());
        assertNotNull(stored[0]);

        // The stored message is delivered back as an NDEF discovery, so the reader side shows what
        // the writer wrote.
        deliver(c, discovered(tag, stored[0]));
        assertTrue(readerTexts(a).toString(), readerTexts(a).contains("hello nfc"));

        // a tag without NDEF
        Tag plain = tag(new byte[]{4, 1, 2, 3}, new int[]{TagTechnology.NFC_A}, new Bundle[]{nfcA(0)},
                new HashMap<Integer, byte[]>(), stored);
        // Only NfcA is listed, so the screen is expected to report NDEF as unsupported.
        deliver(c, discovered(plain));
        assertEquals(a.getString(R.string.nfc_msg_not_support_ndef), toast());
    }

    /**
     * Result-list rows as strings; the assertions read the latest result from row 0.
     */
    private static List<String> blockRows(Activity a) {
        ListView list = (ListView) a.findViewById(R.id.lvDataList);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add(list.getAdapter().getItem(i).toString());
        return rows;
    }

    @Test
    public void nfcBlockReaderReadsClassicAndUltralight() throws Exception {
        // Eight 16-byte blocks where block b holds bytes b*16 to b*16+15, so block 4 starts 40 41
        // 42 and block 5 starts 50 51 52 in hex.
        Map<Integer, byte[]> blocks = new HashMap<Integer, byte[]>();
        for (int b = 0; b < 8; b++) {
            byte[] data = new byte[16];
            for (int i = 0; i < 16; i++) data[i] = (byte) (b * 16 + i);
            blocks.put(b, data);
        }
        byte[] id = {4, 0x11, 0x22, 0x33};
        Tag classic = tag(id, new int[]{TagTechnology.NFC_A, TagTechnology.MIFARE_CLASSIC},
                new Bundle[]{nfcA(0x08), new Bundle()}, blocks, new NdefMessage[1]);
        ActivityController<NFCActivity> c = Robolectric.buildActivity(NFCActivity.class).setup();
        NFCActivity a = c.get();
        // With no tag delivered, the click reads nothing and the button becomes enabled again.
        a.findViewById(R.id.btnRead).performClick(); // no tag yet: nothing read, Read comes back
        ShadowLooper.idleMainLooper();
        assertTrue(a.findViewById(R.id.btnRead).isEnabled());
        deliver(c, discovered(classic));
        // Uses the key field's default, which the proxy accepts; the row is upper-cased so the hex
        // case does not matter.
        a.findViewById(R.id.btnRead).performClick(); // sector 1, block 0 = block 4
        ShadowLooper.idleMainLooper();
        assertEquals("ID:04112233\r\nTYPE:TYPE_CLASSIC\r\nDATA:404142434445464748494A4B4C4D4E4F",
                blockRows(a).get(0).toUpperCase());

        // non-hex and short keys show the code's messages; no block is read
        EditText key = (EditText) a.findViewById(R.id.etKey);
        // Neither bad key reaches the tag; the row from the last good read stays first, as the
        // check after the short key shows.
        key.setText("ZZZZZZZZZZZZ");
        a.findViewById(R.id.btnRead).performClick();
        assertEquals(a.getString(R.string.rfid_mgs_error_nohex), toast());
        key.setText("12345");
        a.findViewById(R.id.btnRead).performClick();
        assertEquals(a.getString(R.string.rfid_mgs_error_lessthan12), toast());
        assertFalse(blockRows(a).get(0).contains("data:"));
        // a wrong key fails authentication
        key.setText("000000000000");
        a.findViewById(R.id.btnRead).performClick();
        ShadowLooper.idleMainLooper();
        // The proxy refuses any key that is not all FF, and the row shows the verify-failure text.
        assertEquals(a.getString(R.string.fingerprint_msg_verify_PSW_fail), blockRows(a).get(0));

        Tag ultralight = tag(id, new int[]{TagTechnology.NFC_A, TagTechnology.MIFARE_ULTRALIGHT},
                new Bundle[]{nfcA(0), new Bundle()}, blocks, new NdefMessage[1]);
        deliver(c, discovered(ultralight));
        ((Spinner) a.findViewById(R.id.spTagType)).setSelection(1);
        ((EditText) a.findViewById(R.id.startSector)).setText("4");
        ((EditText) a.findViewById(R.id.endSector)).setText("5");
        ((EditText) a.findViewById(R.id.readCount2)).setText("1");
        // Spinner index 1 selects Ultralight; pages 4 to 5, one pass.
        a.findViewById(R.id.btnLiaison).performClick();
        // The pass runs off the main thread and Read is enabled again when it ends; polling stops
        // after 100 × 20 ms, about 2 s, and a timeout shows up as failing contains checks below.
        for (int i = 0; i < 100 && !a.findViewById(R.id.btnRead).isEnabled(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        String pass = blockRows(a).get(0).toUpperCase();
        // Each page row shows the first 4 bytes the proxy returns for that page: 40414243 for page
        // 4 and 50515253 for page 5.
        assertTrue(pass, pass.contains("SECTOR:4\t\tDATA:40414243"));
        assertTrue(pass, pass.contains("SECTOR:5\t\tDATA:50515253"));
    }

    // ---- 4. printer ----

    @Test
    public void printerPrintsThePickedPictureWithTheSettings() throws Exception {
        // Output directory set through printer.out, cleared in finally so later tests do not
        // inherit it.
        File out = new File(app().getCacheDir(), "printed");
        System.setProperty("printer.out", out.getPath());
        try {
            File picture = new File(Environment.getExternalStorageDirectory(), "pic.png");
            FileOutputStream fos = new FileOutputStream(picture);
            // A 4×1 picture: black, white, dark gray 0x606060 and light gray 0xC0C0C0.
            Bitmap.createBitmap(new int[]{Color.BLACK, Color.WHITE, 0xFF606060, 0xFFC0C0C0}, 4, 1,
                    Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();

            PrinterActivity a = Robolectric.buildActivity(PrinterActivity.class).setup().get();
            ((Spinner) a.findViewById(R.id.spGray)).setSelection(4);
            ((Spinner) a.findViewById(R.id.spSpeed)).setSelection(1);
            ((EditText) a.findViewById(R.id.LeftMargin)).setText("40");
            ((EditText) a.findViewById(R.id.RightMargin)).setText("10");
            ((EditText) a.findViewById(R.id.edtRowSpacing)).setText("10");
            // Spinner index 4 shows up as gray=5 and index 1 as speed=1 in the settings line read
            // below.
            a.findViewById(R.id.cbBold).performClick();
            a.findViewById(R.id.btPrintSet).performClick();
            // margins over 47 columns are refused, the rest is applied
            ShadowLooper.idleMainLooper();
            assertTrue(ShadowToast.showedToast(a.getString(R.string.printLeftRightMargin)));
            assertEquals("complete", ShadowToast.getTextOfLatestToast());
            ((EditText) a.findViewById(R.id.LeftMargin)).setText("2");
            ((EditText) a.findViewById(R.id.RightMargin)).setText("3");
            // Margins 2 and 3 are accepted and are the ones printed.
            a.findViewById(R.id.btPrintSet).performClick();

            a.findViewById(R.id.btnBrowsePrint).performClick();
            // The browse click starts a file list whose rows are FileItem objects; pic.png is
            // looked up by name, so the list order does not matter.
            Activity files = StartRunner.follow(a);
            ListView list = (ListView) files.findViewById(android.R.id.list);
            int pos = -1;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (((FileItem) list.getAdapter().getItem(i)).getName().equals("pic.png")) pos = i;
            }
            shadowOf(list).performItemClick(pos);
            ShadowLooper.idleMainLooper();
            // Picking the file puts its absolute path in tvPath on the printer screen.
            assertEquals(picture.getAbsolutePath(), ((TextView) a.findViewById(R.id.tvPath)).getText().toString());

            // Before the file is read, the loop below waits up to 250 × 20 ms, about 5 s, for the
            // progress dialog to close.
            a.findViewById(R.id.btnPicPrint).performClick();
            // the progress dialog closes when the print task is done
            for (int i = 0; i < 250 && ShadowDialog.getLatestDialog().isShowing(); i++) {
                Thread.sleep(20);
                ShadowLooper.idleMainLooper();
            }
            // The output is a plain PBM file: "P1", a settings line, then width and height, then
            // one line of 0s and 1s per dot row.
            BufferedReader r = new BufferedReader(new FileReader(new File(out, "print_1.pbm")));
            assertEquals("P1", r.readLine());
            String settings = r.readLine();
            assertTrue(settings, settings.contains("gray=5 speed=1 concentration=1100 left=2 right=3 rowSpacing=10"));
            assertTrue(settings, settings.contains("bold=true"));
            // 384 dots wide, 2 columns (16 dots) of left margin; at gray level 5 dark gray prints, light gray not
            assertEquals("384 1", r.readLine());
            // Row: 16 zeros for 2 margin columns of 8 dots each, then 1010 for black, white, dark
            // gray and light gray, padded with zeros to 384.
            StringBuilder row = new StringBuilder("0000000000000000" + "1010");
            while (row.length() < 384) row.append('0');
            assertEquals(row.toString(), r.readLine());
            r.close();
        } finally {
            System.clearProperty("printer.out");
        }
    }

    // ---- 5. reboot test ----

    @Test
    public void rebootCountdownSendsBroadcastAndGoesOnAfterBoot() throws Exception {
        // readSetting on the AppContext application returns the values the reboot screen saved.
        AppContext appContext = (AppContext) app();
        RebootActivity a = Robolectric.buildActivity(RebootActivity.class).setup().get();
        TextView opt = (TextView) a.findViewById(R.id.btnOpt);

        // an empty count starts nothing
        opt.performClick();
        assertEquals(a.getString(R.string.title_start), opt.getText().toString());
        assertTrue(appContext.readSetting("stop") == null || appContext.readSetting("stop").isEmpty());

        ((EditText) a.findViewById(R.id.etNum)).setText("3");
        // Starting with count 3 stores the target and records the first cycle.
        opt.performClick();
        assertEquals(a.getString(R.string.title_stop), opt.getText().toString());
        assertEquals("3", appContext.readSetting("setCount"));
        assertEquals("1", appContext.readSetting("currCount"));
        // Seven seconds of looper time runs the countdown out; the last broadcast sent must carry
        // the action com.rscja.cq.
        ShadowLooper.idleMainLooper(7, TimeUnit.SECONDS);
        List<Intent> sent = shadowOf(app()).getBroadcastIntents();
        assertEquals("com.rscja.cq", sent.get(sent.size() - 1).getAction());

        // after the reboot the receiver reopens the screen and the count goes on
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        // The boot receiver starts RebootActivity, and that intent builds the reopened screen.
        Intent next = shadowOf(app()).getNextStartedActivity();
        assertEquals(RebootActivity.class.getName(), next.getComponent().getClassName());
        RebootActivity b = Robolectric.buildActivity(RebootActivity.class, next).setup().get();
        // The screen shows 1 in tvCurrCount while the stored currCount has moved to 2.
        assertEquals("1", ((TextView) b.findViewById(R.id.tvCurrCount)).getText().toString());
        assertEquals("2", appContext.readSetting("currCount"));
        TextView stop = (TextView) b.findViewById(R.id.btnOpt);
        assertEquals(b.getString(R.string.title_stop), stop.getText().toString());

        // stop ends it: the next boot opens nothing
        stop.performClick();
        // Stop saves "stop" in the settings; after that a boot starts nothing.
        assertEquals("stop", appContext.readSetting("stop"));
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    // ---- 6. AppSetActivity ----

    @Test
    public void appSetActivityOpens() {
        // Smoke check: the screen builds through resume and does not finish itself.
        Activity a = Robolectric.buildActivity(AppSetActivity.class).setup().get();
        assertNotNull(a.getWindow().getDecorView().findViewById(android.R.id.content));
        assertFalse(a.isFinishing());
    }
}
