package com.rscja.deviceapi;

import android.util.Log;

import com.rscja.deviceapi.exception.ConfigurationException;

/**
 * Singleton facade over DeviceAPI. It keeps the configuration chosen by the last init, powerOn or
 * SerailOpen call, and free, powerOff and SerailClose act on that configuration.
 */
public class Module {

	/**
	 * Log tag.
	 */
	private static final String TAG = "DeviceAPI_Module";

	/**
	 * Instance of module.
	 */
	private static Module instance;

	/**
	 * Instance of device configuration.
	 */
	protected DeviceConfiguration config;

	private Module() {
	}

	/**
	 * Get the singleton instance.
	 * 
	 * @return The instance of current static class.
	 */
	public static synchronized Module getInstance() {
		// The method is already synchronized, so this check and the inner one both run under the
		// class lock. Every caller gets the same instance.
		if (instance == null) {
			synchronized (Module.class) {
				if (instance == null) {
					instance = new Module();
				}
			}
		}
		return instance;
	}

	/**
	 * Close the serail port.
	 * 
	 * @return If close serail port successful, return true; else return false.
	 */
	@Deprecated
	synchronized boolean SerailClose() {

		if (config == null) {
			return false;
		}

		if (getDeviceAPI().SerailClose(config.getDeviceName()) != -1) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Open the serail port.
	 * 
	 * @param module
	 *            The module index.
	 * @param baudrate
	 *            The baudrate of module.
	 * @param databits
	 *            The data bit of module.
	 * @return If open serail port successful, return true; else return false.
	 */
	@Deprecated
	synchronized boolean SerailOpen(int module, int baudrate, int databits) {

		// Only indexes 1 to 3 are mapped here. Other values keep the previous config.
		switch (module) {
		case 1:
			try {
				config = DeviceConfiguration.builder1DConfiguration();
			} catch (ConfigurationException e) {
				e.printStackTrace();
			}

			break;
		case 2:
			try {
				config = DeviceConfiguration.builderRFIDConfiguration();
			} catch (ConfigurationException e) {
				e.printStackTrace();
			}
			break;
		case 3:
			try {
				config = DeviceConfiguration.builderUHFConfiguration();
			} catch (ConfigurationException e) {
				e.printStackTrace();
			}
			break;
		}

		if (config == null) {
			return false;
		}

		if (getDeviceAPI().SerailOpen(config.getDeviceName(), config.getUart(), baudrate, module, databits) != -1) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Close the serail port.
	 * 
	 * @return Always true.
	 */
	public synchronized boolean closeSerail() {
		// This closes the fixed name "device", not config's device name, so it works even before
		// any init. The native result is ignored and the method always returns true.
		getDeviceAPI().SerailClose("device");

		return true;
	}

	/**
	 * Free the module.
	 * 
	 * @return If free the module successful, return true; else return false.
	 */
	public synchronized boolean free() {
		// Without an earlier successful configuration build there is nothing to free, so the
		// native layer is not called.
		if (config == null) {
			return false;
		}

		if (getDeviceAPI().ModuleFree(config.getDeviceName()) != -1) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Get the instance of android device api.
	 * 
	 * @return The instance of android device api.
	 */
	protected DeviceAPI getDeviceAPI() {
		return DeviceAPI.getInstance();
	}

	/**
	 * Initialize the module.
	 * 
	 * @param module
	 *            The module index.
	 * @return If initialize the module successful, return true; else return
	 *         false.
	 */
	public synchronized boolean init(int module) {
		// There is no default branch. An index outside 1 to 6 leaves config as the previous call
		// set it, so ModuleInit then runs with the last module's device name and uart. If a
		// builder throws, config is cleared and init returns false.
		switch (module) {
		case 1:
			try {
				config = DeviceConfiguration.builder1DConfiguration();
			} catch (ConfigurationException e) {
				config = null;
				e.printStackTrace();
			}
			break;
		case 2:
			try {
				config = DeviceConfiguration.builderRFIDConfiguration();
			} catch (ConfigurationException e) {
				config = null;
				e.printStackTrace();
			}
			break;
		case 3:
			try {
				config = DeviceConfiguration.builderUHFConfiguration();
			} catch (ConfigurationException e) {
				config = null;
				e.printStackTrace();
			}
			break;
		case 4:
			try {
				config = DeviceConfiguration.builderFingerprintConfiguration();
			} catch (ConfigurationException e) {
				config = null;
				e.printStackTrace();
			}
			break;
		// Indexes 2, 5 and 6 all build the RFID configuration. Only the module number passed to
		// the native call tells them apart.
		case 5:
			try {
				config = DeviceConfiguration.builderRFIDConfiguration();
			} catch (ConfigurationException e) {
				config = null;
				e.printStackTrace();
			}
			break;
		case 6:
			try {
				config = DeviceConfiguration.builderRFIDConfiguration();
			} catch (ConfigurationException e) {
				config = null;
				e.printStackTrace();
			}

			break;
		}

		if (config == null) {
			return false;
		}

		// Success here is any result above -1, while most other calls in this class only test for
		// not equal to -1.
		if (getDeviceAPI().ModuleInit(config.getDeviceName(), config.getUart(), config.getBaudrate(), module) > -1) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Initialize the module
	 * <p>
	 * The interface provides more flexibility.<br>
	 * Normally, you don't invoke the interface and just use the default serial
	 * port baud rate (via init (int device Index))
	 * <p>
	 * 
	 * @param module
	 *            The module index.
	 * @param baudrate
	 *            The baud rate of serail port.
	 * @return If initialize module successful, return true; else return false.
	 */
	public synchronized boolean init(int module, int baudrate) {
		switch (module) {
		case 1:
			try {
				config = DeviceConfiguration.builder1DConfiguration();
			} catch (ConfigurationException e) {
				e.printStackTrace();
			}
			break;
		case 2:
			try {
				config = DeviceConfiguration.builderRFIDConfiguration();
			} catch (ConfigurationException e) {
				e.printStackTrace();
			}
			break;
		case 3:
			try {
				config = DeviceConfiguration.builderUHFConfiguration();
			} catch (ConfigurationException e) {
				e.printStackTrace();
			}
			break;
		case 4:
			try {
				config = DeviceConfiguration.builderFingerprintConfiguration();
			} catch (ConfigurationException e) {
				e.printStackTrace();
			}
			break;
		case 5:
			try {
				config = DeviceConfiguration.builderRFIDConfiguration();
			} catch (ConfigurationException e) {
				e.printStackTrace();
			}
			break;
		case 6:
			try {
				config = DeviceConfiguration.builderRFIDConfiguration();
			} catch (ConfigurationException e) {
				e.printStackTrace();
			}

			break;
		}

		if (config == null) {
			return false;
		}

		// The baudrate argument replaces config.getBaudrate(). The device name and uart still come
		// from the configuration.
		if (getDeviceAPI().ModuleInit(config.getDeviceName(), config.getUart(), baudrate, module) > -1) {
			return true;
		} else {
			return false;
		}

	}
	
	/**
	 * Initialize the module
	 * <p>
	 * The interface provides flexibility.<br>
	 * If the plain initialization fails, the serial port is initialized again
	 * with the given data bits, stop bits and parity.
	 * </p>
	 * @param module
	 *            The module index.
	 * @param baudrate
	 *            The baud rate of serail port.
	 * @param databits
	 *            The data bits of serail port.
	 * @param stopbits
	 *            The stop bits of serail port.
	 * @param parity
	 *            The parity of serail port.
	 * @return If initialize module successful, return true; else return false             
	 */
	public synchronized boolean init(int module, int baudrate,int databits, int stopbits, int parity) {
		switch (module) {
		case 1:
			try {
				config = DeviceConfiguration.builder1DConfiguration();
			} catch (ConfigurationException e) {
				e.printStackTrace();
			}
			break;
		case 2:
			try {
				config = DeviceConfiguration.builderRFIDConfiguration();
			} catch (ConfigurationException e) {
				e.printStackTrace();
			}
			break;
		case 3:
			try {
				config = DeviceConfiguration.builderUHFConfiguration();
			} catch (ConfigurationException e) {
				e.printStackTrace();
			}
			break;
		case 4:
			try {
				config = DeviceConfiguration.builderFingerprintConfiguration();
			} catch (ConfigurationException e) {
				e.printStackTrace();
			}
			break;
		case 5:
			try {
				config = DeviceConfiguration.builderRFIDConfiguration();
			} catch (ConfigurationException e) {
				e.printStackTrace();
			}
			break;
		case 6:
			try {
				config = DeviceConfiguration.builderRFIDConfiguration();
			} catch (ConfigurationException e) {
				e.printStackTrace();
			}

			break;
		}

		if (config == null) {
			return false;
		}

		// The plain init runs first. Data bits, stop bits and parity are only used if it fails.
		if (getDeviceAPI().ModuleInit(config.getDeviceName(), config.getUart(), baudrate, module) > -1) {
			return true;
		}else{
			Log.i(TAG, "DeviceName="+config.getDeviceName()+"   Uart= "+ config.getUart()+"   getBaudrate= "+ baudrate+"   module="+module+"   databits="+ databits+"   stopbits="+ stopbits+"   check="+ parity);
		}

		// This runs only after ModuleInit returned -1 or less. It reuses the same configuration
		// and passes the three extra serial settings.
		if (getDeviceAPI().ModuleInitEx(config.getDeviceName(), config.getUart(), baudrate, module, databits, stopbits, parity) > -1) {
			return true;
		}
		
		return false;
	}
	
	

	/**
	 * Set io value.
	 * 
	 * @param addr
	 *            The address of IO port.
	 * @param value
	 *            true sets the IO to 1, false sets it to 0.
	 */
	public void ioctl_gpio(int addr, boolean value) {
		// Uses the device model rather than config, so it needs no prior init. The flag is sent as
		// 1 for true and 0 for false.
		getDeviceAPI().ioctl_gpio(DeviceConfiguration.getModel(), addr, value ? 1 : 0);
	}

	/**
	 * Open the serail port.
	 * 
	 * @param device
	 *            The device name.
	 * @param baudrate
	 *            The baudrate of module.
	 * @param databits
	 *            The data bit of module.
	 * @param stopbits
	 *            The stopbits of module.
	 * @param checkbits
	 *            The checkbits of module.
	 * @return If open serail port successful, return true; else return false.
	 */
	public synchronized boolean openSerail(String device, int baudrate, int databits, int stopbits, int checkbits) {

		// All three serial settings are checked before the native call. An unsupported value
		// throws instead of returning false.
		if (databits != 7 && databits != 8) {
			throw new IllegalArgumentException();
		}

		if (stopbits != 1 && stopbits != 2) {
			throw new IllegalArgumentException();
		}

		if (checkbits != 0 && checkbits != 1 && checkbits != 2) {
			throw new IllegalArgumentException();
		}

		// Calls DeviceAPI directly, so overriding getDeviceAPI does not affect this method. Only a
		// result of exactly 0 counts as success.
		if (DeviceAPI.getInstance().OpenSerail(device, baudrate, databits, stopbits, checkbits) == 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Power off.
	 * 
	 * @param module
	 *            The module index.
	 * @return If powered off, return true; else return false.
	 */
	public boolean powerOff(int module) {

		// powerOff never selects a configuration itself. It depends on init or powerOn having set
		// one.
		if (config == null) {
			return false;
		}

		if (getDeviceAPI().ModulePowerOff(config.getDeviceName(), module) != -1) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Power on.
	 * 
	 * @param module
	 *            The module index.
	 * @return If powered on, return true; else return false.
	 */
	public synchronized boolean powerOn(int module) {

		// Like init, this overwrites the shared config, and an unknown index keeps the previous
		// one.
		switch (module) {
		case 1:
			try {
				config = DeviceConfiguration.builder1DConfiguration();
			} catch (ConfigurationException e) {
				e.printStackTrace();
			}
			break;
		case 2:
			try {
				config = DeviceConfiguration.builderRFIDConfiguration();
			} catch (ConfigurationException e) {
				e.printStackTrace();
			}
			break;
		case 3:
			try {
				config = DeviceConfiguration.builderUHFConfiguration();
			} catch (ConfigurationException e) {
				e.printStackTrace();
			}
			break;
		case 4:
			try {
				config = DeviceConfiguration.builderFingerprintConfiguration();
			} catch (ConfigurationException e) {
				e.printStackTrace();
			}
			break;
		case 5:
			try {
				config = DeviceConfiguration.builderRFIDConfiguration();
			} catch (ConfigurationException e) {
				e.printStackTrace();
			}
			break;
		case 6:
			try {
				config = DeviceConfiguration.builderRFIDConfiguration();
			} catch (ConfigurationException e) {
				e.printStackTrace();
			}

			break;
		}

		// Staying at -1 when config is null makes the method return false without calling the
		// native layer.
		int result = -1;
		if (config != null) {
			Log.i(TAG, "config.getDeviceName()="+config.getDeviceName()+"  module="+module);
			result = getDeviceAPI().ModulePowerOn(config.getDeviceName(), module);
		}

		if (result != -1) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Receive data from module.
	 * 
	 * @return The received data.
	 */
	public byte[] receive() {
		return DeviceAPI.getInstance().ModuleReceive();
	}

	/**
	 * Receive data from module.
	 * 
	 * @return The received data.
	 */
	public byte[] receiveEx() {
		return DeviceAPI.getInstance().ModuleReceiveEx();
	}

	/**
	 * Sending data to module.
	 * 
	 * @param data
	 *            The byte array of sending data.
	 * @return If sending data successful, return true; else return false.
	 */
	public synchronized boolean send(byte[] data) {
		// Null or empty data returns false with no native call. Any native result other than 0 is
		// logged and counts as failure.
		if (data == null || data.length == 0) {
			return false;
		}

		int result = DeviceAPI.getInstance().ModuleSend(data, data.length);

		if (result == 0) {
			return true;
		} else {
			Log.e(TAG, "send() err:" + result);
		}

		return false;
	}

	/**
	 * Sending and receive module data.
	 * 
	 * @param sendData
	 *            The send byte array.
	 * @param receiveData
	 *            The receive byte array.
	 * @return The result of the native call; -1 if either array is null or
	 *         empty.
	 */
	public synchronized int sendAndReceive(byte[] sendData, byte[] receiveData) {
		// -1 is returned before the native call, so callers cannot tell a bad argument from a
		// native -1.
		if (sendData == null || sendData.length == 0) {
			return -1;
		}
		if (receiveData == null || receiveData.length == 0) {
			return -1;
		}

		int result = DeviceAPI.getInstance().ModuleSendAndReceive(sendData, sendData.length, receiveData, receiveData.length);

		Log.d(TAG, "sendAndReceive result:" + result);

		return result;
	}

	/**
	 * Switch the uart data.
	 * 
	 * @param uart
	 *            The uart number.
	 * @return If switch successful, return true; else return false.
	 */
	@Deprecated
	boolean uartSwitch(int uart) {
		if (config == null) {
			return false;
		}

		if (getDeviceAPI().UartSwitch(config.getDeviceName(), uart) != -1) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Switch the uart data.
	 * 
	 * @param uart
	 *            The uart number; only 2, 4 and 7 are handled.
	 * @return If switch successful, return true; else return false.
	 */
	@Deprecated
	public synchronized boolean uartSwitch2(int uart) {
		int result = -1;
		// The order differs by target. For uart 2 and 4 the BDNavigation port is closed before
		// switching. For 7 the switch happens first and the port is reopened after. Any other
		// value returns false.
		switch (uart) {
		case 2:
			try {
				// A ConfigurationException is only printed. The uart switch below still runs.
				BDNavigation.getInstance().setClosePort();
			} catch (ConfigurationException e) {
				e.printStackTrace();
			}
			result = getDeviceAPI().UartSwitch(DeviceConfiguration.getModel(), uart);
			break;
		case 4:
			try {
				BDNavigation.getInstance().setClosePort();
			} catch (ConfigurationException e) {
				e.printStackTrace();
			}
			result = getDeviceAPI().UartSwitch(DeviceConfiguration.getModel(), uart);
			break;
		case 7:
			result = getDeviceAPI().UartSwitch(DeviceConfiguration.getModel(), uart);
			try {
				BDNavigation.getInstance().setOpenPort();
			} catch (ConfigurationException e) {
				e.printStackTrace();
			}
			break;
		}

		if (result != -1) {
			return true;
		} else {
			return false;
		}
	}

}
