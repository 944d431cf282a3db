/*
 * Drives a USB bulk device through Android's USB host API and sends commands to it. openPort uses
 * the context and UsbManager stored by init, claims interface 0 of the given device, picks its IN
 * and OUT endpoints and starts a reader thread. That thread bulk-reads the IN endpoint, scans each
 * chunk for a key frame whose key code is posted to the main-thread callback, and pushes every
 * byte into a bounded queue. sendAndReceive(bytes, isSingle) writes one zero-padded packet, then
 * drains that queue up to a CR LF pair or a 500 ms timeout. closeport, called directly or on a
 * detach broadcast, stops the thread and releases the interface.
 */
package com.rscja.deviceapi.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.rscja.utility.HexUtils;
import com.rscja.deviceapi.interfaces.KeyEventCallback;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

public class USBUtil {
    /**
     * Timeout in milliseconds for the OUT bulk transfer in send and for waiting on a reply in
     * getQueueData.
     */
    private final int timeOut = 500;
    private Context context;
    private KeyEventCallback keyEventCallback = null;
    private PendingIntent mPermissionIntent;
    private UsbReceiver usbReceiver = null;
    private String TAG = "DeviceAPI_USBUtil";
    private UsbManager usbManager;
    private UsbDeviceConnection usbConnection;
    private UsbInterface usbInterface;
    private UsbEndpoint usbEndpointIn;
    private UsbEndpoint usbEndpointOut;
    /**
     * Loop condition for the reader thread and for getQueueData; once it is cleared, getQueueData
     * returns null on its next pass.
     */
    private boolean isRuning = false;
    private ReceiverData receiverDataThread = null;
    /**
     * Always true here, so openPort always starts the reader thread and the asynchronous reply
     * path in sendAndReceive(bytes, isSingle) is the one that carries data.
     */
    private final boolean isPassive = true;
    private final boolean isDebug = false;
    //按键
    private final int MSG_KEYDOWN = 0;
    private UsbDevice currDevice = null;
    /**
     * Bound to the main looper, so keyEventCallback.onKeyDown always runs on the main thread. arg1
     * is the key byte, either 0x01 or 0x02.
     */
    Handler hand = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Only MSG_KEYDOWN messages are sent, from getKeyData; a callback set after the
            // message was queued still receives it, since the field is read at delivery time.
            if (msg.what == MSG_KEYDOWN) {
                log("getKeyData 按下按键：keycode=" + msg.arg1);
                if (keyEventCallback != null) {
                    keyEventCallback.onKeyDown(msg.arg1);
                }
            }
        }
    };

    /**
     * 获得接收的数据
     */
    private LinkedBlockingQueue<Byte> queueReceive = new LinkedBlockingQueue<Byte>(10240);
    private boolean isComplete = false;
    /**
     * Last byte taken from the queue by getQueueData; it persists across calls, so a CR that ended
     * one call's consumption followed by an LF at the start of the next call completes a frame,
     * and only cleanCache resets it.
     */
    private byte lastByte = 0x00;
    /**
     * Holds the bytes of the reply currently being assembled; it is cleared at the start of every
     * getQueueData call.
     */
    private ArrayList<Byte> tempData = new ArrayList<>();

    public USBUtil() {

    }

    /**
     * Polls the queue every 1 ms and returns all bytes taken since the call began, through the
     * first CR LF pair. It returns null if outTime milliseconds pass without that pair, or if the
     * reader has been stopped. Bytes left in the queue after the returned pair remain for the next
     * call.
     */
    private byte[] getQueueData(int outTime) {
        long startTime = System.currentTimeMillis();
        tempData.clear();
        while (this.isRuning) {
            while (!queueReceive.isEmpty()) {
                byte temp = queueReceive.poll();
                tempData.add(temp);
                if (lastByte == 0x0D && temp == 0x0A) {
                    byte[] array = new byte[tempData.size()];
                    for (int i = 0; i < tempData.size(); i++) {
                        array[i] = tempData.get(i);
                    }
                    return array;
                }
                lastByte = temp;
                // The time check inside the drain loop stops a continuous byte stream without CR
                // LF from holding the call past its timeout.
                if (System.currentTimeMillis() - startTime > outTime) {
                    break;
                }
            }

            if (System.currentTimeMillis() - startTime > outTime) {
                return null;
            }
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * 设置数据到队列
     *
     * @param data
     */
    private void setQueueData(byte[] data) {
        // The queue holds at most 10240 bytes; add throws when it is full. The whole queue is then
        // dropped along with the byte that failed, and the rest of this chunk is queued from
        // empty.
        for (int i = 0; i < data.length; i++) {
            try {
                queueReceive.add(data[i]);
            } catch (IllegalStateException ex) {
                logE("数据满了发生异常,清空列表数据. setQueueData ex=" + ex.toString());
                queueReceive.clear();
            }
        }
    }

    /**
     * Discards queued and partly assembled reply bytes so the next getQueueData call only sees
     * data that arrives afterwards.
     */
    void cleanCache() {
        log("cleanCache()");
        tempData.clear();
        queueReceive.clear();
        lastByte = 0x00;
    }


    private void startReceiverThread() {
        log("startReceiverThread receiverDataThread=" + receiverDataThread);
        // Guarded so repeated openPort calls never start a second reader. The cache is cleared
        // before the flag is raised so the new thread starts from an empty queue.
        if (receiverDataThread == null) {
            cleanCache();
            isRuning = true;
            receiverDataThread = new ReceiverData();
            receiverDataThread.start();
        }
    }

    /**
     * The flag is cleared before interrupting. A thread blocked in its 200 ms bulk read or in its
     * 2 ms sleep then sees the flag false on its next loop check and exits. An
     * InterruptedException is caught by the generic catch.
     */
    private void stopReceiverThread() {
        isRuning = false;
        if (receiverDataThread != null) {
            receiverDataThread.interrupt();
            receiverDataThread = null;
        }
    }

    class ReceiverData extends Thread {
        @Override
        public void run() {
            // The buffer is sized once, from the IN endpoint's max packet size, when the thread
            // starts. That size is non-zero only because openPort assigns the endpoints before
            // starting the thread.
            final byte[] bytes = new byte[getInputMax()];
            while (isRuning) {
                try {
                    // closeport nulls the IN endpoint, which also ends this loop through the break
                    // below.
                    if (usbEndpointIn != null) {
                        Arrays.fill(bytes, (byte) 0x00); //对数组进行填充

                        // Blocks for up to 200 ms. It returns the number of bytes read or a
                        // negative value, so only a positive result is copied out and processed.
                        int ret = usbConnection.bulkTransfer(usbEndpointIn, bytes, bytes.length, 200); //在超时之前，从接口读取数据
                        if (ret > 0) {
                            byte[] newbytes = Arrays.copyOfRange(bytes, 0, ret); //复制数组
                            log(newbytes);
                            getKeyData(newbytes);
                            if (isPassive)
                                setQueueData(newbytes);
                        }
                        Thread.sleep(2);
                    } else {
                        log("ReceiverData == null");
                        break;
                    }

                } catch (Exception ex) {
                    logE("ReceiverData == ex=" + ex.toString());
                }
            }
        }
    }

    /**
     * Matches one key frame within a single chunk: C8 8C or A5 5A, then 00 09 E6, a key byte of 01
     * or 02, a check byte, then 0D 0A. The state is local, so a frame split across two reads is
     * not detected. Only the first complete frame in a chunk is reported.
     */
    private void getKeyData(byte[] data) {
        if (data == null) {
            return;
        }

        byte lastByte = 0x00;
        int sta = 0;
        // 校验值在每帧的校验字节处重新计算
        int dataverify = 0x00;

        out:
        for (int i = 0; i < data.length; i++) {
            switch (sta) {
                case 0:
                    if ((data[i] & 0xFF) == 0xC8) {
                        sta = 1;
                    } else if ((data[i] & 0xFF) == 0xA5) {
                        sta = 11;
                    } else {
                        sta = 0;
                    }
                    break;
                case 1:
                    if ((data[i] & 0xFF) == 0x8C) {
                        sta = 2;
                    } else {
                        sta = 0;
                    }
                    break;
                case 11:
                    if ((data[i] & 0xFF) == 0x5A) {   //按键数据
                        sta = 2;
                    } else {
                        sta = 0;
                    }
                    break;
                case 2:
                    if ((data[i] & 0xFF) == 0x00) {
                        sta = 3;
                    } else {
                        sta = 0;
                    }
                    break;
                case 3:
                    if ((data[i] & 0xFF) == 0x09) {
                        sta = 4;
                    } else {
                        sta = 0;
                    }
                    break;
                case 4:
                    if ((data[i] & 0xFF) == 0xE6) {
                        sta = 5;
                    } else {
                        sta = 0;
                    }
                    break;
                case 5:
                    if ((data[i] & 0xFF) == 0x01 || (data[i] & 0xFF) == 0x02) {
                        sta = 6;
                        lastByte = data[i]; //按键值
                    } else {
                        sta = 0;
                    }
                    break;
                case 6:
                    // The check byte is the XOR of 09, E6 and the key byte. For key 01: 09 ^ E6 =
                    // EF, and EF ^ 01 = EE. For key 02 the expected byte is ED. The leading header
                    // and the 00 byte are not included.
                    dataverify = 0x00;
                    dataverify = dataverify ^ 0x09;
                    dataverify = dataverify ^ 0xE6;
                    dataverify = dataverify ^ lastByte;
                    if ((data[i] & 0xFF) == dataverify) {
                        sta = 7;
                    } else {
                        sta = 0;
                    }
                    break;
                case 7:
                    if ((data[i] & 0xFF) == 0x0D) {
                        sta = 8;
                    } else {
                        sta = 0;
                    }
                    break;
                case 8:
                    if ((data[i] & 0xFF) == 0x0A) {
                        sta = 9;
                    } else {
                        sta = 0;
                    }
                    break;
            }
            if (sta == 9) {
                break out;
            }
        }

        if (sta == 9) {//完整按键
            // The key byte, 1 or 2, is passed as arg1; arg2 is unused and set to -1.
            Message msg = hand.obtainMessage(MSG_KEYDOWN, lastByte, -1);
            hand.sendMessage(msg);
        }
    }

    /**
     * Creates the UsbManager from the given context if init has not done so, and returns a new
     * list of all attached devices. It returns null only when the context is null.
     */
    public synchronized List<UsbDevice> getDeviceList(Context context) {
        if (context == null) {
            return null;
        }
        if (usbManager == null) {
            usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        }
        Map<String, UsbDevice> deviceMap = usbManager.getDeviceList();
        Iterator<UsbDevice> deviceIterator = deviceMap.values().iterator();
        List<UsbDevice> usbDevices = new ArrayList<>();
        UsbDevice device;
        while (deviceIterator.hasNext()) {
            device = deviceIterator.next();
            usbDevices.add(device);
            log("getDeviceList getDeviceName=" + device.getDeviceName());
        }
        return usbDevices;
    }

    /**
     * 获取提供指定(VID,PID)的USB设备
     */
    public UsbDevice getUsbDevice(int VId, int PId) {
        // Relies on usbManager having been set by init or getDeviceList. It returns the first
        // device whose vendor and product IDs both match, or null.
        Map<String, UsbDevice> deviceMap = usbManager.getDeviceList();
        Iterator<UsbDevice> deviceIterator = deviceMap.values().iterator();
        UsbDevice device;
        boolean isContinue = true;
        while (deviceIterator.hasNext() && isContinue) {
            device = deviceIterator.next();
            if (device.getVendorId() == VId && device.getProductId() == PId) {
                isContinue = false;
                log("getUsbDevice getDeviceName= " + device.getDeviceName());
                return device;
            }
        }
        log("getUsbDevice 没有对应的设备");
        return null;
    }

    public synchronized void init(Context context) {
        this.context = context;
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    /**
     * Returns 0 when already connected or when opening succeeds. It returns 1 when permission is
     * missing, after asking the user; the permission broadcast is only logged, so the caller must
     * call openPort again after the user grants it. It returns -1 for a null device, a failed
     * openDevice or a failed claim.
     */
    public int openPort(UsbDevice device) {
        int ret = -1;
        do {
            if (usbConnection != null) {
                ret = 0;
                log("usb已经连接.");
                break;
            }
            // The broadcast receiver is registered before the null-device check, so it is
            // registered even when this call returns -1.
            registerReceiver(context);
            if (device == null) {
                break;
            }
            usbInterface = device.getInterface(0);

            if (!hasPermission(device)) {
                log("openPort 没有 USB 权限.");
                ret = 1;
                requestPermission(device);
                break;
            }

            usbConnection = usbManager.openDevice(device);
            if (usbConnection == null) {
                log("openPort usbConnection == null.");
                break;
            }
            // The true argument forces the claim, detaching any kernel driver bound to the
            // interface. If the claim fails, the connection is closed and nulled so a later
            // openPort retries from scratch.
            if (usbConnection.claimInterface(usbInterface, true)) {
                log("openPort 找到 USB 设备接口.");
            } else {
                log("openPort 没有找到 USB 设备接口.");
                usbConnection.close();
                usbConnection = null;
                break;
            }
            // Every endpoint that is not IN is taken as OUT. If an interface has several endpoints
            // in one direction, the last one seen is kept.
            for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
                UsbEndpoint end = usbInterface.getEndpoint(i);
                if (end.getDirection() == UsbConstants.USB_DIR_IN) {
                    usbEndpointIn = end;
                    log("openPort usbEndpointIn = " + end);
                } else {
                    usbEndpointOut = end;
                    log("openPort  usbEndpointOut = " + end);
                }
            }

            ret = 0;
            if (isPassive)
                startReceiverThread();
            currDevice=device;
        } while (false);
        return ret;
    }

    /**
     * 检查USB权限。
     *
     * @param device
     * @return true，有权限。false，无权限。
     */
    private boolean hasPermission(UsbDevice device) {
        return usbManager.hasPermission(device);
    }

    /**
     * 请求USB权限
     *
     * @param device
     */
    private void requestPermission(UsbDevice device) {
        if (device == null) {
            return;
        }
        String msg;
        if (usbManager.hasPermission(device)) {
            msg = "requestPermission 已经获取到权限";
        } else {
            if (mPermissionIntent == null) {
                msg = "requestPermission 请注册USB广播";
            } else {
                usbManager.requestPermission(device, mPermissionIntent);
                msg = "requestPermission 请求USB权限";
            }
        }
        log(msg);
    }

    /**
     * Each object is created only when absent, so repeated openPort calls register the receiver
     * only once. The filter covers the permission action and device attach and detach.
     */
    private void registerReceiver(Context context) {
        if (mPermissionIntent == null) {
            mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent("com.rscja.USB_PERMISSION"), 0);
        }
        if (usbReceiver == null) {
            usbReceiver = new UsbReceiver();
            IntentFilter intentFilter = new IntentFilter(("com.rscja.USB_PERMISSION"));
            intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            context.registerReceiver(usbReceiver, intentFilter);
        }
    }

    /**
     * Unregisters with the context from init, which is the context openPort passed to
     * registerReceiver. Nulling the intent makes the next openPort build a new one.
     */
    private void unRegisterReceiver() {
        mPermissionIntent = null;
        if (usbReceiver != null) {
            context.unregisterReceiver(usbReceiver);
            usbReceiver = null;
        }
    }

    class UsbReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            log("UsbReceiver action:" + action);
            if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                log("usb拔出");
                // Any detached device closes the current port, whether or not it is the one that
                // was opened.
                UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (usbDevice != null) {
                    closeport();
                }
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                log("usb插入");
            } else if ("com.rscja.USB_PERMISSION".equals(action)) {
                boolean bExtra = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                log("usb 获取权限返回 permission= " + bExtra);
            }
        }
    }

    /**
     * Stops the reader and unregisters the receiver even when no connection is open. It returns
     * the device that was open, or null if there was no connection.
     */
    public synchronized UsbDevice closeport() {
        if (isPassive) {
            stopReceiverThread();
        }
        unRegisterReceiver();
        UsbDevice device=null;
        if (usbConnection == null) {
            log("closeport usbConnection == null");
            return null;
        }
        try {
            usbConnection.releaseInterface(usbInterface);
            usbConnection.close();
            usbConnection = null;
            usbEndpointIn = null;
            usbEndpointOut = null;
            usbInterface = null;
            log("closeport Device closed.");
        } catch (Exception ex) {
            log("closeport Exception: " + ex.getMessage());
        }
        device=currDevice;
        currDevice=null;
        return device;
    }

    /**
     * Returns 0 when no IN endpoint is set. That size is also the buffer length used by the reader
     * thread and receive.
     */
    private int getInputMax() {
        if (usbEndpointIn == null)
            return 0;
        int inMax = usbEndpointIn.getMaxPacketSize();
        log("usbEndpointIn   inMax=" + inMax);
        return inMax;
    }

    private int getOutMax() {
        if (usbEndpointOut == null) {
            return 0;
        }
        int outMax = usbEndpointOut.getMaxPacketSize();
        log("usbEndpointOut   inMax=" + outMax);
        return outMax;
    }

    /**
     * 发送数据
     */
    public int send(byte[] bytes) {
        log("send");
        if (usbConnection == null || usbEndpointOut == null) {
            log("send usbConnection==null || usbEndpointOut==null");
            return -10001;
        }
        int outMax = getOutMax();
        if (bytes == null) {
            log("send bytes==null");
            return -10002;
        } else if (bytes.length > outMax) {
            log("send  bytes.length=" + bytes.length + "  ,outMax=" + outMax);
            return -10003;
        }

        // Pads to exactly one packet with zero bytes. For example, a 5-byte command on a 64-byte
        // endpoint is sent as 64 bytes, 59 of them zero.
        byte[] sendData = new byte[outMax];
        System.arraycopy(bytes, 0, sendData, 0, bytes.length);
        log("send data==================================>");
        log("send data=" + HexUtils.bytesToHexString(sendData, sendData.length));
        int ret = usbConnection.bulkTransfer(usbEndpointOut, sendData, sendData.length, timeOut);
        log("send result=" + ret);
        return ret;
    }

    /**
     * Queues a single asynchronous read and blocks in requestWait until a request on this
     * connection completes. It returns the whole inMax-sized backing array regardless of how many
     * bytes arrived, and returns null if a different request completed.
     */
    public byte[] receive() {
        //当数据发送失败，此处会一直等待，所以最好使用异步接收数据
        log("receive data==================================>");
        if (usbConnection == null || usbEndpointIn == null) {
            log("receive usbConnection==null || usbEndpointIn==null");
            return null;
        }
        int inMax = getInputMax();
        ByteBuffer buffer = ByteBuffer.allocate(inMax);
        UsbRequest usbRequest = new UsbRequest();
        usbRequest.initialize(usbConnection, usbEndpointIn);

        usbRequest.queue(buffer, inMax);
        log("receive usbConnection.requestWait()........");
        if (usbConnection.requestWait() == usbRequest) {
            byte[] retData = buffer.array();
            usbRequest.close();
            if (retData != null) {
                getKeyData(retData);
            } else {
                log("receive null");
            }
            return retData;
        } else {
            log("receive null (usbConnection.requestWait() != usbRequest)");
            return null;
        }
    }

    /**
     * 发送和接收数据,同步返回,需要知道对应的返回数据
     */
    private synchronized byte[] sendAndReceive(byte[] bytes) {
        log("sendAndReceive");
        if (send(bytes) > 0) {
            SystemClock.sleep(10);
            byte[] tempData = receive();
            if (tempData != null && tempData.length > 0) {
                return tempData;
            }
        }
        return null;
    }

    /**
     * When isSingle is false, earlier queued bytes are discarded first so the reply starts clean.
     * When it is true, leftover bytes stay and may open the returned reply. A failed or
     * non-positive send returns null without waiting.
     */
    public synchronized byte[] sendAndReceive(byte[] bytes, boolean isSingle) {
        log("sendAndReceive isInventory=" + isSingle);
        if (!isSingle)
            cleanCache();
        if (send(bytes) > 0) {
            byte[] retData = getQueueData(timeOut);
            log("接受返回的数据：");
            log(retData);
            return retData;
        }
        return null;
    }

    /**
     * Like log(String), this produces output only when isDebug is set, which it is not here. logE
     * always writes.
     */
    private void log(byte[] bytes) {
        if (isDebug) {
            if (bytes != null)
                log("receive data:" + HexUtils.bytesToHexString(bytes, bytes.length));
        }
    }

    private void log(String msg) {
        if (isDebug) {
            if (msg != null)
                Log.d(TAG, msg);
        }
    }

    private void logE(String msg) {
        if (msg != null)
            Log.e(TAG, msg);
    }

    /**
     * The callback runs on the main thread through the handler, never on the reader thread.
     */
    public void setKeyEventCallback(KeyEventCallback keyEventCallback) {
        this.keyEventCallback = keyEventCallback;
    }
}
