/*
 * Wraps a BLEService so callers can scan for a Bluetooth reader, connect to it and exchange
 * command and response frames with it. Each request method builds a command with uhfProtocolParse,
 * sends it through getBTReceiveData, and decodes the reply with the matching parse method. While a
 * request runs, DataCallBack puts incoming bytes into queueReceive; at other times it hands them
 * to onDataChangeListener. init must run first to create mService: most methods do nothing without
 * it, and sendData and setStatusCallback dereference it directly.
 */
package com.rscja.deviceapi;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.util.Log;

import com.rscja.deviceapi.interfaces.ConnectionStatus;
import com.rscja.deviceapi.interfaces.ConnectionStatusCallback;
import com.rscja.deviceapi.interfaces.IBluetoothReader;
import com.rscja.deviceapi.interfaces.IUHFProtocolParse;
import com.rscja.deviceapi.interfaces.KeyEventCallback;
import com.rscja.deviceapi.interfaces.ScanBTCallback;
import com.rscja.deviceapi.service.BLEService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;

public class BluetoothReader implements IBluetoothReader {
	private String TAG = "DeviceAPI_BluetoothReader";
	private static BluetoothReader single = null;
	protected BLEService mService = null;
	protected Context context = null;
	protected boolean isComplete = false;
	/**
	 * The queue holds at most MaxQueueSize (4096) bytes; LinkedBlockingQueue.add throws
	 * IllegalStateException if DataCallBack adds to a full queue.
	 */
	protected LinkedBlockingQueue<Byte> queueReceive = new LinkedBlockingQueue<Byte>(
			MaxQueueSize);
	protected boolean isDebug = false;
	/**
	 * It is volatile so that DataCallBack.receiveBTData sees the value getBTReceiveData sets and
	 * clears around each request.
	 */
	protected volatile boolean isSelfProtocolParse = false;
	protected final int TimeOut = 1000;
	OnDataChangeListener onDataChangeListener = null;
	private ArrayList<Byte> tempData = new ArrayList<Byte>();
	/**
	 * This single-slot array is passed to writeRXCharacteristic, and msg[0] is logged when a write
	 * fails.
	 */
	private String[] msg = new String[1];
	protected IUHFProtocolParse uhfProtocolParse = null;

	protected BluetoothReader() {
		uhfProtocolParse = UHFProtocolParse.getInstance();

	}

	/**
	 * The method is already synchronized, so the inner double check adds no further protection;
	 * every caller gets the one shared instance.
	 */
	public static synchronized BluetoothReader getInstance() {

		if (single == null) {
			synchronized (BluetoothReader.class) {

				if (single == null) {

					single = new BluetoothReader();
				}
			}
		}
		return single;
	}

	protected DeviceAPI getDeviceAPI() {
		return DeviceAPI.getInstance();
	}

	/**
	 * Writes cmdData, then drains queueReceive into tempData until CR LF arrives. It returns the
	 * whole frame, CR LF included: for example, bytes 0x41 0x0D 0x0A give a 3-byte array. It
	 * returns null if there is no service, the write fails, msTime passes or the thread is
	 * interrupted.
	 */
	private byte[] getQueueData(byte[] cmdData, int msTime) {

		byte[] data = null;

		if (mService == null)
			return data;

		boolean isSuccess = mService.writeRXCharacteristic(cmdData, msg);

		if (!isSuccess) {

			Log.e(TAG, "写数据失败:" + msg[0]);
			return data;
		}

		Byte byte2;
		long start = System.currentTimeMillis();

		do {

			while (!queueReceive.isEmpty()) {

				byte2 = queueReceive.poll();
				if (byte2 != null) {

					byte ch = byte2.byteValue();

					tempData.add(ch);

					// a response is complete once CR LF has been received
					if (lastByte == 0x0D && ch == 0x0A) {

						data = new byte[tempData.size()];

						for (int i = 0; i < tempData.size(); i++) {

							data[i] = tempData.get(i);
						}

						return data;
					}

					// lastByte persists across calls, so cleanCache must reset it; otherwise a
					// leftover 0x0D followed by a new 0x0A would end a frame early.
					lastByte = ch;
				}

				// This check inside the drain loop stops a steady stream of bytes without CR LF
				// from keeping the loop running past msTime.
				if (System.currentTimeMillis() - start > msTime) {

					return data;
				}
			}

			if (System.currentTimeMillis() - start > msTime) {

				return data;
			}

			// The 1 ms sleep keeps the wait from spinning; on interrupt, the flag is restored and
			// the partial result (null) is returned.
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return data;
			}

		} while (true);
	}

	private byte lastByte = 0x00;

	/**
	 * Clears bytes left over from an earlier exchange so they cannot become the start of the next
	 * frame.
	 */
	void cleanCache() {

		tempData.clear();
		queueReceive.clear();
		lastByte = 0x00;
	}

	private void service_init(Context context) {

		if (mService == null) {
			mService = new BLEService();
		}
		// initialize runs on every init call, even when mService already exists.
		if (!mService.initialize(context)) {
			if (isDebug)
				Log.d(TAG, "mService.initialize   fail");
		} else
			if (isDebug)
				Log.d(TAG, "mService.initialize   ok");
	}

	/**
	 * 初始化
	 */
	@Override
	public boolean init(Context context) {

		this.context = context;
		// Without a default adapter, no service is created, so later calls that check mService do
		// nothing.
		if (BluetoothAdapter.getDefaultAdapter() == null) {
			return false;
		}

		Log.d(TAG, "init");
		service_init(this.context);
		return true;
	}

	/**
	 * 释放资源
	 */
	@Override
	public boolean free() {

		if (mService != null) {

			mService.stoptBTScan();

			mService.disconnect();

			return true;
		}

		return false;
	}

	@Override
	public void startScanBTDevices(ScanBTCallback callback) {

		if (mService != null)
			mService.startBTScan(callback);
	}

	@Override
	public void stopScanBTDevices() {

		if (mService != null)
			mService.stoptBTScan();
	}

	@Override
	public void connect(String address) {

		if (address == null)
			return;

		if (mService == null)
			return;

		mService.connect(address);
		// Registers the data callback after connecting; without it, replies never reach
		// queueReceive or the listener.
		mService.setDataCallBack(dataCallBack);
	}

	@Override
	public void disconnect() {

		if (mService == null)
			return;

		mService.disconnect();
	}

	@Override
	public ConnectionStatus getConnectStatus() {

		if (mService != null)
			return mService.getBTConnectStatus();

		return ConnectionStatus.DISCONNECTED;
	}

	@Override
	public void connect(String address,
			ConnectionStatusCallback<Object> callback) {
		if (address == null)
			return;
		if (mService == null)
			return;
		mService.connect(address, callback);
		mService.setDataCallBack(dataCallBack);

	}

	@Override
	public HashMap<String, String> getBluetoothVersion() {

		if (mService != null)
			return mService.getVersion();

		return null;
	}

	/**
	 * 
	 * 發送自己從串口助手自定義的指令,
	 * 
	 * cmdData:發送自己指令data字节数组
	 * 
	 * msTime:響應時間（单位：毫秒）
	 */
	byte[] getBTReceiveData(byte[] cmdData, int msTime) {
		// The flag is set before the cache is cleared, so bytes arriving after the clear go to the
		// queue. It is reset afterwards, so later unsolicited data goes to the listener again.
		isSelfProtocolParse = true;
		cleanCache();

		byte[] btReceiveData = null;
		btReceiveData = getQueueData(cmdData, msTime);

		isSelfProtocolParse = false;
		return btReceiveData;
	}

	@Override
	public synchronized boolean sendData(byte[] cmdData) {
		boolean isSuccess = mService.writeRXCharacteristic(cmdData, msg);
		if (!isSuccess) {
			Log.e(TAG, "sendData fail :" + msg[0]);
			return false;
		}

		return true;
	}

	/**
	 * 掃瞄自帶條碼
	 */

	@Override
	public synchronized String scanBarcode() {

		String str = null;

		byte[] btReceiveData = null;

		// The bytes are decoded with the platform default charset when the String is built.
		byte[] data = getBTReceiveData(
				uhfProtocolParse.getScanBarcodeSendData(), TimeOut);

		if (data != null && data.length > 0) {

			btReceiveData = uhfProtocolParse.parseBarcodeData(data);

			if (btReceiveData != null && btReceiveData.length > 0)
				str = new String(btReceiveData);

		}

		return str;
	}

	/**
	 * 掃瞄自帶條碼，返回byte數組
	 */
	@Override
	public synchronized byte[] scanBarcodeToBytes() {

		byte[] data = getBTReceiveData(
				uhfProtocolParse.getScanBarcodeSendData(), TimeOut);

		byte[] btReceiveData = null;

		if (data != null && data.length > 0) {

			btReceiveData = uhfProtocolParse.parseBarcodeData(data);
		}

		return btReceiveData;
	}

	@Override
	public synchronized  String getSTM32Version() {

		String str = null;

		byte[] data = getBTReceiveData(
				uhfProtocolParse.getSTM32VersionSendData(), TimeOut);

		if (data != null && data.length > 0) {

			str = uhfProtocolParse.parseSTM32VersionData(data);
		}

		return str;
	}

	@Override
	public synchronized  boolean setBeep(boolean isOpen) {

		byte[] data = getBTReceiveData(uhfProtocolParse.getBeepSendData(isOpen),
				TimeOut);

		if (data != null && data.length > 0) {

			return uhfProtocolParse.parseBeepData(data);
		}

		return false;
	}

	/**
	 * 獲取電量
	 */
	@Override
	public synchronized  int getBattery() {

		// -1 is returned when no reply arrives before TimeOut.
		int battery = -1;

		byte[] data = getBTReceiveData(
				uhfProtocolParse.getBatterySendData(), TimeOut);

		if (data != null && data.length > 0) {

			return uhfProtocolParse.parseBatteryData(data);
		}

		return battery;

	}

	@Override
	public void setKeyEventCallback(KeyEventCallback callback) {

		if (mService != null)
			mService.setKeyEventCallback(callback);

	}

	@Override
	public boolean setRemoteBluetoothName(String name) {

		if (mService != null) {

			return mService.setBtName(name);
		}

		return false;
	}

	private DataCallBack dataCallBack = new DataCallBack();

	class DataCallBack implements BLEService.IDataCallBack {

		@Override
		public void receiveBTData(byte[] data, boolean isComplete) {
			// Routing depends on isSelfProtocolParse: request replies are queued byte by byte, and
			// everything else is passed whole to the listener if one is set.
			if (data != null) {
				if (isSelfProtocolParse) {
					for (int i = 0; i < data.length; i++) {

						queueReceive.add(data[i]);
					}

				} else {

					if (onDataChangeListener != null) {

						onDataChangeListener.receive(data);
					}
				}
			}

			// The completion flag is stored even when data is null.
			BluetoothReader.this.isComplete = isComplete;

		}

	}

	@Override
	public void setStatusCallback(
			ConnectionStatusCallback<Object> callback) {

		// Like sendData, this requires init to have created mService.
		mService.setStatusCallback(callback);
	}

	public interface OnDataChangeListener {

		void receive(byte[] data);
	}

	public void setOnDataChangeListener(OnDataChangeListener onDataChangeListener) {
		this.onDataChangeListener = onDataChangeListener;
	}

	/**
	 * The constant is static, so it is already set when the instance field queueReceive is sized
	 * with it.
	 */
	protected static final int MaxQueueSize = 4096;
}
