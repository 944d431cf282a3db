package com.rscja.deviceapi;

/**
 * Base of the 13.56 MHz readers: opening, closing and the reader's version.
 */
public abstract class RFIDBase extends Device {

	protected DeviceConfiguration config;

	protected RFIDBase() {
		config = DeviceConfiguration.builderRFIDConfiguration();
	}

	/**
	 * 打开RFID模块
	 * @return true 成功
	 */
	public synchronized boolean init() {
		int result = getDeviceAPI().RFID_init(config.getDeviceName(), config.getUart(), config.getBaudrate());
		if (result > -1) {
			setPowerOn(true);
			return true;
		}
		return false;
	}

	/**
	 * 关闭RFID模块
	 * @return true 成功
	 */
	public synchronized boolean free() {
		int result = getDeviceAPI().RFID_free(config.getDeviceName());
		if (result > -1) {
			setPowerOn(false);
			return true;
		}
		return false;
	}

	/**
	 * 获取RFID模块版本
	 * @return 失败返回null
	 */
	public synchronized String getVersion() {
		char[] b = getDeviceAPI().RFID_GetVer();
		if (b == null || b[0] != 0)
			return null;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < b[1]; i++) {
			sb.append(b[i + 2]);
		}
		return sb.toString();
	}
}
