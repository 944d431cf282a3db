/*
 * Drives the serial port, UART, GPIO, battery, volume, low-voltage and analog-call screens under
 * Robolectric. Module echoes back whatever is sent, and DeviceAPI keeps GPIO levels in a private
 * map that gpioLevel reads by reflection. Screen worker threads report through the main looper, so
 * waitFor alternates advancing the looper clock with short real sleeps, and toast reads the newest
 * toast whether it uses the app's custom text view or plain text. Battery tests post sticky
 * ACTION_BATTERY_CHANGED broadcasts built by battery. The analog-call test swaps MediaRecorder for
 * MicShadow so the test sets the amplitude and can inspect the recorder.
 */
package com.rscja.ht;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.rscja.deviceapi.DeviceAPI;
import com.rscja.deviceapi.Module;
import com.rscja.ht.services.BatteryMonitorService;
import com.rscja.ht.ui.AnalogCallActivity;
import com.rscja.ht.ui.BatteryMonitorActivity;
import com.rscja.ht.ui.GPIOControleActivity;
import com.rscja.ht.ui.HandheldBatteryActivity;
import com.rscja.ht.ui.LowVoltageACCActivity;
import com.rscja.ht.ui.SerialPortTestActivity;
import com.rscja.ht.ui.UartActivity;
import com.rscja.ht.ui.VolumActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/** Serial port, UART, GPIO, battery, volume screens. */
@RunWith(RobolectricTestRunner.class)
public class SerialBatteryTest {

    @Before
    public void setUp() throws Exception {
        // External storage is marked mounted before each screen starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A receive here discards bytes that an earlier test left in the module's echo, so echoed
        // data in this test comes only from this test's sends.
        Module.getInstance().receive(); // nothing left over in the module's loop
    }

    /** Runs the main looper (10 ms a step) until cond holds (real threads report through it); at most ~4 s. */
    static void waitFor(Callable<Boolean> cond) throws Exception {
        // Up to 400 rounds of a 10 ms looper advance plus a 10 ms real sleep; unlike the SdkTest
        // helpers, it fails with AssertionError on timeout.
        for (int i = 0; i < 400; i++) {
            // The looper is advanced before each check so that updates posted by worker threads,
            // including delayed ones now due, have run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (cond.call()) return;
            // The real sleep gives screen threads time to do work and post their next update.
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    /** Text of the last toast, also for UIHelper's toast with its own text view. */
    static String toast() {
        Toast t = ShadowToast.getLatestToast();
        // A toast with a custom view is read through the ivory_toast_text view; with no toast, no
        // view or no such view, the plain toast text is used.
        View v = t == null || t.getView() == null ? null : t.getView().findViewById(R.id.ivory_toast_text);
        return v != null ? ((TextView) v).getText().toString() : ShadowToast.getTextOfLatestToast();
    }

    static String s(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static String lines(ListView list) {
        StringBuilder sb = new StringBuilder();
        // Each adapter item is followed by a newline, so the text always ends with \n, which the
        // regex and endsWith checks rely on.
        for (int i = 0; i < list.getAdapter().getCount(); i++) sb.append(list.getAdapter().getItem(i)).append('\n');
        return sb.toString();
    }

    @Test
    public void serialPortOpensSendsTextAndHexReceivesLoopbackAndCloses() throws Exception {
        // setup() runs the activity through create, start and resume, so the tabs and pages exist
        // before use.
        ActivityController<SerialPortTestActivity> controller =
                Robolectric.buildActivity(SerialPortTestActivity.class, new Intent()).setup();
        SerialPortTestActivity a = controller.get();
        assertEquals(2, a.getActionBar().getTabCount());
        assertEquals(s(R.string.menu_settings), a.getActionBar().getTabAt(0).getText());
        assertEquals(s(R.string.test), a.getActionBar().getTabAt(1).getText());
        // Selecting tab 1 must also move the pager to page 1.
        a.getActionBar().getTabAt(1).select();
        assertEquals(1, ((ViewPager) a.findViewById(R.id.pager)).getCurrentItem());

        // Sending before a port is open only shows a toast.
        a.findViewById(R.id.btnSend).performClick();
        assertEquals(s(R.string.please_open_port_first), toast());

        ((Spinner) a.findViewById(R.id.spUart)).setSelection(1);
        // The idle lets the spinner's selection listener fill the port field with /dev/ttyS1, and
        // the baud spinner shows 115200 before baud index 3 is chosen.
        shadowOf(Looper.getMainLooper()).idle();
        EditText port = a.settingsPage.getUartEditText();
        assertEquals("/dev/ttyS1", port.getText().toString());
        assertEquals("115200", a.settingsPage.getBaudRateSpinner().getSelectedItem());
        ((Spinner) a.findViewById(R.id.spBaudRate)).setSelection(3);
        a.findViewById(R.id.btnOpen).performClick();
        // A successful open disables both the Open button and the port field, so settings cannot
        // change while the port is open.
        assertEquals(s(R.string.open_succ), toast());
        assertFalse(a.findViewById(R.id.btnOpen).isEnabled());
        assertFalse(port.isEnabled());

        ListView list = (ListView) a.findViewById(R.id.lvReceiveData);
        ((EditText) a.findViewById(R.id.et_data)).setText("hello");
        a.findViewById(R.id.btnSend).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(s(R.string.obd_send_success), toast());
        // (?s) lets . cross newlines, so the list must end with a Send line for hello and then a
        // Received line; the separator is a full-width colon. Both counters read 5, the length of
        // hello.
        assertTrue(lines(list), lines(list).matches("(?s).* Send：hello\n.* Received：hello\n"));
        assertEquals("Sent: 5", ((TextView) a.findViewById(R.id.tvSend)).getText().toString());
        assertEquals("Received: 5", ((TextView) a.findViewById(R.id.tvReceive)).getText().toString());

        ((CheckBox) a.findViewById(R.id.cbHexData)).setChecked(true);
        ((EditText) a.findViewById(R.id.et_data)).setText("55aa01");
        a.findViewById(R.id.btnSend).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The hex text comes back upper-cased, and the received count grows from 5 to 11, by the
        // six characters of 55AA01 as shown.
        assertTrue(lines(list).endsWith(" Received：55AA01\n"));
        assertEquals("Received: 11", ((TextView) a.findViewById(R.id.tvReceive)).getText().toString());

        // non-hex text in hex mode: the line is logged as sent, nothing comes back
        ((EditText) a.findViewById(R.id.et_data)).setText("zz");
        a.findViewById(R.id.btnSend).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // With hex mode on, zz is still logged as sent, but no echo arrives and the received count
        // stays at 11.
        assertTrue(lines(list).endsWith(" Send：zz\n"));
        assertEquals("Received: 11", ((TextView) a.findViewById(R.id.tvReceive)).getText().toString());

        // repeated sending every 20 ms until the port is closed
        ((EditText) a.findViewById(R.id.et_data)).setText("0102");
        ((CheckBox) a.findViewById(R.id.cbContinueSend)).setChecked(true);
        ((EditText) a.findViewById(R.id.et_between)).setText("20");
        // With continuous sending on and a 20 ms interval, sending repeats until the port is
        // closed.
        a.findViewById(R.id.btnSend).performClick();
        // Splitting on the received marker gives one more piece than there are matches, because
        // the list ends with a newline; more than 3 pieces means at least three echoes.
        waitFor(() -> lines(list).split("Received：0102").length > 3);
        // Closing stops the repeat and enables the Open button and port field again.
        a.findViewById(R.id.btnClose).performClick();
        assertEquals(s(R.string.msg_free_succ), toast());
        assertTrue(a.findViewById(R.id.btnOpen).isEnabled());
        assertTrue(port.isEnabled());

        // The short sleep and idle let posted updates from the last sends run before Clear, so no
        // echo lands in the list after it has been emptied.
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
        a.findViewById(R.id.btnClear).performClick();
        // Clear empties the list and also resets the sent counter.
        assertEquals(0, list.getAdapter().getCount());
        assertEquals("Sent: 0", ((TextView) a.findViewById(R.id.tvSend)).getText().toString());
        controller.destroy();
    }

    @Test
    public void uartOpensSendsHexAndTextOnceAndRepeatedlyClearsAndCloses() throws Exception {
        ActivityController<UartActivity> controller = Robolectric.buildActivity(UartActivity.class, new Intent()).setup();
        final UartActivity a = controller.get();
        final TextView received = (TextView) a.findViewById(R.id.tvReceive);
        Button send = (Button) a.findViewById(R.id.btnSend);
        ((Spinner) a.findViewById(R.id.spUart)).setSelection(1);
        ((Spinner) a.findViewById(R.id.spBaudrate)).setSelection(4);
        // Init reports from another thread, so the success toast is awaited instead of checked at
        // once.
        a.findViewById(R.id.btnInit_uart).performClick();
        waitFor(() -> s(R.string.msg_init_succ).equals(toast()));
        assertTrue(send.isEnabled());
        assertFalse(a.findViewById(R.id.btnInit_uart).isEnabled());

        // The hex box starts checked, and A1B2 is echoed back unchanged with a newline.
        assertTrue("starts in hex mode", ((CheckBox) a.findViewById(R.id.cbHex)).isChecked());
        ((EditText) a.findViewById(R.id.etData)).setText("A1B2");
        send.performClick();
        waitFor(() -> received.getText().toString().equals("A1B2\n"));

        a.findViewById(R.id.btnClear).performClick();
        assertEquals("", received.getText().toString());

        ((CheckBox) a.findViewById(R.id.cbHex)).setChecked(false);
        ((EditText) a.findViewById(R.id.etData)).setText("4142");
        // With the box unchecked, 4142 is echoed back as the same four characters.
        send.performClick();
        waitFor(() -> received.getText().toString().equals("4142\n"));

        ((EditText) a.findViewById(R.id.etData)).setText("41G2");
        // 41G2 is refused straight away with the not-hex toast; no waiting is needed.
        send.performClick();
        assertEquals(s(R.string.rfid_mgs_error_nohex), toast());

        a.findViewById(R.id.btnClear).performClick();
        ((EditText) a.findViewById(R.id.etData)).setText("3132");
        ((CheckBox) a.findViewById(R.id.cbContinuous)).setChecked(true);
        ((EditText) a.findViewById(R.id.et_between)).setText("1");
        // With continuous mode and a 1 ms interval, the button turns into Stop while sending
        // repeats.
        send.performClick();
        assertEquals(s(R.string.btStop), send.getText().toString());
        // At least two echoes must arrive before the second click stops the loop and the label
        // returns to Send.
        waitFor(() -> received.getText().toString().startsWith("3132\n3132\n"));
        send.performClick();
        assertEquals(s(R.string.send), send.getText().toString());
        // Stopping the loop must not leave the test's own thread interrupted.
        assertFalse(Thread.currentThread().isInterrupted());

        // Freeing the port enables Init again and disables Send.
        a.findViewById(R.id.btnFree_uart).performClick();
        assertEquals(s(R.string.msg_free_succ), toast());
        assertTrue(a.findViewById(R.id.btnInit_uart).isEnabled());
        assertFalse(send.isEnabled());
        controller.destroy();
    }

    @SuppressWarnings("unchecked")
    private static Integer gpioLevel(int n) throws Exception {
        // DeviceAPI keeps pin levels in a private map named gpio; the value is null for a pin that
        // was never set.
        Field f = DeviceAPI.class.getDeclaredField("gpio");
        f.setAccessible(true);
        return ((Map<Integer, Integer>) f.get(DeviceAPI.getInstance())).get(n);
    }

    @Test
    public void gpioSetsHighAndLowAndSwitches121() throws Exception {
        Activity a = Robolectric.buildActivity(GPIOControleActivity.class, new Intent()).setup().get();
        ((EditText) a.findViewById(R.id.etGPIO)).setText("57");
        // High sets pin 57 to 1 and Low sets it to 0; the open and close buttons switch pin 121 in
        // the same way.
        a.findViewById(R.id.gpio_H).performClick();
        assertEquals(Integer.valueOf(1), gpioLevel(57));
        assertEquals("OK", toast());
        a.findViewById(R.id.gpio_L).performClick();
        assertEquals(Integer.valueOf(0), gpioLevel(57));
        a.findViewById(R.id.btndzOpen).performClick();
        assertEquals(Integer.valueOf(1), gpioLevel(121));
        a.findViewById(R.id.btndzClose).performClick();
        assertEquals(Integer.valueOf(0), gpioLevel(121));
        // an empty number is refused
        ((EditText) a.findViewById(R.id.etGPIO)).setText("");
        // With an empty pin number, the press fails with a fail toast.
        a.findViewById(R.id.gpio_L).performClick();
        assertEquals("fail", toast());
    }

    @Test
    public void handheldBatteryShowsDoubleBatteryState() {
        Activity a = Robolectric.buildActivity(HandheldBatteryActivity.class, new Intent()).setup().get();
        TextView msg = (TextView) a.findViewById(R.id.tvMsg);
        assertTrue(msg.getText().toString().startsWith("battery status:"));
        // BATTERY_DOUBLE carries the state as an int extra, and the text shows it after battery
        // status: once the looper has run.
        a.sendBroadcast(new Intent("android.intent.action.BATTERY_DOUBLE").putExtra("state", 2));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("battery status:2", msg.getText().toString());
    }

    private static Intent battery(int level, int status, boolean second) {
        // Level and status come from the parameters; voltage 3900, current 250 and second-battery
        // level 80 are fixed, and present_2nd says whether a second battery is shown.
        return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 3900).putExtra(BatteryManager.EXTRA_STATUS, status)
                .putExtra("current", 250).putExtra("present_2nd", second).putExtra("level_backup", 80);
    }

    @Test
    public void batteryMonitorShowsLiveStateLogsToFileAndStops() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Sticky, and sent before the screen starts, so the receiver gets this intent as soon as
        // it registers.
        app.sendStickyBroadcast(battery(55, BatteryManager.BATTERY_STATUS_CHARGING, false));
        Activity a = Robolectric.buildActivity(BatteryMonitorActivity.class, new Intent()).setup().get();
        TextView info = (TextView) a.findViewById(R.id.tvBatteryInfo);
        assertTrue(info.getText().toString(),
                info.getText().toString().startsWith("Level: 55% --- Charging\nVoltage: 3900mV Current: 250\n"));
        // At level 10 and discharging with a second battery, the text adds a low battery line and
        // the second battery at 80%.
        app.sendStickyBroadcast(battery(10, BatteryManager.BATTERY_STATUS_DISCHARGING, true));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(info.getText().toString(), info.getText().toString()
                .startsWith("Level: 10% --- Discharging\nVoltage: 3900mV Current: 250\nlow battery\nSecond battery level: 80% "));

        Button op = (Button) a.findViewById(R.id.btnOpertaor);
        op.performClick();
        assertEquals(s(R.string.title_stop), op.getText().toString());
        // Robolectric records startService without running the service, so the test starts it
        // itself from the recorded intent, whose between is -1 in the default mode.
        Intent started = shadowOf(a).getNextStartedService();
        assertEquals(-1, started.getIntExtra("between", 0));
        ServiceController<BatteryMonitorService> service = Robolectric.buildService(BatteryMonitorService.class, started)
                .create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // The service's log gets a 10% line (the sticky intent) and then a 12% line, all in the
        // only file under BatteryMonitor.
        app.sendStickyBroadcast(battery(12, BatteryManager.BATTERY_STATUS_DISCHARGING, true));
        shadowOf(Looper.getMainLooper()).idle();
        File dir = new File(AppConfig.handsetDir + "BatteryMonitor");
        File[] logs = dir.listFiles();
        assertEquals(1, logs.length);
        String log = new String(Files.readAllBytes(logs[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(log, log.contains("main:10%  low battery   3900mV current:250  extra:80%"));
        assertTrue(log, log.contains("main:12%"));

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The service's notification has id 2, and tapping it opens BatteryMonitorActivity.
        Notification n = shadowOf(nm).getNotification(2);
        Intent opened = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(BatteryMonitorActivity.class.getName(), opened.getComponent().getClassName());

        // Stop is recorded as stopService; destroying the service removes the notification.
        op.performClick();
        assertEquals(s(R.string.title_start), op.getText().toString());
        assertEquals(BatteryMonitorService.class.getName(), shadowOf(a).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertEquals(0, shadowOf(nm).size());
        log = new String(Files.readAllBytes(logs[0].toPath()), StandardCharsets.UTF_8);
        // The greedy regex strips everything up to the last separator, so the check passes only
        // when the log's final entry is the Destroy line.
        assertTrue(log.trim().endsWith("BatteryMonitorService Destroy -- " + log.trim().replaceAll("(?s).* -- ", "")));

        // custom interval
        a.findViewById(R.id.rbCustom).performClick();
        // Choosing the custom interval enables the interval field, and its 30 is passed as
        // between.
        assertTrue(a.findViewById(R.id.etBetween).isEnabled());
        ((EditText) a.findViewById(R.id.etBetween)).setText("30");
        op.performClick();
        assertEquals(30, shadowOf(a).getNextStartedService().getIntExtra("between", 0));
    }

    @Test
    public void volumeScreenShowsSixStreamsAndSeekBarSetsOne() {
        Context app = RuntimeEnvironment.getApplication();
        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Stream volumes are set before the screen starts, so the bars must show them at creation.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0);
        am.setStreamVolume(AudioManager.STREAM_ALARM, 2, 0);
        Activity a = Robolectric.buildActivity(VolumActivity.class, new Intent()).setup().get();
        SeekBar music = (SeekBar) a.findViewById(R.id.sb_music);
        assertEquals(4, music.getProgress());
        // Each bar's maximum matches its stream's maximum volume; the loop checks four more bars
        // against their streams.
        assertEquals(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), music.getMax());
        assertEquals(2, ((SeekBar) a.findViewById(R.id.sb_alarm)).getProgress());
        int[] ids = { R.id.sb_voice_call, R.id.sb_systen, R.id.sb_ring, R.id.sb_notification };
        int[] streams = { AudioManager.STREAM_VOICE_CALL, AudioManager.STREAM_SYSTEM, AudioManager.STREAM_RING,
                AudioManager.STREAM_NOTIFICATION };
        for (int i = 0; i < ids.length; i++) {
            assertEquals(am.getStreamVolume(streams[i]), ((SeekBar) a.findViewById(ids[i])).getProgress());
        }
        // Moving the music bar sets the stream right away and shows the new level in a toast.
        music.setProgress(1);
        assertEquals(1, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals("volum:1", toast());
    }

    @Test
    public void lowVoltageAccOpens() {
        Activity a = Robolectric.buildActivity(LowVoltageACCActivity.class, new Intent()).setup().get();
        // The screen only needs to start without finishing itself.
        assertFalse(a.isFinishing());
    }

    /** The microphone: Robolectric's recorder with a level the test sets. */
    @Implements(MediaRecorder.class)
    public static class MicShadow extends ShadowMediaRecorder {
        /**
         * Amplitude returned to the recorder; the test writes it, and the screen's poller reads it
         * on another thread, hence volatile.
         */
        static volatile int level;
        /**
         * The recorder that was polled most recently, so the test can check its output path and
         * state; it stays null while nothing polls.
         */
        static volatile MicShadow last;

        @Implementation
        protected int getMaxAmplitude() {
            // Recording this first means any poll, whatever the level, marks the recorder as used.
            last = this;
            return level;
        }
    }

    private static void touch(Activity a, int action, float x, float y) {
        // Down time, event time and meta state are 0; the looper is idled afterwards so handlers
        // the touch posts run before the next check.
        a.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper's clock on until the level icon shows amp. */
    private static void waitForIcon(final ImageView icon, final int amp) throws Exception {
        // Up to 300 rounds, each moving the looper clock 100 ms, until the icon's drawable comes
        // from the expected resource.
        for (int i = 0; i < 300 && shadowOf(icon.getDrawable()).getCreatedFromResId() != amp; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        // Repeats the check after the loop, so a timeout fails here with both resource ids shown.
        assertEquals(amp, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    @Config(shadows = MicShadow.class)
    public void analogCallRecordsWhileHeldPlaysBackOnReleaseAndCancelDiscards() throws Exception {
        final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
        // Every MediaPlayer created is collected, so the test can count playbacks.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        final File voice = new File(AppConfig.handsetDir + "voice_tmp");
        // Registers a 200 ms clip with no preparation delay for the recording path, so playing it
        // back succeeds in the shadow player.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(200, 0));
        final Activity a = Robolectric.buildActivity(AnalogCallActivity.class, new Intent()).setup().get();
        TextView button = (TextView) a.findViewById(R.id.btnRecord);
        final View popup = a.findViewById(R.id.rcChat_popup);
        ImageView icon = (ImageView) a.findViewById(R.id.volume);
        // The touch point is 20 pixels right of and below the button's top-left corner in window
        // coordinates.
        int[] at = new int[2];
        button.getLocationInWindow(at);
        float x = at[0] + 20, y = at[1] + 20;

        // Amplitude 5400 shows the amp2 icon, and 32767 shows amp7.
        MicShadow.level = 5400;
        touch(a, MotionEvent.ACTION_DOWN, x, y);
        assertEquals(s(R.string.title_analog_call_touch_off), button.getText().toString());
        assertEquals(View.VISIBLE, popup.getVisibility());
        waitForIcon(icon, R.drawable.amp2);
        MicShadow.level = 32767;
        waitForIcon(icon, R.drawable.amp7);
        // The recorder writes to voice_tmp and is in the recording state while the button is held.
        assertEquals(voice.getAbsolutePath(), MicShadow.last.getOutputPath());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, MicShadow.last.getState());
        // The button stays held for one second of both real and looper time before it is released.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // The shadow recorder writes no file, so one byte is put at the output path to stand for
        // the recording.
        voice.getParentFile().mkdirs();
        Files.write(voice.toPath(), new byte[] { 1 }); // what the microphone recorded
        touch(a, MotionEvent.ACTION_UP, x, y);
        assertEquals(s(R.string.title_analog_call_touch_on), button.getText().toString());
        // After release the recording is played and then removed; the test waits until the file is
        // gone and the popup has closed.
        waitFor(() -> !voice.exists() && popup.getVisibility() == View.GONE);
        // Exactly one player was created with the recording as its source, and the recorder has
        // been released.
        assertEquals(1, players.size());
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, MicShadow.last.getState());
        assertEquals(DataSource.toDataSource(voice.getAbsolutePath()), shadowOf(players.get(0)).getDataSource());

        // slide up onto the cancel area and release there: discarded, nothing played
        touch(a, MotionEvent.ACTION_DOWN, x, y);
        // A second hold; moving to 5 pixels above the button shows the cancel area.
        waitForIcon(icon, R.drawable.amp7);
        View cancel = a.findViewById(R.id.del_re);
        touch(a, MotionEvent.ACTION_MOVE, x, at[1] - 5);
        assertEquals(View.VISIBLE, cancel.getVisibility());
        cancel.getLocationInWindow(at);
        // A file is written again so that its deletion on cancel can be seen.
        Files.write(voice.toPath(), new byte[] { 1 });
        // Releasing over the centre of the cancel area closes the popup and deletes the file.
        touch(a, MotionEvent.ACTION_UP, at[0] + cancel.getWidth() / 2f, at[1] + cancel.getHeight() / 2f);
        assertEquals(View.GONE, popup.getVisibility());
        assertFalse(voice.exists());
        // After a short wait still only one player exists, so the cancelled recording was not
        // played.
        Thread.sleep(50);
        assertEquals(1, players.size());

        // a quick tap, released before the recorder has started, still stops it
        MicShadow.last = null;
        // Down and up with no time between them: the label returns right away.
        touch(a, MotionEvent.ACTION_DOWN, x, y);
        touch(a, MotionEvent.ACTION_UP, x, y);
        assertEquals(s(R.string.title_analog_call_touch_on), button.getText().toString());
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // After 200 ms real and 1 s of looper time, no recorder has been polled, because last was
        // cleared before the tap.
        assertNull(MicShadow.last);
    }
}
