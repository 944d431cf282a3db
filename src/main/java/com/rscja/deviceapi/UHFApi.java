/*
 * Declares the JNI entry points for a UHF RFID reader, all static native methods, backed by two
 * shared libraries loaded when the class initializes. A session starts with UhfReaderConnect,
 * which returns an int; nearly every other method takes an int reader port as its first argument.
 * The groups cover reader setup (version, power, frequency), single-tag and EPC-addressed reads,
 * writes, erases, locks and kills, multi-tag inventory, filters, registers and a firmware-update
 * sequence. The boolean returns and array parameters are the only ways results come back to Java.
 * The class is package-private, final and marked deprecated.
 */
package com.rscja.deviceapi;

@Deprecated
final class UHFApi {
	
	static {
		// UhfReaderCom is loaded before UHFApi; if either load throws UnsatisfiedLinkError, class
		// initialization fails and any later use of the class throws NoClassDefFoundError.
		System.loadLibrary("UhfReaderCom");
		System.loadLibrary("UHFApi");
	}
    /**
     * Only this method and UhfUpdateInit take a port name and baud rate; the others take the int
     * port argument instead.
     */
    public static native int UhfReaderConnect(String COM, int Baud, byte Apdu);
    public static native boolean UhfSelDev(String COM, int Baud);
	public static native boolean UhfReaderDisconnect(int ReaderPort, byte Ret);

	/**
	 * Scalar byte arguments are passed by value, so only byte[] parameters such as Ret and Version
	 * can carry data written by native code back to the caller.
	 */
	public static native boolean UhfGetVersion(int ReaderPort, byte Ret[], byte Version[], byte Major);
    public static native boolean UhfGetPower(int ReaderPort, byte Ret[], byte Power);
	public static native boolean UhfSetPower(int ReaderPort, byte Ret, byte Power, byte Save);
    public static native boolean UhfGetPaStatus(int ReaderPort, byte[] Ret, byte DestAdr);

    /**
     * Every frequency setting here is an array, so the caller must allocate each one before the
     * call for native code to fill it.
     */
    public static native boolean UhfGetFrequency(int ReaderPort, byte[] Ret, byte[] MaxFre, byte[] MinFre,
                                                 byte[] Space, byte[] Quantity, byte[] DenseMode, byte Type);
    /**
     * TxMaxFre is the only array argument here, while the other settings are passed by value.
     */
    public static native boolean UhfSetFrequency(int ReaderPort, byte ReMaxFre, byte ReMinFre, byte[] TxMaxFre,
                                                 byte TxMinFre, byte Space, byte Quantity, byte DenseMode);

    /**
     * Epc is a caller-supplied array whose size must be large enough for whatever native code
     * writes into it.
     */
    public static native boolean UhfInventorySingleTag(int ReaderPort, byte[] Ret, byte[] Epc, byte AdrTID);
    public static native boolean UhfReadInventory(int ReaderPort, byte[] Ret, byte[] Epc);

    /**
     * Data, Adr and DataLen travel as separate arrays, so a caller has to read the returned length
     * rather than the array size to know how much of Data is valid.
     */
    public static native boolean UhfReadMaxDataFromSingleTag(int ReaderPort, byte[] Ret, byte MemBank, byte[] TagAck,
                                                             byte[] Epc, byte[] Data, byte[] Adr, byte[] DataLen, byte[] Status, byte AdrTID);
    public static native boolean UhfReadDataFromSingleTag(int ReaderPort, byte[] Ret, byte MemBank, byte[] Epc, byte WordPtr,
                                                          byte[] Data, byte[] DataLenIn, byte[] DataLenOut, byte[] TagAck, byte AdrTID);
    public static native boolean UhfWriteDataToSingleTag(int ReaderPort, byte[] Ret, byte MemBank, byte[] Epc, byte WordPtr,
                                                         byte[] Data, byte[] DataLen, byte[] mask, byte[] TagAck, byte AdrTID);
    public static native boolean UhfEraseDataFromSingleTag(int ReaderPort, byte[] Ret, byte MemBank, byte[] Epc, byte WordPtr,
                                                           byte[] Len, byte[] Tag_rn, byte AdrTID);
    /**
     * Password is passed as an array and sent along with the target Epc.
     */
    public static native boolean UhfKillSingleTag(int ReaderPort, byte[] Ret, byte[] Epc, byte[] Password, byte AdrTID);
    public static native boolean UhfLockMemFromSingleTag(int ReaderPort, byte[] Ret, byte[] Epc, byte[] Password,
                                                         byte[] LockCode, byte AdrTID);
    public static native boolean UhfBlockWriteDataToSingleTag(int ReaderPort, byte[] Ret, byte MemBank, byte[] Epc, byte WordPtr,
                                                              byte[] blkcount, byte[] Data, byte[] DataLen, byte[] Password, byte[] Tag_rn, byte[] Status, byte AdrTID);
    public static native boolean UhfBlockWriteEPCToSingleTag(int ReaderPort, byte[] Ret, byte TagEpcBytes, byte[] Epc,
                                                             byte[] newEpc, byte[] Password, byte[] Tag_rn, byte[] TagEpcBas, byte[] Status, byte DestAdr);
    
    /**
     * TagNum, DataLen, TagPacketIndex and New are separate arrays, so one call can report several
     * values at once.
     */
    public static native boolean UhfGetDataFromMultiTag(int ReaderPort, byte[] Ret, byte[] TagNum, byte[] TagDataOne, byte[] DataLen, byte[] TagPacketIndex, byte[] New, byte Opt);
    /**
     * These filter methods address filters by a byte index and end with a destination address
     * byte.
     */
    public static native boolean UhfStartGetFilterByIndex(int ReaderPort, byte Addr, byte Index, byte[] Num, byte DestAddr);
    public static native boolean UhfSelectFilterByIndex(int ReaderPort, byte Addr, byte en_flag, byte[] Num, byte DestAddr);
    public static native boolean UhfDeleteFilterByIndex(int ReaderPort, byte Num, byte[] Ret, byte DestAddr);
    public static native boolean UhfAddFilter(int ReaderPort, byte Index, byte Bank, byte Start, byte DataBitLen, byte[] Data, byte[] mask, byte en_flag, byte[] Ret, byte DestAddr);
    public static native boolean UhfReadFilterByIndex(int ReaderPort, byte[] Ret, byte[] FilterNum, byte[] Index, byte[] Bank, byte[] Start, byte[] DataBitLen, byte[] Data, byte[] en_flag, byte[] MaskData, byte[] DestAddr);
    /**
     * Register get and set share one signature: pin status and baud as ints, the payload in Data
     * and the status in Ret.
     */
    public static native boolean UhfSetRegister(int ReaderPort, int GpioPinStatus, int Baud, byte[] Data, byte[] Ret, byte DestAdr);
    public static native boolean UhfGetRegister(int ReaderPort, int GpioPinStatus, int Baud, byte[] Data, byte[] Ret, byte DestAdr);
    public static native boolean UhfSaveRegister(int ReaderPort, byte device);
    public static native boolean UhfResetRegister(int ReaderPort, byte device);

    /**
     * The update methods all take a trailing Update byte, and most address the port opened by
     * UhfUpdateInit.
     */
    public static native boolean UhfUpdateCommit(int ReaderPort, byte[] Size,byte Update);
    public static native boolean UhfUpdateSendData(int ReaderPort, byte[] Data, byte DataLen, byte DataIndex, int rn16, byte[] New, byte Update);
    public static native boolean UhfUpdateSendSize(int ReaderPort, byte[] Ret, byte[] Size,byte Update);
    public static native boolean UhfUpdateSendRN32(int ReaderPort, byte[] Ret, byte[] New,byte Update);
    /**
     * Opens the port for a firmware update like UhfReaderConnect, returning the int the other
     * Update calls take, and passes Data and rn16 arrays alongside.
     */
    public static native int UhfUpdateInit(String COM, int baud, byte[] Data, byte[] rn16,byte Update);
    
    /**
     * TimerOver is the last argument of this multi-tag read, after the filter and data buffers.
     */
    public static native boolean UhfStartReadDataFromMultiTag(int ReaderPort, byte[] Ret, byte MemBank, byte[] Filter,byte FilterBank, byte DataLen, byte[] Data, byte TimerOver);
    public static native boolean UhfEnterSleepMode(int ReaderPort, byte Ret);
    public static native boolean UhfGetReaderUID(int ReaderPort, byte[] UID, byte DestAdr);
    
    /**
     * The lowercase readerPort and readerAdr methods from here on form a second set of
     * EPC-addressed calls alongside the older single-tag ones.
     */
    public static native boolean UhfStartInventory(int readerPort, byte readerAdr, byte iInventoryMethod, byte iTagCnt);
    public static native boolean UhfStopOperation(int readerPort, byte readerAdr);
    /**
     * fResult comes first after the port in each ByEPC call, and selPara carries the selection
     * data.
     */
    public static native boolean UhfReadMaxDataByEPC(int readerPort, byte[] fResult, byte readerAdr, byte[] selPara, byte[] psetFlag, byte[] membank, byte[] readdata, byte[] readdatalen, byte regionAdr);
    public static native boolean UhfWriteDataByEPC(int readerPort, byte[] fResult, byte readerAdr, byte[] selPara, byte psetFlag, byte[] membank, byte[] writedata, byte[] pAccpwd, byte tid);
    public static native boolean UhfEraseDataByEPC(int readerPort, byte[] fResult, byte readerAdr, byte[] selPara, byte psetFlag, byte[] membank, byte[] pAccpwd, byte tid1); 
    public static native boolean UhfBlockWriteDataByEPC(int readerPort, byte[] fResult, byte readerAdr, byte[] selPara, byte psetFlag, byte[] membank, byte[] sa, byte[] dlen, byte[] writedata, byte[] pAccpwd, byte[] pOperEPC, byte tid);
    public static native boolean UhfBlockWriteEPCByEPC(int readerPort, byte[] fResult, byte readerAdr, byte[] selPara, byte[] psetFlag, byte[] oldEPC, byte[] epclen, byte[] newEPC, byte[] pAccpwd, byte tid);
    public static native boolean UhfKillTagByEPC(int readerPort, byte[] fResult, byte[] killpwd, byte[] pOperEPC, byte tid);
    public static native boolean UhfLockMemByEPC(int readerPort, byte[] fResult, byte[] epc, byte[] pAccpwd, byte[] setprotect, byte tid);
    public static native boolean UhfReadDataByEPC(int readerPort, byte[] fResult, byte readerAdr, byte[] selPara, byte psetFlag, byte[] membank, byte[] readData, byte[] pAccpwd, byte tid);

    /**
     * Private, so the only instance is the one getInstance() creates; the static methods can be
     * called without it.
     */
    private UHFApi() { }
    
    private static UHFApi single;

    /**
     * Synchronized on the class, so concurrent first calls create one instance.
     */
    public static synchronized UHFApi getInstance(){
    	if (single == null)
            single = new UHFApi();
        return single;
    }
}
