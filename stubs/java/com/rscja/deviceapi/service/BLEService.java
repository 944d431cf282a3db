package com.rscja.deviceapi.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.rscja.deviceapi.SimReader;
import com.rscja.deviceapi.interfaces.ConnectionStatus;
import com.rscja.deviceapi.interfaces.ConnectionStatusCallback;
import com.rscja.deviceapi.interfaces.IBluetoothReader;
import com.rscja.deviceapi.interfaces.KeyEventCallback;
import com.rscja.deviceapi.interfaces.ScanBTCallback;

import java.util.HashMap;

/**
 * Stand-in for the Bluetooth LE link to the handheld's UHF reader sled (not the real device).
 * Connecting to any address reaches the simulated reader; each frame written is answered by it
 * (SimReader) and the answer comes back through IDataCallBack. A scan reports the devices the
 * Bluetooth adapter is bonded with.
 */
public class BLEService {

	public interface IDataCallBack {
		void receiveBTData(byte[] data, boolean isComplete);
	}

	private ConnectionStatus status = ConnectionStatus.DISCONNECTED;
	private String address = null;
	private IDataCallBack dataCallBack = null;
	private ConnectionStatusCallback<Object> statusCallback = null;
	private KeyEventCallback keyEventCallback = null;
	private String btName = null;

	public boolean initialize(Context context) {
		return BluetoothAdapter.getDefaultAdapter() != null;
	}

	public void startBTScan(ScanBTCallback callback) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null || callback == null)
			return;
		for (BluetoothDevice d : adapter.getBondedDevices()) {
			callback.getDevices(d, 0, new byte[0]);
		}
	}

	public void stoptBTScan() {
	}

	public boolean connect(String address) {
		return connect(address, null);
	}

	public boolean connect(String address, ConnectionStatusCallback<Object> callback) {
		if (callback != null)
			statusCallback = callback;
		this.address = address;
		setStatus(ConnectionStatus.CONNECTING);
		setStatus(ConnectionStatus.CONNECTED);
		return true;
	}

	public void disconnect() {
		if (status != ConnectionStatus.DISCONNECTED)
			setStatus(ConnectionStatus.DISCONNECTED);
	}

	private void setStatus(ConnectionStatus s) {
		status = s;
		if (statusCallback != null)
			statusCallback.getStatus(s, device());
	}

	/** The connected device, or its address when the adapter cannot name it. */
	private Object device() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		try {
			if (adapter != null && address != null)
				return adapter.getRemoteDevice(address);
		} catch (IllegalArgumentException e) {
			// not a MAC address
		}
		return address;
	}

	public ConnectionStatus getBTConnectStatus() {
		return status;
	}

	public HashMap<String, String> getVersion() {
		HashMap<String, String> v = new HashMap<String, String>();
		v.put(IBluetoothReader.VERSION_BT_FIRMWARE, SimReader.STM32_VERSION);
		v.put(IBluetoothReader.VERSION_BT_HARDWARE, SimReader.VERSION);
		v.put(IBluetoothReader.VERSION_BT_SOFTWARE, SimReader.VERSION);
		return v;
	}

	/** Sends a frame to the reader; its answer goes to the data callback. */
	public boolean writeRXCharacteristic(byte[] data, String[] error) {
		if (status != ConnectionStatus.CONNECTED) {
			if (error != null && error.length > 0)
				error[0] = "not connected";
			return false;
		}
		byte[] answer = SimReader.answer(data);
		if (answer != null && dataCallBack != null)
			dataCallBack.receiveBTData(answer, true);
		return true;
	}

	public void setDataCallBack(IDataCallBack callBack) {
		dataCallBack = callBack;
	}

	public void setKeyEventCallback(KeyEventCallback callback) {
		keyEventCallback = callback;
	}

	public void setStatusCallback(ConnectionStatusCallback<Object> callback) {
		statusCallback = callback;
	}

	public boolean setBtName(String name) {
		btName = name;
		return status == ConnectionStatus.CONNECTED;
	}
}
