/*
 * Wraps native SPI access through DeviceAPI as a singleton: the constructor loads a device
 * configuration whose name init and free pass to the native layer, and receive and send move bytes
 * over the bus. All four operations are synchronized on the instance, so only one caller at a time
 * uses the shared 4096-byte receive buffer.
 */
package com.rscja.deviceapi;

import android.util.Log;

import com.rscja.deviceapi.exception.ConfigurationException;

import java.util.Arrays;

public class SPI extends Device{
	private static SPI single=null;

	private byte[] outData = new byte[4096];

	/**
	 * return the singleton object. 
	 */
	public synchronized static SPI getInstance() {
		if (single == null) {
			synchronized (SPI.class) {
				if (single == null) {
					single = new SPI();
				}
			}
		}
		return single;
	}
	
	private String TAG = "---SPI----";
	
	
	/**
	 * Static and set by the private constructor; if building it throws, it stays null and both
	 * init and free return false.
	 */
	private static DeviceConfiguration config = null;
	private SPI(){
		try {
			config = DeviceConfiguration.builder1DConfiguration();
		} catch (ConfigurationException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 释放SPI
	 * @return false 释放失败; true 释放成功;
	 * */
	public synchronized boolean free(){
		if (config == null) return false;
		int iresult = DeviceAPI.getInstance().SpiFree(config.getDeviceName());
		Log.d(TAG, "free result="+iresult);
		if(iresult == 0){
			setPowerOn(false);
			return true;
		}
		return false;
	}
	
	/**
	 * 初始化SPI
	 * @return false 初始化失败; true 初始化成功;
	 * */
	public synchronized boolean init(){
		if (config == null) return false;
		int iresult = DeviceAPI.getInstance().SpiInit(config.getDeviceName());

		Log.d(TAG, "init result="+iresult);
		if(iresult == 0){
			setPowerOn(true);
			return true;
		}
		return false;
	}
	

	/**
	 * SPI 接收数据
	 * @return 接收到的数据. 
	 * 		null 接收失败或无数据;
	 * 		其它  成功
	 * 			字节数组
	 * */
	public synchronized byte[] receive(){

		// Zeroes the buffer so no earlier read remains in it; only the first iresult bytes are
		// copied out, so a result of 10 gives a 10-byte array and 0 or less gives null.
		for(int i = 0; i < outData.length; i++)outData[i] = 0;
		int iresult = DeviceAPI.getInstance().SpiRead(outData, outData.length);

		Log.d(TAG, "receive result="+iresult);

		if (iresult > 0) {
			return Arrays.copyOfRange(outData, 0, iresult);
		}
		return null;
	}

	/**
	 * SPI 发送数据
	 * @param data :待发送的数据
	 * @return 发送结果. false 发送失败; true 发送成功;
	 * */
	public synchronized boolean send(byte[] data){
		if(data == null || data.length == 0)return false;
		
		int iresult = DeviceAPI.getInstance().SpiWrite(data, data.length);
		
		Log.d(TAG, "send result="+iresult);

		// Success means the native write returned a positive count; that count is not compared
		// with data.length.
		return iresult > 0 ;
	}
}
