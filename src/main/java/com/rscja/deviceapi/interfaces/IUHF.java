package com.rscja.deviceapi.interfaces;

import android.content.Context;

import com.rscja.deviceapi.entity.UHFTAGInfo;

import java.util.ArrayList;

/**
 * UHF operation information interface
 */
public interface IUHF {
    // LockMode
    /**
     * Open permalock mode
     */
    public static final int LockMode_POPEN = 0x40;
    /**
     * Permalock mode
     */
    public static final int LockMode_PLOCK = 0x30;
    /**
     * Open mode
     */
    public static final int LockMode_OPEN = 0x20;
    /**
     * Lock mode
     */
    public static final int LockMode_LOCK = 0x10;

    // LockBank
    /**
     * Access password area
     */
    public static final int LockBank_ACCESS = 0x20;
    /**
     * Kill password area
     */
    public static final int LockBank_KILL = 0x10;
    /**
     * EPC
     */
    public static final int LockBank_EPC = 0x30;
    /**
     * TID
     */
    public static final int LockBank_TID = 0x40;
    /**
     * USER
     */
    public static final int LockBank_USER = 0x50;
    /**
     * RESERVED: reserved;
     * <li>EPC: electronic product code;</li>
     * <li>TID: tag ID;</li>
     * <li>USER: user area;</li>
     */
    // Bank
    public static final int Bank_RESERVED = 0;
    /**
     * Bank codes are the ordinals 0 to 3 used by the bank, filterBank and originalBank arguments
     * of readData, writeData and eraseData. They are a separate numbering from the LockBank
     * constants, where EPC is 0x30 and TID 0x40. The same area therefore has different numbers in
     * the two sets, and the sets must not be swapped. The LockMode values also reuse 0x10 to 0x40,
     * so a bare int cannot tell which set it belongs to.
     */
    public static final int Bank_EPC = 1;
    /**
     * This matches the 2 in the documented bank lists of readData and writeData. setFilter
     * documents only 1 to 3, so Bank_RESERVED is not among its listed filter banks.
     */
    public static final int Bank_TID = 2;
    /**
     * USER is the highest code. Every documented bank range here is [0,1,2,3], so a value above 3
     * falls outside all of them.
     */
    public static final int Bank_USER = 3;

    /**
     * Initializing the instance
     *
     * @param ctx Incoming from the caller
     * @return If true is returned , the initialization was successful;
     * if false is returned , the initialization was failed.
     */
    public boolean init(Context ctx);

    /**
     * Counterpart of init(Context); by the same true/false convention, the result tells whether
     * the release succeeded.
     */
    public boolean free();

    /**
     * Polling counterpart to the listener registered through setStatusCallback, for checking the
     * link state on demand.
     */
    public ConnectionStatus getConnectStatus();

    /**
     * Registers a listener for connection status changes. Its type parameter is Object, so this
     * interface does not fix the type of the status payload.
     */
    public void setStatusCallback(
            ConnectionStatusCallback<Object> statusCallback);

    /**
     * Get Module version
     *
     * @return Get UHF module version number
     */
    public String getVersion();

    /**
     * Start inventory tags
     *
     * @return Whether the operation is successful
     */
    public boolean startInventoryTag();

    /**
     * inventory single tag
     *
     * @return tag information
     */
    public UHFTAGInfo inventorySingleTag();

    /**
     * Stop inventory tags
     *
     * @return Whether the operation is successful
     */
    public boolean stopInventory();

    /**
     * Read tag info from buffer
     *
     * @return tag information
     */
    public UHFTAGInfo readTagFromBuffer();

    /**
     * Set filters
     *
     * @param bank    1:EPC;2:TID;3:USER
     * @param ptr     start address
     * @param cnt     length
     * @param command Condition string
     * @return Set the  filter and return the result
     */
    public boolean setFilter(int bank, int ptr, int cnt, String command);

    /**
     * Set tag focus
     *
     * @return Whether the operation is successful
     */
    public boolean setTagFocus(boolean fous);

    /**
     * Read label data
     *
     * @param pass Permission password
     * @param bank Valid bank as [0,1,2,3]
     *             <li>0:RESERVED;</li>
     *             <li>1:EPC;</li>
     *             <li>2:TID;</li>
     *             <li>3:USER</li>
     * @param ptr  Valid address of bank
     * @param cnt  Valid length of bank
     * @return Return the operation result
     */
    public String readData(String pass, int bank, int ptr, int cnt);

    /**
     * Read label data with filter
     *
     * @param pass           Permission password
     * @param bank           Valid bank as [0,1,2,3]
     *                       <li>0:RESERVED;</li>
     *                       <li>1:EPC;</li>
     *                       <li>2:TID;</li>
     *                       <li>3:USER</li>
     * @param ptr            Valid address of bank
     * @param cnt            Valid length of bank
     * @param hexOriginalEPC filter data
     * @param originalBank   filter bank
     * @param originalPtr    filter start address
     * @param originalCnt    filter length
     * @return Return the operation result
     */
    public String readData(String pass, int bank, int ptr, int cnt,
                           String hexOriginalEPC, int originalBank, int originalPtr, int originalCnt);

    /**
     * Write label data
     *
     * @param pass Permission password
     * @param bank Valid bank as [0,1,2,3]
     *             <li>0:RESERVED;</li>
     *             <li>1:EPC;</li>
     *             <li>2:TID;</li>
     *             <li>3:USER</li>
     * @param ptr  Valid address of bank
     * @param cnt  Valid length of bank
     * @return Return operation result
     */
    public boolean writeData(String pass, int bank, int ptr, int cnt,
                             String writeData);

    /**
     * Write label data with filter
     *
     * @param pass         Permission password
     * @param bank         Valid bank as [0,1,2,3]
     *                     <li>0:RESERVED;</li>
     *                     <li>1:EPC;</li>
     *                     <li>2:TID;</li>
     *                     <li>3:USER</li>
     * @param ptr          Valid address of bank
     * @param cnt          Valid length of bank
     * @param writeData    data to write
     * @param filterBank   filter bank
     * @param filterPtr    filter start address
     * @param filterCnt    filter length
     * @param filterData   filter data
     * @return Return operation result
     */
    public boolean writeData(String pass, int bank, int ptr, int cnt,
                             String writeData, int filterBank, int filterPtr, int filterCnt, String filterData);

    /**
     * Kill tag
     *
     * @param kill_pwd Kill password
     * @return return operation result
     */
    public boolean killTag(String kill_pwd);

    /**
     * Kill tag with filter
     *
     * @param pass       Permission password
     * @param filterBank filter bank
     * @param filterPtr  filter start address
     * @param filterCnt  filter length
     * @param filterData filter data
     * @return return operation result
     */
    public boolean killTag(String pass, int filterBank, int filterPtr, int filterCnt, String filterData);

    /**
     * Lock tag memory
     *
     * @param pass Permission password
     * @param lock lock code
     * @return return operation result
     */
    public boolean lockMem(String pass, String lock);

    /**
     * Lock tag memory with filter
     *
     * @param pass       Permission password
     * @param filterBank filter bank
     * @param filterPtr  filter start address
     * @param filterCnt  filter length
     * @param filterData filter data
     * @param lock       lock code
     * @return return operation result
     */
    public boolean lockMem(String pass, int filterBank, int filterPtr, int filterCnt, String filterData, String lock);

    /**
     * GB Lock tag
     *
     * @param pass     Permission password
     * @param bank     <li>0:RESERVED;</li>
     *                 <li>1:EPC;</li>
     *                 <li>2:TID;</li>
     *                 <li>3:USER</li>
     * @param ptrFront Start address of front
     * @param ptrBack  Start address of back
     * @return return operation result
     */
    public boolean uhfGBTagLock(String pass, int bank, int ptrFront,
                                int ptrBack);

    /**
     * Set the power
     *
     * @param v power
     * @return Set the power and return result
     */
    public boolean setPower(int v);

    /**
     * Get power
     *
     * @return Returns the power value
     */
    public int getPower();

    /**
     * Get mode
     * <li>EPC </li>
     * <li>EPC+ TID</li>
     * <li>EPC+ TID+ USER</li>
     *
     * @return Obtain mode return result
     */
    public byte[] getEPCAndTIDUserMode();

    /**
     * Setting EPC mode
     *
     * @return Setting mode returns result
     */
    public boolean setEPCMode();

    /**
     * Setting EPC + TID mode
     *
     * @return Setting mode returns result
     */
    public boolean setEPCAndTIDMode();

    /**
     * Setting EPC + TID + USER mode
     *
     * @param offset 偏移
     * @param length 长度
     * @return Setting mode returns result
     */
    public boolean setEPCAndTIDUserMode(int offset, int length);

    /**
     * Setting frequency mode
     *
     * @param mode frequency selection mode
     * @return Whether the operation was successful
     */
    public boolean setFrequencyMode(int mode);

    /**
     * Obtain frequency mode
     *
     * @return Frequency mode
     */
    public int getFrequencyMode();

    /**
     * Set carrier wave frequency
     *
     * @param freq frequency
     * @return Setting operation returns result
     */
    public boolean setFreHop(float freq);

    /**
     * Setting Gen2 parameter
     *
     * @return returns result
     */
    public boolean setGen2(int qValue, int session, int state, int state2Flag, int sFlagX, int backScatteringFault,
                           int queryTarget, int sl, int lf, int subCarrier, int repeatMore, int selectPower,
                           int invMode, int qtSupport);

    /**
     * Obtain Gen2 parameter
     *
     * @return Gen2 parameter
     */
    public char[] getGen2();

    /**
     * Get the temperature of the source module
     *
     * @return Returns the temperature of the source module
     */
    public int getTemperature();

    /**
     * Set Protocol
     * @param v protocol
     * */
    public boolean setProtocol(int v);

    /**
     * Get protocol
     * */
    public int getProtocol();

    /**
     * Get CW
     * */
    public int getCW();

    /**
     * Set CW
     * */
    public boolean setCW(int w);

    /**
     * Get rf link
     * */
    public int getRFLink();

    /**
     * Set Rf link
     * */
    public boolean setRFLink(int v);

    /**
     * Set PWM
     * */
    public boolean setPwm(int mod,int s2IndexP1);

    /**
     * Get PWM
     * */
    public int[] getPwm();

    /**
     * Set QT parameter
     * */
    public boolean setQTPara(boolean isPublic);

    /**
     * Get QT parameter
     * */
    public int[] getQTPara();

    /**
     * Start up update
     * */
    public boolean uhfStartUpdate();

    /**
     * Jump to boot mode.
     * */
    public boolean uhfJump2Boot();

    /**
     * Updating data for bin file
     * */
    public boolean uhfUpdating(byte[] data);

    /**
     * Stop updating
     * */
    public boolean uhfStopUpdate();

    /**
     * Enable or disable FastID
     * */
    public boolean setFastID(boolean enable);

    /**
     * Erase data from EPC/TID/USER area
     * */
    public boolean eraseData(String accessPassword,int bank,int start,int length);

    /**
     * Erase data from EPC/TID/USER area with filter
     * */
    public boolean eraseData(String accessPassword,int bank,int start,int length,String hexOrignalEPC,int originalBank,int originalStart,int originalLength);

    /**
     * Block write data with filter
     * */
    public boolean blockWriteData(String accessPassword,int bank,int start,int length,String hexData,int filterBank,int filterStart,int filterLength,String filterData);

    /**
     * Block permalock operation
     * */
    public boolean uhfBlockPermalock(String accessPassword,int filterBank,int filterPtr,int filterCnt,String filterData,int readLock,int bank,int ptr,int range,byte[] mData);

    /**
     * Generate LockCode
     * */
    public String generateLockCode(ArrayList<Integer> lockData,int mask);

    /**
     * GB Lock tag with filter
     * */
    public boolean uhfGBTagLock(String accessPassword,int bank,int ptrFront,int ptrEnd,String hexOriginalData,int originalBank,int originalPtr,int originalCnt);
}
