/*
 * Drives a fingerprint module over a serial link by turning each operation into a native call on
 * the DeviceAPI object from getDeviceAPI and decoding its reply. Integer arguments such as
 * template indexes, counts and lengths go out as two-char little-endian arrays, and buffer ids as
 * the id followed by 0. A reply is either an int status or a char array whose element 0 is the
 * status, with the payload after it; 0 means success. Many methods take an errors array, zero it
 * once their arguments pass, and put a failing status in errors[0], which getErrorMsg can turn
 * into a name. The BufferEnum slots link the calls: generate fills a slot, and merge, upChar,
 * downChar, match, loadChar, storeChar, search and verify read or write those slots.
 */
package com.rscja.deviceapi;

import android.util.Log;

import com.rscja.utility.HexUtils;

import java.util.Arrays;

public class FingerprintWithZAZ extends Device
{
	private String TAG = "FingerprintWithZAZ";
	/**
	 * Built once in the constructor; init and free take the device name and UART from it.
	 */
	protected DeviceConfiguration config = null;
	/**
	 * Shared instance handed out by getInstance and created on first use.
	 */
	private static FingerprintWithZAZ single = null;


	/***
	 * 指纹缓冲区 B0/B1/B2
	 */
	public enum BufferEnum
	{
		/**
		 * 缓冲1
		 */
		B0(0x00),
		/**
		 * 缓冲2
		 */
		B1(0x01),
		/**
		 * 缓冲3
		 */
		B2(0x02);

		/**
		 * The buffer id placed in the first char of every two-char buffer argument.
		 */
		private final int value;  //添加value属性  
		/**  
		 * 定义枚举的构造函数,枚举的构造函数只能用来创建枚举常量  
		 */
		BufferEnum(int value){  
			this.value = value;
		}  
		/**  
		 *定义value对应的get方法  
		 */
		public int getValue(){  
		    return  this.value;  
		}
	}
	
	/**
	 * The method is synchronized, so the inner class lock and second null check run while the
	 * instance lock is already held, and only one instance is made.
	 */
	public static synchronized FingerprintWithZAZ getInstance()
	{
		if(single == null)
		{
			synchronized (FingerprintWithZAZ.class)
			{
				if(single == null)
				{
					single = new FingerprintWithZAZ();
				}
			}
		}
		return single;
	}

	protected FingerprintWithZAZ()
	{
		config = DeviceConfiguration.builderFingerprintConfiguration();
	}

	/**
	 * All native calls go through this protected method, so a subclass can supply a different
	 * DeviceAPI.
	 */
	protected DeviceAPI getDeviceAPI()
	{
		return DeviceAPI.getInstance();
	}

	/**
	 * 初始化模块，打开串口，得到与指纹模块交换数据的文件描述符号
	 * @return
	 */
	public synchronized boolean init()
	{
		// The baud rate is fixed at 115200 and only a status of 0 counts as success.
		int result = getDeviceAPI().ZAZFingerInit(config.getDeviceName(),config.getUart(),115200);
		if(result == 0)
		{
			Log.i(TAG, "ZAZFingerInit() succ");
			setPowerOn(true);
			return true;
		}else
		{
			Log.e(TAG, "ZAZFingerInit() err:" + result);
			return false;
		}
	}
	
	/***
	 * 释放模块
	 */
	public boolean free()
	{
		
		int result = getDeviceAPI().ZAZFingerFree(config.getDeviceName());
		if(result == 0)
		{
			Log.i(TAG, "free() succ");
			setPowerOn(false);
			return true;
		}else
		{
			Log.e(TAG, "free() err:" + result);
			return false;
		}	
	}
	
	/**
	 * 开启/关闭感应灯
	 * @param flag ture  开启感应灯，false 关闭感应灯
	 * @return  ture 成功 false 失败
	 */
	public boolean sledCtrl(boolean flag)
	{
		int f = flag?1:0;
		int result = getDeviceAPI().ZAZfingerSledCtrl(f);
		return result == 0;
	}
	
	/***
	 * 获取模组设备的基本信息
	 * @return
	 */
	public String getDeviceInfo()
	{
		// Reply layout here: result[0] is the status, result[1] the text length, and the text
		// starts at index 2.
		char[] result = getDeviceAPI().ZAZfingerDeviceInfo();
		if(result[0] == 0)
		{
			// With result[1] = 5 this copies indexes 2 to 6; if the length runs past the array,
			// copyOfRange pads with zero chars.
			char[] data = Arrays.copyOfRange(result, 2, result[1]+2);
			return new String(data);
		}
		return null;
	}

	/**
	 * 获取指定缓冲区图像精度
	 * @return
	 */
	public int getImage(int errors[])
	{
		// Status is in result[0] and image quality in result[2]. On success the quality is
		// returned; on failure -1 is returned and the status goes to errors[0]. The status is a
		// signed 16-bit code (e.g. -40), so the char is read as a short here and below.
		char[] result = getDeviceAPI().ZAZfingerGetImage();
		if (errors != null && errors.length > 0) {
			// Cleared before the call so a caller reusing the array never sees an older code after
			// success.
			Arrays.fill(errors, 0);
		}
		
		if(result[0] == 0)
		{
			Log.d(TAG, "getImage() imgQuality:"+(int)result[2]);
			// The quality char is widened to an unsigned int, so success never gives a negative
			// value and cannot be mistaken for -1.
			return result[2];
		}
		else
		{
			if (errors != null && errors.length > 0) {
				errors[0] = (short) result[0];
			}
			Log.e(TAG, "getImage() err:"+ (int)result[0]);
			
			return -1;
		}
	}
	
	/***
	 * 特征合成, 根据原始图像生成指纹特征
	 * @param bufferEnum
	 * @return
	 */
	public boolean generate(BufferEnum bufferEnum, int[] errors)
	{
		char[] bufferId = {(char)bufferEnum.getValue(), 0x00};
		if (errors != null && errors.length > 0) {
			Arrays.fill(errors, 0);
		}
		// The status is an int here and is stored in errors[0] as is, with no short cast.
		int result = getDeviceAPI().ZAZfingerGenerate(bufferId);
		if(result == 0)
		{
			return true;
		}else
		{
			if (errors != null && errors.length > 0) {
				errors[0] = result;
			}
			return false;
		}
	}

	/**
	 * 根据原始图像生成指纹特征文件上传到 PC
	 * @return 成功返回指纹特征文件的内容，否则返回null
	 */
	public byte[] upChar(BufferEnum bufferEnum, int[] errors)
	{
		char[] bufferId = {(char)bufferEnum.getValue(), 0x00};
		if (errors != null && errors.length > 0) {
			Arrays.fill(errors, 0);
		}
		
		char[] result = getDeviceAPI().ZAZfingerUpChar(bufferId);
		if(result[0] == 0)
		{
			// The template is always 1024 chars, indexes 2 through 1025; each char is cut to its
			// low byte, so 0x1F3 becomes (byte) 0xF3.
			char[] data = Arrays.copyOfRange(result, 2, 1026);
			byte[] byteArray = new byte[data.length];
			for(int i = 0; i < data.length; i ++)
			{
				byteArray[i] = (byte)data[i];
			}
			return byteArray;
		}else
		{
			if (errors != null && errors.length > 0) {
				errors[0] = (short) result[0];
			}
			
		}
		return null;
	}
	
	
	/***
	 * 下载特征文件生到模块的 Buffer中，用于生成模板
	 * @param bufferEnum
	 * @param data
	 * @return
	 */
	public boolean downChar(BufferEnum bufferEnum, byte[] data, int[] errors)
	{
		// Only a 1024-byte template, the size upChar returns, is sent; any other length returns
		// false without touching errors.
		if(data != null && data.length == 1024)
		{
			char[] fingerData = HexUtils.bytesToChars(data, data.length);
			char[] bufferId = {(char)bufferEnum.getValue(), 0x00};
			// The length goes out low byte first: 1024 gives {0x00, 0x04}.
			char[] dataLen = {(char)(fingerData.length&0xFF), (char)((fingerData.length>>8) &0xFF)};
				
			if (errors != null && errors.length > 0) {
				Arrays.fill(errors, 0);
			}
			int result = getDeviceAPI().ZAZfingerDownChar(dataLen, bufferId, fingerData);
			if(result == 0)
			{
				return true;
			}else
			{
				if (errors != null && errors.length > 0) {
					errors[0] = result;
				}
				
			}
		}
		return false;
		
	}

	/***
	 * 比对两个缓冲区中的指纹特征
	 * @param bufferEnum1
	 * @param bufferEnum2
	 * @return
	 */
	public boolean match(BufferEnum bufferEnum1, BufferEnum bufferEnum2, int[] errors)
	{
		if (errors != null && errors.length > 0) {
			Arrays.fill(errors, 0);
		}
		// The two slots are encoded separately; passing the same slot twice is sent as is.
		char[] bufferId1 = {(char)bufferEnum1.getValue(), 0x00};
		char[] bufferId2 = {(char)bufferEnum2.getValue(), 0x00};
		
		int result = getDeviceAPI().ZAZfingerMatch(bufferId1, bufferId2);
		if(result == 0)
		{
			return true;
		}
		else
		{
			if (errors != null && errors.length > 0) {
				errors[0] = result;
			}
		}
		return false;
	}
	
	/***
	 * 生成新模板，并保存在原文件中
	 * @param bufferEnum
	 * @param count
	 * @return
	 */
	public boolean merge(BufferEnum bufferEnum, int count, int[] errors)
	{
		// Only 2 or 3 is accepted as the count; anything else returns false before errors is
		// cleared.
		if(count != 2 && count != 3)
		{
			return false;
		}
		if (errors != null && errors.length > 0) {
			Arrays.fill(errors, 0);
		}

		char[] bufferId = {(char)bufferEnum.getValue(), 0x00};
		
		int result = getDeviceAPI().ZAZfingerMerge(bufferId, count);
		if(result == 0)
		{
			return true;
		}
		else
		{
			if (errors != null && errors.length > 0) {
				errors[0] = result;
			}
		}
		return false;
	}
	
	/**
	 * 将模版装载到指定缓冲区中
	 * @param index
	 * @return
	 */
	public boolean loadChar(int index, BufferEnum bufferEnum, int[] errors)
	{
		// A negative index returns false before errors is cleared, so errors keeps whatever it
		// held.
		if(index < 0)
		{
			return false;
		}
		
		if (errors != null && errors.length > 0) {
			Arrays.fill(errors, 0);
		}

		char[] id = new char[2];
		// Only the low 16 bits are sent: 300 gives {0x2C, 0x01}, and 65536 gives {0, 0}.
		id[0] = (char)(index & 0xff);
		id[1] = (char)((index>>8) & 0xff);

		char[] bufferId = {(char)bufferEnum.getValue(), 0x00};
		int result = getDeviceAPI().ZAZfingerLoadChar(id,bufferId);
		if(result == 0)
		{
			return true;
		}else
		{
			if (errors != null && errors.length > 0) {
				errors[0] = result;
			}
			
		}
		return false;
		
	}
	
	/***
	 * 将 Buffer 中的模板保存在模块的 Flash中
	 * @param index
	 * @param bufferEnum
	 * @return
	 */
	public boolean storeChar(int index, BufferEnum bufferEnum, int[] errors)
	{
		// Same index checks and encoding as loadChar.
		if(index < 0)
		{
			return false;
		}
		char[] id = new char[2];
		id[0] = (char)(index & 0xff);
		id[1] = (char)((index>>8) & 0xff);

		char[] bufferId = {(char)bufferEnum.getValue(), 0x00};
		
		if (errors != null && errors.length > 0) {
			Arrays.fill(errors, 0);
		}

		int result = getDeviceAPI().ZAZfingerStoreChar(id,bufferId);
		
		if(result == 0)
		{
			return true;
		}
		else
		{
			if (errors != null && errors.length > 0) {
				errors[0] = result;
			}
			
		}
		return false;
	}
	
	/***
	 * 清除指纹库中一段指纹模板
	 * @param start  模板的起始页
	 * @param count 删除的模板的个数
	 * @return 成功返回true,否则返回false
	 */
	public boolean delete(int start, int count)
	{
		// No errors array here, so a device failure is reported only as false.
		if(start < 0 || count < 0)
		{
			return false;
		}
		char[] startIdx = new char[2];
		startIdx[0] = (char)(start & 0xff);
		startIdx[1] = (char)((start>>8) & 0xff);
		char[] templateCnt = new char[2];
		templateCnt[0] = (char)(count & 0xff);
		templateCnt[1] = (char)((count >>8) & 0xff);
		int result = getDeviceAPI().ZAZfingerDelChar(startIdx, templateCnt);	
		if(result == 0)
		{
			return true;
		}
		return false;
	}
	
	/***
	 * 搜索指纹库中的模板获取指纹库中和原始图像特征相匹配的模板的ID号和分数
	 * @param bufferEnum
	 * @param start
	 * @param count
	 * @return true 成功，false失败
	 */
	public boolean search(BufferEnum bufferEnum, int start, int count, int idx[], int score[], int[] errors)
	{
		if(start < 0 || count < 0)
		{
			return false;
		}
		if (errors != null && errors.length > 0) {
			Arrays.fill(errors, 0);
		}

		// The second char stays 0 from array creation, matching the {id, 0} form used elsewhere.
		char[] bufferId = new char[2];
		bufferId[0] = (char)bufferEnum.getValue();
		char[] startIdx = new char[2];
		startIdx[0] = (char)(start & 0xff);
		startIdx[1] = (char)((start>>8) & 0xff);
		char[] templateCnt = new char[2];
		templateCnt[0] = (char)(count & 0xff);
		templateCnt[1] = (char)((count >>8) & 0xff);
		
		char[] result = getDeviceAPI().ZAZfingerSearch(bufferId, startIdx, templateCnt);
		if(result[0] == 0)
		{
			if (score != null && score.length > 0) {
				Arrays.fill(score, 0);
				// The score is the single char at result[4], read unsigned.
				score[0] = result[4];
			}
			
			if (idx != null && idx.length > 0) {
				Arrays.fill(idx, 0);
				
				// The matched id is rebuilt from result[2] (low) and result[3] (high): 0x2C and
				// 0x01 give 300.
				idx[0] = ((result[3]<<8) |result[2]);
			}
			return true;
		}else
		{
			if (errors != null && errors.length > 0) {
				errors[0] = (short) result[0];
			}
			Log.e(TAG, "verify() err:" + result[0]);
		}
		return false;
	}

	/***
	 * 校验id指纹库中指纹和缓冲区中指纹是否匹配
	 * @param bufferEnum
	 * @param id
	 * @return true 成功，false失败
	 */
	public boolean verify(int id, BufferEnum bufferEnum, int idx[], int score[], int[] errors)
	{
		// A negative id returns false before errors is cleared.
		if(id < 0)
		{
			return false;
		}
		
		char[] bufferId = new char[2];
		bufferId[0] = (char)bufferEnum.getValue();
		char[] tId = new char[2];
		tId[0] = (char)(id & 0xff);
		tId[1] = (char)((id>>8) & 0xff);
		
		if (errors != null && errors.length > 0) {
			Arrays.fill(errors, 0);
		}

		// The reply is decoded exactly as in search, with the score at index 4 and the id at
		// indexes 2 and 3.
		char[] result = getDeviceAPI().ZAZfingerVerify(tId, bufferId);
		if(result[0] == 0)
		{
			if (score != null && score.length > 0) {
				Arrays.fill(score, 0);
				score[0] = result[4];
			}
			if (idx != null && idx.length > 0) {
				Arrays.fill(idx, 0);
				
				idx[0] = ((result[3]<<8) |result[2]);
			}
			
			return true;
		}else
		{
			if (errors != null && errors.length > 0) {
				errors[0] = (short) result[0];
			}
			
			Log.e(TAG, "verify() err:" + result[0]);

		}
		return false;
	}
	
	/***
	 * 获取指纹库的指纹个数和指纹容量
	 * @param index
	 * @param count
	 * @param num  指纹库中的模版数量
	 * @return true 成功，false失败
	 */
	public boolean getEnrollCount(int index, int count, int num[])
	{
		// Negative range values return false; there is no errors array, so a device failure also
		// returns only false.
		if(index < 0 || count < 0)
		{
			return false;
		}

		char[] idx = new char[2];
		idx[0] = (char)(index & 0xff);
		idx[1] = (char)((index>>8) & 0xff);
		char[] cont = new char[2];
		cont[0] = (char)(count & 0xff);
		cont[1] = (char)((count >>8) & 0xff);
		
		char[] result = getDeviceAPI().ZAZfingerGetEnrollCount(idx, cont);
		if(result[0] == 0)
		{
			if (num != null && num.length > 0) {
				Arrays.fill(num, 0);
				 // The template count is the 16-bit value in result[2] and result[3], low byte
				 // first.
				 num[0] = ((result[3]<<8) | result[2]);
			}
			
			return true;
		}
		return false;
	}

	/***
	 * 测试模块和上层通信是否正常
	 * @return true 通信正常
	 */
	public boolean isConnection() 
	{
		int result = getDeviceAPI().ZAZfingerTestConnection();
		if(result == 0)
		{
			return true;
		}
		return false;
	}
	
	/***
	 * 写入模组设备的用户工作参数
	 * @param paramID
	 * @param value
	 * @param errors
	 * @return
	 */
	public boolean setParam(int paramID, int value, int[] errors)
	{
		// Allowed values per parameter: 0 takes 1 to 255; 1, 3 and 4 take 0 or 1; 2 takes 1 to 8;
		// 5, 6 and 7 take 0 to 100; 8 takes 0 to 2. A rejected value returns false with errors
		// left unchanged.
		if(paramID < 0 || paramID > 8)
		{
			return false;
		}
		switch (paramID) {
		case 0:
		{
			if(value < 1 || value > 255)
			{
				return false;
			}
		}
			break;
		case 1:
		{
			if(value < 0 || value > 1)
			{
				return false;
			}
		}
			break;
		case 2:
		{
			if(value < 1 || value > 8)
			{
				return false;
			}
		}
			break;
		case 3:
		{
			if(value < 0 || value > 1)
			{
				return false;
			}
		}
			break;
		case 4:
		{
			if(value < 0 || value > 1)
			{
				return false;
			}
		}
			break;
		case 5:
		{
			if(value < 0 || value > 100)
			{
				return false;
			}
		}
			break;
		case 6:
		{
			if(value < 0 || value > 100)
			{
				return false;
			}
		}
			break;
		case 7:
		{
			if(value < 0 || value > 100)
			{
				return false;
			}
		}
			break;
		case 8:
		{
			if(value < 0 || value > 2)
			{
				return false;
			}
		}
			break;

		default:
			break;
		}

		if (errors != null && errors.length > 0) {
			Arrays.fill(errors, 0);
		}

		// The value goes out as four bytes, lowest first: 100 gives {0x64, 0, 0, 0}.
		char[] data = new char[4];
		data[0] = (char)(value & 0xff);
		data[1] = (char)((value>>8) & 0xff);
		data[2] = (char)((value>>16) & 0xff);
		data[3] = (char)((value>>24) & 0xff);
		
		int result = getDeviceAPI().ZAZfingerSetParam(paramID, data);
		
		if(result == 0)
		{
			return true;
		}else
		{
			if (errors != null && errors.length > 0) {
				errors[0] = result;
			}
			
		}
		return false;
	}

	/**
	 * 读取模组设备的用户工作参数
	 * @param index
	 * @return
	 */
	public int getParam(int index)
	{
		// Returns -1 for an index outside 0 to 8 and -2 for a device failure; otherwise the single
		// unsigned char at result[2], although setParam writes four bytes.
		if(index < 0 || index > 8)
		{
			return -1;
		}
		char[] result = getDeviceAPI().ZAZfingerReadParam(index);
		if(result[0] == 0)
		{
			return result[2];
		}
		return -2;
	}
	
	/***
	 * 获取指定范围内第一个为空的模板ID
	 * @param index 开始模板ID
	 * @param count  要检索模板的个数
	 * @return 失败或无空余模板返回 -1
	 */
	public int getEmptyId(int index, int count)
	{
		// Returns -1 both for bad arguments and for a failed or empty search, so a caller cannot
		// tell the cases apart.
		if(index < 0 || count < 0)
		{
			return -1;
		}
		char[] idx = new char[2];
		idx[0] = (char)(index & 0xff);
		idx[1] = (char)((index>>8) & 0xff);
		char[] num = new char[2];
		num[0] = (char)(count & 0xff);
		num[1] = (char)((count >>8) & 0xff);
		
		char[] result = getDeviceAPI().ZAZfingerGetEmptyId(idx, num);
		if(result[0] == 0)
		{
			// The id is built from result[2] (low) and result[3] (high), as in search.
			int emptyId = ((result[3]<<8) | result[2]);
			return emptyId;
		}
		return -1;
	}
	
	/***
	 * 获取指定范围内第一个为废弃模板id
	 * @param index
	 * @param count
	 * @param id
	 * @return ture 成功，false失败
	 */
	public boolean getBrokenId(int index, int count, int[] id)
	{
		if(index < 0 || count < 0)
		{
			return false;
		}
		char[] idx = new char[2];
		idx[0] = (char)(index & 0xff);
		idx[1] = (char)((index>>8) & 0xff);
		char[] cont = new char[2];
		cont[0] = (char)(count & 0xff);
		cont[1] = (char)((count >>8) & 0xff);
		
		char[] result = getDeviceAPI().ZAZfingerGetBrokenId(idx, cont);
		if(result[0] == 0)
		{
			// Filled only when id has at least two slots; both slots get the same value, read from
			// result[4] and result[5] rather than indexes 2 and 3.
			if (id != null && id.length > 1) {
				Arrays.fill(id, 0);
				int brokenId = ((result[5]<<8) | result[4]);

				id[0] = brokenId;
				id[1] = brokenId;
			}
			
			return true;
		}

		return false;
	}


	/**
	 * 从设备上获取指纹录入图像
	 * @param path 保存图像的路径
	 * @return 大于0 成功，-1 失败，路径不合法，-2 失败，保存失败
	 */
	public int upImageData(int type,String path, int[] errors)
	{
		// A type other than 0 or 1, or a null path, gives -1; a device failure gives -2 with its
		// status in errors[0].
		if(type < 0 || type > 1)
		{
			return -1;
		}
		if(path == null)
		{
			return -1;
		}

		if (errors != null && errors.length > 0) {
			Arrays.fill(errors, 0);
		}
		
		// The native reply is an int array, so the status is copied into errors[0] without a short
		// cast.
		int[] retult = getDeviceAPI().ZAZfingerUpImage(type,path);
		if(retult[0] == 0)
		{
			// On success the value at index 2 of the reply is returned.
			return retult[2];
		}else
		{
			if (errors != null && errors.length > 0) {
				errors[0] = retult[0];
			}
		}
		return -2;
	}
	
	/**
	 * Sends fixed parameter and control arrays to begin an image transfer; downImageData calls it
	 * only before frame 0.
	 */
	private boolean startDownImage(int[] errors)
	{
		char[] paramData = new char[2];
		paramData[0] = 208;
		paramData[1] = 0;
		char[] contlData = new char[2];
		contlData[0] = 32;
		contlData[1] = 1;
		
		if (errors != null && errors.length > 0) {
			Arrays.fill(errors, 0);
		}
		
		int retult = getDeviceAPI().ZAZfingerDownImageStart(paramData, contlData);
		if(retult == 0)
		{
			return true;
		}else
		{
			if (errors != null && errors.length > 0) {
				errors[0] = retult;
			}
			
		}
		return false;
	}

	/**
	 * 下载指定的图像数据到设备上
	 * @return true 成功，false 失败
	 */
	public boolean downImageData(int frameId, byte[] data, int[] errors)
	{
		// Frames run from 0 to 116, each exactly 512 bytes, so a full image is 117 × 512 = 59904
		// bytes.
		if(frameId < 0 || frameId > 116)
		{
			return false;
		}
		if(data == null || data.length != 512)
		{
			return false;
		}
		char[] imageData = HexUtils.bytesToChars(data, data.length);

		if (errors != null && errors.length > 0) {
			Arrays.fill(errors, 0);
		}
		
		// Only frame 0 starts the transfer, so frames must begin at 0 for the start command to be
		// sent.
		if(frameId == 0)
		{
			// startDownImage clears errors again and, on failure, leaves its own status in
			// errors[0].
			if(!startDownImage(errors))
			{
				return false;
			}
		}

		char[] imageParam = new char[2];
		// The frame number goes out low byte first: frame 116 gives {0x74, 0x00}.
		imageParam[0] = (char)(frameId & 0xff);
		imageParam[1] = (char)((frameId>>8) & 0xff);

		int retult = getDeviceAPI().ZAZfingerDownImageData(imageParam, imageData);
		
		if(retult == 0)
		{
			return true;
		}else
		{
			if (errors != null && errors.length > 0) {
				errors[0] = retult;
			}
		}
		return false;
	}
	
	/**
	 * 判断是否存在指定id 的模板列表
	 * @param id
	 * @return
	 */
	public boolean exists(int id)
	{
		if(id < 0)
		{
			return false;
		}
		char[] idx = new char[2];
		idx[0] = (char)(id & 0xff);
		idx[1] = (char)((id>>8) & 0xff);
		char[] result = getDeviceAPI().ZAZfingerGetStatus(idx);
		// True only when the call succeeds and the status char equals 1; any other value, or a
		// failure, gives false.
		if(result[0] == 0 && result[2] == 1)
		{
			return true;
		}
		return false;
	}
	
	/***
	 * 获取错误信息
	 * @param errorCode
	 * @return
	 */
	public String getErrorMsg(int errorCode)
	{
		// Expects the signed codes written into errors[0], such as -40 from getImage; an unlisted
		// code comes back as its decimal text, so -99 gives "-99" and null is never returned.
		String errMsg = null;

		switch (errorCode) {
		case -100:
			errMsg = "ERR_FAlL";
			break;
		case -34:
			errMsg = "ERR_INVALLD_PARAM";
			break;
		case -16:
			errMsg = "ERR_VERIFY";
			break;
		case -17:
			errMsg = "ERR_IDENTIFY";
			break;
		case -18:
			errMsg = "ERR_TMPL_EMPTY";
			break;
		case -19:
			errMsg = "ERR_TMPL_NOT_EMPTY";
			break;
		case -20:
			errMsg = "ERR_ALL_TMPL_EMPTY";
			break;
		case -21:
			errMsg = "ERR_EMPTY_ID_NOEXIST";
			break;
		case -22:
			errMsg = "ERR_BROKEN_ID_NOEXIST";
			break;
		case -23:
			errMsg = "ERR_INVALID_TMPL_DATA";
			break;
		case -24:
			errMsg = "ERR_DUPLICATION_ID";
			break;
		case -25:
			errMsg = "ERR_BAD_QUALITY";
			break;
		case -26:
			errMsg = "ERR_MERGE_FAIL";
			break;
		case -28:
			errMsg = "ERR_MEMORY";
			break;
		case -29:
			errMsg = "ERR_INVALID_TMPL_NO";
			break;
		case -37:
			errMsg = "ERR_GEN_COUNT";
			break;
		case -38:
			errMsg = "ERR_INVALID_BUFFER_ID";
			break;
		case -40:
			errMsg = "ERR_FP_NOT_DETECTED";
			break;
		case -48:
			errMsg = "ERR_FP_SMALL_AREA";
			break;
		case -49:
			errMsg = "ERR_FP_WET_FINGER";
			break;
		case -50:
			errMsg = "ERR_FP_DRY_FINGER";
			break;
			
		default:
			errMsg = ""+ errorCode;
			break;
		}
		
		return errMsg;
	}
}
