/*
 * Wraps a UHF reader behind one lazily created instance and forwards each call to the shared
 * DeviceAPI object returned by getDeviceAPI. init must run before the other calls: it initialises
 * the device named by the configuration, opens the UART connection and marks power on. free closes
 * that connection, releases the device and marks power off. Most methods return the device status
 * or raw response unchanged. getRTC and requestRandom also strip a leading status byte and return
 * -1 or null when that byte is non-zero.
 */
package com.rscja.deviceapi;

import android.util.Log;

import com.rscja.utility.HexUtils;

public class RFIDWithUHF706 extends Device {
    private static final String TAG = "RFIDWithUHF706";
    /**
     * Supplies the device name and UART that init and free pass to the device.
     */
    protected DeviceConfiguration config = DeviceConfiguration.builderUHFConfiguration();
    private static RFIDWithUHF706 single = null;

    private RFIDWithUHF706() {
    }

    /**
     * The method is synchronized, so concurrent first calls still create only one instance, and
     * every later call returns that same object.
     */
    public static synchronized RFIDWithUHF706 getInstance() {
        if (single == null) {
            synchronized (RFIDWithUHF706.class) {
                if (single == null) {
                    single = new RFIDWithUHF706();
                }
            }
        }
        return single;
    }

    public int Auth_CertificationChain(byte type, byte bno, int len, byte[] data) {
        return getDeviceAPI().Auth_CertificationChain(type, bno, len, data);
    }

    public int EventReport() {
        return getDeviceAPI().EventReport();
    }

    public int SetInventorySper(int type) {
        return getDeviceAPI().SetInventorySper(type);
    }

    public int SetTestMode() {
        return getDeviceAPI().SetTestMode();
    }

    public byte[] TransBuf(byte Para, byte[] data) {
        // The length argument is taken from data, so data must not be null.
        return getDeviceAPI().TransBuf(Para, data.length, data);
    }

    public byte[] TransData(byte[] data, int nPlus, byte transType) {
        return getDeviceAPI().TransData(data, nPlus, transType);
    }

    public synchronized boolean free() {
        // The connection is closed before the device is released. The power flag is cleared only
        // when UHFFree returns 0; otherwise false is returned and the flag stays set.
        getDeviceAPI().UHF706_CloseAndDisconnect();
        int rst = getDeviceAPI().UHFFree(config.getDeviceName());
        if (rst == 0) {
            setPowerOn(false);
            return true;
        }
        Log.e(TAG, "free() err UHFFree result:" + rst);
        return false;
    }

    public byte[] getAccess() {
        return getDeviceAPI().Config_GetAccess();
    }

    /**
     * Every public method reaches the hardware through this accessor, so overriding it redirects
     * all calls.
     */
    protected DeviceAPI getDeviceAPI() {
        return DeviceAPI.getInstance();
    }

    public byte[] getPara(int paraID) {
        return getDeviceAPI().Config_GetPara(paraID);
    }

    public long getRTC() {
        byte[] rst = getDeviceAPI().Config_ReadRTC();
        // rst[0] is a status byte, and any non-zero value makes the method return -1.
        if (rst[0] != 0) {
            Log.e(TAG, "getRTC() err result[0]:" + rst[0]);
            return -1;
        }

        // bytes 1..8 of the response hold the time in reverse order
        byte[] time = new byte[8];
        for (int i = 0; i < 8; i++) {
            // Example: time[0] receives rst[8] and time[7] receives rst[1].
            time[i] = rst[8 - i];
        }
        long l = HexUtils.bytesToLong(time);
        return l;
    }

    public synchronized boolean init() {
        int rst = getDeviceAPI().UHFInit(config.getDeviceName());
        // Both steps treat any result above -1 as success. Power is set on only when UHFInit and
        // the UART connection both succeed.
        if (rst > -1) {
            rst = getDeviceAPI().UHF706_OpenAndConnect(config.getUart());
            if (rst > -1) {
                setPowerOn(true);
                return true;
            }
            Log.e(TAG, "init() err UHF706_OpenAndConnect result:" + rst);
            return false;
        }
        Log.e(TAG, "init() err UHFInit result:" + rst);
        return false;
    }

    public byte[] readInfo() {
        return getDeviceAPI().Update_ReadInfo();
    }

    public byte[] requestRandom() {
        byte[] rst = getDeviceAPI().Auth_RequestRandom();
        // The response is a status byte followed by 8 random bytes. On status 0 those 8 bytes are
        // copied out; otherwise null is returned.
        if (rst[0] == 0) {
            byte[] key = new byte[8];
            for (int i = 0; i < 8; i++) {
                key[i] = rst[i + 1];
            }
            return key;
        }
        Log.e(TAG, "requestRandom() result = " + rst[0]);
        return null;
    }

    public int requsetReadPart(byte parity, byte bno, byte block, byte ptr, byte len, byte subType) {
        return getDeviceAPI().Requset_ReadPart(parity, bno, block, ptr, len, subType);
    }

    public int requsetWritePart(byte[] passwd, byte ptr, byte bno, byte[] data) {
        return getDeviceAPI().Requset_WritePart(passwd, ptr, bno, (byte) data.length, data);
    }

    public int sendActiveFile(byte type, byte[] sm2P, byte[] sm2R, byte[] sm2H) {
        return getDeviceAPI().Auth_ActiveFile(type, sm2P, sm2R, sm2H);
    }

    public int sendAuthData(byte[] key, byte[] bno, byte[] district, byte[] addr, byte[] sub, byte[] data) {
        return getDeviceAPI().Auth_SendData(key, bno, district, addr, sub, data.length, data);
    }

    public byte[] sendUserInfo(byte[] username, byte[] sur1, byte[] sur2, byte[] gender, byte[] bdate, byte[] ndate, byte[] adate, byte[] sn, byte[] addr, byte[] org, byte[] ce, byte[] cert) {
        return getDeviceAPI().Auth_UserInfo(username, sur1, sur2, gender, bdate, ndate, adate, sn, addr, org, ce, cert);
    }

    public int setFrequency(int freq) {
        return getDeviceAPI().SetInventoryFixed(freq);
    }

    public int setPara(int paraID, byte[] value) {
        // value.length is narrowed to one byte, so only its low 8 bits reach the device.
        return getDeviceAPI().Config_SetPara(paraID, (byte) value.length, value);
    }

    public int setPower(byte[] power) {
        // Arrays shorter than 2 bytes are rejected with -2 without touching the device.
        if (power.length < 2) {
            return -2;
        }
        return getDeviceAPI().SetConfig(power);
    }

    public int setRTC(long time) {
        // The bytes from HexUtils.longToBytes are passed on as they are, without the byte reversal
        // that getRTC applies on read.
        byte[] times = HexUtils.longToBytes(time);
        return getDeviceAPI().Config_SetRTC(times);
    }

    public int setWorkMode(int mode, byte[] workPara) {
        return getDeviceAPI().Config_SetWorkMode((byte) mode, workPara);
    }

    public int writeSpecialPart(byte[] data) {
        return getDeviceAPI().Request_WriteSpecialPart(data.length, data);
    }
}
