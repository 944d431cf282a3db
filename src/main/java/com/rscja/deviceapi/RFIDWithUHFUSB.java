/*
 * Drives a UHF RFID reader over USB as a process-wide singleton. init opens either the first
 * listed device or one the caller passes in, tracks connection state, and registers a broadcast
 * receiver for detach and permission events. Most reader operations follow one path: the protocol
 * parser builds a command frame, USBUtil sends it and returns the reply, and the parser turns a
 * non-empty reply into the result. A null or empty reply gives false, -1, null or an empty string
 * instead. Inventory runs in order: startInventoryTag, then repeated readTagFromBuffer or
 * readTagFromBufferList calls, then stopInventory. Each state change is stored in one field and
 * also pushed to the optional status callback.
 */
package com.rscja.deviceapi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.rscja.utility.HexUtils;
import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.deviceapi.interfaces.ConnectionStatus;
import com.rscja.deviceapi.interfaces.ConnectionStatusCallback;
import com.rscja.deviceapi.interfaces.IUHF;
import com.rscja.deviceapi.interfaces.IUHFProtocolParse;
import com.rscja.deviceapi.interfaces.IUhfReader;
import com.rscja.deviceapi.interfaces.KeyEventCallback;
import com.rscja.deviceapi.usb.USBUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves both the generic UHF interface and the reader interface from a single USB port held in
 * usb, so both views share the same connection and state.
 */
public class RFIDWithUHFUSB implements IUHF, IUhfReader {

    /**
     * Created lazily by getInstance; every caller shares the same port, receiver, status field and
     * tag buffer.
     */
    private static RFIDWithUHFUSB single;

    private String TAG = "DeviceAPI_UHFUSB";

    /**
     * Owns the USB connection: every command goes through its sendAndReceive, and free closes the
     * port through closeport.
     */
    private USBUtil usb = new USBUtil();

    /**
     * Builds outgoing frames and parses replies; assigned once in the constructor and never
     * replaced.
     */
    private IUHFProtocolParse uhfProtocolParse = null;

    public static final String ACTION_USB_PERMISSION = "com.rscja.USB_PERMISSION";

    /**
     * Values that init compares against the code returned by usb.openPort; getInitErrCode exposes
     * the last code received.
     */
    public static final int OPEN_SUCCESS = 0;
    public static final int OPEN_REQUEST_PERMISSION = 1;
    public static final int OPEN_FAIL = -1;

    /**
     * Tags already fetched from the reader but not yet handed out by readTagFromBuffer;
     * startInventoryTag resets it to null so a new inventory never returns tags left over from an
     * earlier one.
     */
    List<UHFTAGInfo> listUHFINFO = null;

    private RFIDWithUHFUSB() {
        uhfProtocolParse = UHFProtocolParseUSB.getInstance_2();
    }

    /**
     * The method is synchronized on the class, so only one thread at a time reaches the null check
     * and the constructor runs once.
     */
    public synchronized static RFIDWithUHFUSB getInstance() {
        if (single == null) {
            synchronized (RFIDWithUHFUSB.class) {
                if (single == null) {
                    single = new RFIDWithUHFUSB();
                }
            }
        }
        return single;
    }

    // 日志输出已关闭
    private void log(String msg) {
    }

    /**
     * Last code from usb.openPort, starting at -1 (OPEN_FAIL); a null context or an empty device
     * list in init leaves it unchanged.
     */
    private int errorCode = -1;

    public int getInitErrCode() {
        return errorCode;
    }

    /**
     * 初始化
     */
    @Override
    public boolean init(Context context) {
        // A null context fails before any receiver is registered or any port is opened.
        if (context == null) return false;
        this.context = context;

        // registerReceiver does nothing once a receiver exists, so repeated init calls do not
        // register a second receiver.
        registerReceiver(context);

        usb.init(context);

        List<UsbDevice> list = usb.getDeviceList(context);

        // Only the first listed device is tried; a null or empty list returns false without
        // changing the connection status.
        if (list != null && list.size() != 0) {
            UsbDevice device = list.get(0);
            // Recorded before opening so the detach receiver can match this device even when
            // opening fails.
            openedDevice = device;
            // Listeners see CONNECTING first, then CONNECTED or DISCONNECTED depending on what
            // openPort returns.
            setConnectStatus(ConnectionStatus.CONNECTING, device);
            // Only OPEN_SUCCESS counts as opened; any other code reports
            // DISCONNECTED.
            errorCode = usb.openPort(device);
            if (errorCode == OPEN_SUCCESS) {
                setConnectStatus(ConnectionStatus.CONNECTED, device);
                return true;
            } else {
                setConnectStatus(ConnectionStatus.DISCONNECTED, device);
            }
        }
        return false;
    }

    /**
     * Same flow as init(Context), but opens the device the caller chose, for example one taken
     * from getUsbDeviceList, instead of the first listed one.
     */
    public boolean init(UsbDevice device, Context context) {
        if (context == null) return false;
        // Later calls replace the stored context; unRegisterReceiver uses the context the receiver
        // was registered on.
        this.context = context;

        registerReceiver(context);
        openedDevice = device;
        setConnectStatus(ConnectionStatus.CONNECTING, device);

        usb.init(context);
        errorCode = usb.openPort(device);
        if (errorCode == OPEN_SUCCESS) {
            setConnectStatus(ConnectionStatus.CONNECTED, device);
            return true;
        } else {
            setConnectStatus(ConnectionStatus.DISCONNECTED, device);
        }
        return false;
    }

    public List<UsbDevice> getUsbDeviceList(Context context) {
        // usb is assigned when the object is built and never reset in this class, so the null
        // branch only guards against that changing.
        if (usb != null) {
            return usb.getDeviceList(context);
        }
        return null;
    }

    private UsbReceiver usbReceiver = null;
    private Context context = null;
    private Context receiverContext = null;
    /**
     * Device passed to the last init call; the detach handler compares against it to ignore other
     * devices.
     */
    private UsbDevice openedDevice = null;

    /**
     * Handles the broadcasts set up in registerReceiver: only a detach of the opened device
     * changes state, while attach and permission results are passed to log, whose body is empty.
     */
    class UsbReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            log("UsbReceiver action:" + action);
            if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                log("usb拔出");
                // A detached USB device other than the one that was opened is ignored.
                UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                // If either the intent's device or openedDevice is null, the comparison is skipped
                // and DISCONNECTED is reported anyway.
                if (device != null && openedDevice != null && !device.equals(openedDevice)) return;
                setConnectStatus(ConnectionStatus.DISCONNECTED, device);
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                log("usb插入");
            } else if (ACTION_USB_PERMISSION.equals(action)) {
                boolean permission = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                log("usb 获取权限返回 permission= " + permission);
                if (permission) {
                    log("申请usb权限通过");

                } else {
                    log("申请usb权限失败");

                }
            }
        }
    }

    //连接状态回调（注册、移除回调）
    private ConnectionStatus connectionStatus = ConnectionStatus.DISCONNECTED;

    /**
     * Single listener; setStatusCallback replaces any earlier one, and passing null stops
     * notifications.
     */
    private ConnectionStatusCallback<Object> btStatusCallback = null;

    /**
     * The listener is called before the new state is stored, so a getConnectStatus call made
     * inside getStatus still returns the previous state.
     */
    private void setConnectStatus(ConnectionStatus st, UsbDevice device) {
        if (btStatusCallback != null) {
            btStatusCallback.getStatus(st, device);
        }
        connectionStatus = st;
    }

    private final boolean isDebug = false;

    /**
     * Registers at most one receiver, for the permission action plus USB attach and detach, and
     * remembers which context registered it.
     */
    private void registerReceiver(Context context) {
        if (usbReceiver == null && context != null) {
            usbReceiver = new UsbReceiver();
            IntentFilter intentFilter = new IntentFilter(ACTION_USB_PERMISSION);
            intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            context.registerReceiver(usbReceiver, intentFilter);
            receiverContext = context;
        }
    }

    /**
     * Both fields are cleared, so later calls do nothing and a following init registers a fresh
     * receiver.
     */
    private void unRegisterReceiver() {
        if (usbReceiver != null) {
            if (receiverContext != null)
                receiverContext.unregisterReceiver(usbReceiver);
            receiverContext = null;
            usbReceiver = null;
        }
    }

    /**
     * 释放
     */
    @Override
    public boolean free() {

        // closeport returns the device that was open, which is passed to the listener along with
        // DISCONNECTED; free reports true whatever closeport did.
        UsbDevice usbDevice = usb.closeport();
        setConnectStatus(ConnectionStatus.DISCONNECTED, usbDevice);
        unRegisterReceiver();
        return true;
    }

    @Override
    public byte[] getEPCAndTIDUserMode() {
        return null;
    }

    @Override
    public boolean setEPCAndTIDUserMode(int addr, int len) {

        // Builds the frame from the user-mode start address and length; the parser only runs when
        // a non-empty reply arrives, otherwise the result is false.
        byte[] pData = uhfProtocolParse.setEPCAndTIDUserModeSendData(addr, len);

        // Like the other settings calls in this class, a null or empty reply counts as failure and
        // the parser is never called.
        byte[] rs = usb.sendAndReceive(pData, false);

        if (rs != null && rs.length > 0) {

            boolean r = uhfProtocolParse.parseSetEPCAndTIDUserModeData(rs);

            return r;
        }

        return false;
    }

    @Override
    public boolean setEPCAndTIDMode() {

        byte[] pData = uhfProtocolParse.setEPCAndTIDModeSendData();

        byte[] rs = usb.sendAndReceive(pData, false);

        if (rs != null && rs.length > 0) {

            boolean r = uhfProtocolParse.parseSetEPCAndTIDModeData(rs);

            return r;
        }

        return false;
    }

    @Override
    public boolean setEPCMode() {

        byte[] pData = uhfProtocolParse.setEPCModeSendData();

        byte[] rs = usb.sendAndReceive(pData, false);

        if (rs != null && rs.length > 0) {

            boolean r = uhfProtocolParse.parseSetEPCModeData(rs);

            return r;
        }

        return false;
    }

    /**
     * 启动盘点标签 ，调用此方法后，方法立即返回，此后调用readTagFromBuffer方法循环读取数据
     */
    @Override
    public boolean startInventoryTag() {

        log("开始盘点startInventoryTag");

        // Drops any tags buffered from an earlier inventory before starting.
        listUHFINFO = null;

        byte[] pData = uhfProtocolParse.getStartInventoryTagSendData();

        // The reply to the start command is not examined, so this method reports true even if the
        // reader did not answer.
        usb.sendAndReceive(pData, false);

        return true;
    }

    /**
     * 停止盘点标签，调用此方法后，请停止readTagFromBuffer方法的循环
     */
    @Override
    public boolean stopInventory() {

        // Unlike startInventoryTag, the reply here is parsed and decides the result.
        byte[] pData = uhfProtocolParse.getStopInventorySendData();

        byte[] rs = usb.sendAndReceive(pData, false);

        if (rs != null && rs.length > 0) {

            boolean r = uhfProtocolParse.parseStopInventoryData(rs);

            return r;
        }

        return false;
    }

    /**
     * 读取标签数据
     *
     * @param accessPassword 访问密码
     * @param bank           存储区 0–保留区   1–EPC区   2–TID区  3–USER区
     * @param address        起始地址（0x00-0xFF）
     * @param btWordCnt      读的数据长度
     */
    @Override
    public String readData(String accessPassword, int bank, int address,
                           int btWordCnt) {
        // Fills in tag type 1, mask address 0, mask length 0 and an empty mask string, then
        // delegates to the full form.
        return readData(accessPassword, 1, 0,
                0, "", bank, address, btWordCnt);
    }

    // Function:读取标签数据
    // Parameter： AccessPassword：4字节十六进制数据
    // ENum: 标签类型 0(tag6c)  1(tag6b)
    // MemBank：存储区 0 – 保留区， 1 – EPC 区， 2 – TID 区， 3 – USER 区
    // Addess：起始地址 0x00-0xFF
    // Length：读取数据长度（以字为单位）
    // MaskAddress：Tag6b 时为 1 字节长度，tag6c 是起始地址
    // MaskLength：Tag6b 时掩码长度，字节单位；Tag6c：掩码长度，以 bit 为单位
    // MaskData：掩码
    // 返回值：读到的数据
    @Override
    public String readData(String AccessPassword, int ENum,
                           int MaskAddress, int MaskLength, String MaskData, int MemBank,
                           int Addess, int Length) {

        // Returns null when the reader sends nothing or when the parser yields null for the reply.
        byte[] pData = uhfProtocolParse.getReadSendData(AccessPassword, ENum, MaskAddress, MaskLength, MaskData, MemBank, Addess, Length);

        byte[] rs = usb.sendAndReceive(pData, false);

        String str = null;
        if (rs != null && rs.length > 0) {

            str = uhfProtocolParse.parseReadData(rs);

        }

        return str;
    }

    /**
     * 写标签数据
     *
     * @param accessPassword 访问密码
     * @param bank           存储区 0–保留区   1–EPC区   2–TID区  3–USER区
     * @param address        起始地址
     * @param btWordCnt      写的数据长度
     * @param data           要写的数据
     */
    @Override
    public boolean writeData(String accessPassword, int bank, int address,
                             int btWordCnt, String data) {
        // Uses the same defaults as the short readData, except that the mask data is "00" instead
        // of an empty string.
        return writeData(accessPassword, 1/*ENum*/, 0/*MaskAddress*/, 0/*MaskLength*/,
                "00"/*MaskData*/, bank/*MemBank*/, address/*Addess*/,
                btWordCnt/*Length*/, data);
    }

    // Function:写标签数据
    // Parameter： AccessPassword：4字节十六进制数据
    // ENum:标签类型 0(tag6c)  1(tag6b)
    // MemBank：存储区 0 – 保留区， 1 – EPC 区， 2 – TID 区， 3 – USER 区
    // Addess：起始地址 0x00-0xFF
    // Length：写入数据长度（以字为单位）
    // MaskAddress：Tag6b 时为 1 字节长度，tag6c 是起始地址
    // MaskLength：Tag6b 时掩码长度，字节单位；Tag6c：掩码长度，以 bit 为单位
    // MaskData：掩码
    // WData：要写入的数据
    // 返回值：false(写入失败)
    @Override
    public boolean writeData(String AccessPassword,
                             int ENum, int MaskAddress, int MaskLength, String MaskData,
                             int MemBank, int Addess, int Length,
                             String WData) {

        byte[] pData = uhfProtocolParse.getWriteSendData(AccessPassword, ENum, MaskAddress, MaskLength, MaskData, MemBank, Addess, Length, WData);

        byte[] rs = usb.sendAndReceive(pData, false);

        boolean br = false;
        if (rs != null && rs.length > 0) {

            br = uhfProtocolParse.parseWriteData(rs);

            return br;
        }

        return br;
    }

    /**
     * 锁标签
     *
     * @param accessPassword 访问密码
     * @param lockData       锁的对象和动作，具体参数参考函数定义
     */
    @Override
    public boolean lockMem(String accessPassword, String lockData) {
        // Defaults to tag type 1, no mask offset or length, and mask data "00".
        return lockMem(accessPassword, 1, 0, 0, "00", lockData);
    }

    // 锁标签对象
    // Function:锁标签对象
    // Parameter： AccessPassword：4字节十六进制数据
    // ENum:标签类型 0(tag6c)  1(tag6b)
    // LockData：锁的对象和动作，具体参数参考函数定义
    // MaskAddress：Tag6b 时为 1 字节长度，tag6c 是起始地址
    // MaskLength：Tag6b 时掩码长度，字节单位；Tag6c：掩码长度，以 bit 为单位
    // MaskData：掩码
    // 返回值：false(失败)
    @Override
    public boolean lockMem(String AccessPassword, int ENum, int MaskAddress, int MaskLength, String MaskData, String LockData) {

        byte[] pData = uhfProtocolParse.getLockSendData(AccessPassword, ENum, MaskAddress, MaskLength, MaskData, LockData);

        byte[] rs = usb.sendAndReceive(pData, false);

        boolean br = false;
        if (rs != null && rs.length > 0) {

            br = uhfProtocolParse.parseLockData(rs);

            return br;
        }

        return br;
    }

    // Function:块写操作
    // Parameter： AccessPassword：4字节十六进制数据
    // MemBank：存储区 0 – 保留区， 1 – EPC 区， 2 – TID 区， 3 – USER 区
    // Addess：起始地址 0x00-0xFF
    // Length：写入数据长度（以字为单位）
    // MaskLength：掩码长度，bit为单位
    // MaskData：掩码
    // WData：要写入的数据
    // Target：目标
    // 返回值：false(写入失败)
    @Override
    public boolean blockWriteData(String AccessPassword,
                                  int MemBank, int Addess, int Length,
                                  String MaskData, int MaskAddress, int MaskLength,
                                  int Target, String WData) {

        // MemBank, MaskAddress and Target are narrowed to char, keeping only their low 16 bits;
        // for example, a MemBank of 3 arrives as char 3, while Addess and Length stay int.
        byte[] pData = uhfProtocolParse.blockWriteDataSendData(AccessPassword, (char) MemBank, Addess, Length,
                MaskData, (char) MaskAddress, MaskLength, (char) Target, WData);

        byte[] rs = usb.sendAndReceive(pData, false);

        boolean br = false;
        if (rs != null && rs.length > 0) {

            br = uhfProtocolParse.parseBlockWriteData(rs);

            return br;
        }

        return br;
    }

    /**
     * 销毁标签
     *
     * @param accessPassword 访问密码
     */
    @Override
    public boolean killTag(String accessPassword) {
        // The access password is passed both as the kill password and as the mask data, with tag
        // type 1 and zero mask offset and length.
        return killTag(accessPassword, 1, 0, 0, accessPassword);
    }

    @Override
    public boolean killTag(String KillPassword, int ENum/*标签类型 0(tag6c)  1(tag6b)*/, int MaskAddress/*比特为单位*/, int MaskLength/*比特为单位*/, String MaskData) {

        byte[] pData = uhfProtocolParse.getKillSendData(KillPassword, ENum, MaskAddress, MaskLength, MaskData);

        byte[] rs = usb.sendAndReceive(pData, false);

        boolean br = false;
        if (rs != null && rs.length > 0) {

            br = uhfProtocolParse.parseKillData(rs);

            return br;
        }

        return br;
    }

    /**
     * 清除数据
     */
    @Override
    public boolean eraseData(String password, int bank, int address, int cnt) {
        // Defaults to tag type 1, no mask offset or length, and mask data "00".
        return eraseData(password, 1, 0, 0, "00", bank, address, cnt);
    }

    // Function:清除数据
    // Parameter： AccessPassword：4字节十六进制数据
    // ENum:标签类型 0(tag6c)  1(tag6b)
    // MemBank：存储区 0 – 保留区， 1 – EPC 区， 2 – TID 区， 3 – USER 区
    // Addess：起始地址 0x00-0xFF
    // Length：数据长度（以字为单位）
    // MaskAddress：Tag6b 时为 1 字节长度，tag6c 是起始地址
    // MaskLength：Tag6b 时掩码长度，字节单位；Tag6c：掩码长度，以 bit 为单位
    // MaskData：掩码
    // 返回值：false(操作失败)
    @Override
    public boolean eraseData(String AccessPassword, int ENum, int MaskAddress,
                             int MaskLength, String MaskData, int MemBank, int Addess, int Length) {

        // ENum, MemBank and Length are narrowed to char, while MaskAddress, MaskLength and Addess
        // stay int.
        byte[] pData = uhfProtocolParse.blockEraseDataSendData(AccessPassword, (char) ENum, MaskAddress, MaskLength, MaskData, (char) MemBank, Addess, (char) Length);

        byte[] rs = usb.sendAndReceive(pData, false);

        boolean br = false;
        if (rs != null && rs.length > 0) {

            br = uhfProtocolParse.parseBlockEraseDataData(rs);

            return br;
        }

        return br;
    }

    /**
     * 获取UHF模块的射频工作模式
     */
    @Override
    public int getFrequencyMode() {

        byte[] pData = uhfProtocolParse.getFrequencyModeSendData();
        byte[] rs = usb.sendAndReceive(pData, false);

        int mode = -1;

        // -1 stands for "no reply"; a parsed value is returned unchanged, even if the parser
        // itself returns -1.
        if (rs != null && rs.length > 0) {

            mode = uhfProtocolParse.parseGetFrequencyModeData(rs);

            return mode;
        }

        return -1;
    }

    /**
     * 单步盘点
     */
    @Override
    public UHFTAGInfo inventorySingleTag() {

        byte[] pData = uhfProtocolParse.getInventorySingleTagSendData();
        // Returns null if no reply came or if the parser found no tag in it.
        byte[] rs = usb.sendAndReceive(pData, false);

        UHFTAGInfo uhf = null;

        if (rs != null && rs.length > 0) {

            uhf = uhfProtocolParse.parseInventorySingleTagData(rs);

            return uhf;
        }

        return uhf;
    }

    /**
     * 从缓冲区读取标签数据，调用启动盘点标签方法后，循环调用此方法直到结束。无数据时返回null
     */
    @Override
    public UHFTAGInfo readTagFromBuffer() {

        // The reader is asked for a new batch only when the local buffer is empty, so a batch of N
        // tags is handed out over N calls. For example, a batch of 3 gives one tag on each of
        // calls 1–3, and call 4 triggers a new read.
        if (listUHFINFO == null || listUHFINFO.size() <= 0) {
            listUHFINFO = readTagFromBufferList();

            if (listUHFINFO == null || listUHFINFO.size() <= 0) {
                return null;
            }
        }

        UHFTAGInfo tag = null;

        // Taking from the head hands out tags in the order the parser listed them.
        tag = listUHFINFO.get(0);

        listUHFINFO.remove(0);

        return tag;
    }

    /**
     * 从缓冲区读取标签数据，调用启动盘点标签方法后，循环调用此方法直到结束。无数据时返回null
     */
    @Override
    public List<UHFTAGInfo> readTagFromBufferList() {

        byte[] pData = uhfProtocolParse.getReadTagSendData();
        // This is the only call in the class that passes true as the second argument to
        // sendAndReceive.
        byte[] rs = usb.sendAndReceive(pData, true);

        List<UHFTAGInfo> list = null;

        if (rs != null && rs.length > 0) {

            // Always uses the EPC/TID/USER parser, whichever of the set*Mode methods was called
            // last.
            list = uhfProtocolParse.parseReadTagDataEPC_TID_USER(rs);

            return list;
        }

        return list;
    }

    /**
     * Returns null without contacting the reader; readTagFromBufferList already parses with the
     * EPC/TID/USER layout.
     */
    @Override
    public List<UHFTAGInfo> readTagFromBufferList_EpcTidUser() {
        return null;
    }

    /**
     * 读取Gen2参数
     */
    @Override
    public char[] getGen2() {
        byte[] pData = uhfProtocolParse.getGen2SendData();
        byte[] rs = usb.sendAndReceive(pData, false);

        byte[] arrayOld = null;
        char[] arrayNew = null;

        if (rs != null && rs.length > 0) {

            arrayOld = uhfProtocolParse.parseGetGen2Data(rs);

            if (arrayOld != null && arrayOld.length > 0) {

                // Each parsed byte becomes one char over the full length; a null or empty parse
                // result leaves arrayNew null.
                arrayNew = HexUtils.bytesToChars(arrayOld, arrayOld.length);

                return arrayNew;
            }
        }

        return arrayNew;
    }

    /**
     * 设置Q值和盘点会话，性能参数。 返回值 true 操作成功 false 操作失败
     */
    @Override
    public boolean setGen2(int q, int target, int session, int invAlg,
                           int adaptiveQmaxQ, int adaptiveQminQ, int adaptiveQthreshold,
                           int adaptiveStartQ, int rfLinkProfile, int adaptiveInvMode,
                           int trShift, int dr, int miller, int fixedQValue) {

        // All fourteen parameters are narrowed to char and passed in this exact order, so the
        // argument order must match setGen2SendData.
        byte[] pData = uhfProtocolParse.setGen2SendData((char) q, (char) target, (char) session, (char) invAlg, (char) adaptiveQmaxQ, (char) adaptiveQminQ, (char) adaptiveQthreshold,
                (char) adaptiveStartQ, (char) rfLinkProfile, (char) adaptiveInvMode, (char) trShift, (char) dr, (char) miller, (char) fixedQValue);

        byte[] rs = usb.sendAndReceive(pData, false);

        boolean br = false;

        if (rs != null && rs.length > 0) {

            br = uhfProtocolParse.parseSetGen2Data(rs);

            return br;
        }

        return br;
    }

    /**
     * 设置CW
     */
    @Override
    public boolean setCW(int QValue) {

        // QValue is narrowed to char before framing.
        byte[] pData = uhfProtocolParse.setCWSendData((char) QValue);

        byte[] rs = usb.sendAndReceive(pData, false);

        if (rs != null && rs.length > 0) {

            return uhfProtocolParse.parseSetCWData(rs);
        }

        return false;
    }

    @Override
    public int getCW() {

        byte[] pData = uhfProtocolParse.getCWSendData();

        byte[] rs = usb.sendAndReceive(pData, false);

        int r = -1;

        if (rs != null && rs.length > 0) {

            r = uhfProtocolParse.parseGetCWData(rs);

            return r;
        }

        return r;
    }

    /**
     * 设置超高频的功率
     */
    @Override
    public boolean setPower(int power) {

        byte[] pData = uhfProtocolParse.setPowerSendData(power);

        byte[] rs = usb.sendAndReceive(pData, false);

        if (rs != null && rs.length > 0) {

            return uhfProtocolParse.parseSetPowerData(rs);
        }

        return false;
    }

    @Override
    /**
     * 获取超高频的功率
     */
    public int getPower() {

        byte[] pData = uhfProtocolParse.getPowerSendData();

        byte[] rs = usb.sendAndReceive(pData, false);

        int r = -1;

        if (rs != null && rs.length > 0) {

            // A parsed reply is returned as is; -1 is left only when no reply came.
            r = uhfProtocolParse.parseGetPowerData(rs);

            return r;
        }

        return r;
    }

    /**
     * 设置超高频（UHF）的协议
     */
    @Override
    public boolean setProtocol(int epcBaseBandParam) {

        byte[] pData = uhfProtocolParse.setProtocolSendData(epcBaseBandParam);

        byte[] rs = usb.sendAndReceive(pData, false);

        if (rs != null && rs.length > 0) {

            return uhfProtocolParse.parseSetProtocolData(rs);
        }

        return false;
    }

    @Override
    public int getProtocol() {

        byte[] pData = uhfProtocolParse.getProtocolSendData();

        byte[] rs = usb.sendAndReceive(pData, false);

        int r = -1;

        if (rs != null && rs.length > 0) {

            r = uhfProtocolParse.parseGetProtocolData(rs);

            return r;
        }

        return r;
    }

    /**
     * 读取版本信息
     */
    @Override
    public String getVersion() {

        byte[] pData = uhfProtocolParse.getVersionSendData();

        byte[] rs = usb.sendAndReceive(pData, false);

        if (rs != null && rs.length > 0) {

            return uhfProtocolParse.parseVersionData(rs);
        }

        // Returns an empty string rather than null when there is no reply, unlike readData.
        return "";
    }

    @Override
    public int getBattery() {

        byte[] pData = uhfProtocolParse.getBatterySendData();

        byte[] rs = usb.sendAndReceive(pData, false);

        if (rs != null && rs.length > 0) {

            return uhfProtocolParse.parseBatteryData(rs);
        }

        // -1 means the reader sent no reply.
        return -1;

    }



    @Override
    public int getTemperature() {

        byte[] pData = uhfProtocolParse.getTemperatureSendData();

        byte[] rs = usb.sendAndReceive(pData, false);

        if (rs != null && rs.length > 0) {

            return uhfProtocolParse.parseTemperatureData(rs);
        }

        // -1 means the reader sent no reply.
        return -1;
    }
    @Override
    public boolean setBeep(boolean beep) {

        byte[] pData = uhfProtocolParse.getBeepSendData(beep);

        byte[] rs = usb.sendAndReceive(pData, false);

        boolean r = false;

        if (rs != null && rs.length > 0) {

            // false comes from either a missing reply or the parser rejecting it.
            r = uhfProtocolParse.parseBeepData(rs);

            return r;
        }

        return r;
    }
    @Override
    public byte[] scanBarcodeToBytes() {

        byte[] pData = uhfProtocolParse.getScanBarcodeSendData();

        byte[] rs = usb.sendAndReceive(pData, false);

        byte[] r = null;

        if (rs != null && rs.length > 0) {

            r = uhfProtocolParse.parseBarcodeData(rs);

            return r;
        }

        return r;
    }

    /**
     * 条码读取
     */
    @Override
    public String scanBarcode() {
        String sCode = null;
        // Reuses the byte form, so both barcode methods send the same frame.
        byte[] rs = scanBarcodeToBytes();

        if (rs != null) {
            // Decodes with the platform default charset; a null byte result gives null.
            sCode = new String(rs);
        }

        return sCode;
    }

    /**
     * Each of the four update methods returns false without sending anything to the reader.
     */
    @Override
    public boolean uhfJump2Boot() {
        return false;
    }

    @Override
    public boolean uhfUpdating(byte[] bs) {
        return false;
    }

    @Override
    public boolean uhfStopUpdate() {
        return false;
    }

    @Override
    public boolean uhfStartUpdate() {
        return false;
    }

    @Override
    public void setStatusCallback(ConnectionStatusCallback<Object> callback) {
        this.btStatusCallback = callback;
    }

    /**
     * 获取硬件板的连接状态
     *
     * @return ConnectionStatus
     */
    @Override
    public ConnectionStatus getConnectStatus() {
        // Returns the last state stored by setConnectStatus, which starts as DISCONNECTED.
        return connectionStatus;
    }

    @Override
    public void setKeyEventCallback(KeyEventCallback keyEventCallback) {
        // Forwards the callback to USBUtil; nothing in this class calls it directly.
        if (usb != null)
            usb.setKeyEventCallback(keyEventCallback);
    }

    @Override
    public boolean setFastID(boolean isEnable) {
        // Returns false without sending anything to the reader.
        return false;
    }

    @Override
    public boolean setFrequencyMode(int freq) {

        byte[] pData = uhfProtocolParse.setFrequencyModeSendData(freq);

        byte[] rs = usb.sendAndReceive(pData, false);

        if (rs != null && rs.length > 0) {

            return uhfProtocolParse.parseSetFrequencyModeData(rs);
        }

        return false;
    }

    @Override
    public boolean setFreHop(float freq) {

        // Multiplies by 1000 and then truncates to int; for example, 920.125 becomes 920125.
        freq = freq * 1000;

        byte[] pData = uhfProtocolParse.setJumpFrequencySendData((int) freq);

        byte[] rs = usb.sendAndReceive(pData, false);

        if (rs != null && rs.length > 0) {

            return uhfProtocolParse.parseSetJumpFrequencyData(rs);
        }

        return false;
    }

    @Override
    public boolean setFilter(int bank, int startAddr, int bitLen, String strData) {

        // Only bank is narrowed to char; startAddr and bitLen are passed through as int.
        byte[] pData = uhfProtocolParse.setFilterSendData((char) bank, startAddr, bitLen, strData);

        byte[] rs = usb.sendAndReceive(pData, false);

        if (rs != null && rs.length > 0) {

            return uhfProtocolParse.parseSetFilterData(rs);
        }

        return false;
    }

    /**
     * This method and the two PWM methods below return false or null without contacting the
     * reader.
     */
    @Override
    public boolean setTagFocus(boolean enable) {
        return false;
    }

    @Override
    public boolean setPwm(int time_100us, int onOff) {
        return false;
    }

    @Override
    public int[] getPwm() {
        return null;
    }

    @Override
    public String generateLockCode(ArrayList<Integer> bits, int type) {

        // A null or empty bit list, or any type other than 16, 32, 48 or 64, throws
        // IllegalArgumentException before the parser sees it.
        if (bits == null || bits.size() == 0) throw new IllegalArgumentException();

        if (type != 16 && type != 32 && type != 48 && type != 64) throw new IllegalArgumentException();

        String s = uhfProtocolParse.generateLockCode(bits, type);

        return s;
    }

    @Override
    public boolean uhfBlockPermalock(String accessPassword, int banks, int startaddr, int blocks, String strMask, int enable, int state, int timeout, int bitLen, byte[] epc) {
        // Returns false without sending anything to the reader.
        return false;
    }

    @Override
    public boolean uhfGBTagLock(String password, int maskBank, int maskAddr, int maskLen, String maskData, int mem, int startAddr, int len) {
        // maskBank, mem, startAddr and len are narrowed to char, while maskAddr and maskLen stay
        // int.
        byte[] pData = uhfProtocolParse.GBTagLockSendData(password, (char) maskBank, maskAddr, maskLen, maskData, (char) mem, (char) startAddr, (char) len);

        byte[] rs = usb.sendAndReceive(pData, false);

        if (rs != null && rs.length > 0) {

            return uhfProtocolParse.parseGBTagLockData(rs);
        }

        return false;
    }

    @Override
    public boolean uhfGBTagLock(String password, int mem, int startaddr, int len) {
        // Short form with mask bank 0, no mask offset or length, and mask data "00".
        return uhfGBTagLock(password, 0, 0, 0, "00", mem, startaddr, len);
    }

    @Override
    public boolean deleteAllTagToFlash() {
        // This method and the flash, QT and RF link methods below send nothing;
        // getAllTagTotalFromFlash and getRFLink always report 0.
        return false;
    }

    @Override
    public int getAllTagTotalFromFlash() {
        return 0;
    }

    @Override
    public List<UHFTAGInfo> getTagDataFromFlash() {
        return null;
    }

    @Override
    public boolean setQTPara(boolean isSet) {
        return false;
    }

    @Override
    public int[] getQTPara() {
        return null;
    }

    @Override
    public boolean setRFLink(int type) {
        return false;
    }

    @Override
    public int getRFLink() {
        return 0;
    }
}
