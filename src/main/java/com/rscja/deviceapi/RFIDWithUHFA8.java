/*
 * Extends the UART UHF reader with antenna selection and LED and buzzer feedback. init opens the
 * connection, lights the sniff LED and, on the A8_8909 model, sets one LED per antenna to match
 * the enabled-antenna mask read from the device. successNotify drives a background NotifyThread
 * that pulses the buzzer and scan LED, and blink and the thread share the notifyTime, interval and
 * isRun fields. free stops that thread and switches the LEDs off before the inherited free
 * releases the reader.
 */
package com.rscja.deviceapi;

import android.util.Log;

public class RFIDWithUHFA8 extends RFIDWithUHFUART {
    private String TAG = "DeviceAPI_RFIDWithUHFA8";
    private static RFIDWithUHFA8 single = null;
    private final int ON = 1;//开
    private final int OFF = 0;
    /**
     * These are codes passed to UHFLedOnOff. Antennas use 1 to 8, while these three select the
     * scan LED, buzzer and sniff LED.
     */
    private final int LED_SCAN = 101;
    private final int BUZZER = 102;
    private final int SNIFF = 103;

    /**
     * Created on the first blink and discarded by freeSuccessNotify. isRun is the loop flag it
     * shares with blink.
     */
    private NotifyThread notifyThread = null;
    private boolean isRun = false;

    public static synchronized RFIDWithUHFA8 getInstance_2() {
        if (single == null) {
            synchronized (RFIDWithUHFA8.class) {
                if (single == null) {
                    single = new RFIDWithUHFA8();
                }
            }
        }
        return single;
    }

    /**
     * 单例模式开放接口
     */
    public static RFIDWithUHFUART getInstance() {
        // Returns the same instance as getInstance_2, typed as the parent class.
        return getInstance_2();
    }

    protected RFIDWithUHFA8() {


    }


    @Override
    public synchronized boolean init() {
        int rst = getDeviceAPI().UHFInit(config.getDeviceName());

        if (rst > -1) {
            // Success needs both results above -1. A failed UART connection returns false without
            // logging and without lighting any LED.
            rst = getDeviceAPI().UHFOpenAndConnect(config.getUart());
            Log.i(TAG, "init() Uart = " + config.getUart());
            if (rst > -1) {
                initLed();
                setPowerOn(true);
                return true;
            }
        } else {
            Log.e(TAG, "init() err UHFInit result:" + rst);
        }
        return false;
    }

    @Override
    public synchronized boolean free() {
        // The notify thread and LEDs are stopped first, while the connection inherited from the
        // parent is still open.
        freeSuccessNotify();
        return super.free();
    }

    private void initLed() {
        sniffLed(true);
        // The sniff LED is lit on every model, but the antenna LEDs are set only on A8_8909.
        if (!DeviceConfiguration.getModel().equals(DeviceConfiguration.A8_8909)) {
            return;
        }
        int[] ant = getANT();
        if (ant == null) {
            return;
        }
        for (int i = 0; i < ant.length; i++) {
            if (ant[i] == 1) {
                antLedSwitch((i + 1), true);
            } else {
                antLedSwitch((i + 1), false);
            }
        }
    }

    public synchronized int[] getANT() {
        char[] rst = DeviceAPI.getInstance().UHFGetANT();
        if (rst[0] != 0) {
            Log.i(TAG, "getANT() err:" + rst[0]);
            return null;
        }
        // rst[1] is the high byte and rst[2] the low byte of the mask, but only bits 0 to 7 are
        // expanded. Example: rst[1]=0 and rst[2]=0x05 give ant=5 and antArray {1,0,1,0,0,0,0,0}.
        int ant = ((rst[1] & 0xff) << 8) | (rst[2] & 0xff);
        int[] antArray = new int[]{
                ant & 0x01,
                (ant & 0x02) > 0 ? 1 : 0,
                (ant & 0x04) > 0 ? 1 : 0,
                (ant & 0x08) > 0 ? 1 : 0,
                (ant & 0x10) > 0 ? 1 : 0,
                (ant & 0x20) > 0 ? 1 : 0,
                (ant & 0x40) > 0 ? 1 : 0,
                (ant & 0x80) > 0 ? 1 : 0
        };


        String antArrayStr = "antArray[0]=" + antArray[0] +
                ",antArray[1]=" + antArray[1] +
                ",antArray[2]=" + antArray[2] +
                ",antArray[3]=" + antArray[3] +
                ",antArray[4]=" + antArray[4] +
                ",antArray[5]=" + antArray[5] +
                ",antArray[6]=" + antArray[6] +
                ",antArray[7]=" + antArray[7];

        Log.i(TAG, "getANT() ant=" + ant + "  ," + antArrayStr);

        return antArray;
    }

    public synchronized boolean setANT(int[] antArray) {
        if (antArray == null || antArray.length == 0) {
            return false;
        }

        int temp = 0;
        // At most 16 entries are folded into the 16-bit mask. An entry i equal to 1 sets bit i,
        // and any other value leaves it clear.
        int connetSum = antArray.length > 16 ? 16 : antArray.length;
        for (int i = 0; i < connetSum; i++) {
            if (antArray[i] == 1) {
                if (i == 0) {
                    temp |= 1;
                } else if (i == 1) {
                    temp |= 1 << 1;
                } else {
                    temp |= 1 << i;
                }
            }
        }
        Log.i(TAG, "SetANT() temp=" + temp);
        char[] ant = new char[2];
        // Example: {1,0,1} gives temp=5, sent as ant[0]=0 and ant[1]=5, high byte first, the same
        // order getANT reads.
        ant[0] = (char) ((temp >> 8) & 0xff);
        ant[1] = (char) (temp & 0xff);
        int rst = DeviceAPI.getInstance().UHFSetANT(1, ant);
        if (rst == 0) {
            // The LEDs follow the whole array only after the device accepts the mask, and
            // antLedSwitch skips entries past the eighth.
            for (int i = 0; i < antArray.length; i++) {

                antLedSwitch(i + 1, antArray[i] == 1);

            }
            return true;
        }
        return false;
    }

    private void antLedSwitch(int ant, boolean isOn) {
        Log.i(TAG, "SetANT() ant=" + ant + ",isOn=" + isOn + "  " + config.getDeviceName());

        // Only antennas 1 to 8 have LEDs, so other numbers are ignored.
        if (ant < 1 || ant > 8) {
            return;
        }

        DeviceAPI.getInstance().UHFLedOnOff(config.getDeviceName(), ant, isOn ? 1 : 0);
    }

    private void openSuccessNotify() {
        Log.d(TAG, "--openSuccessNotify--");
        DeviceAPI.getInstance().UHFLedOnOff(config.getDeviceName(), BUZZER, 1);
        DeviceAPI.getInstance().UHFLedOnOff(config.getDeviceName(), LED_SCAN, 1);
    }

    private void closeSuccessNotify() {
        Log.d(TAG, "--closeSuccessNotify--");
        DeviceAPI.getInstance().UHFLedOnOff(config.getDeviceName(), BUZZER, 0);
        DeviceAPI.getInstance().UHFLedOnOff(config.getDeviceName(), LED_SCAN, 0);
    }

    private void sniffLed(boolean isOn) {
        Log.d(TAG, "--sniffLed--");
        if (isOn) {
            DeviceAPI.getInstance().UHFLedOnOff(config.getDeviceName(), SNIFF, 1);
        } else {
            DeviceAPI.getInstance().UHFLedOnOff(config.getDeviceName(), SNIFF, 0);
        }
    }

    private void freeSuccessNotify() {
        // On other models blink never starts the notify thread, so there is nothing to stop.
        if (!DeviceConfiguration.getModel().equals(DeviceConfiguration.A8_8909)) {
            return;
        }

        if (notifyThread != null) {
            notifyThread.stopThread();
            notifyThread = null;
        }

        sniffLed(false);
        closeSuccessNotify();

        // All eight antenna LEDs are switched off, whatever the current antenna mask.
        for (int i = 1; i <= 8; i++) {
            antLedSwitch(i, false);
        }
    }

    private void blink(int notifyTime, int interval) {
        if (!DeviceConfiguration.getModel().equals(DeviceConfiguration.A8_8909)) {
            return;
        }

        // Both times are clamped to at least 20 ms. They are then stored in the fields the running
        // thread reads on its next pass.
        if (interval < 20) {
            interval = 20;
        }

        if (notifyTime < 20) {
            notifyTime = 20;
        }

        this.notifyTime = notifyTime;
        this.interval = interval;

        Log.d(TAG, "blink  notifyTime=" + notifyTime + "  interval=" + interval);

        if (notifyThread == null) {
            Log.d(TAG, "--notifyThread.start()----");
            // isRun must be true before start, or run would exit at once. The thread is created
            // only once, and later calls just flag another pulse.
            isRun = true;
            notifyThread = new NotifyThread();
            notifyThread.start();
        }

        notifyThread.activatorNotify();
    }

    private class NotifyThread extends Thread {
        private long endtime = 0;
        private Object object = new Object();
        private boolean isPlay = false;
        private volatile boolean stopped = false;

        public void activatorNotify() {
            isPlay = true;
        }

        @Override
        public void run() {
            while (isRun && !stopped) {
                try {

                    // A pulse plays only when one is requested and at least interval ms have
                    // passed since the previous pulse ended. Example: successNotify passes 100 and
                    // 20, so the buzzer and scan LED stay on for 100 ms and the next pulse can
                    // start 20 ms after they go off. A request made during the sleep is cleared
                    // when isPlay is reset below.
                    if (isPlay && (System.currentTimeMillis() - endtime) >= interval) {
                        openSuccessNotify();
                        Thread.sleep(notifyTime);
                        closeSuccessNotify();
                        endtime = System.currentTimeMillis();
                        isPlay = false;
                    }
                    synchronized (object) {
                        // The 10 ms wait sets how often the flags are polled, and the notifyAll in
                        // stopThread ends the wait early.
                        object.wait(10);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        public void stopThread() {
            isPlay = false;
            // Clearing isRun also ends the loop, and blink sets it again before starting a fresh
            // thread.
            stopped = true;
            isRun = false;
            synchronized (object) {
                object.notifyAll();
            }
        }
    }


    /**
     * Requests one 100 ms pulse with at least 20 ms after the previous one. It does nothing on
     * models other than A8_8909.
     */
    public void successNotify() {
        int notifyTime = 100; //驱动的时间, ms
        int interval = 20;// 驱动的间隔
        blink(notifyTime, interval);
    }

    /**
     * Defaults that blink overwrites before the thread is first started.
     */
    private int notifyTime = 50;
    private int interval = 50;

}
