/*
 * Drives a UHF RFID reader over a Bluetooth link through one shared instance. Most device methods
 * follow one path: uhfProtocolParse builds a command frame, getBTReceiveData exchanges it with the
 * reader, a null or empty reply becomes a failure value (false, -1 or null), and any other reply
 * goes to the matching uhfProtocolParse parser, which produces the result. Inventory takes two
 * steps: startInventoryTag clears a local tag cache and sends the start command, then
 * readTagFromBuffer or readTagFromBufferList pull batches of tags, and the cache hands them out
 * one at a time. The short overloads of the tag memory operations fill in fixed filter arguments
 * and call the full overloads.
 */
package com.rscja.deviceapi;

import android.util.Log;

import com.rscja.utility.HexUtils;
import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.deviceapi.interfaces.IUHF;
import com.rscja.deviceapi.interfaces.IUhfReader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Adds the UHF command set to the Bluetooth transport; each call blocks until getBTReceiveData
 * returns.
 */
public class RFIDWithUHFBLE extends BluetoothReader implements IUHF, IUhfReader {
    /**
     * Log tag for the debug output in the buffer-reading methods, which is written only when
     * isDebug is set.
     */
    private final String TAG = "DeviceAPI_RFIDWithUHFBLE";
    private static RFIDWithUHFBLE single = null;
    /**
     * Cache of tags from the last buffer read, drained from the front by readTagFromBuffer; null
     * means no batch is held. It is read and written only inside blocks synchronized on this
     * instance.
     */
    private List<UHFTAGInfo> TempTagList = null;
    /**
     * Target code passed to uhfJump2BootSendData by uhfJump2Boot, while uhfJump2BootSTM32 passes
     * UPDATE_STM32 instead; both calls share the same reply parser.
     */
    private final char UPDATE_UHF = 0x01;
    private final char UPDATE_STM32 = 0x00;    // 升级读写器

    /**
     * Wait value given to getBTReceiveData for buffer reads, shorter than the 1000 used by most
     * commands and longer than the 10 used when starting inventory.
     */
    protected final int InventoryTimeOut = 400;

    /**
     * Private, so getSingleton is the only way to get an instance and all callers share one cache
     * and one connection object.
     */
    private RFIDWithUHFBLE() {
    }

    /**
     * Returns the same instance as getSingleton, typed as the base class.
     */
    public static BluetoothReader getInstance() {
        return getSingleton();
    }

    /**
     * Creates the instance lazily on first call; the method is synchronized, so two first calls
     * cannot create two instances.
     */
    public static synchronized RFIDWithUHFBLE getSingleton() {
        if (single == null) {
            synchronized (RFIDWithUHFBLE.class) {
                if (single == null) {
                    single = new RFIDWithUHFBLE();
                }
            }
        }
        return single;
    }


    /**
     * 获取天线的功率
     *
     * @return -1表示失败，否则为功率值。
     */
    @Override
    public int getPower() {
        // Fails with -1 when no reply arrives; otherwise the value is whatever parseGetPowerData
        // reads from the reply.
        byte[] command = uhfProtocolParse.getPowerSendData();
        byte[] data = this.getBTReceiveData(command, 1000);
        if (data == null || data.length <= 0) return -1;
        return uhfProtocolParse.parseGetPowerData(data);
    }

    /**
     * 改变天线功率大小。
     *
     * @param power 功率
     * @return true表示成功， false表示失败
     */
    @Override
    public boolean setPower(int power) {
        // The power value goes to the frame builder unchanged; any range check is left to the
        // builder or the reader.
        byte[] command = uhfProtocolParse.setPowerSendData(power);
        byte[] data = this.getBTReceiveData(command, 1000);
        if (data == null || data.length <= 0) return false;
        return uhfProtocolParse.parseSetPowerData(data);
    }


    /**
     * 寻卡模式
     */
    @Override
    public boolean setEPCMode() {
        byte[] command = uhfProtocolParse.setEPCModeSendData();
        byte[] data = this.getBTReceiveData(command, 1000);
        if (data == null || data.length <= 0) return false;
        return uhfProtocolParse.parseSetEPCModeData(data);
    }

    /**
     * 设置EPC+TID模式
     */
    @Override
    public boolean setEPCAndTIDMode() {
        byte[] command = uhfProtocolParse.setEPCAndTIDModeSendData();
        byte[] data = this.getBTReceiveData(command, 1000);
        if (data == null || data.length <= 0) return false;
        return uhfProtocolParse.parseSetEPCAndTIDModeData(data);
    }

    /**
     * 设置EPC+TID+USER模式
     *
     * @param StartAddress
     * @param nlen
     */
    @Override
    public boolean setEPCAndTIDUserMode(int StartAddress, int nlen) {
        byte[] command = uhfProtocolParse.setEPCAndTIDUserModeSendData(StartAddress, nlen);
        byte[] data = this.getBTReceiveData(command, 1000);
        if (data == null || data.length <= 0) return false;
        return uhfProtocolParse.parseSetEPCAndTIDUserModeData(data);
    }

    @Override
    public int[] getQTPara() {
        return null;
    }

    @Override
    public boolean setQTPara(boolean isWriteFlash) {
        return false;
    }

    @Override
    public int[] getPwm() {
        return null;
    }

    @Override
    public boolean setPwm(int N, int M) {
        return false;
    }

    @Override
    public boolean setFrequencyMode(int hopMode) {
        // hopMode goes to the frame builder as is; a missing reply returns false before the parser
        // runs.
        byte[] command = uhfProtocolParse.setFrequencyModeSendData(hopMode);
        byte[] data = this.getBTReceiveData(command, 1000);
        if (data == null || data.length <= 0) return false;
        return uhfProtocolParse.parseSetFrequencyModeData(data);
    }

    @Override
    public int getFrequencyMode() {
        byte[] command = uhfProtocolParse.getFrequencyModeSendData();
        byte[] data = this.getBTReceiveData(command, 1000);
        if (data == null || data.length <= 0) return -1;
        return uhfProtocolParse.parseGetFrequencyModeData(data);
    }

    @Override
    public boolean setFreHop(float freq) {
        // The frequency is scaled by 1000 and truncated toward zero before it is framed, e.g.
        // 915.25f becomes 915250; digits beyond the third decimal are dropped.
        byte[] command = uhfProtocolParse.setJumpFrequencySendData((int) (freq * 1000));
        byte[] data = this.getBTReceiveData(command, 1000);
        if (data == null || data.length <= 0) return false;
        return uhfProtocolParse.parseSetJumpFrequencyData(data);
    }

    @Override
    public int getCW() {
        byte[] command = uhfProtocolParse.getCWSendData();
        byte[] data = this.getBTReceiveData(command, 1000);
        if (data == null || data.length <= 0) return -1;
        return uhfProtocolParse.parseGetCWData(data);
    }

    @Override
    public boolean setCW(int freq) {
        // The int is narrowed to char, which keeps only its low 16 bits, so values from 0 to 65535
        // pass unchanged.
        byte[] command = uhfProtocolParse.setCWSendData((char) freq);
        byte[] data = this.getBTReceiveData(command, 1000);
        if (data == null || data.length <= 0) return false;
        return uhfProtocolParse.parseSetCWData(data);
    }

    @Override
    public String getVersion() {
        byte[] command = uhfProtocolParse.getVersionSendData();
        byte[] data = this.getBTReceiveData(command, 1000);
        // Returns null, not an empty string, when the reader does not answer.
        if (data == null || data.length <= 0) return null;
        return uhfProtocolParse.parseVersionData(data);
    }

    @Override
    public char[] getGen2() {
        byte[] command = uhfProtocolParse.getGen2SendData();
        byte[] data = this.getBTReceiveData(command, 1000);
        if (data == null || data.length <= 0) return null;

        // The parser can return null or an empty array even when a reply arrived; both cases
        // return null here.
        byte[] tempData = uhfProtocolParse.parseGetGen2Data(data);
        if (tempData == null || tempData.length <= 0) return null;

        // Widens each parsed byte into a char array of the same length for the caller.
        return HexUtils.bytesToChars(tempData, tempData.length);
    }

    @Override
    public boolean setGen2(int QValue, int Session, int AdjQ, int InventoryTarget, int SelectedState, int InventorySelectedState, int InventoryOnly, int SelectMode, int SearchMode, int PhaseOption, int TagFocus, int TagEncoding, int MaxTagNumber, int Region) {

        // Each of the fourteen settings is narrowed to char, so only the low 16 bits of each
        // argument reach the frame builder.
        byte[] command = uhfProtocolParse.setGen2SendData((char) QValue, (char) Session, (char) AdjQ, (char) InventoryTarget, (char) SelectedState,
                (char) InventorySelectedState, (char) InventoryOnly, (char) SelectMode, (char) SearchMode, (char) PhaseOption,
                (char) TagFocus, (char) TagEncoding, (char) MaxTagNumber, (char) Region);
        byte[] data = this.getBTReceiveData(command, 1000);

        if (data == null || data.length <= 0) return false;
        return uhfProtocolParse.parseSetGen2Data(data);
    }

    @Override
    public boolean setProtocol(int protocol) {
        byte[] command = uhfProtocolParse.setProtocolSendData(protocol);
        byte[] data = this.getBTReceiveData(command, 1000);
        if (data == null || data.length <= 0) return false;
        return uhfProtocolParse.parseSetProtocolData(data);
    }

    @Override
    public int getProtocol() {
        byte[] command = uhfProtocolParse.getProtocolSendData();
        byte[] data = this.getBTReceiveData(command, 1000);
        if (data == null || data.length <= 0) return -1;
        return uhfProtocolParse.parseGetProtocolData(data);
    }


    @Override
    public int getTemperature() {
        // Returns -1 on no reply, so callers cannot tell this case from a parsed reading of -1.
        byte[] command = uhfProtocolParse.getTemperatureSendData();
        byte[] data = this.getBTReceiveData(command, 1000);
        if (data == null || data.length <= 0) return -1;
        return uhfProtocolParse.parseTemperatureData(data);
    }

    @Override
    public boolean setFastID(boolean opeZT) {
        return false;
    }

    /**
     * 设置R6工作模式
     *
     * @param mode 0 或 1
     */
    public synchronized boolean setR6Workmode(int mode) {
        // Rejects any mode other than 0 or 1 with IllegalArgumentException before any command is
        // sent.
        if (mode != 0 && mode != 1) {
            throw new IllegalArgumentException();
        }
        // Synchronized on this instance, so it cannot interleave with buffer reads or
        // stopInventory.
        byte[] command = uhfProtocolParse.setR6WorkmodeSendData((char) mode);
        byte[] data = this.getBTReceiveData(command, 1000);
        if (data == null || data.length <= 0) return false;
        return uhfProtocolParse.parseSetR6WorkModeData(data);
    }


    @Override
    public boolean startInventoryTag() {
        synchronized (this) {
            // Drops any tags left from a previous run so readTagFromBuffer does not return stale
            // entries after a restart.
            TempTagList = null;
        }
        byte[] command = uhfProtocolParse.getStartInventoryTagSendData();
        // Uses a 10 wait, far shorter than other commands, and the reply is not parsed.
        byte[] data = this.getBTReceiveData(command, 10);
        try {
            // Pauses 100 ms after sending the start frame; an interrupt during the pause is
            // printed and the method still returns.
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return (true);
    }

    /**
     * 停止盘存标签
     */
    @Override
    public synchronized boolean stopInventory() {
        byte[] command = uhfProtocolParse.getStopInventorySendData();
        byte[] data = this.getBTReceiveData(command, 1000);
        if (data != null && data.length > 0) {

        }
        return true;
    }

    /**
     * 获取单个盘点到的标签
     */
    @Override
    public UHFTAGInfo inventorySingleTag() {
        // Performs one single-tag inventory round; a missing reply or an unparsable one yields
        // null.
        byte[] command = uhfProtocolParse.getInventorySingleTagSendData();
        byte[] data = this.getBTReceiveData(command, 1000);
        if (data == null || data.length <= 0) return null;
        return uhfProtocolParse.parseInventorySingleTagData(data);
    }


    @Override
    public synchronized UHFTAGInfo readTagFromBuffer() {
        // Serves cached tags first, in the order the parser produced them, and removes each one as
        // it is returned.
        if (TempTagList != null && TempTagList.size() > 0) {
            UHFTAGInfo item = TempTagList.get(0);
            TempTagList.remove(0);
            return item;
        }

        // When the cache is empty it fetches a new batch; e.g. a batch of three returns the first
        // tag now and the next two on the following calls, with no further Bluetooth traffic until
        // the cache is empty again.
        TempTagList = readTagFromBufferList();
        if (TempTagList != null && TempTagList.size() > 0) {
            UHFTAGInfo item = TempTagList.get(0);
            TempTagList.remove(0);
            return item;
        }
        // Null here means the reader returned no data or the batch parsed to nothing; the cache
        // may be left null or empty.
        return null;
    }


    /**
     * 存标签数据
     *
     * @return list<UHFTAGInfo>
     */
    @Override
    public synchronized List<UHFTAGInfo> readTagFromBufferList() {
        // Sends the read-buffer request and waits with InventoryTimeOut; the reply is parsed as
        // EPC-only tag records.
        byte[] sendData = uhfProtocolParse.getReadTagSendData();
        byte[] data = this.getBTReceiveData(sendData, InventoryTimeOut);
        // Stays null when no reply arrives, so callers must handle both null and an empty list.
        List<UHFTAGInfo> listInfo = null;
        if (data != null && data.length > 0) {
            if (isDebug)
                Log.e(TAG, "readTagFromBufferList,原始数据:" + HexUtils.bytesToHexString(data,data.length));
            // The parse result is returned as is, even when it is null or empty; the branches
            // below only log.
            listInfo = uhfProtocolParse.parseReadTagData_EPC(data);

            if (listInfo == null || listInfo.size() == 0){
                if (isDebug) {
                    Log.e(TAG, "readTagFromBufferList 解析数据失败");
                }
            } else {
                if (isDebug) {
                    Log.e(TAG, "readTagFromBufferList list.size" + listInfo.size());
                }
            }
        }
        return listInfo;
    }


    /**
     * 读取标签数据，标签属性包含EPC、TID、USER
     *
     * @return list<UHFTAGInfo> 成功， null 失败
     */
    @Override
    public synchronized List<UHFTAGInfo> readTagFromBufferList_EpcTidUser() {
        // Sends the same read-buffer request as readTagFromBufferList; the two methods differ only
        // in the parser applied to the reply.
        byte[] sendData = uhfProtocolParse.getReadTagSendData();
        byte[] data = this.getBTReceiveData(sendData, InventoryTimeOut);
        List<UHFTAGInfo> listInfo = null;
        if (data != null && data.length > 0) {
            // Parses each record as EPC plus TID plus USER data; a failure is logged with the raw
            // hex only when isDebug is set.
            listInfo = uhfProtocolParse.parseReadTagDataEPC_TID_USER(data);
            if (listInfo == null || listInfo.size() == 0)
                if (isDebug) {
                    Log.e(TAG, "readTagFromBufferList_EpcTidUser 解析数据失败,原始数据:" + HexUtils.bytesToHexString(data,data.length));
                }
        }
        return listInfo;
    }


    /**
     * 删除Flash存储区中的标签。
     *
     * @return true：成功， false: 失败
     */
    @Override
    public boolean deleteAllTagToFlash() {
        byte[] command = uhfProtocolParse.btDeleteAllTagToFlashSendData();
        // Returns false when no reply arrives; otherwise the parser reports whether the reader
        // confirmed the delete.
        byte[] data = this.getBTReceiveData(command, 1000);
        if (data == null || data.length <= 0) return false;
        return uhfProtocolParse.parseBtDeleteAllTagToFlashData(data);
    }

    /**
     * 获取Flash中标签的数量
     *
     * @return -1 表示失败，否则为标签的数量
     */
    @Override
    public int getAllTagTotalFromFlash() {
        byte[] sendData = uhfProtocolParse.btGetAllTagNumFromFlashSendData();
        byte[] data = this.getBTReceiveData(sendData, 1000);
        if (data == null || data.length <= 0) return -1;

        // The count comes from the parser; -1 here means only that no reply arrived.
        return uhfProtocolParse.parseBtGetAllTagNumFromFlashData(data);
    }

    /**
     * 获取Flash中保存的EPC标签
     *
     * @return null 表示失败；成功，返回EPC号码
     */
    @Override
    public List<UHFTAGInfo> getTagDataFromFlash() {
        byte[] command = uhfProtocolParse.btGetTagDataFromFlashSendData();
        byte[] data = this.getBTReceiveData(command, 1000);
        if (data == null || data.length <= 0) return null;

        // Takes the tag list payload out of the reply frame; a null or empty payload returns null,
        // not an empty list.
        byte[] tagListData = uhfProtocolParse.parseBtGetTagDataFromFlashData(data);
        if (tagListData == null || tagListData.length <= 0) return null;

        // 第一个字节为标签数量，之后每个标签为 长度字节 + EPC数据
        List<UHFTAGInfo> list = new ArrayList<>();
        // The first byte, read unsigned, is the declared tag count, so 0 to 255 tags.
        int totalTag = (tagListData[0] & 0xFF);
        int head = 1;
        // Walks length-prefixed records, e.g. payload 02 02 AA BB 01 CC holds 2 tags: at head 1
        // the length is 2, giving EPC AA BB, and head moves to 4; there the length is 1, giving
        // EPC CC, and head moves to 6.
        for (int i = 0; i < totalTag; i++) {
            // Stops early if the payload ends before the declared count is reached, e.g. a count
            // of 3 on the payload above ends at head 6, so the list holds 2 tags.
            if (head >= tagListData.length) break;
            int eLen = (tagListData[head] & 0xFF);
            // Stops if a record's length byte claims more bytes than remain, so copyOfRange never
            // reads past the payload.
            if (eLen > tagListData.length - head - 1) break;
            UHFTAGInfo info = new UHFTAGInfo();
            byte[] epcByte = Arrays.copyOfRange(tagListData, head + 1, head + 1 + eLen);
            // Only the EPC field is set on each entry; the other fields of UHFTAGInfo keep their
            // defaults.
            String epc = HexUtils.bytesToHexString(epcByte, epcByte.length);
            info.setEPC(epc);
            list.add(info);
            head += 1 + eLen;
        }
        return list;
    }

    @Override
    public boolean setTagFocus(boolean enable) {
        return false;
    }

    /**
     * 读取和写入用到的数据区
     */
    @Override
    public boolean setFilter(int Bank, int StartAddr, int Len, String data) {
        // The bank is narrowed to char while the address, length and data pass unchanged to the
        // frame builder.
        byte[] command = uhfProtocolParse.setFilterSendData((char) Bank, StartAddr, Len, data);
        byte[] tempData = this.getBTReceiveData(command, 1000);
        if (tempData == null || tempData.length <= 0) return false;
        return uhfProtocolParse.parseSetFilterData(tempData);
    }

    @Override
    public boolean lockMem(String pwd, int filterBank, int filterAddr, int filterLen, String filterData, String lockCode) {
        // The password, filter and lock code all go into one frame; parseLockData decides success
        // from the reply.
        byte[] command = uhfProtocolParse.getLockSendData(pwd, filterBank, filterAddr, filterLen, filterData, lockCode);
        byte[] data = this.getBTReceiveData(command, 1000);
        if (data == null || data.length <= 0) return false;
        return uhfProtocolParse.parseLockData(data);
    }

    @Override
    public boolean lockMem(String pwd, String lockData) {
        // Uses filter bank 0, address 0, length 0 and data "00", which gives a filter of zero
        // length.
        return lockMem(pwd, 0, 0, 0, "00", lockData);
    }


    @Override
    public boolean uhfGBTagLock(String accessPwd, int lockArea, int lockAction, int lockType) {
        // Supplies the same zero-length filter as the short lockMem overload.
        return uhfGBTagLock(accessPwd, 0, 0, 0, "00", lockArea, lockAction, lockType);
    }

    /**
     * 国标锁标签
     *
     * @param accessPwd   访问密码
     * @param filterArea  过滤区
     * @param filterStart 过滤起始位置
     * @param filterLen   过滤长度
     * @param filterData  过滤数据
     * @param lockArea    锁定区域
     * @param lockAction  锁定行为
     * @param lockType    锁类型
     * @return true/false 成功/失败
     */
    @Override
    public boolean uhfGBTagLock(String accessPwd, int filterArea, int filterStart, int filterLen, String filterData, int lockArea, int lockAction, int lockType) {
        // Bank and lock arguments are narrowed to char; the reply is checked with the same
        // parseLockData used by lockMem.
        byte[] command = uhfProtocolParse.GBTagLockSendData(accessPwd, (char) filterArea, filterStart, filterLen, filterData, (char) lockArea, (char) lockAction, (char) lockType);
        byte[] data = this.getBTReceiveData(command, 1000);
        if (data == null || data.length <= 0) return false;
        return uhfProtocolParse.parseLockData(data);

    }

    /**
     * 永久锁标签
     *
     * @return false
     */
    @Override
    public boolean uhfBlockPermalock(String accessPwd, int filterArea, int filterStart, int filterLen, String filterData, int memArea, int lockRange, int lockType, int subLockType, byte[] lockData) {
        return false;
    }

    ////////////////////////////EPC C2 ///////////////////////////////////////////////

    /**
     * @param pwd    密码
     * @param Bank   (00:reserved区，01:EPC区，02:TID区，03:USER区)
     * @param SAddr  (起始地址)
     * @param Len    (字长度)
     * @return 成功返回读出的标签内容，失败返回 null
     */
    @Override
    public String readData(String pwd, int Bank, int SAddr, int Len) {
        // Uses the zero-length filter on bank 0 and passes the read arguments through.
        return readData(pwd, 0, 0, 0, "00", Bank, SAddr, Len);
    }

    @Override
    public String readData(String pwd, int filterBank, int filterAddr, int filterLen, String filterData, int Bank, int SAddr, int Len) {
        byte[] command = uhfProtocolParse.getReadSendData(pwd, filterBank, filterAddr, filterLen, filterData, Bank, SAddr, Len);
        byte[] data = this.getBTReceiveData(command, 1000);
        // A missing reply returns null, the same value a failed parse can give.
        if (data == null || data.length <= 0) return null;
        return uhfProtocolParse.parseReadData(data);
    }

    /**
     * @param pwd    密码
     * @return true 成功 false 失败
     */
    @Override
    public boolean killTag(String pwd) {
        // Kills using the zero-length filter on bank 0.
        return killTag(pwd, 0, 0, 0, "00");
    }

    @Override
    public boolean killTag(String pwd, int filterBank, int filterAddr, int filterLen, String filterData) {
        byte[] command = uhfProtocolParse.getKillSendData(pwd, filterBank, filterAddr, filterLen, filterData);
        byte[] data = this.getBTReceiveData(command, 1000);
        if (data == null || data.length <= 0) return false;
        return uhfProtocolParse.parseKillData(data);
    }

    @Override
    public boolean writeData(String pwd, int Bank, int SAddr, int Len, String Data) {
        // Writes using the zero-length filter on bank 0.
        return writeData(pwd, 0, 0, 0, "00", Bank, SAddr, Len, Data);
    }

    /**
     * @param pwd       密码
     * @param filterBank (00:reserved区，01:EPC区，02:TID区，03:USER区)
     * @param filterAddr (起始地址)
     * @param filterLen  (字长度)
     * @param filterData 过滤数据
     * @param Bank      (00:reserved区，01:EPC区，02:TID区，03:USER区)
     * @param SAddr     (起始地址)
     * @param Len       (字长度)
     * @param Data      (数据)
     * @return true 成功 false 失败
     */

    @Override
    public boolean writeData(String pwd, int filterBank, int filterAddr, int filterLen, String filterData, int Bank, int SAddr, int Len, String Data) {
        // Len is passed through to the frame builder and is not compared here with the length of
        // Data.
        byte[] command = uhfProtocolParse.getWriteSendData(pwd, filterBank, filterAddr, filterLen, filterData, Bank, SAddr, Len, Data);
        byte[] data = this.getBTReceiveData(command, 1000);
        if (data == null || data.length <= 0) return false;
        return uhfProtocolParse.parseWriteData(data);
    }

    @Override
    public boolean eraseData(String pwd, int Bank, int SPtr, int Cnt) {

        // This short overload uses filter bank 1 with address 0, length 0 and data "00", then
        // delegates.
        return eraseData(pwd, 1, 0, 0, "00", Bank, SPtr, Cnt);
    }

    @Override
    public boolean eraseData(String pwd, int filterBank, int filterAddr, int filterLen, String filterData, int Bank, int SPtr, int Cnt) {
        // Bank, filter bank and word count are narrowed to char; SPtr is passed as an int.
        byte[] command = uhfProtocolParse.blockEraseDataSendData(pwd, (char) filterBank, filterAddr, filterLen, filterData, (char) Bank, SPtr, (char) Cnt);
        byte[] data = this.getBTReceiveData(command, 1000);
        if (data == null || data.length <= 0) return false;
        return uhfProtocolParse.parseBlockEraseDataData(data);
    }

    @Override
    public boolean blockWriteData(String pwd, int filterBank, int filterAddr, int filterLen, String filterData, int Bank, int SAddr, int Len, String Data) {

        // Builds a block-write frame; Len is narrowed to char and is not checked against Data
        // here.
        byte[] command = uhfProtocolParse.blockWriteDataSendData(pwd, (char) filterBank, filterAddr, filterLen, filterData, (char) Bank, SAddr, (char) Len, Data);
        byte[] data = this.getBTReceiveData(command, 1000);
        if (data == null || data.length <= 0) return false;
        return uhfProtocolParse.parseBlockWriteData(data);
    }

    @Override
    public String generateLockCode(ArrayList<Integer> fArrayList, int lockArea) {
        // Only builds the lock code through the parser; no command is sent to the reader.
        return uhfProtocolParse.generateLockCode(fArrayList, lockArea);
    }


    @Override
    public int getRFLink() {
        return 0;
    }

    @Override
    public boolean setRFLink(int mode) {
        return false;
    }

    @Override
    public boolean uhfJump2Boot() {
        // Sends the boot-jump frame with UPDATE_UHF; success depends on parseUHFJump2BootData.
        byte[] command = uhfProtocolParse.uhfJump2BootSendData(UPDATE_UHF);
        byte[] data = this.getBTReceiveData(command, 1000);
        if (data == null || data.length <= 0) return false;
        return uhfProtocolParse.parseUHFJump2BootData(data);
    }

    public boolean uhfJump2BootSTM32() {
        // Same exchange as uhfJump2Boot but with UPDATE_STM32 as the target code.
        byte[] command = uhfProtocolParse.uhfJump2BootSendData(UPDATE_STM32);
        byte[] data = this.getBTReceiveData(command, 1000);
        if (data == null || data.length <= 0) return false;
        return uhfProtocolParse.parseUHFJump2BootData(data);
    }

    @Override
    public boolean uhfStartUpdate() {
        // Sends the start-update frame and reports whether the reply parses as success.
        byte[] command = uhfProtocolParse.uhfStartUpdateSendData();
        byte[] data = this.getBTReceiveData(command, 1000);
        if (data == null || data.length <= 0) return false;
        return uhfProtocolParse.parseUHFStartUpdateData(data);
    }


    @Override
    public boolean uhfUpdating(byte[] data) {
        // Wraps one caller-supplied chunk in an update frame; a false result stops no other call,
        // so the caller must react to it.
        byte[] command = uhfProtocolParse.uhfUpdatingSendData(data);
        byte[] returnData = this.getBTReceiveData(command, 1000);
        if (returnData == null || returnData.length <= 0) return false;
        return uhfProtocolParse.parseUHFUpdatingData(returnData);
    }

    @Override
    public boolean uhfStopUpdate() {
        // Sends the stop-update frame; a missing reply returns false.
        byte[] command = uhfProtocolParse.UHFStopUpdateSendData();
        byte[] data = this.getBTReceiveData(command, 1000);
        if (data == null || data.length <= 0) return false;
        return uhfProtocolParse.parseUHFStopUpdateData(data);
    }

    @Override
    public byte[] getEPCAndTIDUserMode() {
        // Queries the mode with two zero arguments and returns the parsed raw bytes, or null on no
        // reply.
        byte[] command = uhfProtocolParse.getEPCTIDModeSendData((char) 0x00, (char) 0x00);
        byte[] data = this.getBTReceiveData(command, 1000);
        if (data == null || data.length <= 0) return null;
        return uhfProtocolParse.parseGetEPCTIDModeData(data);
    }
}
