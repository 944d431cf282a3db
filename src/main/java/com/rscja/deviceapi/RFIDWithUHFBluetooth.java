/*
 * Wraps a UHF RFID reader behind one shared instance that works in one of two modes, chosen by a
 * static flag: it either talks to a Bluetooth device through BTService and the native DeviceAPI,
 * or hands each call to the local RFIDWithUHF reader. Callers get the instance, pick the mode,
 * call init (which in Bluetooth mode creates the service), then scan and connect, then run tag
 * operations, and finish with free. Bytes pushed by the service arrive through DataReceiveBTData.
 * They are copied, under bufLock, into two static buffers: a linear buffer for command replies,
 * read by sendAndReceiveData and receiveData, and a 4096-byte ring for inventory traffic, read by
 * receiveDataTAG. An inventory runs as startInventoryTag, then repeated readTagFromBuffer calls
 * that parse length-prefixed tag records, then stopInventoryTag. Most operations check that their
 * hex strings are well formed before converting them to char or byte arrays for the native layer.
 */
package com.rscja.deviceapi;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.rscja.utility.HexUtils;
import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.deviceapi.exception.ConfigurationException;
import com.rscja.deviceapi.service.BTService;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

/**
 * 藍牙超高頻Rfid操作類
 */
@Deprecated
public class RFIDWithUHFBluetooth {
	public static final String VERSION_BT_FIRMWARE = "FIRMWARE";
	public static final String VERSION_BT_HARDWARE = "HARDWARE";
	public static final String VERSION_BT_SOFTWARE = "SOFTWARE";

	/**
	 * Created lazily by getInstance and then kept. Every caller shares this one object, along with
	 * its callbacks, its service and the static buffers.
	 */
	private static RFIDWithUHFBluetooth single = null;

	/**
	 * 藍牙連接狀態
	 * 
	 * @see #setStatusCallback(RFIDWithUHFBluetooth.BTStatusCallback)
	 */
	public enum StatusEnum {
		/**連接*/
		CONNECTED,
		/**斷開連接*/
		DISCONNECTED,
		/**連接中*/
		CONNECTING
	}

	/**
	 * Private, so getInstance is the only way to obtain an instance.
	 */
	private RFIDWithUHFBluetooth() {
	}

	/**
	 * 取得RFIDWithUHFBluetooth單例
	 * @return
	 */
	public static synchronized RFIDWithUHFBluetooth getInstance() {
		// The first call creates the instance, and every later call returns that same object.
		if (single == null) {
			synchronized (RFIDWithUHFBluetooth.class) {
				if (single == null) {
					single = new RFIDWithUHFBluetooth();
				}
			}
		}
		return single;
	}

	/**
	 * 初始化
	 * 
	 * @param context
	 */
	public synchronized void init(Context context) {
		// What init prepares depends on the mode flag at the moment of the call. In Bluetooth mode
		// it resets the reply read index, keeps the context and sets up the service. Otherwise it
		// only obtains the local reader.
		if (isBluetooth) {
			rIndex = 0;
			this.context = context;

			mBtAdapter = BluetoothAdapter.getDefaultAdapter();
			// With no Bluetooth adapter on the device, init returns before creating the service.
			// mService then stays null, and scan, connect and the other service calls do nothing.
			if (mBtAdapter == null) {
				return;
			}

			Log.d(TAG, "----init------");

			// Until this has run, mService is null, so scanBTDevices, connect, disconnect and
			// setRemoteBluetoothName quietly do nothing or return false.
			service_init(this.context);// 綁定服務
		}else{
			// A ConfigurationException is only printed and leaves rfidWithUHF null. Local-mode
			// methods that check for null then return their failure value.
			if (rfidWithUHF==null) {
				try {
					rfidWithUHF=RFIDWithUHF.getInstance();
				} catch (ConfigurationException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 掃描藍牙設備
	 * 
	 * @param _scanBTCallback
	 */
	public void scanBTDevices(ScanBTCallback _scanBTCallback) {
		
		// The callback is stored and a scan starts only in Bluetooth mode with a service present.
		// In any other state the call is ignored without an error.
		if (isBluetooth) {
			this.scanBTCallback = _scanBTCallback;
			if (mService != null)
				mService.startBTScan(_scanBTCallback);
		}
		
	}

	/**
	 * 停止掃描
	 * 
	 */
	public void stopScanBTDevices() {
		if (isBluetooth) {
			if (mService != null)
				mService.stoptBTScan();
		}
	}

	/**
	 * 連接指定藍牙地址的設備
	 * 
	 * @param address
	 *            設備的地址
	 * 
	 * @param _btStatusCallback
	 *            狀態回調
	 */
	public synchronized void connect(String address, BTStatusCallback _btStatusCallback) {
		if (isBluetooth) {
			// In Bluetooth mode a null address, a null callback or a missing service makes connect
			// return without calling back at all.
			if (address == null || mService == null || _btStatusCallback == null)
				return;
			// deviceAddress is static, so the last address passed here can be seen from anywhere
			// in the class.
			deviceAddress = address;
			this.btStatusCallback = _btStatusCallback;
			mService.connect(deviceAddress, _btStatusCallback);
			// Both callbacks are re-registered on every connect. A key callback stored earlier
			// through setKeyEventCallback is therefore carried over, and incoming bytes start
			// reaching receiveData through the datareceive bridge.
			mService.setKeyEventCallback(keyEventCallback);
			mService.setDataCallBack(datareceive);
		}else{
			if (rfidWithUHF==null) {
				try {
					rfidWithUHF=RFIDWithUHF.getInstance();
				} catch (ConfigurationException e) {
					e.printStackTrace();
				}
			}
			
			// The callback is stored even if it is null. The null checks below then skip the
			// notifications, while the reader is still initialised.
			this.btStatusCallback=_btStatusCallback;
			
			if(rfidWithUHF!=null){
				
				if (this.btStatusCallback != null) {
					this.btStatusCallback.getStatus(StatusEnum.CONNECTING, null);
				}
				
				// init_R2000 runs on the calling thread, so CONNECTING and then CONNECTED or
				// DISCONNECTED are all reported before connect returns. On failure the reader is
				// freed before DISCONNECTED is sent.
				boolean isok=rfidWithUHF.init_R2000();
				
				if (isok) {
					if (this.btStatusCallback == null)
						return;
					btStatusCallback.getStatus(StatusEnum.CONNECTED, null);
				}else{
					rfidWithUHF.free();
					
					if (this.btStatusCallback == null)
						return;
					btStatusCallback.getStatus(StatusEnum.DISCONNECTED, null);
				}
			}
		}
	}

	/**
	 * 斷開連接
	 */
	public synchronized void disconnect() {
		if (isBluetooth) {
			if (mService != null)
				mService.disconnect();
		}else{
			// In local mode, the stored status callback is told DISCONNECTED right here, after the
			// reader is freed. The device argument is always null.
			if (rfidWithUHF!=null) {
				rfidWithUHF.free();
			}
			
			if (this.btStatusCallback != null) {
				btStatusCallback.getStatus(StatusEnum.DISCONNECTED, null);
			}
		}
	}

	/**
	 * 斷開連接並釋放資源
	 */
	public synchronized void free() {
		if (isBluetooth) {
			// Unlike disconnect, free also stops a running scan and resets the reply read index.
			rIndex = 0;

			if (mService != null) {
				mService.stoptBTScan();
				mService.disconnect();
			}
		}else{
			if (rfidWithUHF!=null) {
				rfidWithUHF.free();
			}
			
			if (this.btStatusCallback != null) {
				btStatusCallback.getStatus(StatusEnum.DISCONNECTED, null);
			}
		}
	}

	/**
	 * 獲取連接狀態
	 * 
	 * @return
	 */
	public synchronized StatusEnum getConnectStatus() {
		if (isBluetooth) {
			if (mService != null)
				return mService.getBTConnectStatus();
		}else{
			if (rfidWithUHF!=null) {
				// Local mode counts as connected only while the reader's powerOn flag is set. Any
				// other case, including a Bluetooth state with no service, reports DISCONNECTED.
				if (rfidWithUHF.powerOn) {
					return StatusEnum.CONNECTED;
				}
			}
		}

		return StatusEnum.DISCONNECTED;
	}

	/**
	 * 讀取藍牙電量(0~100)
	 * 
	 * @return 
	 * <ul>
	 * <li>-1 非藍牙模式</li>
	 * </ul>
	 */
	public synchronized int getBattery() {
		if (isBluetooth) {
			// The value comes straight from the native call. The -1 below marks local mode only.
			return getDeviceAPI().UHFBTGetBattery();
		}

		return -1;
	}

	/**
	 * 是否是藍牙模式，系統默認是藍牙模式
	 */
	private static boolean isBluetooth = true;
	/**
	 * 是否開啟日誌模式（影響性能）
	 */
	private static boolean isLog = false;

	/**
	 * 是否開啟日誌模式2（輕量級，只存開始，結束時存標籤軌跡和錯誤數據）
	 */
	private static boolean isLog2 = false;
	
	public boolean getBluetoothMode() {
		return isBluetooth;
	}

	/**
	 * This instance method writes the static flag, so it changes the mode for every caller at
	 * once. init and connect only prepare the backend that the flag selects when they run. If the
	 * mode is switched afterwards, the other backend stays unprepared until init or connect is
	 * called again.
	 */
	public void setBluetoothMode(boolean isBluetooth) {
		RFIDWithUHFBluetooth.isBluetooth = isBluetooth;
	}
	
	public boolean deleteAllTagToFlash(){
		// This runs in either mode, and native status 0 is the only value mapped to true.
		int result=getDeviceAPI().UHFBTDeleteAllTagToFlash();
		return result==0?true:false;
	}
	
	public int getAllTagTotalFromFlash(){
		return getDeviceAPI().UHFBTGetAllTagNumFromFlash();
	}

	/**
	 * Reads up to 1024 bytes from the device's flash store. It returns null when the native length
	 * is zero or negative. Otherwise it returns a list, which can be empty.
	 */
	public ArrayList<UHFTAGInfo> getTagDataFromFlash() {
		byte[] buff = new byte[1024];
		int len = getDeviceAPI().UHFBTGetTagDataFromFlash(buff);
		if (len <= 0) {
			return null;
		}

		ArrayList<UHFTAGInfo> tagList = new ArrayList<UHFTAGInfo>();
		byte[] data = Arrays.copyOfRange(buff, 0, len);
		// 第一個字節為標籤個數，之後每個標籤為 長度+EPC
		int tagCount = data[0] & 0xFF;
		// Parsing starts after the count byte. Each record is one unsigned length byte followed by
		// that many EPC bytes.
		int offset = 1;
		// Example: data 02 02 AA BB 03 01 02 03 gives a count of 2. The first record has length 2
		// and yields AABB, moving offset to 4. The second has length 3 and yields 010203, moving
		// offset to 8.
		for (int i = 0; i < tagCount; i++) {
			if (offset >= data.length) {
				break;
			}
			UHFTAGInfo info = new UHFTAGInfo();
			int epcLen = data[offset++] & 0xFF;
			// If a record claims more bytes than were received, parsing stops. Tags parsed before
			// it are still returned.
			if ((offset + epcLen) > data.length) {
				break;
			}
			byte[] epc = Arrays.copyOfRange(data, offset, offset + epcLen);
			offset += epcLen;
			info.setEPC(HexUtils.bytesToHexString(epc, epc.length));
			tagList.add(info);
		}
		return tagList;
	}
	
	/**
	 * Works only in Bluetooth mode; local mode returns false and leaves the arrays untouched. The
	 * native reply is 5 bytes, and data[0] == 1 marks success.
	 */
	public boolean getEpcTidUserMode(int[] epcMode, int[] tidMode, int[] userMode) {
		boolean result=false;
		if (isBluetooth) {
			byte[] data=new byte[5];
			getDeviceAPI().UHFBTReadEpcTidUserMode(0, 0, data);
			
			// On success, each non-null, non-empty array is zeroed. Then element 0 receives its
			// mode byte: data[1] for EPC, data[2] for TID and data[3] for USER.
			if(data[0]==1){
				if (epcMode!=null && epcMode.length>0) {
					Arrays.fill(epcMode, 0);
					epcMode[0]=data[1];
				}
				
				if (tidMode!=null && tidMode.length>0) {
					Arrays.fill(tidMode, 0);
					tidMode[0]=data[2];
				}
				
				if (userMode!=null && userMode.length>0) {
					Arrays.fill(userMode, 0);
					userMode[0]=data[3];
				}
				
				result=true;
			}
		}

		return result;
	}
	
	public boolean setEpcTidUserMode(int epcMode, int tidMode, int userMode) {
		boolean result=false;
		
		// epcMode must be 0, 1 or 2, or false is returned at once. tidMode and userMode are passed
		// on without a range check.
		if (epcMode<0 || epcMode>2) {
			return result;
		}
		
		if (isBluetooth) {
			// Native status 0 means success.
			int flag=getDeviceAPI().UHFBTSetEpcTidUserMode(0, epcMode, tidMode, userMode);
			result=flag==0?true:false;
		}else{
			// In local mode, epcMode 1 turns on the EPC+TID mode. Mode 2 turns on EPC+TID+USER
			// with the given TID and USER values. Mode 0 passes false to setEPCTIDUserMode.
			if (epcMode==1) {
				result=rfidWithUHF.setEPCTIDMode(true);
			}else if (epcMode==2) {
				result=rfidWithUHF.setEPCTIDUserMode(true, tidMode, userMode);
			} else {
				result=rfidWithUHF.setEPCTIDUserMode(false, tidMode, userMode);
			}
		}

		return result;
	}
	
	
	
	/**
	 * 日誌目錄
	 */
	private static String rootPath=Environment.getExternalStorageDirectory()+File.separator+"UhfTestData"+File.separator + "log";
	
	/**
	 * 創建日誌目錄
	 */
	static{
		// Runs once when the class loads. isLog and isLog2 are declared earlier in the class, so
		// they already hold their initial values here. The log directory is created only if one of
		// them is true.
		if(isLog||isLog2){
			File dir = new File(rootPath);
			if(!dir.exists()){// 判断文件目录是否存在 	
				dir.mkdirs();  
			}
		}
	}
	
	/**
	 * Created by service_init and never set back to null. While it is null, every Bluetooth-side
	 * call is skipped or fails.
	 */
	private BTService mService = null;
	private BluetoothAdapter mBtAdapter = null;
	private String TAG = "DeviceAPI_UHFBluetooth";
	private ScanBTCallback scanBTCallback = null;
	private BTStatusCallback btStatusCallback = null;
	KeyEventCallback keyEventCallback = null;
	/**
	 * Created once per instance and handed to the service on each connect. It forwards incoming
	 * bytes to receiveData.
	 */
	DataReceiveBTData datareceive = new DataReceiveBTData();
	private Context context = null;
	public static String deviceAddress;
	
	
	private RFIDWithUHF rfidWithUHF = null;
	private static boolean isDebug;

	/**
	 * Linear reply buffer, shared by all callers under bufLock. receiveData appends at wIndex and
	 * drops bytes once 1024 are stored. rIndex marks how far receiveData() has consumed, and
	 * cleanData resets both indexes.
	 */
	public static byte[] tempData = new byte[1024];
	public static int wIndex = 0;
	public static int rIndex = 0;

	/**
	 * While true, both readTagFromBuffer methods return null at once. stopInventoryTag sets it for
	 * the length of the stop sequence. startInventoryTag clears it.
	 */
	public static boolean isStop = false;

	
	/**
	 * Ring buffer for inventory traffic. When the write index reaches the last slot, writing wraps
	 * to index 0.
	 */
	public static byte[] tempDataTAG = new byte[4096];
	/**
	 * wIndexTAG is the index of the last byte written, and -1 means empty. rIndexTAG is the index
	 * of the last byte handed out, so unread bytes start at rIndexTAG + 1.
	 */
	public static int wIndexTAG = -1;
	public static int rIndexTAG = -1;
	/**
	 * Output buffer for UHFBTGetTag, zeroed before each read. Its 1024-byte size caps one batch of
	 * tag records.
	 */
	private byte[] tempEpcData = new byte[1024];
	/**
	 * One-slot out parameter that writeRXCharacteristic fills with failure text. The read methods
	 * copy it into the data log when a send fails.
	 */
	private String[] msg = new String[1];

	/**
	 * Filled by writeData, up to 511 bytes. readTagFromBuffer dumps it to the result log when a
	 * read returns nothing.
	 */
	private byte[] tempTestData = new byte[512];// 存小的有用的資料(錯誤信息等)
	private int tempTagDataIndex = 0;
	/**
	 * Set just before UHFBTGetTag in both read methods. receiveDataTAG reports the time elapsed
	 * since then.
	 */
	private long startTime = 0;

	private int timeOut = 400;

	/**
	 * Set on the receive thread from its isCheck argument and polled by sendAndReceiveData. It is
	 * volatile so the polling thread sees the change without holding bufLock.
	 */
	volatile boolean isFlag = false;
	/**
	 * Static because the buffers it guards are static, so every access goes through the same
	 * monitor.
	 */
	private static final Object bufLock = new Object();
	
	/**
	 * All three files live under rootPath. writeLog, writeDataLog and writeRawDataLog each create
	 * their file on first use.
	 */
	private File bleResultLog = new File(rootPath + File.separator + "bleResultLog.txt");
	private File bleDataLog = new File(rootPath + File.separator + "bleDataLog.txt");
	private File bleRawDataLog = new File(rootPath + File.separator + "bleRawDataLog.txt");

	/**
	 * 掃描藍牙回調
	 * @see #scanBTDevices(com.rscja.deviceapi.RFIDWithUHFBluetooth.ScanBTCallback)
	 */
	public static interface ScanBTCallback {
		/**
		 * 掃描藍牙操作的回調方法
		 * 
		 * @param device
		 *            設備
		 * @param rssi
		 *            信號質量
		 * @param scanRecord
		 */
		public void getDevices(final BluetoothDevice device, final int rssi, byte[] scanRecord);
	}

	/**
	 * 鍵盤事件回調
	 * @see #setKeyEventCallback(com.rscja.deviceapi.RFIDWithUHFBluetooth.KeyEventCallback)
	 */
	public static interface KeyEventCallback {
		
		/**
		 * 鍵盤事件的回調方法
		 * @param keycode
		 */
		public void getKeyEvent(int keycode);
	}

	/**
	 * 連接狀態回調
	 * @see #setStatusCallback(com.rscja.deviceapi.RFIDWithUHFBluetooth.BTStatusCallback)
	 * @see #connect(String, com.rscja.deviceapi.RFIDWithUHFBluetooth.BTStatusCallback)
	 */
	public static interface BTStatusCallback {
		
		/**
		 * 連接狀態回調
		 * @param mStatusEnum
		 * @param device
		 */
		public void getStatus(final StatusEnum mStatusEnum, final BluetoothDevice device);
	}

	/**
	 * 設置狀態回調
	 * @param _btStatusCallback
	 */
	public void setStatusCallback(BTStatusCallback _btStatusCallback) {
		// Neither the mode nor a service is required. The stored callback is also what local-mode
		// connect, disconnect and free notify.
		btStatusCallback = _btStatusCallback;
		if (mService != null)
			mService.setStatusCallback(_btStatusCallback);
	}

	/**
	 * 設置鍵盤事件回調
	 * @param _KeyEventCallback
	 */
	public synchronized void setKeyEventCallback(KeyEventCallback _KeyEventCallback) {
		// In local mode the callback is neither stored nor registered. In Bluetooth mode it is
		// stored even without a service, so a later connect still registers it.
		if (isBluetooth) {
			if (mService != null)
				mService.setKeyEventCallback(_KeyEventCallback);
			keyEventCallback = _KeyEventCallback;
		}
	}

	/**
	 * 綁定服務
	 * 
	 * @param c
	 */
	private void service_init(Context c) {
		// The BTService is created once and then reused, so calling init again reinitialises the
		// same service object.
		if (mService == null) {
			mService = new BTService();
		}

		// The result of initialize is only logged. A failed initialisation still leaves mService
		// non-null.
		if (mService.initialize(c)) {
			if (isDebug)
				Log.d(TAG, "mService.initialize   ok");
		} else {
			if (isDebug)
				Log.d(TAG, "mService.initialize   fail");
		}
	}

	 /**
     * 清理接收數據
     */
	private void cleanData() {
		if (isBluetooth) {
			// Runs under bufLock so it cannot interleave with receiveData appending bytes. It
			// resets both linear indexes and zeroes all 1024 bytes.
			synchronized (bufLock) {
				wIndex = 0;
				rIndex = 0;
				for (int i = 0; i < tempData.length; i++) {
					tempData[i] = 0;
				}
			}
		}
	}
	
	 /**
     * 清理接收盤點標簽數據
     */
	private void cleanDataTAG() {
		if (isBluetooth) {
			synchronized (bufLock) {
				// Sets both ring indexes to -1, the empty state, so the next write lands at index
				// 0 and receiveDataTAG sees nothing until new bytes arrive.
				wIndexTAG = -1;
				rIndexTAG = -1;
				for (int i = 0; i < tempDataTAG.length; i++) {
					tempDataTAG[i] = 0;
				}
			}
		}
	}
	
	/**
     * 清理測試信息
     */
	private void cleanTestData() {
		// Resets the capture used for the error log. Both read methods call it before each send.
		tempTagDataIndex = 0;
		for (int i = 0; i < tempTestData.length; i++) {
			tempTestData[i] = 0;
		}
	}

	
	private void deleteLogFile() {
		bleResultLog.exists();
		bleDataLog.exists();
		bleRawDataLog.exists();
	}

	
	/**
	 * Registered with the service by connect. Each chunk of received bytes, with its isCheck flag,
	 * is passed to receiveData on whatever thread the service uses.
	 */
	class DataReceiveBTData implements BTService.IDataCallBack {

		@Override
		public void receiveBTData(byte[] btData, boolean isCheck) {
			receiveData(btData, isCheck);
		}

	}

	/**
	 * Every chunk is copied into both buffers: the linear reply buffer and the inventory ring. A
	 * command reply and inventory data therefore both show up in each.
	 */
	private void receiveData(byte[] btData, boolean isCheck) {

		if (isBluetooth) {
			synchronized (bufLock) {

				if (btData != null) {
					for (int i = 0; i < btData.length; i++) {
						// Bytes beyond the 1024-byte linear buffer are dropped until cleanData or
						// sendAndReceiveData resets wIndex.
						if (wIndex < tempData.length) {
							tempData[wIndex] = btData[i];
							wIndex++;
						}
					}

					if (isLog) {
						writeRawDataLog(HexUtils.bytesToHexString(btData, btData.length), true);
					}

					// 環形緩衝區，寫滿後從頭開始
					int begin=wIndexTAG;
					int start=wIndexTAG;
					for (int i = 0; i < btData.length; i++) {
						// Wraps before writing. Example: with wIndexTAG at 4094 and two new bytes,
						// the first byte goes to 4095. The second finds 4095 >= 4095, resets the
						// index to -1 and is written at 0, leaving wIndexTAG at 0.
						if (wIndexTAG >= tempDataTAG.length-1) {
							wIndexTAG = -1;
							start=-1;
						}
					
						// start moves in step with wIndexTAG. Both start from the same value and
						// both reset to -1 on wrap, so start + 1 is always the next free slot.
						tempDataTAG[++start] = btData[i];
						wIndexTAG++;
					}
				
					if (isLog) {
						writeRawDataLog("    start="+begin+", end="+ wIndexTAG, true);
					}


				}

				// This is set even when btData is null, so a null chunk with isCheck true still
				// ends a sendAndReceiveData wait.
				this.isFlag = isCheck;
			}
		}
	}

	/**
	 * 保存測試數據
	 */
	private void writeData(byte[] data, int index, int len) {

		if (isLog || isLog2) {

			for (int i = 0; i < data.length; i++) {
				// Stops at index 510, so at most 511 bytes are kept and later bytes are dropped
				// until cleanTestData runs.
				if (tempTagDataIndex <= tempTestData.length - 2) {
					tempTestData[tempTagDataIndex++] = data[i];
				}
			}
		}
	}

	/**
	 * 補充錯誤信息Log記錄到Txt檔中
	 * @param data
	 * @param append
	 */
	private void writeLog(String data, boolean append) {
		// Runs when either log mode is on. Each line is prefixed with a millisecond timestamp from
		// getDateTime1.
		if (isLog || isLog2) {

			if (!bleResultLog.exists()) {
				try {
					bleResultLog.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			BufferedWriter writer = null;
			try {

				// With append true the line is added to the file; with false the file is replaced.
				// Every call opens and closes the file, and any write error is swallowed.
				writer = new BufferedWriter(new FileWriter(bleResultLog, append));

				writer.write(getDateTime1());

				writer.write(" ");

				writer.write(data);

				// 加入換行
				writer.newLine();
				writer.close();

			} catch (Exception e) {
			} finally {

				try {
					if (writer != null) {
						writer.close();
					}
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * 寫出讀取標簽軌跡到TxT檔中
	 * @param data
	 * @param append
	 */
	private void writeDataLog(String data, boolean append) {
		// Writes only when isLog is on, not isLog2. It is used for the per-read tag data and for
		// send failures.
		if (isLog) {

			if (!bleDataLog.exists()) {
				try {
					bleDataLog.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			BufferedWriter writer = null;
			try {

				writer = new BufferedWriter(new FileWriter(bleDataLog, append));

				writer.write(getDateTime2());

				writer.write(" ");

				writer.write(data);

				// 加入換行
				writer.newLine();
				writer.close();

			} catch (Exception e) {
			} finally {

				try {
					if (writer != null) {
						writer.close();
					}
				} catch (Exception e) {
				}
			}

		}
	}

	 /**
     * 寫出軌跡數據日志
     * @param data 日志內容
     * @param append 是否追加 true=追加，false=不追加
     */
	private void writeRawDataLog(String data, boolean append) {
		// Writes only when isLog is on. receiveData calls it for every incoming chunk, followed by
		// the ring indexes before and after the copy.
		if (isLog) {

			if (!bleRawDataLog.exists()) {
				try {
					bleRawDataLog.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			BufferedWriter writer = null;
			try {

				writer = new BufferedWriter(new FileWriter(bleRawDataLog, append));

				writer.write(getDateTime2());

				writer.write(" ");

				writer.write(data);

				// 加入換行
				writer.newLine();
				writer.close();

			} catch (Exception e) {
			} finally {

				try {
					if (writer != null) {
						writer.close();
					}
				} catch (Exception e) {
				}
			}

		}
	}

    /**
     * Formats the current time as year-month-day hours:minutes:seconds.milliseconds, creating a
     * new formatter on each call.
     */
    private static String getDateTime1() {
		String timeStamp;
		Date date = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		timeStamp = sdf.format(date);
		return timeStamp;

	}

	private static String getDateTime2() {
		String timeStamp;
		Date date = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		timeStamp = sdf.format(date);
		return timeStamp;

	}
	/**
	 * 接收數據
	 */
	byte[] receiveData() {

		byte[] data = null;

		if (isBluetooth) {
			synchronized (bufLock) {

				// The end is fixed at wIndex under the lock, so bytes appended after this point
				// wait for the next call.
				int end = wIndex;

				// Returns the bytes from rIndex up to that end and advances rIndex. When nothing
				// is new it returns null, and in local mode it always returns null.
				if (end > rIndex) {
					data = Arrays.copyOfRange(tempData, rIndex, end);

					if (isDebug) {
						Log.d(TAG, "返回的数据 receiveData ===> receiveData:" + HexUtils.bytesToHexString(data, data.length));
					}

					rIndex = end;

				}
			}

		}
		return data;
	}

	 /**
     * 接收盤點標簽數據
     * @param timecost 標簽耗時
     * @return
     */
	byte[] receiveDataTAG(int[] timecost) {

		if (isBluetooth) {
			synchronized (bufLock) {

				// Reads the ring in at most two pieces. One call never returns data that crosses
				// the wrap point.
				int end = wIndexTAG;

				// timecost must be non-null with at least one element: it is written on every
				// Bluetooth-mode call, even when no data is returned.
				timecost[0] = (int) (System.currentTimeMillis() - startTime);

				// When the writer is ahead, bytes rIndexTAG + 1 through end inclusive are
				// returned. Example: rIndexTAG 9 and end 19 give bytes 10 to 19, which is 10
				// bytes.
				if (end > rIndexTAG) {
					byte[] data = Arrays.copyOfRange(tempDataTAG, rIndexTAG + 1, end + 1);

					if (isDebug || isLog) {
						String tmp = HexUtils.bytesToHexString(data, data.length);
						Log.d(TAG, "返回的数据 receiveData ===> receiveData:" + tmp);

						if (isLog)
							writeDataLog(tmp + "  ,rIndexTAG=" + (rIndexTAG + 1) + "  ,end=" + (end + 1), true);
					}

					if (isLog || isLog2) {
						writeData(data, 0, data.length);
					}
				
					rIndexTAG = end;

					return data;
				} else if (end < rIndexTAG) {
					// The writer has wrapped, so only the tail of the ring is returned. Example:
					// rIndexTAG 4090 and end 3 give bytes 4091 to 4095, and rIndexTAG becomes -1,
					// so the next call returns bytes 0 to 3.
					byte[] data = Arrays.copyOfRange(tempDataTAG, rIndexTAG + 1, tempDataTAG.length);

					if (isDebug || isLog) {
						String tmp = HexUtils.bytesToHexString(data, data.length);
						Log.d(TAG, "返回的数据 receiveData ===> receiveData:" + tmp);

						if (isLog)
							writeDataLog(tmp + "  ,rIndexTAG=" + (rIndexTAG + 1) + "  ,end=" + (tempDataTAG.length), true);
					}
					if (isLog || isLog2) {
						writeData(data, 0, data.length);
					}
					rIndexTAG = -1;

					return data;
				}
			}
		}
		return null;
	}

	/**
	 * 發送並且接收數據
	 * 
	 * @param send
	 */
	int sendAndReceiveData(byte[] send, int sendLen, int timeoutMsec, byte[] rData) {

		if (isBluetooth) {

			// Timeouts below 10 are raised to 10. The loop below sleeps about 1 ms per iteration,
			// so the value acts as a count of polls.
			if (timeoutMsec < 10) {
				timeoutMsec = 10;
			}

			if (mService != null) {

				// isFlag and the reply buffer are cleared before the send, so only bytes that
				// arrive after this call are collected.
				isFlag = false;
				cleanData();
				byte[] tmpSend = Arrays.copyOf(send, sendLen);

				boolean status = mService.writeRXCharacteristic(tmpSend, msg);

				if (status) {
					// The loop ends early once the receive callback sets isFlag. Otherwise it runs
					// the full timeout, and whatever has arrived by then is returned.
					for (int i = 0; i < timeoutMsec; i++) {
						
						if (isFlag)
							break;
						try {
							Thread.sleep(1);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}

					synchronized (bufLock) {
						if (wIndex > 0) {
							Arrays.copyOf(tempData, wIndex);

							int i = 0;
							// Copies at most rData.length bytes but counts every byte received.
							// Example: 20 bytes received into a 16-byte rData copies 16 and
							// returns 20.
							for (; i < wIndex; i++) {
								if (rData.length > i) {
									rData[i] = tempData[i];
								}
							}
							cleanData();
							// Results: the number of bytes received if any arrived, 0 if none did,
							// and -1 in local mode, with no service, or when the write fails.
							return i;
						} else
							return 0;
					}
				} else {
					Log.e(TAG, "sendAndReceiveData  ==> 发送数据失败!");
				}
			}
		}
		return -1;
	}

	/**
	 * 發送數據
	 * 
	 * @param send
	 */
	boolean sendData(byte[] send, int sendLen) {
		// Like sendAndReceiveData but does not wait. It clears the reply buffer, sends, and
		// reports only whether the write succeeded.
		Log.d(TAG, "sendData");
		boolean ret = false;
		if (isBluetooth) {
			
			isFlag = false;

			if (mService != null) {
				cleanData();
				byte[] tmpSend = Arrays.copyOf(send, sendLen);

				boolean status = mService.writeRXCharacteristic(tmpSend, msg);

				if (status) {
					ret = true;
				}

			}

		}
		return ret;
	}

	
	/**
	 * Its value, cast to char, is the memory bank number passed to the native calls. Local-mode
	 * methods map it to RFIDWithUHF.BankEnum, with EPC becoming UII.
	 */
	public enum BankEnum {
		/**
		 * 預留區
		 */
		RESERVED((byte) 0),
		EPC((byte) 1),
		TID((byte) 2),
		USER((byte) 3);

		private final byte value;

		BankEnum(byte _value) {
			this.value = _value;
		}

		public byte getValue() {
			return value;
		}
	}

	
	/**
	 * 启动盘点标签
	 * 
	 * @return
	 */
	public synchronized boolean startInventoryTag() {
		if (isBluetooth) {

			Log.d(TAG, "startInventoryTag开始循环识别标签");

			int status = getDeviceAPI().UHFBTStartInventory();
			// Native status 0 means the device accepted the start command.
			if (status == 0) {
				// 休眠200毫秒
				try {
					// The pause comes before the ring is cleared, so bytes received during the
					// first 200 ms after the start command are discarded.
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				cleanDataTAG();
				deleteLogFile();

				isStop = false;
				return true;
			}
		}else{
			if (rfidWithUHF==null) {
				return false;
			}
			// Local mode returns the reader's own result, and the isStop flag is not touched.
			return rfidWithUHF.startInventoryTag(0, 0, 4);
		}
		return false;
	}

	/**
	 * 盘存单个标签（EPC、TID、USER）
	 * 
	 * @return
	 */
	public synchronized UHFTAGInfo inventorySingleTag_EpcTidUser() {

		if (isBluetooth) {
			byte[] itemdata = new byte[1000];
			// In Bluetooth mode, a zero or negative length returns null.
			int ret = getDeviceAPI().UHFBTInventorySingle(itemdata);
			if (ret > 0) {
				Log.d(TAG, "inventorySingleTagEx==>" + HexUtils.bytesToHexString(itemdata, ret));
				// The last byte of the reply is dropped before parsing. The remaining bytes go to
				// parserUhfTagBuff, which reads PC, EPC, optional TID and USER, and RSSI.
				byte[] itemdata2_ = Arrays.copyOfRange(itemdata, 0, ret - 1);

				UHFTAGInfo uhfinfo = parserUhfTagBuff(itemdata2_);

				return uhfinfo;
			} else {
				return null;
			}
		} else {
			UHFTAGInfo uhfinfo = null;
			String epc = null;
			String tid = null;
			String user = null;

			// Local mode calls rfidWithUHF without a null check.
			String[] data = rfidWithUHF.inventorySingleTagEPC_TID_USER();

			if (data != null) {
				uhfinfo = new UHFTAGInfo();
				epc = data[0];
				uhfinfo.setEPC(epc);
				// A 2-element reply carries EPC and TID. A 3-element reply sets TID from data[1]
				// and USER from data[2].
				if (data.length == 2) {
					tid = data[1];
					uhfinfo.setTid(tid);
				} else if (data.length == 3) {
					tid = data[1];
					uhfinfo.setTid(tid);
					user = data[2];
					uhfinfo.setUser(user);
				}

			}

			return uhfinfo;
		}

	}

	/**
	 * 盘存单个标签
	 * 
	 * @return
	 */
	public synchronized String inventorySingleTag() {
		String strEPC;
		if (isBluetooth) {
			byte[] itemdata = new byte[100];
			// The reply starts with 2 PC bytes; only PC plus EPC is turned into the returned hex
			// string.
			int len = getDeviceAPI().UHFBTInventorySingle(itemdata);
			if (len > 0) {

				byte[] mPc = Arrays.copyOfRange(itemdata, 0, 2);// PC

				int i = mPc[0] & 0xFF;
				int i2 = mPc[1] & 0xFF;

				// The first byte is the low half. Example: bytes 30 00 give s = 48; 48 >> 3 is 6,
				// and << 1 gives 12 EPC bytes, so 14 bytes including the PC become the result.
				int s = i | i2 << 8;

				int u2 = s >> 3 << 1;

				strEPC = HexUtils.bytesToHexString(Arrays.copyOfRange(itemdata, 0, 2 + u2), 2 + u2);
				return strEPC;
			} else {
				return null;
			}
		} else {
			return rfidWithUHF.inventorySingleTag();
		}

	}

	/**
	 * 讀取標籤
	 * @return
	 * 
	 * @see #readTagFromBuffer_EpcTidUser
	 */
	public synchronized ArrayList<UHFTAGInfo> readTagFromBuffer() {

		if (isBluetooth) {
			// While a stop is in progress the method returns null without contacting the device.
			if (!isStop) {
				byte[] tmpSend = HexUtils.hexStringToBytes("A55A0008E0E80D0A");
				if (isLog) {
					Log.d("DeviceAPI", "writeRXCharacteristic");
				}

				// The error-capture buffer is cleared before every poll, so an error log line only
				// shows bytes from this attempt.
				cleanTestData();

				// Sends the fixed request to the device. A missing service is treated as a failed
				// send, so only the failure log runs.
				boolean suc = mService != null && mService.writeRXCharacteristic(tmpSend, msg);

				if (suc) {

					if (isDebug) {
						Log.d("DeviceAPI", "readTagFromBuffer 发送数据成功(A55A0008E0E80D0A)!");
					}
					for (int i = 0; i < tempEpcData.length; i++) {
						tempEpcData[i] = 0;
					}

					if (isLog) {
						writeLog("开始获取标签", true);
						Log.d("DeviceAPI", "UHFBTGetTag begin");
					}
					startTime = System.currentTimeMillis();
					// Blocks for up to timeOut while the native layer collects the tag batch into
					// tempEpcData and returns its length.
					int rl = getDeviceAPI().UHFBTGetTag(tempEpcData,timeOut);

					if (isLog || isLog2) {
						Log.d("DeviceAPI", "UHFBTGetTag end");
						writeLog(String.format("获取标签返回长度 len={%d} 耗时={%d}", Integer.valueOf(rl),
								Long.valueOf(System.currentTimeMillis() - startTime)), true);
						if (rl <= 0) {
							if (tempTagDataIndex > 0) {
								writeLog("错误数据:" + HexUtils.bytesToHexString(tempTestData, tempTagDataIndex), true);
							} else {
								writeLog("蓝牙无数据返回!", true);
							}
						}
					}
					Log.d("DeviceAPI", "读取标签返回长度:" + rl);
					// Any negative result other than -2 adds a 20 ms pause before the method
					// returns null.
					if (rl < 0 && rl != -2) {
						try {
							Thread.sleep(20);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
					}

					// Parsing needs at least 3 bytes because byte 2 holds the tag count.
					if (rl > 2) {
						byte[] epcData = (byte[]) Arrays.copyOf(tempEpcData, rl);

						ArrayList<UHFTAGInfo> tagList = new ArrayList<UHFTAGInfo>();
						if (epcData != null) {
							String l = HexUtils.bytesToHexString(epcData, epcData.length);

							// Parsing works on the hex text, so offsets count characters. An
							// offset of 6 skips the first 3 bytes.
							int offset = 6;
							byte tagCount = epcData[2];
							for (int i2 = 0; i2 < tagCount; i2++) {
								UHFTAGInfo info = new UHFTAGInfo();
								if ((offset + 2) > l.length()) {
									break;
								}
								// Each record is a length byte followed by that many EPC bytes.
								// Example: bytes ?? ?? 01 04 11 22 33 44 give 1 tag; "04" becomes
								// 8 characters, and substring 8 to 16 yields 11223344.
								int EpcLen = Integer.parseInt(l.substring(offset, offset + 2), 16) * 2;

								offset += 2;

								if ((offset + EpcLen) > l.length()) {
									break;
								}
								info.setEPC(l.substring(offset, offset + EpcLen));
								tagList.add(info);
								offset += EpcLen;
							}

						}

						// An empty list is never returned; no parsed tags gives null.
						if (tagList.size() > 0) {
							return tagList;
						}

					}
				} else {
					if (isLog) {
						writeDataLog("readTagFromBuffer 发送数据失败(A55A0008E0E80D0A)! msg=" + msg[0], true);
					}
					Log.d("DeviceAPI", "readTagFromBuffer 发送数据失败(A55A0008E0E80D0A)!");
				}

				return null;
			} else {
				return null;
			}
		} else {
			if (rfidWithUHF == null) {
				return null;
			}
			// Local mode returns a one-element list holding data[1] converted to an EPC, or null
			// when the reader has nothing.
			String[] data = rfidWithUHF.readTagFromBuffer();

			ArrayList<UHFTAGInfo> tagList = null;
			String epc = null;
			if (data != null) {

				tagList = new ArrayList<UHFTAGInfo>();
				epc = rfidWithUHF.convertUiiToEPC(data[1]);
				UHFTAGInfo d = new UHFTAGInfo();
				d.setEPC(epc);

				tagList.add(d);

			}
			return tagList;

		}
	}

	
	/**
	 * 讀取標籤（EPC、TID、USER）
	 * @return
	 */
	public synchronized ArrayList<UHFTAGInfo> readTagFromBuffer_EpcTidUser() {
		if (isBluetooth) {
			if (!isStop) {
				byte[] tmpSend = HexUtils.hexStringToBytes("A55A0008E0E80D0A");
				if (isLog) {
					Log.d("DeviceAPI", "writeRXCharacteristic");
				}

				cleanTestData();

				boolean suc = mService != null && mService.writeRXCharacteristic(tmpSend, msg);

				if (suc) {

					if (isDebug)
						Log.d(TAG, "readTagFromBuffer 发送数据成功(A55A0008E0E80D0A)!");

					for (int i = 0; i < tempEpcData.length; i++) {
						tempEpcData[i] = 0;
					}

					if (isLog) {
						writeLog("开始获取标签", true);
					}
					startTime = System.currentTimeMillis();
					int rl = getDeviceAPI().UHFBTGetTag(tempEpcData,timeOut);

					if (isLog) {
						writeLog("获取标签返回长度 len=" + rl, true);
					}

					Log.d(TAG, "读取标签返回长度:" + rl);

					if (rl < 0 && rl != -2) {
						try {
							Thread.sleep(20);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
					}

					if (rl > 2) {
						byte[] epcData = (byte[]) Arrays.copyOf(tempEpcData, rl);

						ArrayList<UHFTAGInfo> tagList = new ArrayList<UHFTAGInfo>();
						if (epcData != null) {

							if (isDebug)
								Log.d(TAG, "读取标签返回:" + HexUtils.bytesToHexString(epcData, epcData.length));

							// This variant works on bytes rather than hex text. The 3-byte header
							// ends at the count byte, and then each record is a length byte
							// followed by the record.
							int offset = 3;
							byte tagCount = epcData[2];

							if (isDebug)
								Log.d(TAG, "读取到的标签个数:" + tagCount);

							for (int i2 = 0; i2 < tagCount; i2++) {
								// The length is read unsigned, so record sizes up to 255 are
								// possible. A record that runs past the received data ends
								// parsing.
								int tagSize = epcData[offset++] & 0xFF;
								if ((offset + tagSize) > epcData.length)
									break;
								byte[] epc = Arrays.copyOfRange(epcData, offset, offset + tagSize);
								if (isDebug)
									Log.d(TAG, "epcBuff:" + HexUtils.bytesToHexString(epc, epc.length));
								// Each record is parsed like a single-tag reply: PC, EPC, optional
								// TID and USER, and a trailing RSSI.
								UHFTAGInfo info = parserUhfTagBuff(epc);
								if (info != null)
									tagList.add(info);

								offset += tagSize;
								// Parsing stops once the offset reaches the end, even if the count
								// byte promised more records.
								if (offset >= epcData.length)
									break;
							}

						}

						if (isDebug)
							Log.d(TAG, "解析数据获取的的标签个数:" + tagList.size());

						if (tagList.size() > 0) {
							return tagList;
						}
					}
				} else {
					Log.d(TAG, "readTagFromBuffer 发送数据失败(A55A0008E0E80D0A)!");
					if (isLog) {
						writeDataLog("readTagFromBuffer 发送数据失败(A55A0008E0E80D0A)! msg=" + msg[0], true);
					}
				}

				return null;
			} else {
				return null;
			}
		} else {
			if (rfidWithUHF == null) {
				return null;
			}
			String[] data = rfidWithUHF.readTagFromBuffer();

			ArrayList<UHFTAGInfo> tagList = null;
			String epc = null;
			if (data != null) {

				tagList = new ArrayList<UHFTAGInfo>();
				epc = rfidWithUHF.convertUiiToEPC(data[1]);
				UHFTAGInfo d = new UHFTAGInfo();
				d.setEPC(epc);

				tagList.add(d);

			}
			return tagList;
		}
	}

	 /**
     * 停止盤點
     *  <ul>
     * <li>false 表示失败</li>
     * <li>true 表示成功</li>
     * </ul>
     */
	public synchronized boolean stopInventoryTag() {
		if (isBluetooth) {
			boolean isStop_ = true;
			// Set first so that read calls reaching the device during the stop return null.
			isStop = true;
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			rIndex = 0;

			// The stop command is sent only while connected. Otherwise the method reports false
			// without contacting the device.
			if (getConnectStatus() == StatusEnum.CONNECTED) {
				int status = getDeviceAPI().UHFBTStopInventory();
				isStop_ = (status == 0);

				try {
					// The 100 ms wait after a successful or failed stop command runs before isStop
					// is cleared, so reads stay blocked during that time.
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} else {
				isStop_ = false;
			}
			// Cleared on every path, so the next readTagFromBuffer call contacts the device again.
			isStop = false;
			return isStop_;
		}else{
			if (rfidWithUHF==null) {
				return false;
			}
			return rfidWithUHF.stopInventory();
		}
	}

	 /**
     * 身份鉴别
     * @param output 接收的身份鉴别的值
     * @return
     * <ul>
     * <li>false 表示失败</li>
     * <li>true 表示成功</li>
     * </ul>
     */
	public synchronized boolean authentication(String epc, BankEnum membank, int waddr, int wlen, String wdata,
			BankEnum membankData, int saddr, int len, String data, StringBuffer output) {

		// epc and data must both be non-empty hex. wdata is checked only when wlen is positive.
		if (HexUtils.isEmpty(epc) || !HexUtils.isHexNumber(epc)) {
			return false;
		}

		if (HexUtils.isEmpty(data) || !HexUtils.isHexNumber(data)) {
			return false;
		}

		if (wlen > 0) {
			if (HexUtils.isEmpty(wdata)) {
				return false;
			}

			// Lengths are in bits, and the data must supply ceil(wlen / 8) bytes. Example: wlen 12
			// needs 2 bytes, so at least 4 hex characters after spaces are removed.
			int len1 = wlen / 8 + ((wlen % 8) == 0 ? 0 : 1);
			if ((wdata.replace(" ", "").length()/2) < len1) {
				return false;
			}
		} else {
			// A zero or negative filter length is normalised to 0 with a one-byte placeholder, so
			// the native call always gets a valid hex array.
			wlen = 0;
			wdata = "00";
		}

		char membankData1 = (char) membankData.getValue();
		// len is cast to char, so it is passed as a 16-bit unsigned count.
		char cnt = (char) len;
		if (isBluetooth) {
			char[] pszOutKey = new char[60];
			int ret = getDeviceAPI().UHFBTAuthentication(HexUtils.hexStringToChars(epc), (char) membank.getValue(), waddr,
					wlen, HexUtils.hexStringToChars(wdata), membankData1, saddr, cnt, HexUtils.hexStringToChars(data), pszOutKey);
			// A positive result is the number of output bytes. They are appended to output as hex;
			// output may be null.
			if (ret > 0) {
				if (output != null) {
					output.append(HexUtils.charsToHexString(pszOutKey, ret));
				}
				return true;
			}
		}

		return false;
	}

	 /**
     * 身份鉴别
     * @param output 接收的身份鉴别的值
     * @return
     * <ul>
     * <li>false 表示失败</li>
     * <li>true 表示成功</li>
     * </ul>
     */
	public synchronized boolean authentication(String epc, BankEnum membank, int waddr, int wlen, String wdata,
			StringBuffer output) {

		if (HexUtils.isEmpty(epc) || HexUtils.isEmpty(wdata)) {
			return false;
		}

		if (isBluetooth) {
			// Runs the full overload with a zero-length EPC filter. The caller's membank, waddr,
			// wlen and wdata become the data bank, start address, count and data.
			return authentication(epc, BankEnum.EPC, 32, 0, "00", membank, waddr, wlen, wdata, output);
		}

		return false;
	}

	 /**
     * 灭活
     * @param epc 十六進制字符
     * @return 
     * <ul>
     * <li>false 表示失败</li>
     * <li>true 表示成功</li>
     * </ul>
     */
	public synchronized boolean kill(String epc) {
		if (isBluetooth) {
			// In Bluetooth mode this uses the EPC bank with a zero-length filter. Local mode uses
			// the reader's killTag_Ex with the EPC alone.
			return kill(epc, BankEnum.EPC, 0, 0, "00");
		}else{
			if (rfidWithUHF==null) {
				return false;
			}
			
			return rfidWithUHF.killTag_Ex(epc);
		}
	}

	 /**
     * 灭活
     * @param epc 十六進制字符
     * @param membank 詳見：BankEnum
     * @return
     * <ul>
     * <li>false 表示失败</li>
     * <li>true 表示成功</li>
     * </ul>
     */
	public synchronized boolean kill(String epc, BankEnum membank, int waddr, int wlen, String wdata) {
		if (HexUtils.isEmpty(epc)) {
			return false;
		}

		if (wlen > 0) {

			if (HexUtils.isEmpty(wdata)) {
				return false;
			}

			// Same rule as elsewhere: a filter length in bits needs ceil(wlen / 8) bytes of hex.
			int len = wlen / 8 + ((wlen % 8) == 0 ? 0 : 1);
			if ((wdata.replace(" ", "").length()/2) < len) {
				return false;
			}
		} else {
			wdata = "00";
		}

		int ret = 0;
		if (isBluetooth) {
			ret = DeviceAPI.getInstance().UHFBTKill(HexUtils.hexStringToChars(epc), (char) membank.getValue(), waddr, wlen,
					HexUtils.hexStringToChars(wdata));

			// Native status 0 is the only success.
			return ret == 0;
		}else{
			if (rfidWithUHF==null) {
				return false;
			}
			
			// Maps the bank into the reader's enum. EPC, and any bank not listed, becomes UII.
			RFIDWithUHF.BankEnum bankEnum = RFIDWithUHF.BankEnum.UII;
			if (membank == BankEnum.RESERVED) {
				bankEnum = RFIDWithUHF.BankEnum.RESERVED;
			} else if (membank == BankEnum.TID) {
				bankEnum = RFIDWithUHF.BankEnum.TID;
			} else if (membank == BankEnum.USER) {
				bankEnum = RFIDWithUHF.BankEnum.USER;
			}
			return rfidWithUHF.killTag(epc,bankEnum,waddr,wlen,wdata);
		}

	}

	 /**
     * 锁内存
     * @param epc 十六進制字符
     * @return
     * <ul>
     * <li>false 表示失败</li>
     * <li>true 表示成功</li>
     * </ul>
     */
	public synchronized boolean lockMem(String epc,
			String accessPwd) {

		boolean ret = false;

		if (isBluetooth) {
			// The Bluetooth path goes through the full overload with a zero-length EPC filter. The
			// local path calls the reader directly with the same filter values.
			ret = lockMem(epc, BankEnum.EPC, 0, 0,
					"00", accessPwd);
		}else{
			if (rfidWithUHF==null) {
				return false;
			}
			
			ret=rfidWithUHF.lockMem(epc,RFIDWithUHF. BankEnum.UII, 0, 0, "00", accessPwd);
		}
		
		// Both modes end here, so a failure is logged the same way before false is returned.
		if (!ret) {
			Log.e(TAG, "lockMem() err :" + ret);
			return false;
		} else {
			return true;
		}
	}

	 /**
     * 锁内存
     * @param epc 十六進制字符
     * @param membank 詳見:BankEnum
     * @param accessPwd 十六進制字符
     * @return
     * <ul>
     * <li>false 表示失败</li>
     * <li>true 表示成功</li>
     * </ul>
     */
	public synchronized boolean lockMem(String epc, BankEnum membank, int ptr, int maskLen, String data,
			String accessPwd) {

		if (HexUtils.isEmpty(epc)) {
			return false;
		}
		// epc and accessPwd are checked only for being non-empty, not for being valid hex.
		if (HexUtils.isEmpty(accessPwd)) {
			return false;
		}

		if (maskLen > 0) {
			if (HexUtils.isEmpty(data)) {
				return false;
			}

			// maskLen is in bits. Example: maskLen 20 needs 3 bytes, so at least 6 hex characters
			// after spaces are removed.
			int len = maskLen / 8 + ((maskLen % 8) == 0 ? 0 : 1);
			if ((data.replace(" ", "").length()/2) < len) {
				return false;
			}
		} else {
			data = "00";
		}

		int ret = 0;

		if (isBluetooth) {
			ret = DeviceAPI.getInstance().UHFBTLockMemEx(HexUtils.hexStringToChars(epc), (char) membank.getValue(), ptr,
					maskLen, HexUtils.hexStringToChars(data), HexUtils.hexStringToChars(accessPwd));

			return ret == 0;
		}else{
			if (rfidWithUHF==null) {
				return false;
			}
			
			RFIDWithUHF.BankEnum bankEnum = RFIDWithUHF.BankEnum.UII;
			if (membank == BankEnum.RESERVED) {
				bankEnum = RFIDWithUHF.BankEnum.RESERVED;
			} else if (membank == BankEnum.TID) {
				bankEnum = RFIDWithUHF.BankEnum.TID;
			} else if (membank == BankEnum.USER) {
				bankEnum = RFIDWithUHF.BankEnum.USER;
			}
			return rfidWithUHF.lockMem(epc,bankEnum,ptr,maskLen,data,accessPwd);
		}

	}

	 /**
     * 国标标签锁
     * @param accessPwd 8個十六進制字符
     * @return
     * <ul>
     * <li>false 表示失败</li>
     * <li>true 表示成功</li>
     * </ul>
     */
	public synchronized boolean uhfGBTagLock(String accessPwd, int memory, int config, int action) {
		// Uses the EPC bank with a zero-length filter and placeholder data.
		return uhfGBTagLock(accessPwd, BankEnum.EPC, 0, 0, "00", memory, config, action);
	}

	 /**
     * 国标标签锁
     * @param accessPwd 8個十六進制字符
     * @return
     * <ul>
     * <li>false 表示失败</li>
     * <li>true 表示成功</li>
     * </ul>
     */
	public synchronized boolean uhfGBTagLock(String accessPwd, BankEnum filterBank, int filterPtr, int filterCnt,
			String filterData, int memory, int config, int action) {
		// The access password must be exactly 8 characters.
		if (accessPwd.length() != 8) {
			Log.e(TAG, "uhfGBTagLock==> accessPwd.length()!=8");
			return false;
		}

		if (filterCnt > 0) {
			if (HexUtils.isEmpty(filterData)) {
				return false;
			}

			int len = filterCnt / 8 + ((filterCnt % 8) == 0 ? 0 : 1);
			if ((filterData.replace(" ", "").length()/2) < len) {
				return false;
			}
		} else {
			filterData = "00";
		}

		char[] pwd = HexUtils.hexStringToChars(accessPwd);
		char bank = (char) filterBank.getValue();
		char[] data = HexUtils.hexStringToChars(filterData);
		// Only this log line depends on the mode. The native lock call below runs in both modes.
		if (isBluetooth) {
			Log.d(TAG, "UHFBTUHFGBTagLock==>" + "accessPwd:" + accessPwd + ",filterBank:" + bank + ",filterPtr:"
					+ filterPtr + ",filterCnt:" + filterCnt + ",filterdata:" + filterData + ",iMemory:" + memory
					+ ",iConfig:" + config + ",iAction:" + action);
		}
		return DeviceAPI.getInstance().UHFBTUHFGBTagLock(pwd, bank, filterPtr, filterCnt, data, memory, config,
				action) == 0;
	}

	 /**
     * 读取存储区
     * @param epc 十六進制字符
     * @param membank 詳見:BankEnum
     * @return
     * <ul>
     * <li>null 表示失败</li>
     * <li>string 表示成功</li>
     * </ul>
     */
	public synchronized String readData(String epc, BankEnum membank, int waddr, int wlen) {

		if (HexUtils.isEmpty(epc)) {
			return null;
		}

		if (isBluetooth) {
			// The Bluetooth path uses a zero-length EPC filter and reads membank from waddr for
			// wlen.
			return readData(epc, BankEnum.EPC, 0, 0, "00", membank, waddr, wlen);
		}else{
			if (rfidWithUHF==null) {
				// Local mode returns an empty string when the reader is missing, while Bluetooth
				// failures return null. Callers must treat both as failure.
				return "";
			}
			
			RFIDWithUHF.BankEnum bankEnum = RFIDWithUHF.BankEnum.UII;
			
			if (membank==BankEnum.RESERVED) {
				bankEnum=RFIDWithUHF.BankEnum.RESERVED;
			}else if (membank==BankEnum.TID) {
				bankEnum=RFIDWithUHF.BankEnum.TID;
			}else if (membank==BankEnum.USER) {
				bankEnum=RFIDWithUHF.BankEnum.USER;
			}
			
			// Here the filter is fixed to UII with a zero length, and the mapped bank is the one
			// read.
			return rfidWithUHF.readData(epc,RFIDWithUHF. BankEnum.UII,0,0,"00",bankEnum,waddr,wlen);
		}

	}

	 /**
     * 读标签内存
     * @param epc 十六進制字符
     * @param membank 詳見:BankEnum
     * @param membankData 詳見:BankEnum
     * @return
     * <ul>
     * <li>null 表示失败</li>
     * <li>string 表示成功</li>
     * </ul>
     */
	public synchronized String readData(String epc, BankEnum membank, int waddr, int wlen, String wdata,
			BankEnum membankData, int saddr, int len) {

		if (HexUtils.isEmpty(epc)) {
			return null;
		}

		if (HexUtils.isHexNumber(epc) == false) {
			return null;
		}

		// wdata must be non-empty hex even when wlen is 0; for no filter pass "00".
		if (HexUtils.isEmpty(wdata) || HexUtils.isHexNumber(wdata) == false) {
			return null;
		}

		if (wlen > 0) {

			if (HexUtils.isEmpty(wdata)) {
				return null;
			}

			int len1 = wlen / 8 + ((wlen % 8) == 0 ? 0 : 1);
			if ((wdata.replace(" ", "").length()/2) < len1) {
				return null;
			}
		} else {
			wlen = 0;
			wdata = "00";
		}

		// The read count is passed as a char, a 16-bit unsigned value.
		char cnt = (char) len;
		if (isBluetooth) {

			char[] pszData = getDeviceAPI().UHFBTReadData(HexUtils.hexStringToChars(epc), (char) membank.getValue(), waddr,
					wlen, HexUtils.hexStringToChars(wdata), (char) membankData.getValue(), saddr, cnt);

			// The native reply is a status char followed by a length and the data. A non-zero
			// status is logged, and the method falls through to return null.
			if (pszData[0] != 0) {
				Log.e(TAG, "readData() err :" + (int) pszData[0]);
			} else {
				// Example: a reply of 0, 3, a, b, c takes 3 chars from index 2 and returns them as
				// hex.
				char[] data = Arrays.copyOfRange(pszData, 2, 2 + pszData[1]);
				return HexUtils.charsToHexString(data, data.length);
			}
		}else{
			if (rfidWithUHF==null) {
				return "";
			}
			
			RFIDWithUHF.BankEnum mmembank = RFIDWithUHF.BankEnum.UII;
			if (membank == BankEnum.RESERVED) {
				mmembank = RFIDWithUHF.BankEnum.RESERVED;
			} else if (membank == BankEnum.TID) {
				mmembank = RFIDWithUHF.BankEnum.TID;
			} else if (membank == BankEnum.USER) {
				mmembank = RFIDWithUHF.BankEnum.USER;
			}
			
			RFIDWithUHF.BankEnum mmembankData = RFIDWithUHF.BankEnum.UII;
			if (membankData == BankEnum.RESERVED) {
				mmembankData = RFIDWithUHF.BankEnum.RESERVED;
			} else if (membankData == BankEnum.TID) {
				mmembankData = RFIDWithUHF.BankEnum.TID;
			} else if (membankData == BankEnum.USER) {
				mmembankData = RFIDWithUHF.BankEnum.USER;
			}
			return rfidWithUHF.readData(epc,mmembank,waddr,wlen,wdata,mmembankData,saddr,cnt);
		}

		return null;
	}

	 /**
     * 写标签内存
     * @param epc 十六進制字符
     * @param membank 詳見:BankEnum
     * @return
     * <ul>
     * <li>false 表示失败</li>
     * <li>true 表示成功</li>
     * </ul>
     */
	public synchronized boolean writeData(String epc, BankEnum membank, int waddr, int wlen, String wdata) {
		if (HexUtils.isEmpty(epc)||HexUtils.isEmpty(wdata)) {
			return false;
		}
		
		if (isBluetooth) {
			// Moves membank, waddr, wlen and wdata into the last four parameters of the
			// nine-argument overload, behind a zero-length EPC filter at address 32. Validation
			// happens there.
			return writeData(epc, BankEnum.EPC,32,0, "00", membank, waddr, wlen, wdata);
		}else{
			if (rfidWithUHF==null) {
				return false;
			}
			
			RFIDWithUHF.BankEnum mmembank = RFIDWithUHF.BankEnum.UII;
			if (membank == BankEnum.RESERVED) {
				mmembank = RFIDWithUHF.BankEnum.RESERVED;
			} else if (membank == BankEnum.TID) {
				mmembank = RFIDWithUHF.BankEnum.TID;
			} else if (membank == BankEnum.USER) {
				mmembank = RFIDWithUHF.BankEnum.USER;
			}
			// Local mode uses the same layout as the Bluetooth path, with a UII filter at 32 and
			// zero length.
			return rfidWithUHF.writeData(epc, RFIDWithUHF.BankEnum.UII, 32, 0, "00", mmembank, waddr, wlen, wdata);
		}
	}

	 /**
     * 写数据
     * @param epc 十六進制字符
     * @param membank  詳見:BankEnum
     * @param memwritebank  詳見:BankEnum
     * @param accessPwd  十六進制字符
     * @return
     * <ul>
     * <li>false 表示失败</li>
     * <li>true 表示成功</li>
     * </ul>
     */
	public synchronized boolean writeData(String epc, BankEnum membank, int waddr, int wlen, String writedata,
			BankEnum memwritebank, int enghwaddr, int enghwlen, String accessPwd) {

		if (HexUtils.isEmpty(epc)) {
			return false;
		}

		if (HexUtils.isHexNumber(epc) == false) {
			return false;
		}

		// accessPwd must be non-empty hex. writedata is checked only when wlen is positive.
		if (HexUtils.isEmpty(accessPwd) || HexUtils.isHexNumber(accessPwd) == false) {
			return false;
		}

		if (wlen > 0) {

			if (HexUtils.isEmpty(writedata)) {
				return false;
			}

			int len1 = wlen / 8 + ((wlen % 8) == 0 ? 0 : 1);
			if ((writedata.replace(" ", "").length()/2) < len1) {
				return false;
			}
		} else {
			wlen = 0;
			writedata = "00";
		}

		char memwritebank1 = (char) memwritebank.getValue();
		// The write length is narrowed to a char before the native call and before the local
		// reader call.
		char enghwlen1 = (char) enghwlen;
		if (isBluetooth) {

			return getDeviceAPI().UHFBTWriteData(HexUtils.hexStringToChars(epc), (char) membank.getValue(), waddr, wlen,
					HexUtils.hexStringToChars(writedata), memwritebank1, enghwaddr, enghwlen1,
					HexUtils.hexStringToChars(accessPwd)) == 0;
		}else{
			if (rfidWithUHF==null) {
				return false;
			}
			
			RFIDWithUHF.BankEnum mmembank = RFIDWithUHF.BankEnum.UII;
			if (membank == BankEnum.RESERVED) {
				mmembank = RFIDWithUHF.BankEnum.RESERVED;
			} else if (membank == BankEnum.TID) {
				mmembank = RFIDWithUHF.BankEnum.TID;
			} else if (membank == BankEnum.USER) {
				mmembank = RFIDWithUHF.BankEnum.USER;
			}
			
			RFIDWithUHF.BankEnum mmemwritebank = RFIDWithUHF.BankEnum.UII;
			if (memwritebank == BankEnum.RESERVED) {
				mmemwritebank = RFIDWithUHF.BankEnum.RESERVED;
			} else if (memwritebank == BankEnum.TID) {
				mmemwritebank = RFIDWithUHF.BankEnum.TID;
			} else if (memwritebank == BankEnum.USER) {
				mmemwritebank = RFIDWithUHF.BankEnum.USER;
			}
			return rfidWithUHF.writeData(epc,mmembank,waddr,wlen,writedata,mmemwritebank,enghwaddr,enghwlen1,accessPwd);
			
		}
	}

	 /**
     * 擦除标签数据
     * @return
     * <ul>
     * <li>false 表示失败</li>
     * <li>true 表示成功</li>
     * </ul>
     */
	public boolean eraseData(String accessPwd, BankEnum membank, int waddr, int wlen) {
		// Erases with a zero-length EPC filter and placeholder filter data.
		return eraseData(accessPwd, BankEnum.EPC, 0, 0, "00", membank, waddr, wlen);
	}

	 /**
     * 擦除标签数据
     * @return
     * <ul>
     * <li>false 表示失败</li>
     * <li>true 表示成功</li>
     * </ul>
     */
	public synchronized boolean eraseData(String accessPwd, BankEnum filterBank, int filterPtr, int filterCnt,
			String filterData, BankEnum membank, int waddr, int wlen) {

		if (HexUtils.isEmpty(accessPwd) || !HexUtils.isHexNumber(accessPwd)) {
			return false;
		}

		// filterData must be non-empty hex even when filterCnt is 0; "00" works as a placeholder.
		if (HexUtils.isEmpty(filterData) || !HexUtils.isHexNumber(filterData)) {
			return false;
		}

		if (filterCnt > 0) {
			if (HexUtils.isEmpty(filterData)) {
				return false;
			}

			int len = filterCnt / 8 + ((filterCnt % 8) == 0 ? 0 : 1);
			if ((filterData.replace(" ", "").length()/2) < len) {
				return false;
			}
		} else {
			filterCnt = 0;
			filterData = "00";
		}

		// This runs in both modes; the method does not check isBluetooth.
		int errcode = getDeviceAPI().UHFBTEraseData(HexUtils.hexStringToChars(accessPwd), (char) filterBank.getValue(),
				filterPtr, (char) filterCnt, HexUtils.hexStringToChars(filterData), (char) membank.getValue(), waddr, wlen);
		if (errcode == 0) {
			return true;
		} else {
			Log.e(TAG, "eraseData() err :" + errcode);
			return false;
		}
	}

	 /**
     * 获取发送频点
     * @return
     * <ul>
     * <li>-1 表示失败</li>
     * <li>成功返回频點</li>
     * </ul>
     */
	public synchronized int getFrequencyMode() {

		if (isBluetooth) {
			return getDeviceAPI().UHFGetBTFrequency();
		} else {
			if (rfidWithUHF==null) {
				return -1;
			}
			int freMode= rfidWithUHF.getFrequencyMode();
			
			// Translates the local reader's mode into the numbering setFrequencyMode accepts: 0→2,
			// 1→1, 2→4, 4→8, 5→0x16, 6→0x32 and 7→0x80. Any other value, such as 3, is returned
			// unchanged.
			switch (freMode) {
			case 0:
				freMode=2;
				break;
			case 1:
				freMode=1;
				break;	
			case 2:
				freMode=4;
				break;	
			case 4:
				freMode=8;
				break;	
			case 5:
				freMode=0x16;
				break;	
			case 6:
				freMode=0x32;
				break;	
			case 7:
				freMode=0x80;
				break;	
				default:
					break;
			}
			
			return freMode;
		}
	}

	 /**
     * 设置发射频点
     * @param freMode 频点
     * @return
     * <ul>
     * <li>false 表示失败</li>
     * <li>true 表示成功</li>
     * </ul>
     */
	public synchronized boolean setFrequencyMode(byte freMode) {
		if (isBluetooth) {
			int errcode = getDeviceAPI().UHFSetBTFrequency(freMode);

			if (errcode == 0) {
				return true;
			} else {
				Log.e(TAG, "setFrequencyMode() err :" + errcode);
				return false;
			}
		} else {
			// The mask makes the value 0 to 255, so a byte such as 0x80, which is -128 when
			// signed, matches case 0x80 and becomes 0x07. Unlisted values pass through, and the
			// mapping is the reverse of getFrequencyMode.
			int c = (freMode & 0xFF);
			switch (c) {
			case 1:
				freMode = 0x01;
				break;
			case 2:
				freMode = 0x00;
				break;
			case 4:
				freMode = 0x02;
				break;
			case 8:
				freMode = 0x04;
				break;
			case 0x16:
				freMode = 0x05;
				break;
			case 0x80:
				freMode = 0x07;
				break;
			case 0x32:
				freMode = 0x06;
				break;
			default:
				break;
			}
			if (rfidWithUHF==null) {
				return false;
			}
			Log.e(TAG, "setFrequencyMode() freMode :" + freMode);
			return rfidWithUHF.setFrequencyMode(freMode);
		}
	}

	 /**
     * 设置跳频频点
     * @param fFrequency 頻率(MHz)
     * @return
     * <ul>
     * <li>false 表示失败</li>
     * <li>true 表示成功</li>
     * </ul>
     */
	public synchronized boolean setFreHop(float fFrequency) {
		// MHz becomes kHz by multiplying by 1000 and dropping any fraction. Example: 915.25
		// becomes 915250. Local mode passes the float unchanged.
		int Frequency = (int) (fFrequency * 1000);

		if (isBluetooth) {
			int errcode = getDeviceAPI().UHFBTFreHopSet(Frequency);

			if (errcode == 0) {
				return true;
			} else {
				Log.e(TAG, "setFreHop() err :" + errcode);
				return false;
			}
		}else{
			if (rfidWithUHF==null) {
				return false;
			}
			
			return rfidWithUHF.setFreHop(fFrequency);
		}
	}

	 /**
     * 设置发射功率
     * @param mCurrentPow 功率
     * @return
     * <ul>
     * <li>false 表示失败</li>
     * <li>true 表示成功</li>
     * </ul>
     */
	public synchronized boolean setPower(int mCurrentPow) {

		if (isBluetooth) {
			// The power is narrowed to a byte, so only values from -128 to 127 pass through
			// unchanged.
			int errcode = getDeviceAPI().UHFBTSetPower((byte) mCurrentPow);

			if (errcode == 0) {
				return true;
			} else {
				Log.e(TAG, "setPower() err :" + errcode);
				return false;
			}
		} else {
			if (rfidWithUHF==null) {
				return false;
			}
			
			return rfidWithUHF.setPower(mCurrentPow);
		}
	}

	 /**
     * 设置协议类别
     * @param mCurrentProtocol 协议类别
     * @return
     * <ul>
     * <li>false 表示失败</li>
     * <li>true 表示成功</li>
     * </ul>
     */
	public synchronized boolean setProtocol(int mCurrentProtocol) {

		// This runs in both modes. Native status 0 means success.
		int errcode = getDeviceAPI().UHFBTSetProtocolType(mCurrentProtocol);

		if (errcode == 0) {
			return true;
		} else {
			Log.e(TAG, "setProtocol() err :" + errcode);
			return false;
		}
	}

	 /**
     * 获取协议类别
     * @return
     */
	public synchronized int getProtocol() {

		return getDeviceAPI().UHFBTUHFGetProtocolType();

	}

	 /**
     * 获取Gen2参数
     * @return 失败返回null
     */
	public char[] getGen2() {
		Log.d(TAG, "GetGen2()=========");
		byte[] data = new byte[14];
		// Success requires exactly 14 bytes. Each byte is logged unsigned, in a fixed field order
		// from target to linkFrequency.
		if (getDeviceAPI().UHFBTGetGen2(data) == 14) {
			String target = String.valueOf(data[0] & 0xFF);
			String action = String.valueOf(data[1] & 0xFF);
			String t = String.valueOf(data[2] & 0xFF);
			String q = String.valueOf(data[3] & 0xFF);
			String startQ = String.valueOf(data[4] & 0xFF);
			String minQ = String.valueOf(data[5] & 0xFF);
			String maxQ = String.valueOf(data[6] & 0xFF);
			String dr = String.valueOf(data[7] & 0xFF);
			String coding = String.valueOf(data[8] & 0xFF);
			String p = String.valueOf(data[9] & 0xFF);
			String sel = String.valueOf(data[10] & 0xFF);
			String session = String.valueOf(data[11] & 0xFF);
			String g = String.valueOf(data[12] & 0xFF);
			String linkFrequency = String.valueOf(data[13] & 0xFF);
			Log.d(TAG,
					"target data[0]=" + target + "\naction data[1]=" + action + "\nt data[2]=" + t + "\nq data[3]=" + q
					+ "\nstartQ data[4]=" + startQ + "\nminQ data[5]=" + minQ + "\nmaxQ data[6]=" + maxQ
					+ "\ndr data[7]=" + dr + "\ncoding data[8]=" + coding + "\n p data[9]=" + p + "\nSel data[10]="
					+ sel + "\nSession data[11]=" + session + "\ng data[12]=" + g + "\nlinkFrequency data[13]="
					+ linkFrequency);
			// The returned chars keep the same 14-field order that setGen2 takes as parameters.
			return HexUtils.bytesToChars(data, data.length);
		}
		return null;
	}

	 /**
     * 设置Gen2参数
     * @return
     * <ul>
     * <li>false 表示失败</li>
     * <li>true 表示成功</li>
     * </ul>
     */
	public boolean setGen2(int target, int action, int t, int q, int startQ, int minQ, int maxQ, int dr, int coding,
			int p, int sel, int session, int g, int linkFrequency) {
		String sTarget = String.valueOf(target);
		String sAction = String.valueOf(action);
		String sT = String.valueOf(t);
		String sQ = String.valueOf(q);
		String sStartQ = String.valueOf(startQ);
		String sMinQ = String.valueOf(minQ);
		String sMaxQ = String.valueOf(maxQ);
		String sDr = String.valueOf(dr);
		String sCoding = String.valueOf(coding);
		String sP = String.valueOf(p);
		String sSel = String.valueOf(sel);
		String sSession = String.valueOf(session);
		String sG = String.valueOf(g);
		String sLinkFrequency = String.valueOf(linkFrequency);
		Log.i(TAG,
				"target=" + sTarget + "\naction=" + sAction + "\nt=" + sT + "\nq=" + sQ + "\nstartQ=" + sStartQ
				+ "\nminQ=" + sMinQ + "\nmaxQ=" + sMaxQ + "\ndr=" + sDr + "\ncoding=" + sCoding + "\n p=" + sP
				+ "\nSel=" + sSel + "\nSession=" + sSession + "\ng=" + sG + "\nlinkFrequency=" + sLinkFrequency);
		// Each field is cast to char, one 16-bit unit, in the same order getGen2 returns. Native
		// status 0 means success.
		return getDeviceAPI().UHFBTSetGen2((char) target, (char) action, (char) t, (char) q, (char) startQ,
				(char) minQ, (char) maxQ, (char) dr, (char) coding, (char) p, (char) sel, (char) session, (char) g,
				(char) linkFrequency) == 0;
	}

	 /**
     * 获取发射功率
     * @return
     * <ul>
     * <li>-1 表示失败</li>
     * </ul>
     */
	public synchronized int getPower() {
		if (isBluetooth) {
			return getDeviceAPI().UHFBTGetPower();
		}else{
			if (rfidWithUHF==null) {
				return -1;
			}
			
			return rfidWithUHF.getPower();
		}

		
	}

	
	/**
	 * Native operations in this class reach the DeviceAPI singleton through here. The exceptions
	 * are kill, lockMem and uhfGBTagLock, which call DeviceAPI.getInstance() directly.
	 */
	protected DeviceAPI getDeviceAPI() {
		return DeviceAPI.getInstance();
	}
	
	 /**
     * 获取R2000版本号
     * @return
     * <ul>
     * <li>""表示失败</li>
     * <li>成功</li>
     * </ul>
     */
	public synchronized String getR2000Version() {
		if (isBluetooth) {
			byte[] outbuf = new byte[256];
			Log.d("DeviceAPI", "getVersion");
			int length = getDeviceAPI().UHFBTR2000Version(outbuf);
			if (length > 0) {
				Log.d("DeviceAPI", "UHFBTR2000Version result ver=" + HexUtils.bytesToHexString(outbuf, length));
				// The returned bytes become a string in the platform default charset.
				return new String(outbuf, 0, length);
			} else
				return "";
		}else{
			if (rfidWithUHF==null) {
				return "";
			}
			
			// Local mode reports the reader's hardware type instead.
			return rfidWithUHF.getHardwareType();
		}
	}

	 /**
     * 获取STM32版本号
     * @return
     * <ul>
     * <li>""表示失败</li>
     * <li>STM32版本</li>
     * </ul>
     */
	public synchronized String getSTM32Version() {
		if (isBluetooth) {
			byte[] outbuf = new byte[256];
			Log.d("DeviceAPI", "getSTM32Version");
			int lenString = getDeviceAPI().UHFBTSTM32Version(outbuf);

			if (lenString > 0) {
				Log.d("DeviceAPI", "getSTM32Version result ver=" + HexUtils.bytesToHexString(outbuf, lenString));
				return new String(outbuf, 0, lenString);
			}
		}else{
			char[] data = getDeviceAPI().UHFGetHwTypeM3();
			if (data != null) {
				// In local mode the reply is a status char, where 0 means success, then a length,
				// then that many characters from index 2.
				if (data[0] == 0) {
					char[] s = Arrays.copyOfRange(data, 2, 2 + data[1]);
					return new String(s);
				}
			}
		}

		return "";
	}
	
	
	 /**
     * 设置SM4密钥
     * @return
     * <ul>
     * <li>false 表示失败</li>
     * <li>true 表示成功</li>
     * </ul>
     */
	public synchronized boolean uhfSetSM4Key(int mode,String prik,String pubk) {
	
		// Only modes 0, 2, 4 and 6 are accepted; any other mode is logged and rejected.
		if (!(mode==0 || mode==2 ||mode==4 ||mode==6)) {
			Log.e(TAG, "uhfSetSM4Key error  mode="+mode);
			return false;
		}
		
		if (prik==null||prik.isEmpty()||pubk==null||pubk.isEmpty()) {
			Log.e(TAG, "uhfSetSM4Key error 1");
			return false;
		}
		
		if(!HexUtils.isHexNumber(pubk)||!HexUtils.isHexNumber(prik)){
			Log.e(TAG, "uhfSetSM4Key error 2!");
			return false;
		}
		
		if (isBluetooth) {
			char[] psckey=HexUtils.hexStringToChars(prik);
			char[] ppubkey=HexUtils.hexStringToChars(pubk);
			// Each key must decode to exactly 16 units, which means 32 hex characters.
			if(!(psckey.length==16 && ppubkey.length==16)){
				Log.e(TAG, "uhfSetSM4Key error 3!");
				return  false;
			}
			
			return getDeviceAPI().UHFSETSM4((char)mode, psckey, ppubkey)==0;
		}else{
			
			// Local mode makes the same length check on bytes and uses the byte-array native call.
			byte[] psckey=HexUtils.hexStringToBytes(prik);
			byte[] ppubkey=HexUtils.hexStringToBytes(pubk);
			if(!(psckey.length==16 && ppubkey.length==16)){
				Log.e(TAG, "uhfSetSM4Key error 3!");
				return  false;
			}
			
			return getDeviceAPI().UHFSetSM4((char)mode, psckey, ppubkey)==0;
		}
	}
	
	 /**
     * 获取SM4密钥
     * @return
     * <ul>
     * <li>false 表示失败</li>
     * <li>true 表示成功</li>
     * </ul>
     */
	public synchronized boolean uhfGetSMKey(byte[]t, StringBuilder key1, StringBuilder key2) {
		boolean ret=false;
		
		// t must be non-empty. In Bluetooth mode it is passed to the native call; in local mode
		// its first byte is overwritten.
		if (t==null ||t.length==0) {
			return ret;
		}
		
		byte[] pskey=new byte[16];
		byte[] pubkey=new byte[16];
		if (isBluetooth) {
			
			int error=getDeviceAPI().UHFGETSM4(t, pskey, pubkey);
			
			if (error==0) {
				ret=true;
				if (key1!=null) {
					key1.append(HexUtils.bytesToHexString(pskey));
				}
				
				if (key2!=null) {
					key2.append(HexUtils.bytesToHexString(pubkey));
				}
			}
				
		}else{
			byte[] data=getDeviceAPI().UHFGetSM4();
			// The local reply starts with a status byte, where 0 means success. Byte 2 goes into
			// t[0], bytes 3 to 18 form key1 and bytes 19 to 34 form key2.
			if (data!=null && data[0]==0) {
				
				if (t!=null && t.length>0) {
					t[0]=data[2];
				}
				
				if (key1!=null) {
					key1.append(HexUtils.bytesToHexString(Arrays.copyOfRange(data, 2+1, 2+1+16)));
				}
				
				if (key2!=null) {
					key2.append(HexUtils.bytesToHexString(Arrays.copyOfRange(data, 2+1+16, 2+1+16+16)));
				}
				
				ret=true;
			}
		}
		
		return ret;
	}
	
	 /**
     * mac校验
     * @return
     * <ul>
     * <li>false 表示失败</li>
     * <li>true 表示成功</li>
     * </ul>
     */
	public synchronized boolean uhfKeydataMac(byte[]picc,byte[]t) {
		if (isBluetooth) {
			// picc must be exactly 16 bytes and t exactly 4 bytes. Local mode returns false.
			if (picc==null || picc.length!=16) {
				return false;
			}
			
			if (t==null || t.length!=4) {
				return false;
			}
			
			return getDeviceAPI().UHFBTKeydataMac(picc, t)==0;
		}
		
		return false;
	}
	
	 /**
     * sm4加密
     * @return
     * <ul>
     * <li>false 表示失败</li>
     * <li>true 表示成功</li>
     * </ul>
     */
	public synchronized boolean uhfEncryptSM4(String in,StringBuilder out) {
		
		if (in==null ||in.isEmpty()) {
			return false;
		}
		
		if (!HexUtils.isHexNumber(in)) {
			Log.e(TAG, "uhfEncryptSM4 error pszkeydata fail!");
			return false;
		}
		
		boolean ret=false;
		
		// The byte count is half the hex length, rounded down. Example: "ABCD" gives 2, and an
		// odd-length string such as "ABC" gives 1. The output buffer has the same size.
		int len=in.length()/2;
		byte[] rout=new byte[len];
		
		if (isBluetooth) {
			char[] szData = HexUtils.hexStringToChars(in);
			int error=getDeviceAPI().UHFEncryptSM4((char)len, szData, rout);
			if (error==0) {
				if (out!=null) {
					out.append(HexUtils.bytesToHexString(rout));
				}
				ret=true;
			}
		}else{
			
			byte[] szData = HexUtils.hexStringToBytes(in);

			byte[] data=getDeviceAPI().UHFEncSM4(szData, len);
			
			if (data!=null&&data[0]==0) {
				ret=true;
				
				if (out!=null) {
					// The local reply carries its own unsigned length in byte 1, and the data
					// follows from byte 2.
					int slen=data[1]&0xFF;
					out.append(HexUtils.bytesToHexString(Arrays.copyOfRange(data, 2, 2+slen)));
				}
			}
		}
		return ret;
	}
	
	 /**
     * sm4解密
     * @return
     * <ul>
     * <li>false 表示失败</li>
     * <li>true 表示成功</li>
     * </ul>
     */
	public synchronized boolean uhfDecryptSM4(String in,StringBuilder out) {
		if (in==null ||in.isEmpty()) {
			return false;
		}
		
		if (!HexUtils.isHexNumber(in)) {
			Log.e(TAG, "uhfDecryptSM4 error pszkeydata fail!");
			return false;
		}
		
		boolean ret=false;
		
		// Same length rule and reply layout as uhfEncryptSM4.
		int len=in.length()/2;
		byte[] rout=new byte[len];
		
		if (isBluetooth) {
			char[] szData = HexUtils.hexStringToChars(in);
			int error=getDeviceAPI().UHFDecryptSM4((char)len, szData, rout);
			if (error==0) {
				if (out!=null) {
					out.append(HexUtils.bytesToHexString(rout));
				}
				ret=true;
			}
		}else{
			
			byte[] szData = HexUtils.hexStringToBytes(in);

			byte[] data=getDeviceAPI().UHFDecSM4(szData, len);
			
			if (data!=null&&data[0]==0) {
				ret=true;
				
				if (out!=null) {
					int slen=data[1]&0xFF;
					out.append(HexUtils.bytesToHexString(Arrays.copyOfRange(data, 2, 2+slen)));
				}
			}
		}
		return ret;
	}

	 /**
     * 读取加密的用户区数据
     * @return
     * <ul>
     * <li>false 表示失败</li>
     * <li>true 表示成功</li>
     * </ul>
     */
	public synchronized boolean uhfEncReadUser(int addr, int len, StringBuilder out) {
		// addr must be 0 or more and len must be positive. In Bluetooth mode the native layer
		// fills a len-byte buffer.
		if (addr < 0 || len <= 0) {
			return false;
		}

		byte[] rout = new byte[len];
		if (isBluetooth) {
			if (getDeviceAPI().UHFBTEncReadUser(addr, len, rout) == 0) {
				if (out != null) {
					out.append(HexUtils.bytesToHexString(rout));
				}
				return true;
			}
			return false;
		}

		// Local mode takes its result length from byte 1 of the reply rather than from len.
		byte[] data = getDeviceAPI().UHFDecUSER(addr, len);
		if (data != null && data[0] == 0) {
			if (out != null) {
				int slen = data[1] & 0xFF;
				out.append(HexUtils.bytesToHexString(Arrays.copyOfRange(data, 2, 2 + slen)));
			}
			return true;
		}
		return false;
	}

	 /**
     * 加密写入用户区数据
     * @return
     * <ul>
     * <li>false 表示失败</li>
     * <li>true 表示成功</li>
     * </ul>
     */
	public synchronized boolean uhfEncWriteUser(int addr, int len, String in) {
		if (addr < 0 || in == null || in.isEmpty()) {
			return false;
		}

		if (!HexUtils.isHexNumber(in)) {
			Log.e(TAG, "uhfEncWriteUser error pszkeydata fail!");
			return false;
		}

		byte[] szData = HexUtils.hexStringToBytes(in);
		// in must decode to at least len bytes. Example: len 4 needs 8 or more hex characters.
		if (szData.length < len) {
			Log.e(TAG, "uhfEncWriteUser  len  error!");
			return false;
		}

		if (isBluetooth) {
			return getDeviceAPI().UHFBTEncWriteUser(addr, len, szData) == 0;
		}
		return getDeviceAPI().UHFEncUSER(addr, len, szData) == 0;
	}
	
	 /**
     * 准备升级
     * @return
     * <ul>
     * <li>false 表示失败</li>
     * <li>true 表示成功</li>
     * </ul>
     */
	public synchronized boolean uhfStartUpdate() {
		if (isBluetooth) {
			if(getDeviceAPI().UHFBTStartUpdate()==0){
				return true;
			}
		}else{
			if (rfidWithUHF==null) {
				return false;
			}
			
			return rfidWithUHF.uhfStartUpdate();
		}
		
		return false;
	}
	
	 /**
     * 升级数据
     * @param data 传入升级包数据
     * @return
     * <ul>
     * <li>false 表示失败</li>
     * <li>true 表示成功</li>
     * </ul>
     */
	public synchronized boolean uhfUpdateData(byte[]data) {
		boolean ret=false;
		
		if (data==null || data.length==0) {
			return ret;
		}
		
		// Exactly 64 bytes are always sent. Shorter data is padded with zeros; for example, 10
		// bytes leave 54 zeros. Longer data is cut after byte 64, so larger packages must be split
		// by the caller.
		byte[] ret_=new byte[64];
		if(data.length<64){
			for (int i = 0; i < data.length; i++) {
				ret_[i]=data[i];
			}
		}else{
			for (int i = 0; i < 64; i++) {
				ret_[i]=data[i];
			}
		}
		
		if (isBluetooth) {
			if (getDeviceAPI().UHFBTUpdateData(ret_)==0) {
				ret=true;
			}
		}else{
			if (rfidWithUHF==null) {
				return false;
			}

			// Local mode sends the same 64-byte block to the reader.
			return rfidWithUHF.uhfUpdating(ret_);
		}
		return ret;
	}
	
	 /**
     * 结束升级
     * @return
     * <ul>
     * <li>false 表示失败</li>
     * <li>true 表示成功</li>
     * </ul>
     */
	public synchronized boolean uhfEndUpdate() {
		if (isBluetooth) {
			if(getDeviceAPI().UHFBTEndUpdate()==0){
				return true;
			}
		}else{
			if (rfidWithUHF==null) {
				return false;
			}
			return rfidWithUHF.uhfStopUpdate();
		}
		return false;
	}
	
	/**
	 * 重启
	 * @return
	 * <ul>
	 * <li>false 表示失败</li>
	 * <li>true 表示成功</li>
	 * </ul>
	 */
	public synchronized boolean uhfReBoot(int mode) {
		if(isBluetooth){
			if(getDeviceAPI().UHFBTReBootAPP((char)mode)==0){
				return true;
			}else {
				return false;
			}
		}else{
			// In local mode, mode 0 makes the reader jump to its boot program. Any other mode uses
			// the STM32 jump call.
			if (mode==0) {
				if (rfidWithUHF==null) {
					return false;
				}
				return rfidWithUHF.uhfJump2Boot();
			} else {
				if(getDeviceAPI().UHFJump2BootSTM32()==0){
					return true;
				}else {
					return false;
				}
			}
		}
	}
	
	 /**
     * 蓝牙广播名字
     * @return
     * <ul>
     * <li>false 表示失败</li>
     * <li>true 表示成功</li>
     * </ul>
     */
	public boolean setRemoteBluetoothName(String name) {
		// Returns false in local mode or with no service.
		if (isBluetooth) {
			if (mService != null) {
				return mService.setBtName(name);
			}
		}
		return false;
	}
	
	 /**
     * 蜂鸣开关
     * @return
     * <ul>
     * <li>false 表示失败</li>
     * <li>true 表示成功</li>
     * </ul>
     */
	public boolean setBeep(boolean isOpen) {
		// Local mode returns false without contacting the device.
		return isBluetooth && getDeviceAPI().UHFBTSetBeep((byte) (isOpen?1:0)) == 0;
	}
	
	public boolean setCW(int mode) {

		// Values other than 0 and 1 throw instead of returning false. The call runs in both modes.
		if(mode!=0&&mode!=1){
			throw new IllegalArgumentException();
		}
		
		int errcode = getDeviceAPI().UHFBTSetCW(mode);
		return errcode == 0;
	}

	public int getCW() {
		return getDeviceAPI().UHFBTGetCW();
	}
	

	public HashMap<String, String> getBTVersion() {
		// Returns the service's version map, or null before init has created the service.
		if (mService != null)
			return mService.getVersion();
		else
			return null;
	}

	 /**
     * 扫描条码
     * @return 失败返回""
     */
	public synchronized String scanBarcode() {
		if (isBluetooth) {
			byte[] data = new byte[2048];
			// Reads up to 2048 bytes. The string is decoded in the platform default charset, and
			// failure gives "".
			int len = getDeviceAPI().UHFBTGetBarcode(data);
			if (len <= 0) {
				return "";
			}
			return new String(data, 0, len);
		}
		return "";
	}

	 /**
     * 扫描条码
     * @return 失败返回null
     */
	public synchronized byte[] scanBarcodeToBytes() {
		if (isBluetooth) {
			byte[] data = new byte[2048];
			int len = getDeviceAPI().UHFBTGetBarcode(data);
			if (len <= 0) {
				return null;
			}
			// A one-byte reply of 1 counts as no barcode.
			if (len == 1 && data[0] == 1) {
				return null;
			}
			return Arrays.copyOf(data, len);
		}
		return null;
	}

	
	 /**
     * 设置R6的WorkMode
     * @return
     * <ul>
     * <li>false 表示失败</li>
     * <li>true 表示成功</li>
     * </ul>
     */
	public synchronized boolean setR6Workmode(int mode){
		// Values other than 0 and 1 throw. In local mode the method returns false without calling
		// the device.
		if(mode!=0&&mode!=1){
			throw new IllegalArgumentException();
		}
		
		return isBluetooth && getDeviceAPI().UHFBTSetR6Workmode(mode) == 0;
	}
	
	
	 /**
     * 获取R2000温度
     * @return
     * <ul>
     * <li>-1 表示失败</li>
     * </ul>
     */
	public synchronized int getR2000Temperature(){
		if (isBluetooth) {
			byte[] outbuf=new byte[256];
			Log.d("DeviceAPI", "getR2000Temperature");
			int len=getDeviceAPI().UHFBTR2000Temperature(outbuf);
			
			if (len>1) {
				// The first two bytes are read as one hex number and divided by 100, dropping the
				// remainder. Example: 0C 1C gives 3100, which becomes 31. Two or more bytes are
				// required.
				return Integer.valueOf(HexUtils.bytesToHexString(outbuf,2), 16)/100;
			}
		}else{
			if (rfidWithUHF==null) {
				return -1;
			}
			
			return rfidWithUHF.getTemperature();
		}

		return -1;
	}
	
	
	/**
	 * Expects PC first, then the EPC, then optionally a 12-byte TID, USER data, and a 2-byte RSSI
	 * at the end. Which parts are present depends only on the total length.
	 */
	private UHFTAGInfo parserUhfTagBuff(byte[] itemdata) {

		UHFTAGInfo uhfinfo = new UHFTAGInfo();
		int totalLen = itemdata.length;
		int offset = 0;
		String epcStr;
		byte[] pc_tmp = Arrays.copyOfRange(itemdata, offset, (offset + 2));

		// 2 bytes PC

		int i = pc_tmp[0] & 0xFF;
		int i2 = pc_tmp[1] & 0xFF;

		// The first byte is the low half. Example: 30 00 gives s = 48, and (48 >> 3) * 2 = 12 EPC
		// bytes.
		int s = i | i2 << 8;

		uhfinfo.setPc(HexUtils.bytesToHexString(pc_tmp, pc_tmp.length));

		int epcLen = (s >> 3) * 2;

		// PC+EPC
		pc_tmp = Arrays.copyOfRange(itemdata, offset, (offset + 2 + epcLen));
		offset += 2 + epcLen;

		epcStr = HexUtils.bytesToHexString(pc_tmp, pc_tmp.length);

		// The hex string still starts with the PC. convertUiiToEPC removes its 4 characters, so
		// the stored EPC holds only the EPC bytes.
		epcStr = convertUiiToEPC(epcStr);

		uhfinfo.setEPC(epcStr);

		byte[] tmpBinPc = null;
		// A TID is taken only when 12 more bytes follow the EPC.
		if (totalLen >= (offset + 12)) {

			// 添加TID
			tmpBinPc = Arrays.copyOfRange(itemdata, offset, (offset + 12));
			offset += 12;

			String pbtTID = HexUtils.bytesToHexString(tmpBinPc, tmpBinPc.length);
			uhfinfo.setTid(pbtTID);

			// USER is present when more than 3 bytes remain after the TID. The last 2 bytes are
			// kept back as the RSSI.
			if ((totalLen - 3) > offset) {

				// 添加USER
				int vUserLen = totalLen - offset;
				// Example: 36 bytes with PC 30 00 give EPC bytes 2 to 13, TID bytes 14 to 25, USER
				// bytes 26 to 33 and RSSI bytes 34 to 35.
				byte[] tmpBinUser = Arrays.copyOfRange(itemdata, offset, (offset + vUserLen - 2));
				offset += (vUserLen - 2);

				String pbtUser = HexUtils.bytesToHexString(tmpBinUser, tmpBinUser.length);
				uhfinfo.setUser(pbtUser);

				pc_tmp = null;
				if (totalLen >= (offset + 2)) {
					pc_tmp = Arrays.copyOfRange(itemdata, offset, (offset + 2));
					offset += 2;
				}

			} else {

				// 添加RSSI
				pc_tmp = null;
				if (totalLen >= (offset + 2)) {
					pc_tmp = Arrays.copyOfRange(itemdata, offset, (offset + 2));
					offset += 2;
				}

			}

		} else {

			// 添加RSSI
			pc_tmp = null;
			if (totalLen >= (offset + 2)) {
				pc_tmp = Arrays.copyOfRange(itemdata, offset, (offset + 2));
				offset += 2;
			}

		}
		
		if (pc_tmp != null) {
			byte[] _rssi = pc_tmp;
			
			// The two RSSI bytes are read as one unsigned 16-bit number and subtracted from
			// 0xFFFF. The result, in tenths, is shown as a negative figure.
			int aByte = Integer.parseInt(HexUtils.bytesToHexString(_rssi, _rssi.length),16);
			
			float rssiValue = (0xFFFF-aByte)/10.0F;
			
			// Example: FC 18 is 64536, and 65535 - 64536 = 999, which gives 99.9 and so "-99.90".
			// Results that are not between 0 and 200 become "N/A".
			String rssi=rssiValue<200&&rssiValue>0?"-"+new DecimalFormat("##0.00").format(rssiValue):"N/A";
			uhfinfo.setRssi(rssi);
		}
		
		
		return uhfinfo;
	}

	public String convertUiiToEPC(String uii) {
		if (HexUtils.isEmpty(uii)) {
			return "";
		}
		uii=uii.replace("-", "");
		uii=uii.toUpperCase();
		// Removes dashes, converts to upper case and drops the first 4 characters, the PC.
		// Example: "3000-1122-3344" becomes "11223344". A string shorter than 4 characters after
		// this makes substring throw StringIndexOutOfBoundsException.
		String epc = uii.substring(4, uii.length());
		
		return epc;
	}

	public void setTimeOut(int timeOut) {
		// Sets the wait passed to UHFBTGetTag by both readTagFromBuffer methods; the starting
		// value is 400.
		this.timeOut = timeOut;
	}
}
