package com.rscja.deviceapi;

import android.util.Log;

import com.rscja.utility.HexUtils;
import com.rscja.deviceapi.exception.ConfigurationException;

import java.util.Arrays;

/**
 * 红外通信模块操作类
 * 
 */
public class Infrared extends Device {
	private static final String TAG = "Infrared";
	protected DeviceConfiguration config = null;
	private static Infrared single = null;

	public static synchronized Infrared getInstance() {
		if (single == null) {
			synchronized (Infrared.class) {
				if (single == null) {
					single = new Infrared();
				}
			}
		}

		return single;
	}

	private Infrared() {
		config = DeviceConfiguration.builderInfraredConfiguration();
	}

	/**
	 * 以配置的波特率打开并初始化红外串口，8位数据位，1位停止位，无流控 <br>
	 * 
	 * @return true 成功，false 失败
	 */
	public synchronized boolean open() {
		return open(config.getBaudrate());
	}

	/**
	 * 打开并初始化红外串口，8位数据位，1位停止位，无流控
	 * 
	 * @param baudrate
	 *            打开端口的波特率
	 * @return true 成功，false 失败
	 */
	public synchronized boolean open(int baudrate) {
		// Opens with 8 data bits, 1 stop bit and the given flow mode.
		return open(baudrate, 0);
	}

	/**
	 * 打开并初始化红外串口，8位数据位，1位停止位
	 * 
	 * @param flow
	 *            0 表示 “无流控”，1 表示 “硬件流控”，2 表示 “软件流控”
	 * @return true 成功，false 失败
	 */
	public synchronized boolean open(int baudrate, int flow) {
		int result = DeviceAPI.getInstance().Infrared_Open(config.getDeviceName(), config.getUart(), baudrate, 8, 1, flow);
		// The open and close calls report success as 1, while infrared_write reports success as 0.
		if (result == 1) {
			setPowerOn(true);
			return true;
		} else {
			Log.e(TAG, "open() err:" + result);
			return false;
		}
	}

	/**
	 * 打开并初始化红外串口
	 * 
	 * @param dataBit
	 *            数据位，取值范围为 5-8 位
	 * @param stopBit
	 *            停止位，取值范围为 1-2 位
	 * @param parity
	 *            校验位类型，0 表示 “无校验”，1 表示 “奇校验”，2 表示 “偶校验”
	 * @return true 成功，false 失败
	 */
	public synchronized boolean open(int baudRate, int dataBit, int stopBit, int parity) {
		int result = DeviceAPI.getInstance().Infrared_Open(config.getDeviceName(), config.getUart(), baudRate, dataBit, stopBit, parity);
		if (result == 1) {
			setPowerOn(true);
			return true;
		} else {
			Log.e(TAG, "open() err:" + result);
			return false;
		}
	}

	/**
	 * 关闭红外串口
	 * 
	 * @return true 关闭成功，false 关闭失败
	 */
	public synchronized boolean close() {
		int result = DeviceAPI.getInstance().Infrared_Close(config.getDeviceName());
		if (result == 1) {
			setPowerOn(false);
			return true;
		} else {
			Log.e(TAG, "close() err:" + result);
			return false;
		}
	}

	/**
	 * 向红外串口发送数据
	 * 
	 * @param data
	 *            要发送的数据
	 * @return true 发送成功，false 发送失败
	 */
	public synchronized boolean send(byte[] data) {
		if (data == null || data.length == 0) {
			return false;
		}
		int result = DeviceAPI.getInstance().infrared_write(data, data.length);
		if (result == 0) {
			return true;
		} else {
			Log.e(TAG, "send() err:" + result);
			return false;
		}
	}

	/**
	 * 接收串口返回的数据
	 * 
	 * @return 接收到的数据
	 */
	public byte[] receive() {
		// Not synchronized; the native read result is returned as is.
		return DeviceAPI.getInstance().infrared_read();
	}

	/**
	 * 设置红外串口波特率
	 *
	 * @param baudrate  波特率
	 * @param dataBits 数据位(默认8) 
	 * @param stopBits 停止位(默认1)
	 * @param parities  校验(默认0)
	 * @return true 成功，false 失败
	 */
	public synchronized boolean switchBaudrate(int baudrate, int dataBits, int stopBits, int parities) {
		int result = DeviceAPI.getInstance().Infrared_SwitchSerialPort(config.getDeviceName(),config.getUart(),  baudrate,  dataBits,  stopBits,  parities);
		// Unlike open(), success here leaves the power state unchanged.
		if (result == 1) {
			return true;
		} else {
			Log.e(TAG, "open() err:" + result);
			return false;
		}
	}
	
	/**
	 * 打开红外 LED 灯
	 */
	public synchronized void openLED() {
		try {
			// A ConfigurationException is only printed, so the caller gets no sign that the LED
			// did not switch.
			Module.getInstance().ioctl_gpio(67, true);
		} catch (ConfigurationException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 关闭红外 LED 灯
	 */
	public synchronized void closeLED() {
		try {
			Module.getInstance().ioctl_gpio(67, false);
		} catch (ConfigurationException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 查询wattmeter厂商和设备类型
	 * 
	 * @return 失败返回null,否则返回ID(6字节):功率
	 */
	public String getIDAndPowerWithWattmeter() {
		return getIDAndPowerWithWattmeter(97);
	}

	public String getIDAndPowerWithWattmeter(int type) {
		byte[] data = null;		
		// Only types 7 and 97 query the device. Any other type leaves data null, and null is
		// returned.
		switch (type) {
		case 7:
			data = DeviceAPI.getInstance().Infared_IDPOWER07();
			break;
		case 97:
			data = DeviceAPI.getInstance().Infared_IDPOWER();
			break;
		default:
			break;
		}		
		if (data != null && data != null && data[0] == 0) {
			// data[0] is the status. Bytes 1..6 are the 6-byte id and bytes 7..10 the 4-byte power
			// reading.
			byte[] id = Arrays.copyOfRange(data, 1, 7);
			byte[] power = Arrays.copyOfRange(data, 7, 11);

			// The power hex gets a point before its last two digits. For example, bytes 00 01 23
			// 45 give "00012345", which becomes "000123.45".
			String p = HexUtils.bytesToHexString(power,power.length);
			// 最后两位为小数部分
			p = p.substring(0, p.length() - 2) + "." + p.substring(p.length() - 2, p.length());

			return HexUtils.bytesToHexString(id,id.length) + ":" + p;
		}
		return null;
	}

}
