/*
 * Drives the barcode scanner's LED on three hardware families, picked by the model string read
 * once when the class loads. One family goes through native DeviceAPI calls and tracks on/off with
 * the power flag kept by Device. A second family is switched by sending broadcast intents with a 0
 * or 255 value, and one model writes "1" or "0" to a sysfs brightness file. init() must run first:
 * it creates the Timer that blink() uses to schedule an OffTask, which later calls off() on the
 * singleton. free() drops the timer and turns the light off.
 */
package com.rscja.deviceapi;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

public class ScanerLedLight extends Device {
    private static boolean DEBUG = false;
    private static final String TAG = "ScanerLedLight";

    /**
     * Static and set at class load, so it is shared by every instance, and a throttled blink in
     * the first opentime+closetime ms after load returns without lighting.
     */
    private static long lastTime = System.currentTimeMillis();
    private static ScanerLedLight single;
    /**
     * Read once, so every platform check in this class sees the same model for the life of the
     * process.
     */
    private static String curModel = DeviceConfiguration.getModel();
    /**
     * Non-null only between init() and free() on a supported model; while it is null, blink()
     * lights the LED but schedules no OffTask, so the LED stays on until off() is called.
     */
    private Timer mTimer = null;

    final String C66LEDPath = "/sys/class/leds/gpio44-led/brightness";

    public ScanerLedLight() {

    }

    public static synchronized ScanerLedLight getInstance() {
        if (single == null) {
            synchronized (ScanerLedLight.class) {
                if (single == null) {
                    single = new ScanerLedLight();
                }
            }
        }
        return single;
    }

    /**
     * True for the models whose LED is driven by broadcast intents in ScanLED().
     */
    private boolean isMTK() {
        return (DeviceConfiguration.C6000_6735.equals(curModel) || DeviceConfiguration.H100_6735.equals(curModel)
                || DeviceConfiguration.C70_6735.equals(curModel) || DeviceConfiguration.C72_6735.equals(curModel)
                || DeviceConfiguration.C70_6763.equals(curModel) || DeviceConfiguration.C71_6763.equals(curModel) || DeviceConfiguration.C72_6763.equals(curModel));
    }

    /**
     * True for the models whose LED goes through DeviceAPI ScanerLed_* calls guarded by the power
     * flag.
     */
    private boolean isQualcomm() {
        return (DeviceConfiguration.C6000_8909.equals(curModel) || "H100_8953".equals(curModel)
                || "P80_8953".equals(curModel) || "C66_8953".equals(curModel));
    }

    /**
     * Each platform check is independent, so a model matching none of them gets no timer and no
     * native init.
     */
    public synchronized void init() {
        Log.d(TAG, "init()  Model=" + curModel);
        if (isQualcomm()) {
            DeviceAPI.getInstance().ScanerLed_Init(curModel);
            mTimer = new Timer();
        }
        if (isMTK()) {
            mTimer = new Timer();
        }
        if ("C66_SMD450".equals(curModel)) {
            mTimer = new Timer();
        }
    }

    /**
     * On the native platform, setPowerOn(false) clears the flag, so a later On() after init()
     * calls ScanerLed_On again instead of being skipped.
     */
    public synchronized void free() {
        if (isQualcomm()) {
            DeviceAPI.getInstance().ScanerLed_Free(curModel);
            setPowerOn(false);
            mTimer = null;
        }
        if (isMTK()) {
            mTimer = null;
        }
        if ("C66_SMD450".equals(curModel)) {
            mTimer = null;
            C66_SMD450_90_LEDSwitch(false);
        }
    }

    /**
     * Returns true only when the value was written and flushed; a missing path,
     * FileNotFoundException or IOException all end in false, and the stream is closed in every
     * case.
     */
    private boolean C66_SMD450_90_LEDSwitch(boolean isOpen) {
        if (DEBUG) Log.d(TAG, "C66_SMD450_90_LEDSwitch begin  isOpen=" + isOpen);
        File file = new File(C66LEDPath);
        if (!file.exists()) {
            Log.e(TAG, "路径不存在：" + C66LEDPath);
            return false;
        }

        String value = isOpen ? "1" : "0";
        OutputStream fileOut = null;
        try {
            fileOut = new FileOutputStream(file);
            fileOut.write(value.getBytes());
            fileOut.flush();
            if (DEBUG) Log.d(TAG, "C66_SMD450_90_LEDSwitch ok");
            return true;
        } catch (FileNotFoundException e) {
            Log.e(TAG, "FileNotFoundException e =" + e.toString());
        } catch (IOException e) {
            Log.e(TAG, "IOException e =" + e.toString());
            return false;
        } finally {
            try {
                if (fileOut != null) {
                    fileOut.close();
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return false;
    }


    /**
     * Sends nothing when context is null or the model is not an intent-driven one, so callers on
     * other platforms can pass null.
     */
    private void ScanLED(boolean b, Context context) {
        if (isMTK() && context != null) {
            Intent statuschanged = new Intent("com.chengwei.scanled.statuschanged");
            statuschanged.putExtra("value", b ? 255 : 0);
            context.sendBroadcast(statuschanged);
        }
    }

    /**
     * The power-flag check makes repeated On() calls on the native platform issue ScanerLed_On
     * only once until off() clears the flag.
     */
    public synchronized void On(Context context) {
        if (DEBUG) Log.d(TAG, "On()");
        if (isQualcomm()) {
            if (!isPowerOn()) {
                if (DEBUG) Log.d(TAG, "--------On()------------");
                DeviceAPI.getInstance().ScanerLed_On(curModel);
                setPowerOn(true);
            }
        }
        if (isMTK()) ScanLED(true, context);
        if (DEBUG) Log.d(TAG, "curModel =" + curModel);
        if ("C66_SMD450".equals(curModel)) {
            if (DEBUG) Log.d(TAG, "android 90扫描灯");
            C66_SMD450_90_LEDSwitch(true);
        } else {
            if (DEBUG) Log.d(TAG, "未知");
        }
    }

    /**
     * Mirrors On(): the native off call runs only while the flag says the light is on.
     */
    public synchronized void off(Context context) {
        if (isQualcomm()) {
            if (isPowerOn()) {
                if (DEBUG) Log.d(TAG, "--------off()------------");
                DeviceAPI.getInstance().ScanerLed_Off(curModel);
                setPowerOn(false);
            }
        }
        if (isMTK()) ScanLED(false, context);
        if ("C66_SMD450".equals(curModel)) {
            C66_SMD450_90_LEDSwitch(false);
        }
    }

    /**
     * Not throttled by lastTime; each call that passes the power check schedules its own OffTask
     * 500 ms later.
     */
    public synchronized void blink(Context context) {
        // While the native-platform light is already on, the call does nothing, so no second
        // OffTask is queued.
        if (isQualcomm() && isPowerOn()) return;

        On(context);
        if (mTimer != null) mTimer.schedule(new OffTask(context), 500);

    }

    /**
     * Example: opentime 30 and closetime 100 give 50 and 100 after clamping, so a call less than
     * 150 ms after the previous lit blink is dropped.
     */
    public synchronized void blink(Context context, int opentime, int closetime) {
        if (isQualcomm() && isPowerOn()) return;

        if (closetime < 50) closetime = 50;
        if (opentime < 50) opentime = 50;

        // lastTime is updated only when a blink actually lights, so dropped calls do not push the
        // window forward.
        if (System.currentTimeMillis() - lastTime < opentime + closetime) return;
        getInstance().On(context);
        lastTime = System.currentTimeMillis();
        if (mTimer != null) mTimer.schedule(new OffTask(context), opentime);
    }

    /**
     * One-shot task run on the Timer thread; it turns the light off through the singleton with the
     * context captured at scheduling time.
     */
    private class OffTask extends TimerTask {
        Context context;

        public OffTask(Context context) {
            super();
            this.context = context;
        }

        @Override
        public void run() {
            if (DEBUG) Log.d(TAG, "OffTask off");
            getInstance().off(context);
            // Cancelling a task that has already started running only stops future runs, so it has
            // no effect on this single-shot schedule.
            cancel();
        }

    }

    /**
     * Has an effect only on the intent-driven models with a non-null context; it sends 255 on a
     * separate action from the scan LED and is not synchronized.
     */
    public void openAuxiliaryLight(Context context) {
        if (isMTK()) {
            if (DEBUG) Log.d(TAG, "scanAuxiliaryLight begin");
            if (context != null) {
                Intent statuschanged = new Intent("com.chengwei.pupilled.statuschanged");
                statuschanged.putExtra("value", 255);
                context.sendBroadcast(statuschanged);
            }
        }
    }

    /**
     * Same broadcast as openAuxiliaryLight() but with value 0.
     */
    public void closeAuxiliaryLight(Context context) {
        if (isMTK()) {
            if (DEBUG) Log.d(TAG, "scanAuxiliaryLight begin");
            if (context != null) {
                Intent statuschanged = new Intent("com.chengwei.pupilled.statuschanged");
                statuschanged.putExtra("value", 0);
                context.sendBroadcast(statuschanged);
            }
        }
    }
}
