/*
 * Wraps a UHF RFID reader module as a process-wide singleton that turns hex-string arguments into
 * byte buffers, calls the native UHFApi functions and turns their output buffers back into hex
 * strings or entities. open powers the device on, connects to it, and stores the connection handle
 * in flag_com and the CRC choice in mFlagCrc. Most other methods pass both of these to UHFApi, so
 * open must run before them, or mFlagCrc.getValue() throws NullPointerException. Tag addresses are
 * encoded into one or two bytes the same way in every method that takes one. Failures come back as
 * null, false or -1, and most tag operations also log the module's error byte. Every method except
 * convertUiiToEPC is synchronized on the singleton, so two module calls never overlap.
 */
package com.rscja.deviceapi;

import android.util.Log;

import com.rscja.utility.HexUtils;
import com.rscja.deviceapi.entity.SimpleRFIDEntity;

import java.util.Locale;

/**
 * Package-private and deprecated; callers reach the one instance through getInstance, since the
 * constructor is private.
 */
@Deprecated
/* package */ class UHFWithRLM {

    private static final String TAG = "UhfWithRLM";
    /**
     * Connection handle returned by UhfReaderConnect; -1 means not connected. open treats any
     * other value as success, and close puts it back to -1 only after a successful disconnect.
     */
    private int flag_com = -1;
    /**
     * Supplies the device name used for power selection and the UART and baud rate used both to
     * connect and for updateInit.
     */
    protected DeviceConfiguration config = DeviceConfiguration.builderUHFConfiguration();

    /**
     * CRC mode chosen in open and passed as the last argument of almost every native call; close
     * does not reset it, so it stays set after the first open.
     */
    private UHFCrcFlagEnum mFlagCrc;

    /**
     * Lazily created by getInstance; the synchronized factory makes two racing first calls still
     * see one object.
     */
    private static UHFWithRLM single = null;

    private UHFWithRLM() {
    }

    public static synchronized UHFWithRLM getInstance() {
        if(single == null){
            single = new UHFWithRLM();
        }
        return single;
    }



    /**
     * Power byte passed to UhfSelDev: open uses POWER_ON before connecting, close uses POWER_OFF
     * after disconnecting.
     */
    private static final byte POWER_ON = (byte) 0x01;
    private static final byte POWER_OFF = (byte) 0x00;

    /**
     * Memory bank codes sent as the bank byte of read, write, erase and filter commands.
     */
    public enum BankEnum {
        RESERVED((byte) 0x00), UII((byte) 0x01), TID((byte) 0x02), USER((byte) 0x03);

        public byte getValue() {
            return value;
        }

        private final byte value;

        BankEnum(byte value) {
            this.value = value;
        }
    }

    /**
     * Per-field lock actions for generateLockCode; HOLD (0x00), like any value it does not test
     * for, leaves that field's mask and action bits clear.
     */
    public enum LockModeEnum {
        HOLD((byte) 0x00), LOCK((byte) 0x01), UNLOCK((byte) 0x02), PLOCK((byte) 0x03), PUNLOCK((byte) 0x04);

        public byte getValue() {
            return value;
        }

        private final byte value;

        LockModeEnum(byte value) {
            this.value = value;
        }
    }

    /**
     * Chooses whether the native layer uses CRC on the link; the value is fixed by open for the
     * rest of the session.
     */
    public enum UHFCrcFlagEnum {
        NONUSE((byte) 0x00), USE((byte) 0x01);
        public byte getValue() {
            return value;
        }

        private final byte value;

        UHFCrcFlagEnum(byte value) {
            this.value = value;
        }
    }

    /**
     * 打开UHF模块
     *
     * @return 是否成功
     */
    public synchronized boolean open(UHFCrcFlagEnum mFlagCrc) {
        // Stored before connecting, so mFlagCrc is set even when the connection then fails.
        this.mFlagCrc=mFlagCrc;
        if (UHFApi.UhfSelDev(config.getDeviceName(), POWER_ON)) {
            // Only reached when powering the device on succeeded; if it did not, flag_com keeps
            // its old value.
            flag_com = UHFApi.UhfReaderConnect(config.getUart(), config.getBaudrate(), mFlagCrc.getValue());
            if (flag_com != -1) {
                // Every successful open starts at power 24; the result of setPower is ignored, so
                // open still returns true if that call fails.
                setPower(24);
                return true;
            }
        }
        return false;
    }

    /**
     * 关闭模块
     *
     * @return 是否关闭
     */
    public synchronized boolean close() {
        // Disconnect comes first; if it fails, flag_com keeps the handle and the device is left
        // powered.
        boolean isSuc = UHFApi.UhfReaderDisconnect(flag_com, mFlagCrc.getValue());
        if (isSuc) {
            flag_com = -1;
            // With the link closed, the result of powering off becomes the result of close.
            return UHFApi.UhfSelDev(config.getDeviceName(), POWER_OFF);
        } else {
            return false;
        }
    }

    /**
     * UII转换为EPC(去掉"-"并去掉前4个字符)
     *
     * @param strUii UII
     * @return EPC, UII为空时返回空字符串
     */
    public String convertUiiToEPC(String strUii) {
        // Empty input gives "" rather than null.
        if (HexUtils.isEmpty(strUii))
            return "";
        // Dashes are removed before cutting, so "30-00-E2-00" becomes "3000E200" and the result is
        // "E200"; input with fewer than four characters after this makes substring throw.
        String uii = strUii.replace("-", "").toUpperCase();
        return uii.substring(4, uii.length());
    }

    /**
     * 单标签盘存(inventory)
     *
     * @return {@code null}：未读取到 {@code 非null}：读取到标签
     */
    public synchronized String inventorySingleTag() {

        // Output buffers for the native call: len[0] receives the UII byte count and data receives
        // up to 255 bytes.
        byte[] len = new byte[1];
        byte[] data = new byte[255];
        boolean isSuc = UHFApi.UhfInventorySingleTag(flag_com, len, data, mFlagCrc.getValue());
        if (!isSuc) {
            return null;
        }else{
            // A successful call that reports zero bytes means no tag answered, so it is treated
            // like a failure.
            if(len[0]==0x00){
                return null;
            }else{
                return HexUtils.bytesToHexString(data,len[0]);
            }
        }

    }

    public synchronized String blockWriteDataToSingleTag(String Data,BankEnum enmBank,int addr,int len,String pwd){
        // Both data and password are required; nothing is sent to the module when either is empty.
        if(HexUtils.isEmpty(Data) || HexUtils.isEmpty(pwd))
            return null;
        byte[] buf=HexUtils.hexStringToBytes(Data);
        byte[] btyPwd=HexUtils.hexStringToBytes(pwd);
        byte[] btErrCode=new byte[1];
        byte[] btLengthAddr=new byte[2];
        byte[] btLen=new byte[1];
        byte[] btFlag=new byte[1];
        byte[] btBuf=new byte[255];
        byte[] btLengthResult=new byte[1];

        // Addresses above 127 use two bytes: the high part with bit 0x80 set, then the low seven
        // bits. For addr 200 this gives 0x81, 0x48; for addr 100 the bytes are 0x64, 0x00. The
        // form holds up to 16383.
        if (addr > 127) {
            btLengthAddr[0] = (byte) ((addr >> 7) | 0x80);
            btLengthAddr[1] = (byte) (addr & 0x7f);
        } else {
            btLengthAddr[0] = (byte) addr;
        }

        // len is narrowed to a byte, so values above 127 arrive as negative bytes; buf is the data
        // and btyPwd the access password.
        boolean isSuc=UHFApi.UhfBlockWriteDataToSingleTag(flag_com,buf,enmBank.getValue(),btLengthAddr,(byte)len,
                btyPwd,btBuf,btLengthResult,btFlag,btErrCode,btLen,mFlagCrc.getValue());
        if (isSuc) {
            // On success, the btLengthResult[0] bytes of btBuf are returned as hex.
            return HexUtils.bytesToHexString(btBuf,btLengthResult[0]);
        } else {
            Log.e(TAG, "blockWriteDataToSingleTag() err:" + btErrCode[0]);
            return null;
        }

    }

    /**
     * 通过EPC块写数据
     *
     * @param btUii    标签EPC 16进制字符串
     * @param enmBank  区域
     * @param addr     起始地址
     * @param len      长度
     * @param strData  需要写入的数据 16进制字符串
     * @param psdHex   密码 16进制字符串
     * @return true:写入成功  false:未写入或其他错误
     */
    public synchronized boolean blockWriteDataByEPC(String btUii, BankEnum enmBank, int addr, int len, String strData, String psdHex) {
        // Empty UII, data or password returns false before any buffer is built.
        if (HexUtils.isEmpty(btUii) || HexUtils.isEmpty(strData) || HexUtils.isEmpty(psdHex))
            return false;
        byte[] uii = HexUtils.hexStringToBytes(btUii);
        byte[] psd = HexUtils.hexStringToBytes(psdHex);
        byte[] hexData = HexUtils.hexStringToBytes(strData);
        byte[] btErrCode = new byte[1];
        byte[] btLengthAddr = new byte[2];
        byte[] btFlag = new byte[1];
        byte[] btLen = new byte[1];
        byte[] btBuf = new byte[255];
        if (addr > 127) {
            btLengthAddr[0] = (byte) ((addr >> 7) | 0x80);
            btLengthAddr[1] = (byte) (addr & 0x7f);
        } else {
            btLengthAddr[0] = (byte) addr;
        }
        // Only the boolean and, on failure, the error byte are used; btFlag, btLen and btBuf are
        // filled by the native side but not read here.
        boolean status = UHFApi.UhfBlockWriteDataByEPC(flag_com, uii, enmBank.getValue(), btLengthAddr, (byte) len,
                psd, hexData, btErrCode, btFlag, btLen, btBuf, mFlagCrc.getValue());
        if (status) {
            return true;
        } else {
            Log.e(TAG, "blockWriteDataByEPC() err:" + btErrCode[0]);
            return false;
        }
    }

    /**
     * 停止操作
     *
     * @return 是否停止
     */
    public synchronized boolean stopOperation() {
        // Passes through the module's answer; it does not change flag_com or any other field.
        boolean isSuc = UHFApi.UhfStopOperation(flag_com, mFlagCrc.getValue());
        return isSuc;

    }

    /**
     * 获得标签uii
     *
     * @return {@code null}：未读取到或其它错误  {@code 非null}：标签uii
     */
    public synchronized String readInventory() {

        byte[] Data = new byte[255];
        byte[] Len = new byte[1];
        // Unlike most calls, this one passes no CRC flag.
        boolean status = UHFApi.UhfReadInventory(flag_com, Len, Data);
        if (!status) {
            return null;
        }else{
            // As in inventorySingleTag, a zero length with success still gives null, so null
            // covers both "nothing yet" and an error.
            if(Len[0] == 0)
                return null;
            else
                return HexUtils.bytesToHexString(Data,Len[0]);
        }

    }

    /**
     * 读取标签数据
     *
     * @param psdHex    密码 16进制字符串
     * @param enmBank   区域
     * @param AddrHex   起始地址
     * @param num       长度
     * @return {@code null}：未读取到 {@code 非null}：读取到数据
     */
    public synchronized SimpleRFIDEntity readDataFromSingleTag(String psdHex, BankEnum enmBank, int AddrHex, int num) {
        // Only the password is checked; the bank and address go straight into the command.
        if (HexUtils.isEmpty(psdHex))
            return null;
        byte[] psd = HexUtils.hexStringToBytes(psdHex);
        byte[] hexData = new byte[255];
        byte[] hexErrCode = new byte[1];
        byte[] hexSaddr = new byte[2];
        if (AddrHex > 127) {
            hexSaddr[0] = (byte) ((AddrHex >> 7) | 0x80);
            hexSaddr[1] = (byte) (AddrHex & 0x7f);
        } else {
            hexSaddr[0] = (byte) AddrHex;
        }
        byte[] hexlen = new byte[1];
        byte[] hexUii = new byte[255];
        boolean status = UHFApi.UhfReadDataFromSingleTag(flag_com, psd, enmBank.getValue(), hexSaddr, (byte) num, hexData, hexUii, hexlen, hexErrCode, mFlagCrc.getValue());
        if (status) {
            SimpleRFIDEntity rfidEntity = new SimpleRFIDEntity(HexUtils.bytesToHexString(hexUii, hexlen[0]), "UHF");
            // num counts 16-bit words, so the hex is built from num * 2 bytes: num 4 reads 8 bytes
            // of hexData, while the UII uses the length the module returned.
            rfidEntity.setData(HexUtils.bytesToHexString(hexData, num * 2));
            return rfidEntity;
        } else {
            Log.e(TAG, "readDataFromSingleTag() err:" + hexErrCode[0]);
            return null;
        }
    }

    /**
     * 获得标签最大容量
     *
     * @param btUii     EPC号 16进制字符串
     * @param enmBank   读取标签数据区域
     * @param AddrHex   起始地址
     * @param num       长度
     * @param psdHex    密码 16进制字符串
     * @return {@code null}：未读取到或其他错误  {@code 非null}：读取到标签数据
     */
    public synchronized String readMaxDataByEPC(String btUii, BankEnum enmBank, int AddrHex, int num, String psdHex) {
        // The address bytes are built as in the other methods; the amount read is set by the
        // module and comes back in hexDataLen.
        if (HexUtils.isEmpty(btUii) || HexUtils.isEmpty(psdHex))
            return null;
        byte[] uii = HexUtils.hexStringToBytes(btUii);
        byte[] psd = HexUtils.hexStringToBytes(psdHex);
        byte[] hexlen = new byte[1];
        byte[] hexDataStart = new byte[2];
        byte[] hexDataLen = new byte[1];
        byte[] hexData = new byte[255];
        if (AddrHex > 127) {
            hexDataStart[0] = (byte) ((AddrHex >> 7) | 0x80);
            hexDataStart[1] = (byte) (AddrHex & 0x7f);
        } else {
            hexDataStart[0] = (byte) AddrHex;
        }
        boolean status = UHFApi.UhfReadMaxDataByEPC(flag_com, uii, enmBank.getValue(), hexDataStart, psd, hexDataLen, hexData, hexlen, mFlagCrc.getValue());
        if (status) {
            // On failure, hexlen[0] is what gets logged as the error.
            return HexUtils.bytesToHexString(hexData, hexDataLen[0]);
        } else {
            Log.e(TAG, "readMaxDataByEPC() err:" + hexlen[0]);
            return null;
        }
    }

    /**
     * 根据UII读取标签最大数据长度
     *
     * @param btUii      UII 16进制字符串
     * @param enmBank   区域
     * @param AddrHex   起始地址
     * @param num       长度
     * @return {@code null}：未获取到数据或其他错误  {@code 非null}：标签返回数据
     */
    public synchronized SimpleRFIDEntity readMaxDataFromSingleTag(String btUii,BankEnum enmBank, int AddrHex, int num) {
        // No password here, unlike readMaxDataByEPC; only an empty UII stops the call.
        if (HexUtils.isEmpty(btUii))
            return null;
        byte[] uii = HexUtils.hexStringToBytes(btUii);
        byte[] hexlen = new byte[1];
        byte[] hexDataStart = new byte[2];
        byte[] hexDataLen = new byte[1];
        byte[] hexData = new byte[255];
        byte[] hexDataHeadTwo = new byte[1];
        byte[] hexDataHeadOne = new byte[255];
        if (AddrHex > 127) {
            hexDataStart[0] = (byte) ((AddrHex >> 7) | 0x80);
            hexDataStart[1] = (byte) (AddrHex & 0x7f);
        } else {
            hexDataStart[0] = (byte) AddrHex;
        }
        boolean status = UHFApi.UhfReadMaxDataFromSingleTag(flag_com, uii,enmBank.getValue(), hexDataStart, hexDataLen, hexData, hexDataHeadOne, hexDataHeadTwo, hexlen, mFlagCrc.getValue());
        if (status) {
            // The entity's UII is the hexDataHeadTwo[0] bytes of hexDataHeadOne, and its data is
            // the hexDataLen[0] bytes of hexData, both lengths set by the module.
            SimpleRFIDEntity rfidEntity = new SimpleRFIDEntity(HexUtils.bytesToHexString(hexDataHeadOne, hexDataHeadTwo[0]), "UHF");
            String str_val= HexUtils.bytesToHexString(hexData,hexDataLen[0]);
            rfidEntity.setData(str_val);
            return rfidEntity;
        } else {
            Log.e(TAG, "readMaxDataFromSingleTag() err:" + hexlen[0]);
            return null;
        }
    }

    /**
     * 根据UII获得标签数据中指定长度数据
     *
     * @param btUii    标签U码 16进制字符串
     * @param enmBank 区域
     * @param Addr     起始地址
     * @param num      长度
     * @param psdHex   密码 16进制字符串
     * @return {@code null}：未获取到 {@code 非null}：获取到标签数据
     */
    public synchronized String readDataByEPC(String btUii, BankEnum enmBank, int Addr, int num, String psdHex) {

        // Empty UII or password returns null before anything is sent.
        if (HexUtils.isEmpty(btUii) || HexUtils.isEmpty(psdHex))
            return null;
        byte[] uii = HexUtils.hexStringToBytes(btUii);
        byte[] psd = HexUtils.hexStringToBytes(psdHex);
        byte[] hexData = new byte[255];
        byte[] hexlen = new byte[1];
        byte[] hexDataAddr = new byte[2];
        if (Addr > 127) {
            hexDataAddr[0] = (byte) ((Addr >> 7) | 0x80);
            hexDataAddr[1] = (byte) (Addr & 0x7f);
        } else {
            hexDataAddr[0] = (byte) Addr;
        }
        boolean status = UHFApi.UhfReadDataByEPC(flag_com, uii, enmBank.getValue(), hexDataAddr, (byte) num, psd, hexData, hexlen, mFlagCrc.getValue());
        if (status) {
            // The returned hex always spans num * 2 bytes of the 255-byte buffer, whatever hexlen
            // reports; hexlen is only read for the error log.
            return HexUtils.bytesToHexString(hexData, num * 2);
        } else {
            Log.e(TAG, "readDataByEPC() err:" + hexlen[0]);
            return null;
        }

    }

    /**
     * 通过EPC写数据
     *
     * @param btUII    标签EPC 16进制字符串
     * @param enmArea    区域，需要区域枚举类
     * @param Addr      起始地址
     * @param strData   需要写入的数据 16进制字符串
     * @param psdHex    密码 16进制字符串
     * @return true:写入成功  false:未写入或其他错误
     */
    public synchronized boolean writeDataByEPC(String btUII, BankEnum enmArea, int Addr, String strData, String psdHex) {
        // All three strings are required; an empty one returns false with no native call.
        if (HexUtils.isEmpty(btUII) || HexUtils.isEmpty(psdHex) || HexUtils.isEmpty(strData))
            return false;
        byte[] uii = HexUtils.hexStringToBytes(btUII);
        byte[] psd = HexUtils.hexStringToBytes(psdHex);
        byte[] hexlen = new byte[1];
        byte[] hexDataAddr = new byte[2];
        byte[] hexData = HexUtils.hexStringToBytes(strData);
        if (Addr > 127) {
            hexDataAddr[0] = (byte) ((Addr >> 7) | 0x80);
            hexDataAddr[1] = (byte) (Addr & 0x7f);
        } else {
            hexDataAddr[0] = (byte) Addr;
        }
        // The module is given a count of 1 here, whatever length strData has.
        byte num = (byte) 1;
        boolean status = UHFApi.UhfWriteDataByEPC(flag_com, uii, enmArea.getValue(), hexDataAddr, num, psd, hexData, hexlen, mFlagCrc.getValue());
        if (status) {
            return true;
        } else {
            Log.e(TAG, "writeDataByEPC() err:" + hexlen[0]);
            return false;
        }
    }

    /**
     * 写数据到单个标签
     *
     * @param psdHex    密码 16进制字符串
     * @param enmBank   区域
     * @param addr      起始地址
     * @param len       长度
     * @param strData   需要写入的数据 16进制字符串
     * @return {@code null}：未写入或其他错误 {@code 非null}：标签UII
     */
    public synchronized String writeDataToSingleTag(String psdHex, BankEnum enmBank, int addr, int len, String strData) {
        if (HexUtils.isEmpty(psdHex) || HexUtils.isEmpty(strData))
            return null;
        byte[] psd = HexUtils.hexStringToBytes(psdHex);
        byte[] hexData = HexUtils.hexStringToBytes(strData);
        byte[] hexErrCode = new byte[1];
        byte[] hexDataAddr = new byte[2];
        if (addr > 127) {
            hexDataAddr[0] = (byte) ((addr >> 7) | 0x80);
            hexDataAddr[1] = (byte) (addr & 0x7f);
        } else {
            hexDataAddr[0] = (byte) addr;
        }
        byte[] hexlen = new byte[1];
        byte[] hexUii = new byte[255];
        // Returns the tag's UII rather than the written data, taken from hexUii using the length
        // the module put in hexlen[0].
        boolean status = UHFApi.UhfWriteDataToSingleTag(flag_com, psd, enmBank.getValue(), hexDataAddr, (byte) len, hexData, hexUii, hexlen, hexErrCode, mFlagCrc.getValue());
        if (status) {
            return HexUtils.bytesToHexString(hexUii, hexlen[0]);
        } else {
            Log.e(TAG, "writeDataToSingleTag() err:" + hexErrCode[0]);
            return null;
        }
    }

    /**
     * 写入标签EPC号
     *
     * @param oldUii    标签当前EPC号 16进制字符串
     * @param btLen     写入EPC真实长度
     * @param NewUii    新EPC地址 16进制字符串
     * @param psdHex    标签密码 16进制字符串
     * @return true:执行成功  false:执行失败或其他错误
     */
    public synchronized boolean blockWriteEPCByEPC(String oldUii, int btLen, String NewUii, String psdHex) {
        // Only the two UIIs are checked for emptiness before conversion.
        if (HexUtils.isEmpty(oldUii) || HexUtils.isEmpty(NewUii))
            return false;
        byte[]olduii = HexUtils.hexStringToBytes(oldUii);
        byte[] newuii = HexUtils.hexStringToBytes(NewUii);
        byte[] psd = HexUtils.hexStringToBytes(psdHex);
        byte[] hexlen = new byte[1];
        byte[] btFlag = new byte[1];
        byte[] btLen2 = new byte[1];
        byte[] btBuf = new byte[255];
        // btLen is the EPC length argument narrowed to a byte; hexlen doubles as the error byte
        // that is logged on failure.
        boolean status = UHFApi.UhfBlockWriteEPCByEPC(flag_com, olduii, (byte) btLen, psd,  newuii,hexlen, btFlag,btLen2,btBuf, mFlagCrc.getValue());
        if (status) {
            return true;
        } else {
            Log.e(TAG, "blockWriteEPCByEPC() err:" + hexlen[0]);
            return false;
        }
    }

    /**
     * 写入标签EPC
     *
     * @param oldUii    需要写入的标签当前EPC号 16进制字符串
     * @param btLen     写入EPC真实长度
     * @param NewUii    需要写入的标签EPC的新EPC号 16进制字符串
     * @return 写入后新的EPC号, {@code null}：未执行或其他错误 {@code 非null}：执行成功，返回新的EPC号
     */
    public synchronized String blockWriteEPCToSingleTag(String oldUii, int btLen, String NewUii) {
        if (HexUtils.isEmpty(oldUii) || HexUtils.isEmpty(NewUii))
            return null;
        byte[] olduii = HexUtils.hexStringToBytes(oldUii);
        byte[] newuii = HexUtils.hexStringToBytes(NewUii);
        byte[] hexlen = new byte[1];
        byte[] btFlag = new byte[1];
        byte[] btLen2 = new byte[1];
        byte[] btBuf = new byte[255];
        byte[] btBufLen = new byte[1];
        // Same argument set as blockWriteEPCByEPC but without a password; the tag's reply comes
        // back in btBuf, with its length in btBufLen.
        boolean status = UHFApi.UhfBlockWriteEPCToSingleTag(flag_com, olduii, (byte) btLen, newuii,btBuf,btBufLen, btFlag,hexlen, btLen2,mFlagCrc.getValue());
        if (status) {
            // On success, returns the btBufLen[0] bytes the module wrote into btBuf, not the
            // NewUii argument.
            return HexUtils.bytesToHexString(btBuf, btBufLen[0]);
        } else {
            Log.e(TAG, "blockWriteEPCToSingleTag() err:" + hexlen[0] + "");
            return null;
        }
    }

    /**
     * 根据EPC块擦除标签指定长度数据
     *
     * @param btUii   EPC号 16进制字符串
     * @param enmArea    标签块区域
     * @param Addr      起始地址
     * @param blockCnt      擦除长度
     * @param psdHex    密码 16进制字符串
     * @return true:擦除成功  false：未擦除或其他错误
     */
    public synchronized boolean eraseDataByEPC(String btUii, BankEnum enmArea, int Addr, int blockCnt, String psdHex) {
        // The password is required; blockCnt is narrowed to a byte when sent.
        if (HexUtils.isEmpty(btUii) || HexUtils.isEmpty(psdHex))
            return false;
        byte[] uii = HexUtils.hexStringToBytes(btUii);
        byte[] psd = HexUtils.hexStringToBytes(psdHex);
        byte[] hexlen = new byte[1];
        byte[] hexDataAddr = new byte[2];
        if (Addr > 127) {
            hexDataAddr[0] = (byte) ((Addr >> 7) | 0x80);
            hexDataAddr[1] = (byte) (Addr & 0x7f);
        } else {
            hexDataAddr[0] = (byte) Addr;
        }
        boolean status = UHFApi.UhfEraseDataByEPC(flag_com, uii, enmArea.getValue(), hexDataAddr, (byte) blockCnt, psd, hexlen, mFlagCrc.getValue());
        if (status) {
            return true;
        } else {
            Log.e(TAG, "eraseDataByEPC() err:" + hexlen[0]);
            return false;
        }
    }

    /**
     * 根据UII擦除标签数据内容
     *
     * @param btUii    EPC号 16进制字符串
     * @param enmBank   区域
     * @param Addr     起始地址
     * @param blockCnt     擦除长度
     * @return {@code null}：未执行或其他错误 {@code 非null}：执行成功，返回标签返回的数据
     */
    public synchronized String eraseDataFromSingleTag(String btUii, BankEnum enmBank, int Addr, int blockCnt) {
        // Works without a password; the reply buffer is sized from its own first byte on success.
        if (HexUtils.isEmpty(btUii))
            return null;
        byte[] uii = HexUtils.hexStringToBytes(btUii);
        byte[] hexlen = new byte[1];
        byte[] hexDataAddr = new byte[2];
        byte[] hexData = new byte[255];
        if (Addr > 127) {
            hexDataAddr[0] = (byte) ((Addr >> 7) | 0x80);
            hexDataAddr[1] = (byte) (Addr & 0x7f);
        } else {
            hexDataAddr[0] = (byte) Addr;
        }
        boolean status = UHFApi.UhfEraseDataFromSingleTag(flag_com, uii, enmBank.getValue(), hexDataAddr, (byte) blockCnt, hexData, hexlen, mFlagCrc.getValue());
        if (status) {
            // 返回长度由数据首字节计算
            int hexDataLen = ((hexData[0] >> 3) + 1) * 2;
            // The first byte is shifted right by three, one is added and the sum is doubled: a
            // first byte of 0x30 gives (6 + 1) * 2 = 14 bytes, 0x10 gives 6. The byte is signed,
            // so the shift keeps its sign.
            return HexUtils.bytesToHexString(hexData, hexDataLen);
        } else {
            Log.e(TAG, "eraseDataFromSingleTag() err:" + hexlen[0]);
            return null;
        }
    }

    /**
     * 生成锁定码
     * @param KillMode  灭活操作指令
     * @param BankMode  访问内存指令
     * @param EPCMode   EPC 内存指令
     * @param TIDMode   TID 内存指令命令
     * @param UserMode  User 内存指令
     * @return 三字节锁定码 16进制字符串
     */
    public synchronized String generateLockCode(LockModeEnum KillMode, LockModeEnum BankMode,LockModeEnum EPCMode,LockModeEnum TIDMode,LockModeEnum UserMode) {
        byte btKillMode, btBankMode, btEPCMode, btTIDMode, btUserMode;
        btKillMode = KillMode.getValue();
        btBankMode = BankMode.getValue();
        btEPCMode = EPCMode.getValue();
        btTIDMode = TIDMode.getValue();
        btUserMode = UserMode.getValue();

        // Three-byte code: the low four bits of byte 0 and the top six of byte 1 hold a two-bit
        // mask per field (kill, access, EPC, TID, user); the low two bits of byte 1 and all of
        // byte 2 hold the matching two-bit actions.
        byte[] ctlData = new byte[3];
        ctlData[0] = 0;
        ctlData[1] = 0;
        ctlData[2] = 0;
        // Any non-HOLD kill mode sets the kill mask bits (0x0C of byte 0); the action bits in byte
        // 1 are 0x02 for LOCK, 0x00 for UNLOCK, 0x03 for PLOCK and 0x01 for PUNLOCK.
        if (btKillMode == (byte) 0x01) {
            ctlData[0] |= (byte) 0x0C;
            ctlData[1] |= (byte) 0x02;
        } else if (btKillMode == (byte) 0x02) {
            ctlData[0] |= (byte) 0x0C;
            ctlData[1] |= (byte) 0x00;
        } else if (btKillMode == (byte) 0x03) {
            ctlData[0] |= (byte) 0x0C;
            ctlData[1] |= (byte) 0x03;
        } else if (btKillMode == (byte) 0x04) {
            ctlData[0] |= (byte) 0x0C;
            ctlData[1] |= (byte) 0x01;
        } else {
            // For HOLD the AND clears only kill's mask and action bits and keeps the bits of the
            // other fields sharing these bytes.
            ctlData[0] &= (byte) 0x03;
            ctlData[1] &= (byte) 0xFC;
        }
        // The access field follows the same pattern: mask 0x03 in byte 0, action in the top two
        // bits of byte 2.
        if (btBankMode == (byte) 0x01) {
            ctlData[0] |= (byte) 0x03;
            ctlData[2] |= (byte) 0x80;
        } else if (btBankMode == (byte) 0x02) {
            ctlData[0] |= (byte) 0x03;
            ctlData[2] |= (byte) 0x00;
        } else if (btBankMode == (byte) 0x03) {
            ctlData[0] |= (byte) 0x03;
            ctlData[2] |= (byte) 0xC0;
        } else if (btBankMode == (byte) 0x04) {
            ctlData[0] |= (byte) 0x03;
            ctlData[2] |= (byte) 0x40;
        } else {
            ctlData[0] &= (byte) 0x0C;
            ctlData[2] &= (byte) 0x3F;
        }
        // The EPC mask is the top two bits of byte 1 and its action sits in 0x30 of byte 2; EPC
        // LOCK alone gives bytes 00 C0 20.
        if (btEPCMode == (byte) 0x01) {
            ctlData[1] |= (byte) 0xC0;
            ctlData[2] |= (byte) 0x20;
        } else if (btEPCMode == (byte) 0x02) {
            ctlData[1] |= (byte) 0xC0;
            ctlData[2] |= (byte) 0x00;
        } else if (btEPCMode == (byte) 0x03) {
            ctlData[1] |= (byte) 0xC0;
            ctlData[2] |= (byte) 0x30;
        } else if (btEPCMode == (byte) 0x04) {
            ctlData[1] |= (byte) 0xC0;
            ctlData[2] |= (byte) 0x10;
        } else {
            ctlData[1] &= (byte) 0x3F;
            ctlData[2] &= (byte) 0xCF;
        }
        // TID uses mask 0x30 of byte 1 and action 0x0C of byte 2.
        if (btTIDMode == (byte) 0x01) {
            ctlData[1] |= (byte) 0x30;
            ctlData[2] |= (byte) 0x08;
        } else if (btTIDMode == (byte) 0x02) {
            ctlData[1] |= (byte) 0x30;
            ctlData[2] |= (byte) 0x00;
        } else if (btTIDMode == (byte) 0x03) {
            ctlData[1] |= (byte) 0x30;
            ctlData[2] |= (byte) 0x0C;
        } else if (btTIDMode == (byte) 0x04) {
            ctlData[1] |= (byte) 0x30;
            ctlData[2] |= (byte) 0x04;
        } else {
            ctlData[1] &= (byte) 0xCF;
            ctlData[2] &= (byte) 0xF3;
        }
        // User uses mask 0x0C of byte 1 and action 0x03 of byte 2; user PLOCK alone gives bytes 00
        // 0C 03.
        if (btUserMode == (byte) 0x01) {
            ctlData[1] |= (byte) 0x0C;
            ctlData[2] |= (byte) 0x02;
        } else if (btUserMode == (byte) 0x02) {
            ctlData[1] |= (byte) 0x0C;
            ctlData[2] |= (byte) 0x00;
        } else if (btUserMode == (byte) 0x03) {
            ctlData[1] |= (byte) 0x0C;
            ctlData[2] |= (byte) 0x03;
        } else if (btUserMode == (byte) 0x04) {
            ctlData[1] |= (byte) 0x0C;
            ctlData[2] |= (byte) 0x01;
        } else {
            ctlData[1] &= (byte) 0xF3;
            ctlData[2] &= (byte) 0xFC;
        }
        // All five HOLD gives three zero bytes; kill PLOCK alone gives 0C 03 00.
        return HexUtils.bytesToHexString(ctlData,ctlData.length);

    }

    /**
     * 根据UII锁定标签数据内容
     *
     * @param btUii     UII 16进制字符串
     * @param strLock   锁定码 16进制字符串
     * @param strPassw  四字节密码 16进制字符串
     * @return true:锁定成功  false：未锁定或其他错误
     */
    public synchronized boolean lockMemByEPC(String btUii, String strLock,String strPassw) {
        // The lock code is not checked for emptiness here, only the UII and the password.
        if (HexUtils.isEmpty(btUii) || HexUtils.isEmpty(strPassw))
            return false;
        byte[] uii = HexUtils.hexStringToBytes(btUii);
        byte[] pwd = HexUtils.hexStringToBytes(strPassw);
        byte[] hexlen = new byte[1];
        byte[] strHex = HexUtils.hexStringToBytes(strLock);
        // strLock is sent as given, for example a code returned by generateLockCode.
        boolean status = UHFApi.UhfLockMemByEPC(flag_com, uii, strHex, pwd, hexlen, mFlagCrc.getValue());
        if (status) {
            return true;
        } else {
            Log.e(TAG, "lockMemByEPC() err:" + hexlen[0]);
            return false;
        }
    }

    /**
     * 锁定单个标签数据内容
     *
     * @param btUii     16进制字符串
     * @param strLock   锁定码 16进制字符串
     * @return {@code null}：未执行或其他错误 {@code 非null}：标签返回的数据
     */
    public synchronized String lockMemFromSingleTag(String btUii, String strLock) {
        if (HexUtils.isEmpty(btUii))
            return null;
        byte[] uii = HexUtils.hexStringToBytes(btUii);
        byte[] hexlen = new byte[1];
        byte[] strHex = HexUtils.hexStringToBytes(strLock);
        byte[] btBuf = new byte[255];
        // No password is sent; the reply lands in btBuf.
        boolean status = UHFApi.UhfLockMemFromSingleTag(flag_com, uii, strHex, btBuf,hexlen, mFlagCrc.getValue());
        if (status) {
            // 返回长度由数据首字节计算
            int Hexdatalen = ((btBuf[0] >> 3) + 1) * 2;
            // The reply length comes from btBuf[0], as in eraseDataFromSingleTag: a first byte of
            // 0x30 gives 14 bytes.
            return HexUtils.bytesToHexString(btBuf,Hexdatalen);
        } else {
            Log.e(TAG, "lockMemFromSingleTag() err:" + hexlen[0]);
            return null;
        }
    }

    /**
     * 销毁单个标签
     *
     * @param btPassw 四字节密码 16进制字符串
     * @return {@code null}：未执行或其他错误 {@code 非null}：标签返回的数据
     */
    public synchronized String killSingleTag(String btPassw) {
        if (HexUtils.isEmpty(btPassw))
            return null;
        byte[] hexlen = new byte[1];
        byte[] btBuf = new byte[255];
        byte[] pwd = HexUtils.hexStringToBytes(btPassw);
        // The tag is not named; the password alone goes with the command.
        boolean status = UHFApi.UhfKillSingleTag(flag_com,pwd,btBuf,hexlen, mFlagCrc.getValue());
        if (status) {
            // 返回长度由数据首字节计算
            int Hexdatalen = ((btBuf[0] >> 3) + 1) * 2;
            // Same length rule as the other single-tag replies: first byte 0x10 gives (2 + 1) * 2
            // = 6 bytes.
            return HexUtils.bytesToHexString(btBuf,Hexdatalen);
        } else {
            Log.e(TAG, "killSingleTag() err:" + hexlen[0]);
            return null;
        }
    }

    /**
     * 根据UII销毁标签(灭活)
     *
     * @param btUII 标签EPC 16进制字符串
     * @param btPasw  四字节密码 16进制字符串
     * @return true:执行成功  false:未执行或其他错误
     */
    public synchronized boolean killTagByEPC(String btUII, String btPasw) {
        if (HexUtils.isEmpty(btUII)|| HexUtils.isEmpty(btPasw))
            return false;
        byte[] hexlen = new byte[1];
        byte[] uii = HexUtils.hexStringToBytes(btUII);
        byte[] pwd = HexUtils.hexStringToBytes(btPasw);

        // Only success or failure is returned; on failure, hexlen[0] is logged as the error.
        boolean status = UHFApi.UhfKillTagByEPC(flag_com,uii,pwd,hexlen, mFlagCrc.getValue());
        if (status) {
            return true;
        } else {
            Log.e(TAG, "killTagByEPC() err:" + hexlen[0]);
            return false;
        }
    }

    /**
     * 启动盘存(非阻塞)
     *
     * @param I     扫描时长
     * @param N     轮循扫描次数
     * @return true:执行成功  false:未执行或其他错误
     */
    public synchronized boolean startInventory(byte I, byte N) {
        boolean isSuc = UHFApi.UhfStartInventory(flag_com, I, N, mFlagCrc.getValue());
        return isSuc;
    }

    /**
     * 启动读取多标签数据
     *
     * @param psdHex    16进制字符串
     * @param enmBank   区域
     * @param addr      起始地址
     * @param len       长度
     * @param mode      模式 1或2，其他值不附带数据
     * @return true:执行成功  false:未执行或其他错误
     */
    public synchronized boolean startReadDataFromMultiTag(String psdHex, BankEnum enmBank, int addr, int len, int mode) {
        // Only the password is required; bank, address and len are always sent even when mode adds
        // no extra data.
        if (HexUtils.isEmpty(psdHex))
            return false;
        byte[] psd = HexUtils.hexStringToBytes(psdHex);
        byte[] hexDataAddr = new byte[2];
        if (addr > 127) {
            hexDataAddr[0] = (byte) ((addr >> 7) | 0x80);
            hexDataAddr[1] = (byte) (addr & 0x7f);
        } else {
            hexDataAddr[0] = (byte) addr;
        }
        byte[] cmdData;
        int flag;
        // Mode 1 attaches the two bytes 3, 32 with flag 0 and does not use the bank or address in
        // cmdData.
        if (mode == 1) {
            cmdData = new byte[]{3, 32};
            flag = 0;
        } else if (mode == 2) {
            // 地址占两个字节时附带数据为6字节
            if ((hexDataAddr[0] & 0x80) == 128) {
                // The two-byte address form is exactly the addr > 127 case, because only that
                // branch sets bit 0x80; addr 200 gives {bank, 0x81, 0x48, len, 3, 32}.
                cmdData = new byte[6];
                cmdData[0] = enmBank.getValue();
                cmdData[1] = hexDataAddr[0];
                cmdData[2] = hexDataAddr[1];
                cmdData[3] = (byte) len;
                cmdData[4] = 3;
                cmdData[5] = 32;
            } else {
                // With a one-byte address, the block is five bytes: addr 5 gives {bank, 5, len, 3,
                // 32}.
                cmdData = new byte[]{enmBank.getValue(), hexDataAddr[0], (byte) len, 3, 32};
            }
            flag = 1;
        } else {
            // Any mode other than 1 or 2 sends no extra data and flag 0.
            cmdData = null;
            flag = 0;
        }
        return UHFApi.UhfStartReadDataFromMultiTag(flag_com, psd, enmBank.getValue(), hexDataAddr, (byte) len, (byte) flag, cmdData, mFlagCrc.getValue());
    }

    /**
     * 获取多标签数据
     *
     * @return true:执行成功  false:未执行或其他错误
     */
    public synchronized boolean getDataFromMultiTag(byte[] maskData,byte[] mem,byte[] wordAddr,byte[] wordCnt,byte[] flag,byte[] ant,byte[] btRate) {
        // The caller's arrays are filled in place, and btRate[0] is passed as a single byte; no
        // CRC flag is sent.
        boolean status = UHFApi.UhfGetDataFromMultiTag(flag_com, maskData, mem, wordAddr, wordCnt, flag,  ant,  btRate[0]);
        return status;
    }

    /**
     * 获取寄存器值
     *
     * @return Null:未获取到或其他错误
     */
    public synchronized String getRegister(int addr,int len) {
        byte[] btLen = new byte[1];
        byte[] Data = new byte[1];
        // The output buffer holds one byte, so only one byte is ever returned, as hex.
        boolean isSuc = UHFApi.UhfGetRegister(flag_com, addr, len, btLen, Data, mFlagCrc.getValue());
        if (isSuc) {
            return HexUtils.byteToHexString(Data[0]);
        } else {
            return null;
        }
    }

    /**
     * 设置寄存器值
     *
     * @param index     地址
     * @param len       长度
     * @param btDataTmp 数据 16进制字符串
     * @return true:成功  false:未成功
     */
    public synchronized boolean setRegister(int index,int len,String btDataTmp) {
        byte[] btLen = new byte[1];
        byte[] Data = HexUtils.hexStringToBytes(btDataTmp);
        // btDataTmp goes to the module unchecked, after hex conversion; only the boolean result is
        // kept.
        return UHFApi.UhfSetRegister(flag_com, index, len, Data, btLen, mFlagCrc.getValue());
    }

    /**
     * 获取硬件序列号
     *
     * @return Null:未察到或其他错误
     */
    public synchronized String getHardwareSerialNumber() {

        byte[] btUID = new byte[6];
        byte[] btbuf = new byte[3];
        // UhfGetVersion fills both buffers; this method keeps the 6-byte one.
        if(UHFApi.UhfGetVersion(flag_com, btUID, btbuf, mFlagCrc.getValue())){
            return HexUtils.bytesToHexString(btUID, btUID.length);
        }else{
            return null;
        }
    }

    /**
     * 获取软件版本号
     *
     * @return Null:未察到或其他错误
     */
    public synchronized String getSoftwareVersion() {
        byte[] btbuf = new byte[6];
        byte[] btVer = new byte[3];
        // Same native call as getHardwareSerialNumber, here keeping the 3-byte buffer instead.
        if(UHFApi.UhfGetVersion(flag_com, btbuf, btVer, mFlagCrc.getValue())){
            return HexUtils.bytesToHexString(btVer,btVer.length);
        }else{
             return null;
        }

    }

    /**
     * 固件升级初始化
     *
     * @return 四字节返回数据，失败返回{@code null}
     */
    public synchronized byte[] updateInit() {
        byte[] bts = new byte[4];
        byte[] btLen = new byte[1];
        // Connects using the configured UART and baud rate rather than flag_com, but still reads
        // mFlagCrc, so open must have run at least once.
        int result = UHFApi.UhfUpdateInit(config.getUart(), config.getBaudrate(),btLen,bts,mFlagCrc.getValue());
        // Only a result of exactly 1 counts as success; any other value gives null.
        if (result!=1) {
            return null;
        }
        return bts;

    }

    /**
     * 发送RN32
     *
     * @param btResn 要发送的RN32
     * @return 返回 true:成功  false：未成功
     */
    public synchronized boolean updateSendRN32(byte[] btResn) {
        byte[] bytlen = new byte[1];
        // Pass-through: the byte the module writes into bytlen is dropped and only the boolean
        // returned.
        boolean isSuc = UHFApi.UhfUpdateSendRN32(flag_com,btResn,bytlen,mFlagCrc.getValue());
        return isSuc;
    }

    /**
     * 发送固件文件大小
     *
     * @param btSize 固件文件大小
     * @return 返回 true:成功  false：未成功
     */
    public synchronized boolean updateSendSize(byte[] btSize) {
        byte[] bytlen = new byte[1];
        // Same shape as updateSendRN32, with the size bytes passed after the reply buffer.
        boolean isSuc = UHFApi.UhfUpdateSendSize(flag_com,bytlen,btSize,mFlagCrc.getValue());
        return isSuc;
    }

    /**
     * 发送固件数据
     *
     * @param btBuf 固件升级数据
     * @param len   数据长度
     * @return 返回 true：成功  false：未成功
     */
    public synchronized boolean updateSendData(byte btData ,byte btLen,int len,byte[] btBuf) {
        byte[] bytlen = new byte[1];
        // btData, btLen, len and btBuf are forwarded unchanged; the caller sizes and splits the
        // firmware chunks.
        boolean isSuc = UHFApi.UhfUpdateSendData(flag_com,bytlen,btData,btLen,len,btBuf,mFlagCrc.getValue());
        return isSuc;
    }

    /**
     * 提交固件升级
     */
    public synchronized boolean updateCommit() {
        byte[] btLen = new byte[1];
        // The module's reply byte in btLen is not returned, only success.
        boolean status = UHFApi.UhfUpdateCommit(flag_com,btLen,mFlagCrc.getValue());
        return status;
    }

    /**
     * 获取PA状态
     */
    public synchronized boolean getPaStatus() {
        byte[] bStatus = new byte[1];
        // The boolean reports whether the call succeeded; the status byte written into bStatus is
        // not passed back.
        boolean isSuc = UHFApi.UhfGetPaStatus(flag_com, bStatus, mFlagCrc.getValue());
        return isSuc;
    }

    /**
     * 获取读写器UID
     *
     * @return 读写器UID
     */
    public synchronized String getReaderUID() {
        byte[] btResult = new byte[12];
        // On success, all 12 bytes are returned as hex; on failure, null.
        if (UHFApi.UhfGetReaderUID(flag_com, btResult,  mFlagCrc.getValue())) {
            return HexUtils.bytesToHexString(btResult, btResult.length);
        } else {
            return null;
        }
    }

    /**
     * 保存配置寄存器的值到flash中
     *
     * @return true:执行成功 false：未执行或其他错误
     */
    public synchronized boolean saveRegister() {
        // Returns the module's answer as is; no field changes.
        boolean isSuc = UHFApi.UhfSaveRegister(flag_com, mFlagCrc.getValue());
        return isSuc;
    }

    /**
     * 还原配置寄存器的值到默认值
     *
     * @return true:执行成功 false：未执行或其他错误
     */
    public synchronized boolean resetRegister() {
        // Like saveRegister, a plain pass-through of the module's result.
        boolean isSuc = UHFApi.UhfResetRegister(flag_com, mFlagCrc.getValue());
        return isSuc;
    }

    /**
     * 启动设置指定位置mask
     *
     * @param index     mask编号
     * @param enmBank    区域 0：Reserved区 1:UII区 2：TID区 3：User区
     * @param addr      mask所在地址
     * @param btMask    mask 16进制字符串
     * @return true:执行成功 false：未执行或其他错误
     */
    public synchronized boolean addFilter(int index,BankEnum enmBank, int addr, String btMask) {
        if (HexUtils.isEmpty(btMask))
            return false;
        // The mask bytes are sent with the index narrowed to a byte.
        byte[] btbuf = HexUtils.hexStringToBytes(btMask);
        // btadr (0) is passed in two argument positions of UhfAddFilter, and btlen is fixed at 4
        // whatever the mask length.
        byte btadr = ((byte)(0x00));
        byte btlen = (byte) 4;
        byte[] btStatusBuff = new byte[1];

        byte[] btbank = new byte[2];
        if (addr > 127) {
            btbank[0] = (byte) ((addr >> 7) | 0x80);
            btbank[1] = (byte) (addr & 0x7f);
        } else {
            btbank[0] = (byte) addr;
        }
        // The mask address uses the same one- or two-byte encoding as the tag-access methods, here
        // held in btbank.
        return UHFApi.UhfAddFilter(flag_com,(byte)index,btadr,btlen, enmBank.getValue(),btbank,btbuf,btadr,btStatusBuff,mFlagCrc.getValue());
    }

    /**
     * 读取指定位置mask的值
     *
     * @return true:执行成功 false：未执行或其他错误
     */
    public synchronized boolean readFilterByIndex(byte[] index,byte[] bank,byte[] addr,byte[] len,byte[] figure,byte[] anti,
                                                 byte[] antid,byte[] btdata,byte[] btLen) {
        byte[] btStatusBuff = new byte[1];
        // The caller's arrays receive the filter fields; no CRC flag is passed and the status byte
        // is not returned.
        return UHFApi.UhfReadFilterByIndex(flag_com,btStatusBuff,index,bank,addr,len,figure,anti,antid,btdata,btLen);
    }

    /**
     * 删除指定位置mask的值
     *
     * @param index mask编号
     * @return true删除成功  false:未删除或其他错误
     */
    public synchronized boolean deleteFilterByIndex(int index) {
        byte[] btStatusBuff = new byte[1];
        // index is narrowed to a byte; the status byte is discarded.
        boolean isSuc = UHFApi.UhfDeleteFilterByIndex(flag_com,(byte)index,btStatusBuff,mFlagCrc.getValue());
        return isSuc;
    }

    /**
     * 启动读取指定编号mask内容(非阻塞)
     *
     * @param index      mask编号
     * @param selectMode mask模式
     * @return true执行成功  false:未执行或其他错误
     */
    public synchronized boolean startGetFilterByIndex(int index,int selectMode) {
        byte[] btStatusBuff = new byte[1];
        // Both index and selectMode are narrowed to bytes; only the start result is returned.
        boolean isSuc = UHFApi.UhfStartGetFilterByIndex(flag_com,(byte)index,(byte)selectMode,btStatusBuff,mFlagCrc.getValue());
        return isSuc;
    }

    /**
     * 启动使用指定编号mask的值（非阻塞）
     *
     * @param index      mask编号
     * @param selectMode mask模式
     * @return true:执行成功  false:未执行或其他错误
     */
    public synchronized boolean selectFilterByIndex(int index,int selectMode) {
        byte[] btStatusBuff = new byte[1];
        // Same argument shape as startGetFilterByIndex, calling the select function instead.
        boolean isSuc = UHFApi.UhfSelectFilterByIndex(flag_com,(byte)index,(byte)selectMode,btStatusBuff,mFlagCrc.getValue());
        return isSuc;
    }

    /**
     * 读写器进入休眠
     *
     * @return 执行休眠操作
     */
    public synchronized boolean enterSleepMode() {
        // No field changes here; flag_com still holds the handle afterwards.
        boolean isSuc = UHFApi.UhfEnterSleepMode(flag_com, mFlagCrc.getValue());
        return isSuc;
    }

    /**
     * 设置频率
     *
     * @return 是否设置成功
     */
    public synchronized boolean setFrequency(byte btFrequency, byte freq, byte[] btConfig, byte ant, byte repeat,
                                             byte period) {
        // All arguments go to the module unchanged.
        boolean isSuc = UHFApi.UhfSetFrequency(flag_com, btFrequency, freq, btConfig, ant, repeat, period, mFlagCrc.getValue());
        return isSuc;
    }

    /**
     * 获取频率
     *
     * @return 频率范围字符串, 若为{@code null}则当前操作出现异常
     */
    public synchronized String getFrequency() {
        byte[] Generation = new byte[1];
        byte[] Rfu = new byte[1];
        byte[] SetFrequencyCnt = new byte[2];
        byte[] CurFrequencyNo = new byte[1];
        byte[] CurFrequency = new byte[1];
        byte[] MinInterval = new byte[1];
        // On success, the bytes are decoded into a "start~stop" range string; on failure, null.
        if (UHFApi.UhfGetFrequency(flag_com, Generation, Rfu, SetFrequencyCnt, CurFrequencyNo, CurFrequency, MinInterval, mFlagCrc.getValue())) {
            int sfc1=SetFrequencyCnt[0]&0xff;
            int sfc2=SetFrequencyCnt[1]&0xff;
            // The whole-MHz base is 11 bits: all of the first byte shifted up three, plus the top
            // three bits of the second. Bytes 0x73, 0x01 give 115 * 8 + 0 = 920.
            int setFrequencyCnt=(sfc1<<3)+(sfc2>>5);
            int startHz;
            int stopHz;
            int step;
            byte cnt;

            // Rfu of zero makes the frequency unit 50, any other value 125; the low five bits of
            // the second byte count units for the start fraction, and CurFrequency counts units
            // per step.
            if(Rfu[0]==0){
                startHz=(sfc2&0x1f)*50;
                // The stop fraction is the start plus (count - 1) steps, kept below 1000 by the
                // modulo; the carry goes to stopMHz.
                stopHz=(CurFrequency[0]*50*(CurFrequencyNo[0]-1)+startHz)%1000;
                step=CurFrequency[0]*50;
                cnt=CurFrequencyNo[0];
            }else{
                startHz=(sfc2&0x1f)*125;
                stopHz=(CurFrequency[0]*125*(CurFrequencyNo[0]-1)+startHz)%1000;
                step=CurFrequency[0]*125;
                cnt=CurFrequencyNo[0];
            }
            // Example with base 920, Rfu nonzero, low bits 1, CurFrequency 2 and CurFrequencyNo
            // 16: start 125, step 250, 250 * 15 + 125 = 3875, so stopMHz 923 and stopHz 875.
            int stopMHz=(step*(cnt-1)+startHz)/1000+setFrequencyCnt;
            String strSetFrequencyCnt=String.valueOf(setFrequencyCnt);
            strSetFrequencyCnt+=".";
            // Zero-padding to three digits keeps fractions such as 50 as "050"; the example above
            // yields "920.125~923.875MHz".
            strSetFrequencyCnt+=String.format(Locale.US, "%03d", startHz);
            strSetFrequencyCnt+="~";
            strSetFrequencyCnt+=String.valueOf(stopMHz);
            strSetFrequencyCnt+=".";
            strSetFrequencyCnt+=String.format(Locale.US, "%03d", stopHz);
            strSetFrequencyCnt+="MHz";
            return strSetFrequencyCnt;

        } else {
            return null;
        }
    }

    /**
     * 设置功率
     *
     * @param powerInt 功率，最大为24
     * @return 是否设置成功
     */
    public synchronized boolean setPower(int powerInt) {
        // Values above 24 are clamped to 24; lower values, including negatives, are sent as given
        // after narrowing to a byte.
        if(powerInt>24)
            powerInt=24;
        byte btDbm=(byte)powerInt;
        byte mask = (byte) 0x01;
        // mask is sent with the power byte; flag_com must come from a successful open.
        boolean isSuc = UHFApi.UhfSetPower(flag_com, mask, btDbm, mFlagCrc.getValue());
        return isSuc;
    }

    /**
     * 获取功率
     *
     * @return 读取到的功率值
     */
    public synchronized int getPower() {
        byte[] btUtmPower = new byte[1];
        if (UHFApi.UhfGetPower(flag_com, btUtmPower, mFlagCrc.getValue())) {
            // Only the low seven bits are kept, so a success is 0 to 127 and can never be confused
            // with the -1 failure value.
            return btUtmPower[0]&0x7f;
        } else {
            return -1;
        }
    }

}
