/*
 * Drives a UHF RFID reader module over a serial UART line behind the IUHF interface. It converts
 * hex-string and int arguments into char arrays for DeviceAPI calls, and converts the replies back
 * into strings, booleans, ints or UHFTAGInfo objects. Most replies are char arrays with a status
 * in element 0, where 0 means success, and often a payload length in element 1 with the payload
 * from index 2. One instance comes from getInstance, and callers run init or init_R2000 before
 * other calls and free when done. Continuous inventory runs as startInventoryTag, then repeated
 * readTagFromBuffer calls, then stopInventory. Connection changes are stored in connectionStatus
 * and reported to an optional callback.
 */
package com.rscja.deviceapi;

import android.content.Context;
import android.util.Log;

import com.rscja.utility.HexUtils;
import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.deviceapi.interfaces.ConnectionStatus;
import com.rscja.deviceapi.interfaces.ConnectionStatusCallback;
import com.rscja.deviceapi.interfaces.IUHF;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * 特指<b>UART</b>接口的UHF模块
 */
public class RFIDWithUHFUART extends Device implements IUHF {
	private final static String TAG = HexUtils.TAG_PREFIX + "UHF";
	/**
	 * Lazily created by getInstance and then returned on every later call, so all callers share
	 * the same buffer, status and configuration.
	 */
	private static RFIDWithUHFUART single = null;
	/**
	 * Read once when the instance is built; when true it turns on the extra parameter logging in
	 * uhfBlockPermalock, uhfGBTagLock, setGen2 and getGen2.
	 */
	private boolean DEBUG = HexUtils.DEBUG;
	/**
	 * Reused receive buffer for readTagFromBuffer; that method zeroes it before each fetch. Its
	 * fixed size of 512 keeps the offset-based copies in range as long as the offsets the reply
	 * gives stay below 512.
	 */
	private char[] uhfdata = new char[512];
	/**
	 * Starts as DISCONNECTED and is changed only through setConnectStatus, which init, init_R2000
	 * and free call.
	 */
	private ConnectionStatus connectionStatus = ConnectionStatus.DISCONNECTED;
	/**
	 * Null until setStatusCallback is called; while null, status changes are only stored and not
	 * reported.
	 */
	private ConnectionStatusCallback<Object> btStatusCallback = null;
	/**
	 * Supplies the device name passed to UHFInit and UHFFree and the UART passed to the open
	 * calls; setUart overwrites both values, and the change takes effect at the next init.
	 */
	protected DeviceConfiguration config = DeviceConfiguration.builderUHFConfiguration();

	protected RFIDWithUHFUART() {
	}

	/**
	 * 单例模式. 获取操作UHF的对象，在不需要使用时，要调用free()接口free模块
	 * @return 返回操作UHF的对象
	 * @see #free()
	 */
	public static synchronized RFIDWithUHFUART getInstance() {
		// The first call builds the instance, and every call after that returns the same object.
		if (single == null) {
			synchronized (RFIDWithUHFUART.class) {
				if (single == null) {
					single = new RFIDWithUHFUART();
				}
			}
		}
		return single;
	}

	/**
	 * The callback runs before the field is updated, so a getConnectStatus call made inside the
	 * callback still returns the previous state.
	 */
	private void setConnectStatus(ConnectionStatus newStatus) {
		if (btStatusCallback != null) {
			btStatusCallback.getStatus(newStatus, "UHF UART");
		}
		connectionStatus = newStatus;
	}

	/** 
	 * @Title: readData 
	 * @Description: 读取数据
	 * @param accessPwd 密码，16进制字符串
	 * @param bank 要读的BANK
	 * @param ptr 起始位置
	 * @param cnt 读取的数据量
	 * @return 读取到的数据，失败时返回null
	 */
	@Override
	public String readData(String accessPwd, int bank, int ptr, int cnt) {
		// Rejects an empty or non-hex password, then uses the full form with filter bank 1,
		// pointer 0, count 0 and data "00". The full form treats this as reading with no tag
		// filter.
		if (HexUtils.isEmpty(accessPwd) || !HexUtils.isHexNumber(accessPwd))
			return null;

		return readData(accessPwd, 1, 0, 0, "00", bank, ptr, cnt);
	}

	/** 
	 * @Title: readData 
	 * @Description: 读取数据
	 * @param accessPwd 密码，16进制字符串
	 * @param filterBank 指定匹配目标所在的BANK
	 * @param filterPtr 从哪一位开始进行数据匹配 
	 * @param filterCnt 进行匹配的数据位长度 
	 * @param filterData 要匹配的数据，数据长度是（filterCnt/8+(filterCnt%8==0?0:1)） 
	 * @param dataBank 要读的BANK
	 * @param dataPtr 起始位置
	 * @param dataCnt 读取的数据量
	 * @return 读取到的数据，失败时返回null
	 */
	@Override
	public String readData(String accessPwd, int filterBank, int filterPtr, int filterCnt, String filterData, int dataBank, int dataPtr, int dataCnt) {
		// 入参检查
		if (HexUtils.isEmpty(accessPwd) || !HexUtils.isHexNumber(accessPwd))
			return null;

		// This check runs before the count test, so a null, empty or non-hex filterData makes the
		// read fail even when filterCnt is 0 and no filter is used.
		if (HexUtils.isEmpty(filterData) || !HexUtils.isHexNumber(filterData))
			return null;

		// A bit count is rounded up to whole bytes, and the hex text must hold at least two digits
		// per byte. For example, filterCnt 12 gives 12/8 + 1 = 2 bytes, so 4 digits are needed.
		// "A1 B" has 3 digits once spaces are removed, and 3/2 = 1 < 2, so the call is refused.
		if (filterCnt > 0) {
			if (HexUtils.isEmpty(filterData))
				return null;
			// 数据位向字节 进1位
			int len = filterCnt / 8 + (filterCnt % 8 == 0 ? 0 : 1);
			// 去空格判断input长度
			int inputLen = filterData.replace(" ", "").length();
			if (inputLen / 2 < len) {
				return null;
			}

		} else {
			// 非法值时，清0
			filterCnt = 0;
			// A zero or negative count becomes 0, and a single zero byte is sent, so the module
			// always receives a non-empty filter array.
			filterData = "00";
		}

		char[] accessPassword = HexUtils.hexStringToChars(accessPwd);
		char[] FilterData = HexUtils.hexStringToChars(filterData);

		// Bank numbers are narrowed to char for the call. The reply holds a status in element 0,
		// the payload length in element 1 and the data from index 2.
		char[] data = getDeviceAPI().UHFReadData_Ex2(accessPassword, (char) filterBank, filterPtr, filterCnt, FilterData, (char) dataBank, dataPtr, dataCnt);
		if (data[0] != 0) {
			Log.e(TAG, "readData() err :" + (int) data[0]);
			return null;
		}

		// Copies data[1] chars from index 2. For example, data[1] = 4 copies indices 2 to 5.
		char[] readdata = Arrays.copyOfRange(data, 2, data[1] + 2);

		return HexUtils.charsToHexString(readdata, readdata.length);
	}

	/** 
	 * @Title: blockWriteData 
	 * @Description: 块写数据
	 * @param accessPwd 密码，16进制字符串
	 * @param filterBank 指定匹配目标所在的BANK
	 * @param filterPtr 从哪一位开始进行数据匹配 
	 * @param filterCnt 进行匹配的数据位长度 
	 * @param filterData 要匹配的数据，数据长度是（filterCnt/8+(filterCnt%8==0?0:1)） 
	 * @param dataBank 要写的BANK
	 * @param dataPtr 起始位置
	 * @param dataCnt 写入的数据量
	 * @param writeData 要写入的数据（16进制字符串）
	 * @return
	 * boolean true 操作成功，false 操作失败 
	 */
	@Override
	public boolean blockWriteData(String accessPwd, int filterBank, int filterPtr, int filterCnt, String filterData, int dataBank, int dataPtr, int dataCnt,
	                              String writeData) {
		// 第1步，入参检查
		if (HexUtils.isEmpty(accessPwd) || !HexUtils.isHexNumber(accessPwd))
			return false;
		// Unlike readData, filterData is checked here only when filterCnt is positive, so a null
		// filter string is accepted when no filtering is requested.
		if (HexUtils.isEmpty(writeData) || !HexUtils.isHexNumber(writeData))
			return false;

		if (filterCnt > 0) {
			if (HexUtils.isEmpty(filterData))
				return false;
			// 数据位向字节 进1位
			int len = filterCnt / 8 + (filterCnt % 8 == 0 ? 0 : 1);
			// 去空格判断input长度
			int inputLen = filterData.replace(" ", "").length();
			if (inputLen / 2 < len) {
				return false;
			}

		} else {
			// 非法值时，清0
			filterCnt = 0;
			filterData = "00";
		}

		char[] accessPassword = HexUtils.hexStringToChars(accessPwd);
		char[] FilterData = HexUtils.hexStringToChars(filterData);
		char[] woriteData = HexUtils.hexStringToChars(writeData);

		// Only a return code of 0 counts as success; other codes are not logged here.
		int result = getDeviceAPI().UHFBlockWriteData(accessPassword, (char) filterBank, filterPtr, filterCnt, FilterData, (char) dataBank, dataPtr, dataCnt, woriteData);

		if (result == 0)
			return true;
		else
			return false;

	}

	/**
	 * @Title: eraseData
	 * @Description: 擦除数据
	 * @param accessPwd 密码，16进制字符串
	 * @param dataBank 要擦除的BANK
	 * @param dataPtr 起始位置
	 * @param dataCnt 擦除的数据量
	 * @return boolean true 操作成功，false 操作失败
	 */
	@Override
	public boolean eraseData(String accessPwd, int dataBank, int dataPtr, int dataCnt) {
		// Uses the full form with filter bank 1, pointer 0, count 0 and data "00", which means no
		// tag filter.
		return eraseData(accessPwd, 1, 0, 0, "00", dataBank, dataPtr, dataCnt);
	}

	/**
	 * @Title: eraseData
	 * @Description: 擦除数据
	 * @param accessPwd 密码，16进制字符串
	 * @param filterBank 指定匹配目标所在的BANK
	 * @param filterPtr 从哪一位开始进行数据匹配
	 * @param filterCnt 进行匹配的数据位长度
	 * @param filterData 要匹配的数据，数据长度是（filterCnt/8+(filterCnt%8==0?0:1)）
	 * @param dataBank 要擦除的BANK
	 * @param dataPtr 起始位置
	 * @param dataCnt 擦除的数据量
	 * @return boolean true 操作成功，false 操作失败
	 */
	@Override
	public boolean eraseData(String accessPwd, int filterBank, int filterPtr, int filterCnt, String filterData, int dataBank, int dataPtr, int dataCnt) {
		// 入参检查
		if (HexUtils.isEmpty(accessPwd) || !HexUtils.isHexNumber(accessPwd))
			return false;
		// As in readData, the filter string must be non-empty hex even when filterCnt is 0 and it
		// is then replaced by "00".
		if (HexUtils.isEmpty(filterData) || !HexUtils.isHexNumber(filterData))
			return false;

		if (filterCnt > 0) {
			if (HexUtils.isEmpty(filterData))
				return false;
			// 数据位向字节 进1位
			int len = filterCnt / 8 + (filterCnt % 8 == 0 ? 0 : 1);
			// 去空格判断input长度
			int inputLen = filterData.replace(" ", "").length();
			if (inputLen / 2 < len) {
				return false;
			}

		} else {
			// 非法值时，清0
			filterCnt = 0;
			filterData = "00";
		}

		char[] accessPassword = HexUtils.hexStringToChars(accessPwd);
		char[] FilterData = HexUtils.hexStringToChars(filterData);

		// Here the filter count is passed as a char, while the read and write paths pass it as an
		// int.
		int result = getDeviceAPI().UHFEraseDataEx(accessPassword, (char) filterBank, filterPtr, (char) filterCnt, FilterData, (char) dataBank, dataPtr, dataCnt);
		if (result == 0) {
			return true;
		}
		// A non-zero code is logged before returning false, which lets callers match failures in
		// the log.
		Log.e(TAG, "eraseData() err :" + result);
		return false;
	}

	/** 
	 * @Title: writeData 
	 * @Description: 向Bank的特定ptr开始处写入数据write 
	 * @param accessPwd 密码，16进制字符串
	 * @param dataBank  要写的BANK
	 * @param dataPtr  起始位置
	 * @param dataCnt  写入的数据量
	 * @param writeData 要写入的数据（16进制字符串）
	 * @return
	 * boolean true:写入成功;false:写入失败
	 */
	@Override
	public boolean writeData(String accessPwd, int dataBank, int dataPtr, int dataCnt, String writeData) {
		// Checks only for emptiness here; the hex checks happen in the full form.
		if (HexUtils.isEmpty(accessPwd) || HexUtils.isEmpty(writeData))
			return false;
		// Calls the full form with filter pointer 0x20 instead of 0. The count of 0 still makes
		// the full form send an empty filter with "00".
		return writeData(accessPwd, 1, 0x20, 0, "00", dataBank, dataPtr, dataCnt, writeData);
	}

	/** 
	 * @Title: writeData 
	 * @Description: 向Bank的特定ptr开始处写入数据write
	 * @param accessPwd 密码，16进制字符串
	 * @param filterBank 指定匹配目标所在的BANK
	 * @param filterPtr 从哪一位开始进行数据匹配 
	 * @param filterCnt 进行匹配的数据位长度  
	 * @param filterData 要匹配的数据，数据长度是（filterCnt/8+(filterCnt%8==0?0:1)） 
	 * @param dataBank  要写的BANK
	 * @param dataPtr  起始位置
	 * @param dataCnt  写入的数据量
	 * @param writeData 要写入的数据（16进制字符串）
	 * @return
	 * boolean true:写入成功;false:写入失败
	 */
	@Override
	public boolean writeData(String accessPwd, int filterBank, int filterPtr, int filterCnt, String filterData, int dataBank, int dataPtr, int dataCnt, String writeData) {

		// 第1步，入参检查
		if (HexUtils.isEmpty(accessPwd) || !HexUtils.isHexNumber(accessPwd))
			return false;
		if (HexUtils.isEmpty(writeData) || !HexUtils.isHexNumber(writeData))
			return false;

		if (filterCnt > 0) {
			if (HexUtils.isEmpty(filterData))
				return false;
			// 数据位向字节 进1位
			int len = filterCnt / 8 + (filterCnt % 8 == 0 ? 0 : 1);
			// 去空格判断input长度
			int inputLen = filterData.replace(" ", "").length();
			if (inputLen / 2 < len) {
				return false;
			}

		} else {
			// 非法值时，清0
			filterCnt = 0;
			filterData = "00";
		}

		char[] password = HexUtils.hexStringToChars(accessPwd);
		char[] FilterData = HexUtils.hexStringToChars(filterData);
		char[] woriteData = HexUtils.hexStringToChars(writeData);

		// dataCnt is narrowed to char for this call, unlike blockWriteData, which passes it as an
		// int.
		int ret = getDeviceAPI().UHFWriteData_Ex2(password, (char) filterBank, filterPtr, filterCnt, FilterData, (char) dataBank, dataPtr, (char) dataCnt, woriteData);

		if (ret == 0) {
			return true;
		} else {
			return false;
		}

	}

	/** 
	 * @Title: lockMem 
	 * @Description: 锁内存
	 * @param accessPwd 密码，16进制字符串
	 * @param LockData  锁数据
	 * @return
	 * boolean true 操作成功，false 操作失败 
	 */
	@Override
	public synchronized boolean lockMem(String accessPwd, String LockData) {
		char[] password = HexUtils.hexStringToChars(accessPwd);
		char[] lockData = HexUtils.hexStringToChars(LockData);

		// Passes filter count 0 with an empty filter string. The full form sends "00" as the
		// filter data because the count is not positive.
		boolean ret = lockMem(accessPwd, 1, 0, 0, "", LockData);
		if (ret) {
			return true;
		} else {
			// The log entry contains only the boolean false, not the module's error code.
			Log.e(TAG, "lockMem() err :" + ret);
			return false;
		}

	}

	/** 
	 * @Title: lockMem 
	 * @Description: 锁内存
	 * @param accessPwd 密码 
	 * @param filterBank 指定匹配目标所在的BANK
	 * @param filterPtr 从哪一位开始进行数据匹配 
	 * @param filterCnt 进行匹配的数据位长度 
	 * @param filterData 要匹配的数据，数据长度是（filterCnt/8+(filterCnt%8==0?0:1)） 
	 * @param lockData 锁数据
	 * @return
	 * boolean true:成功  false:失败
	 */
	@Override
	public boolean lockMem(String accessPwd, int filterBank, int filterPtr, int filterCnt, String filterData, String lockData) {

		char[] accessPassword;
		char[] uLockData;
		char[] uFilterData;

		// 入参检查
		if (HexUtils.isEmpty(accessPwd))
			return false;

		// Only emptiness is checked for both strings here; non-hex text still reaches
		// hexStringToChars.
		if (HexUtils.isEmpty(lockData))
			return false;

		if (filterCnt > 0) {
			if (HexUtils.isEmpty(filterData))
				return false;

			// 数据位向字节 进1位
			int len = filterCnt / 8 + (filterCnt % 8 == 0 ? 0 : 1);
			// 去空格判断input长度
			int inputLen = filterData.replace(" ", "").length();
			if (inputLen / 2 < len) {
				return false;
			}

		} else {
			filterData = "00";
		}

		accessPassword = HexUtils.hexStringToChars(accessPwd);
		uFilterData = HexUtils.hexStringToChars(filterData);
		uLockData = HexUtils.hexStringToChars(lockData);

		// Calls DeviceAPI.getInstance() directly instead of getDeviceAPI(), so a subclass that
		// overrides getDeviceAPI does not change this call.
		int result = DeviceAPI.getInstance().UHFLockMemEx(accessPassword, (char) filterBank, filterPtr, filterCnt, uFilterData, uLockData);

		if (result == 0) {
			return true;
		}

		return false;

	}

	/** 
	 * @Title: killTag 
	 * @Description: 灭标签
	 * @param accessPwd 灭标签密码，16进制字符串
	 * @return
	 * boolean true:成功  false:失败
	 */
	@Override
	public synchronized boolean killTag(String accessPwd) {
		// 入参数检查
		if (HexUtils.isEmpty(accessPwd))
			return false;

		char[] killPassword = HexUtils.hexStringToChars(accessPwd);

		// The reply's first element is the status; any non-zero value is logged and returns false.
		char[] data = getDeviceAPI().UHFKillTagSingle(killPassword);

		if (data[0] != 0) {
			Log.e(TAG, "killTag() err :" + (int) data[0]);
			return false;
		}

		return true;
	}

	/**
	 * 杀死标签
	 * @param accessPwd 灭标签访问密码
	 * @param filterBank 数据过滤匹配区
	 * @param filterPtr 标签起始位置
	 * @param filterCnt 数据过滤长度
	 * @param filterData 数据过滤具体内容
	 * @return 灭标签结果
	 */
	@Override
	public boolean killTag(String accessPwd, int filterBank, int filterPtr, int filterCnt, String filterData) {
		// 入参数检查
		if (HexUtils.isEmpty(accessPwd))
			return false;

		if (filterCnt > 0) {
			if (HexUtils.isEmpty(filterData))
				return false;
			// 数据位向字节 进1位
			int len = filterCnt / 8 + (filterCnt % 8 == 0 ? 0 : 1);
			// 去空格判断input长度
			int inputLen = filterData.replace(" ", "").length();
			if (inputLen / 2 < len) {
				return false;
			}

		} else {
			// 非法值时，清0
			filterData = "00";
		}

		char[] killPassword = HexUtils.hexStringToChars(accessPwd);
		char[] uFilterData = HexUtils.hexStringToChars(filterData);

		// Like lockMem, this calls DeviceAPI.getInstance() directly, and the filter count is
		// narrowed to char.
		int data = DeviceAPI.getInstance().UHFKillTagEx(killPassword, (char) filterBank, filterPtr, (char) filterCnt, uFilterData);

		if (data == 0) {
			return true;
		} else {
			return false;
		}

	}

	/** 
	 * @Title: inventorySingleTag 
	 * @Description: 盘存单个标签
	 * @return 盘存到的标签，失败时返回null
	 */
	@Override
	public synchronized UHFTAGInfo inventorySingleTag() {
		UHFTAGInfo struUII = null;
		char epc_len;

		int sPc, ePc;
		int sEpc, eEpc;

		int sTid, eTid;
		int sRssi = 0, eRssi = 0;
		int sAnt = 0, eAnt = 0;
		char[] Ant, Rssi, PC, EPC;
		String et = "";

		// The reply holds a status, an unused element, data[2] as the length of the PC+EPC block,
		// the PC and EPC, a TID+USER length, that block, 2 RSSI chars and 2 antenna chars.
		char[] data = getDeviceAPI().UHFInventorySingleEPCTIDUSER();
		if (data == null || data[0] != 0)
			return null;
		Log.i(TAG, "data =" + HexUtils.charsToHexString(data, data.length));

		struUII = new UHFTAGInfo();

		// The PC takes two chars from index 3, and the EPC runs from 5 to 3 + epc_len. For
		// example, epc_len 14 gives a PC at 3 to 4 and an EPC at 5 to 16. The TID+USER length is
		// then at 17.
		sPc = 3;
		ePc = sPc + 2;
		epc_len = data[2];
		sEpc = ePc;
		eEpc = sPc + epc_len;

		// EPC之后是TID+USER数据的长度
		sTid = eEpc + 1;
		// Continuing the example, data[17] = 12 gives a TID block at 18 to 29, RSSI at 30 to 31
		// and antenna at 32 to 33.
		eTid = sTid + data[eEpc];

		// A block of more than 4 chars is taken as TID data: the first 12 chars become the TID and
		// anything after them becomes USER data. A shorter block is ignored.
		if (eTid - sTid > 4) {
			char[] tiddata = Arrays.copyOfRange(data, sTid, eTid);

			if (tiddata.length > 12) {
				char[] user = Arrays.copyOfRange(tiddata, 12, tiddata.length);
				struUII.setUser(HexUtils.charsToHexString(user, user.length));
			}
			struUII.setTid(HexUtils.charsToHexString(tiddata, 12));
			sRssi = eTid;
			eRssi = sRssi + 2;
			// RSSI and antenna are kept only if the reply is long enough to contain them;
			// otherwise their bounds are set to 0. Zero bounds produce empty copies, and the later
			// steps skip the antenna and show "N/A" for RSSI.
			if (data.length >= eRssi) {
				sAnt = eRssi;
				eAnt = sAnt + 2;
				if (data.length < eAnt) {
					sAnt = 0;
					eAnt = 0;
				}
			} else {
				sRssi = 0;
				eRssi = 0;
			}
		} else {
			struUII.setTid("");
			if (data.length >= 2) {
				// With no TID, the RSSI starts right after the TID+USER length element.
				sRssi = sTid;
				eRssi = sRssi + 2;
				sAnt = eRssi;
				eAnt = sAnt + 2;
				if (data.length < eAnt) {
					sAnt = 0;
					eAnt = 0;
				}
			}
		}

		Ant = Arrays.copyOfRange(data, sAnt, eAnt);

		if (eRssi > 0) {
			Rssi = Arrays.copyOfRange(data, sRssi, eRssi);
			et = HexUtils.charsToHexString(Rssi, Rssi.length);
		}

		PC = Arrays.copyOfRange(data, sPc, ePc);
		EPC = Arrays.copyOfRange(data, sEpc, eEpc);

		if (eAnt > 0) {
			// The antenna number is stored little-endian, with the first char as the low byte. For
			// example, chars 0x01, 0x00 give "1".
			String antstr = String.valueOf((Ant[0] & 0xff) | ((Ant[1] & 0xff) << 8));
			antstr = new StringBuilder(antstr).toString();
			struUII.setAnt(antstr);
		}

		String pcStr = HexUtils.charsToHexString(PC, PC.length);
		String et2 = HexUtils.charsToHexString(EPC, EPC.length);
		String RssiMSB = et;
		// The two RSSI chars are read as one hex number, subtracted from 65535 and divided by 10.
		// For example, "FD44" is 64836, so 65535 - 64836 = 699, which gives 69.9 and then
		// "-69.90". An empty RSSI gives 0.
		int RdcWd = RssiMSB.isEmpty() ? 0 : 65535 - Integer.parseInt(RssiMSB, 16);
		float rssi = (float) RdcWd / 10f;
		// Only values strictly between 0 and 200 are shown as a negative dBm-style string; 0 and
		// everything else becomes "N/A".
		if (rssi < 200 && rssi > 0) {
			DecimalFormat df = new DecimalFormat("##0.00");
			et = "-" + df.format(rssi);
		} else
			et = "N/A";
		struUII.setRssi(et);
		struUII.setPc(pcStr);
		struUII.setEPC(et2);

		return struUII;

	}

	/** 
	 * @Title: startInventoryTag 
	 * @Description: 开始盘存标签（连续）
	 * @return
	 * boolean true 成功，false 失败
	 */
	@Override
	public synchronized boolean startInventoryTag() {

		// Starts with trig 0, start Q 0 and max Q 6.
		return startInventoryTag(0, 0, 6);

	}

	/**
	 * 开始盘存标签（连续）
	 * @param trig
	 * @param startQ
	 * @param maxQ
	 * @return
	 */
	public synchronized boolean startInventoryTag(int trig, int startQ, int maxQ) {
		// Each parameter is narrowed to char. This only starts the inventory; tags are then
		// collected with readTagFromBuffer until stopInventory is called.
		int result = getDeviceAPI().UHFInventory_EX_cnt((char) trig, (char) startQ, (char) maxQ);
		if (result == 0) {
			return true;
		} else {
			Log.e(TAG, "startInventory() err :" + result);
			return false;
		}
	}

	/** 
	 * @Title: readTagFromBuffer 
	 * @Description: 从缓冲区读取标签
	 * @return 读取到的标签，失败时返回null
	 */
	@Override
	public synchronized UHFTAGInfo readTagFromBuffer() {
		UHFTAGInfo struUII = null;
		char epc_len;

		int sPc, ePc;
		int sEpc, eEpc;

		int sTid, eTid;

		String antStr = "";
		String rssiStr = "";
		String pcStr = "";
		String epcStr = "";

		int sRssi, eRssi;
		int sAnt, eAnt;
		char[] Ant, Rssi, PC, EPC;

		// Clears the shared buffer so that chars left from an earlier, longer reply are not read
		// as part of this one.
		for (int i = 0; i < uhfdata.length; i++) {
			uhfdata[i] = 0;
		}
		// A fetch result of -1 or a non-zero status returns null. Otherwise the buffer is parsed
		// with the same layout as inventorySingleTag.
		if (getDeviceAPI().UHFGetReceived_EX2(uhfdata) != -1 && uhfdata[0] == 0) {
			struUII = new UHFTAGInfo();
			sPc = 3;
			ePc = sPc + 2;
			epc_len = uhfdata[2];
			sEpc = ePc;
			eEpc = sPc + epc_len;

			// EPC之后是TID+USER数据的长度
			sTid = eEpc + 1;
			eTid = sTid + uhfdata[eEpc];

			if (eTid - sTid > 4) {
				char[] tiddata = Arrays.copyOfRange(uhfdata, sTid, eTid);

				if (tiddata.length > 12) {
					char[] user = Arrays.copyOfRange(tiddata, 12, tiddata.length);
					struUII.setUser(HexUtils.charsToHexString(user, user.length));
				}
				struUII.setTid(HexUtils.charsToHexString(tiddata, 12));
				sRssi = eTid;
				eRssi = sRssi + 2;
			} else {
				struUII.setTid("");
				sRssi = sTid;
				eRssi = sRssi + 2;
			}
			// Unlike inventorySingleTag, RSSI and antenna are always taken from the two pairs
			// after the TID data, without a length check. The zeroed 512-char buffer keeps these
			// copies in bounds.
			sAnt = eRssi;
			eAnt = sAnt + 2;

			Ant = Arrays.copyOfRange(uhfdata, sAnt, eAnt);
			Rssi = Arrays.copyOfRange(uhfdata, sRssi, eRssi);
			PC = Arrays.copyOfRange(uhfdata, sPc, ePc);
			EPC = Arrays.copyOfRange(uhfdata, sEpc, eEpc);

			antStr = String.valueOf((Ant[0] & 0xff) | ((Ant[1] & 0xff) << 8));
			antStr = new StringBuilder(antStr).toString();

			String RssiMSB = HexUtils.charsToHexString(Rssi, Rssi.length);
			pcStr = HexUtils.charsToHexString(PC, PC.length);
			epcStr = HexUtils.charsToHexString(EPC, EPC.length);
			// The RSSI hex is always parsed here. Zeroed RSSI chars give 65535, which becomes
			// 6553.5 and then "N/A" under the range test below.
			int RdcWd = 65535 - Integer.parseInt(RssiMSB, 16);
			float rssi = (float) RdcWd / 10f;
			if (rssi < 200 && rssi > 0) {
				DecimalFormat df = new DecimalFormat("##0.00");
				rssiStr = "-" + df.format(rssi);
			} else
				rssiStr = "N/A";

			struUII.setAnt(antStr);

			struUII.setRssi(rssiStr);
			struUII.setPc(pcStr);
			struUII.setEPC(epcStr);

			return struUII;
		} else {
			return null;
		}
	}

	/** 
	 * @Title: stopInventory 
	 * @Description: 停止盘存
	 * @return
	 */
	@Override
	public synchronized boolean stopInventory() {
		// Ends the continuous inventory started by startInventoryTag; any non-zero code is logged.
		int result = getDeviceAPI().UHFStopGet();
		if (result == 0) {
			return true;
		} else {
			Log.e(TAG, "stopInventory() err :" + result);
			return false;
		}
	}

	/** 
	 * @Title: setFrequencyMode 
	 * @Description:设置频点
	 * @param band 频段参数值
	 * @return
	 */
	@Override
	public synchronized boolean setFrequencyMode(int band) {
		// 频段参数值转换为模块使用的索引
		int b = -1;
		// Converts the caller's band value into the module's index, for example band 4 becomes
		// index 2 and band 8 becomes index 4. Index 3 is not produced. An unlisted band leaves b
		// at -1, which the char cast sends as 0xFFFF, and the module's return code decides the
		// result.
		switch (band) {
			case 2:
				b = 0;
				break;
			case 1:
				b = 1;
				break;
			case 4:
				b = 2;
				break;
			case 8:
				b = 4;
				break;
			case 22:
				b = 5;
				break;
			case 50:
				b = 6;
				break;
			case 128:
				b = 7;
				break;
			case 51:
				b = 8;
				break;
			case 52:
				b = 9;
				break;
			default:
				break;
		}

		int result = getDeviceAPI().UHFSetFrequency_EX((char) b);
		if (result == 0) {
			return true;
		} else {
			Log.e(TAG, "setFrequencyMode() err :" + result);
			return false;
		}

	}

	/** 
	 * @Title: getFrequencyMode 
	 * @Description: 得到频点
	 * @return
	 * 频段参数值，失败时返回-1
	 * 该接口不检查RFID模块是否初始化，故调用此接口前，请先调用init函数
	 */
	@Override
	public synchronized int getFrequencyMode() {
		int band = -1;
		int band2 = -1;
		char[] data = getDeviceAPI().UHFGetFrequency_Ex();
		// Reverses the mapping in setFrequencyMode. A successful reply whose index is not listed,
		// including 3, still returns -1.
		if (data != null && data[0] == 0) {

			// 模块返回的索引转换为频段参数值
			switch (data[1]) {
				case 0:
					band2 = 2;
					break;
				case 1:
					band2 = 1;
					break;
				case 2:
					band2 = 4;
					break;
				case 4:
					band2 = 8;
					break;
				case 5:
					band2 = 22;
					break;
				case 6:
					band2 = 50;
					break;
				case 7:
					band2 = 128;
					break;
				case 8:
					band2 = 51;
					break;
				case 9:
					band2 = 52;
					break;
				default:
					break;
			}

		} else {
			Log.e(TAG, "getFrequencyMode() err :" + (data == null ? -1 : (int) data[0]));
			return -1;
		}
		band = band2;

		return band;
	}

	/** 
	 * @Title: setPower 
	 * @Description: 设置功率
	 * @param power 功率
	 * @return
	 */
	@Override
	public synchronized boolean setPower(int power) {
		// The power value is narrowed to char with no range check here; the module's return code
		// decides success.
		int result = getDeviceAPI().UHFSetPower((char) power);

		if (result == 0) {
			return true;
		} else {
			Log.e(TAG, "setPower() err :" + result);
			return false;
		}

	}

	/** 
	 * @Title: getPower 
	 * @Description: 得到功率
	 * @return
	 * 该接口不检查RFID模块是否初始化，故调用此接口前，请先调用init函数
	 */
	@Override
	public synchronized int getPower() {
		char[] data = getDeviceAPI().UHFGetPower();
		if (data == null || data[0] != 0) {
			Log.e(TAG, "getPower() err :" + (data == null ? -1 : (int) data[0]));
			return -1;
		}

		// Returns the char in element 1 as an int; -1 means failure.
		return data[1];
	}

	/** 
	 * @Title: init 
	 * @Description: 初始化 模块
	 * @return
	 */
	public synchronized boolean init() {
		// Reports CONNECTING before any module work starts. Every failure path below ends by
		// reporting DISCONNECTED.
		setConnectStatus(ConnectionStatus.CONNECTING);

		int intSetuhf = getDeviceAPI().UHFInit(config.getDeviceName());
		if (intSetuhf > -1) {
			// 模块初始化成功
			int intOpenUhfApi = getDeviceAPI().UHFOpenAndConnect_Ex(config.getUart());
			Log.i(TAG, "init() Uart = " + config.getUart());
			if (intOpenUhfApi > -1) {
				setPowerOn(true);
				setConnectStatus(ConnectionStatus.CONNECTED);
				return true;
			} else {
				Log.e(TAG, "init() err UHFOpenAndConnect result:" + intOpenUhfApi);
				// For the four listed device names only, the port is closed and opened again with
				// the plain call. setUart sets the name to "unknown", which skips this retry.
				if (config.getDeviceName().equals(DeviceConfiguration.C4000_6577) || config.getDeviceName().equals(DeviceConfiguration.C4000_6582) || config.getDeviceName().equals(DeviceConfiguration.C4050_6582) || config.getDeviceName().equals(DeviceConfiguration.C4050_8909)) {
					getDeviceAPI().UHFCloseAndDisconnect();
					intOpenUhfApi = getDeviceAPI().UHFOpenAndConnect(config.getUart());
					if (intOpenUhfApi > -1) {
						setPowerOn(true);
						setConnectStatus(ConnectionStatus.CONNECTED);
						return true;
					}
				}
			}
		} else {
			// 模块初始化失败
			Log.e(TAG, "init() err UHFInit result:" + intSetuhf);
		}
		setConnectStatus(ConnectionStatus.DISCONNECTED);
		return false;

	}

	/** 
	 * @Title: getVersion 
	 * @Description: 得到版本号
	 * @return
	 */
	@Override
	public synchronized String getVersion() {
		String version = null;

		// Returns null until a successful init has marked the power as on.
		if (!isPowerOn())
			return null;

		char[] data = getDeviceAPI().UHFGetHwType();
		if (data != null && data[0] == 0) {
			// The payload chars from index 2, data[1] of them, become the version text one char
			// per character.
			char[] version0 = Arrays.copyOfRange(data, 2, data[1] + 2);
			version = new String(version0);
		} else {
			version = null;
			Log.e(TAG, "getHardwareType() err:" + data[0]);
		}
		return version;

	}

	/** 
	 * @Title: setProtocol 
	 * @Description: 设置协议
	 * @param pro 协议
	 * @return
	 */
	@Override
	public synchronized boolean setProtocol(int pro) {
		int result = getDeviceAPI().UHFSetProtocolType(pro);
		if (result == 0) {
			return true;
		} else {
			Log.e(TAG, "setProtocol() err :" + result);
			return false;
		}
	}

	/** 
	 * @Title: getProtocol 
	 * @Description: 得到协议
	 * @return
	 * 该接口不检查RFID模块是否初始化，故调用此接口前，请先调用init函数
	 */
	@Override
	public synchronized int getProtocol() {
		char[] data = getDeviceAPI().UHFGetProtocolType();
		if (data[0] == 0) {
			// The protocol value is read from index 2, not index 1 as in getPower or getCW.
			return data[2];
		} else {
			return -1;
		}
	}

	/** 
	 * @Title: init 
	 * @Description: 按R2000模块方式初始化
	 * @param arg0
	 * @return
	 */
	@Override
	public synchronized boolean init(Context arg0) {
		// The Context is not used; this simply runs init_R2000.
		return init_R2000();
	}

	/**
	 * R2000模块初始化
	 * @return
	 */
	public synchronized boolean init_R2000() {
		// Follows the same steps as init, but the first open uses UHFOpenAndConnect, and the retry
		// for the listed device names repeats that same call.
		setConnectStatus(ConnectionStatus.CONNECTING);

		int intSetuhf = getDeviceAPI().UHFInit(config.getDeviceName());
		if (intSetuhf > -1) {
			// 模块初始化成功
			int intOpenUhfApi = getDeviceAPI().UHFOpenAndConnect(config.getUart());
			Log.i(TAG, "init() Uart = " + config.getUart());
			if (intOpenUhfApi > -1) {
				setPowerOn(true);
				setConnectStatus(ConnectionStatus.CONNECTED);
				return true;
			} else {
				Log.e(TAG, "init() err UHFOpenAndConnect result:" + intOpenUhfApi);
				if (config.getDeviceName().equals(DeviceConfiguration.C4000_6577) || config.getDeviceName().equals(DeviceConfiguration.C4000_6582) || config.getDeviceName().equals(DeviceConfiguration.C4050_6582) || config.getDeviceName().equals(DeviceConfiguration.C4050_8909)) {
					getDeviceAPI().UHFCloseAndDisconnect();
					intOpenUhfApi = getDeviceAPI().UHFOpenAndConnect(config.getUart());
					if (intOpenUhfApi > -1) {
						setPowerOn(true);
						setConnectStatus(ConnectionStatus.CONNECTED);
						return true;
					}
				}
			}
		} else {
			// 模块初始化失败
			Log.e(TAG, "init() err UHFInit result:" + intSetuhf);
		}
		setConnectStatus(ConnectionStatus.DISCONNECTED);
		return false;
	}

	/** 
	 * @Title: free 
	 * @Description: 释放模块
	 * @return
	 */
	@Override
	public synchronized boolean free() {
		// The port is closed before the module is freed. The close result is not checked.
		getDeviceAPI().UHFCloseAndDisconnect();
		int unInitResult = getDeviceAPI().UHFFree(config.getDeviceName());

		if (unInitResult == 0) {
			// 卸载模块成功
			setPowerOn(false);
			// The power flag is cleared only when UHFFree returns 0, but the status becomes
			// DISCONNECTED on both paths.
			setConnectStatus(ConnectionStatus.DISCONNECTED);
			return true;
		} else {
			Log.e(TAG, "free() err UHFFree result:" + unInitResult);
			setConnectStatus(ConnectionStatus.DISCONNECTED);
			return false;
		}
	}

	/** 
	 * @Title: setEPCMode 
	 * @Description: 设置只返回EPC
	 * @return
	 */
	@Override
	public synchronized boolean setEPCMode() {
		// Mode 0 gives EPC only, 1 gives EPC+TID and 2 gives EPC+TID+USER. The address and length
		// are used only by setEPCAndTIDUserMode.
		int result = getDeviceAPI().UHFSetEPCUserMode((char) 0, 0, 0, 0);
		if (result == 0) {
			return true;
		} else {
			Log.e(TAG, "setEPCUSERMode() err :" + result);
			return false;
		}
	}

	/** 
	 * @Title: setEPCAndTIDMode 
	 * @Description:设置返回EPC和TID
	 * @return
	 */
	@Override
	public synchronized boolean setEPCAndTIDMode() {
		int result = getDeviceAPI().UHFSetEPCUserMode((char) 1, 0, 0, 0);
		if (result == 0) {
			return true;
		} else {
			Log.e(TAG, "setEPCAndTIDMode() err :" + result);
			return false;
		}
	}

	/** 
	 * @Title: setEPCAndTIDUserMode 
	 * @Description: 设置返回EPC和 TID+用户自定义的数据
	 * @param startAddr 用户自定义的数据起始地址
	 * @param length 用户自定义的数据长度
	 * @return
	 */
	@Override
	public synchronized boolean setEPCAndTIDUserMode(int startAddr, int length) {

		// startAddr and length pick the USER data range added after the TID in inventory replies,
		// which the parsers split off after the first 12 TID chars.
		int result = getDeviceAPI().UHFSetEPCUserMode((char) 2, startAddr, length, 0);
		if (result == 0) {
			return true;
		} else {
			Log.e(TAG, "setEPCAndTIDUserMode() err :" + result);
			return false;
		}
	}

	/** 
	 * @Title: getEPCAndTIDUserMode 
	 * @Description: 得到EPC和TID+用户自定义的数据模式，此模块不支持，始终返回null
	 * @return null
	 */
	@Override
	public byte[] getEPCAndTIDUserMode() {

		return null;
	}

	/** 
	 * @Title: setFastID 
	 * @Description: 设置FastID
	 * @param bln_
	 * @return
	 */
	@Override
	public synchronized boolean setFastID(boolean bln_) {
		boolean ret = false;
		// true is sent as 1 and false as 0.
		int result = getDeviceAPI().UHFSetFastID((char) (bln_ == true ? 1 : 0));
		if (result == 0) {
			ret = true;
		} else {
			Log.e(TAG, "setFastID() err :" + result);
		}
		return ret;
	}

	/** 
	 * @Title: setQTPara 
	 * @Description: 设置QT参数
	 * 
	 * @return
	 */
	@Override
	public synchronized boolean setQTPara(boolean isQT) {
		boolean ret = false;
		int result = getDeviceAPI().SetQTPara((char) (isQT == true ? 1 : 0));
		if (result == 0) {
			ret = true;
		} else {
			Log.e(TAG, "setQTPara() err :" + result);
		}
		return ret;
	}

	/** 
	 * @Title: getQTPara 
	 * @Description: 获取QT参数
	 * @return int[2]，成功时第一个元素为1，第二个元素为参数值
	 */
	@Override
	public synchronized int[] getQTPara() {
		char[] data = getDeviceAPI().GetQTPara();
		// On failure the array stays {0, 0}, so element 0 tells success (1) from failure (0).
		int[] result = new int[2];
		if (data == null || data[0] != 0) {
			Log.e(TAG, "getQTPara() err :" + (data == null ? -1 : (int) data[0]));
			return result;
		}

		result[0] = 1;
		result[1] = data[1];
		return result;
	}

	/** 
	 * @Title: setFilter 
	 * @Description: 设置过虑标签
	 * @param filterBank
	 * @param filterPtr
	 * @param filterCnt
	 * @param filterData
	 * @return
	 * boolean true:成功false:失败
	 * 该接口不检查RFID模块是否初始化，故调用此接口前，请先调用init函数
	 */
	@Override
	public boolean setFilter(int filterBank, int filterPtr, int filterCnt, String filterData) {
		// Negative counts or pointers are refused before any module call.
		if (filterCnt < 0 || filterPtr < 0)
			return false;

		if (filterCnt > 0) {
			if (HexUtils.isEmpty(filterData))
				return false;
			// 数据位向字节 进1位
			int len = filterCnt / 8 + (filterCnt % 8 == 0 ? 0 : 1);
			// 去空格判断input长度
			int inputLen = filterData.replace(" ", "").length();
			if (inputLen / 2 < len) {
				return false;
			}

		} else {
			// With a count of 0, a single zero byte is sent together with the count 0.
			filterData = "00";
		}
		char[] uFilterData = HexUtils.hexStringToChars(filterData);

		// The first argument is always 0 here.
		int result = getDeviceAPI().UHFSetFilter_Ex((char) 0, (char) filterBank, filterPtr, filterCnt, uFilterData);
		if (result == 0) {
			return true;
		} else {
			Log.e(TAG, "setFilter() err :" + result);
			return false;
		}

	}

	/**
	 * @Title: setFreHop
	 * @Description: 设置跳频频点
	 * @param freHop 频点
	 * @return
	 */
	@Override
	public synchronized boolean setFreHop(float freHop) {
		// The frequency is sent as an integer scaled by 1000. For example, 915.25f becomes 915250.
		// The float-to-int cast drops any fraction left after scaling.
		int result = getDeviceAPI().R2000_FreHopSet((int) (freHop * 1000.0F));
		if (result == 0) {
			return true;
		} else {
			Log.e(TAG, "setFreHop() err :" + result);
			return false;
		}
	}

	/** 
	 * @Title: setCW 
	 * @Description: 设置CW
	 * @param p CW模式
	 * @return
	 * 该接口不检查RFID模块是否初始化，故调用此接口前，请先调用init函数
	 */
	@Override
	public boolean setCW(int p) {

		// p is narrowed to char, and only a return of 0 counts as success.
		int Result = getDeviceAPI().UHFSetCW((char) p);

		return (Result == 0);

	}

	/** 
	 * @Title: getCW 
	 * @Description: 返回CW，失败时返回-1
	 * 该接口不检查RFID模块是否初始化，故调用此接口前，请先调用init函数
	 */
	@Override
	public synchronized int getCW() {
		char[] data = getDeviceAPI().UHFGetCW();
		// Returns element 1 on success and -1 otherwise.
		if (data[0] == 0)
			return data[1];
		else
			return -1;
	}

	/** 
	 * @Title: uhfBlockPermalock 
	 * @Description: 块永久锁定，readLock为0时将读到的锁状态写回uMaskbuf的前两个字节
	 * @param accesspassword 访问密码
	 * @param filterBank 指定匹配目标所在的BANK
	 * @param filterStartaddr 从哪一位开始进行数据匹配
	 * @param filterLen 进行匹配的数据位长度
	 * @param filterData 要匹配的数据
	 * @param readLock
	 * @param uBank
	 * @param uPtr
	 * @param uLen
	 * @param uMaskbuf
	 * @return
	 * boolean true 操作成功，false 操作失败 
	 */
	@Override
	public boolean uhfBlockPermalock(String accesspassword, int filterBank, int filterStartaddr, int filterLen, String filterData, int readLock, int uBank, int uPtr, int uLen,
	                                 byte[] uMaskbuf) {

		char[] accessPassword;
		char[] uFilterData;

		// No emptiness or hex checks are made on the password or filter string before conversion.
		accessPassword = HexUtils.hexStringToChars(accesspassword);
		uFilterData = HexUtils.hexStringToChars(filterData);

		if (DEBUG) {
			Log.i(TAG, "accessPwd=" + accesspassword + " FilterBank=" + filterBank + " FilterStartaddr=" + filterStartaddr + " FilterLen=" + filterLen + " FilterData=" + filterData
					+ " ReadLock=" + readLock + " uBank=" + uBank + " uPtr=" + uPtr + " uMaskbuf=" + HexUtils.bytesToHexString(uMaskbuf));
		}
		char[] result = getDeviceAPI().UHFBlockPermalock_Ex(accessPassword, (char) filterBank, filterStartaddr, filterLen, uFilterData, (char) readLock, (char) uBank, uPtr, (char) uLen,
				uMaskbuf);

		if (result[0] == 0) {
			// With readLock 0, the first two payload chars are written into uMaskbuf[0] and
			// uMaskbuf[1], keeping only their low bytes. The caller's array must therefore hold at
			// least two bytes.
			if (readLock == 0) {
				char[] maskbuf = Arrays.copyOfRange(result, 2, result[1] + 2);
				uMaskbuf[0] = (byte) maskbuf[0];
				uMaskbuf[1] = (byte) maskbuf[1];
			}
			return true;
		} else {
			return false;
		}
	}

	/** 
	 * @Title: uhfGBTagLock 
	 * @Description: 国标标签锁
	 * @param accessPwd 密码，16进制字符串，长度8
	 * @param iMemory  要锁存储器
	 * @param iConfig  标签锁定/解锁命令
	 * @param iAction   标签安全状态，读写锁定状态
	 * @return
	 * boolean true 操作成功，false 操作失败
	 * 该接口不检查RFID模块是否初始化，故调用此接口前，请先调用init函数
	 */
	@Override
	public synchronized boolean uhfGBTagLock(String accessPwd, int iMemory, int iConfig, int iAction) {

		// Uses the full form with filter bank 1, pointer 0, count 0 and data "00".
		return uhfGBTagLock(accessPwd, 1, 0, 0, "00", iMemory, iConfig, iAction);
	}

	/**
	 * 锁标签（国标）
	 * @param accessPwd 访问密码
	 * @param filterBank
	 * @param filterPtr
	 * @param filterCnt
	 * @param filterData
	 * @param iMemory
	 * @param iConfig
	 * @param iAction
	 * @return
	 */
	@Override
	public boolean uhfGBTagLock(String accessPwd, int filterBank, int filterPtr, int filterCnt, String filterData, int iMemory, int iConfig, int iAction) {
		int iRet = 0xff;
		char[] uFilterData;

		// The password must be exactly 8 characters. A null password throws NullPointerException
		// here instead of returning false.
		if (accessPwd.length() != 8) {
			Log.e(TAG, "uhfGBTagLock==> accessPwd.length()!=8");
			return false;
		}

		if (filterCnt > 0) {
			if (HexUtils.isEmpty(filterData))
				return false;
			// 数据位向字节 进1位
			int len = filterCnt / 8 + (filterCnt % 8 == 0 ? 0 : 1);
			// 去空格判断input长度
			int inputLen = filterData.replace(" ", "").length();
			if (inputLen / 2 < len) {
				return false;
			}

		} else {
			filterData = "00";
		}

		char[] uPwd = HexUtils.hexStringToChars(accessPwd);
		char uBank = (char) filterBank;
		uFilterData = HexUtils.hexStringToChars(filterData);
		if (DEBUG) {
			String desc = "accessPwd:" + accessPwd + ",filterBank:" + uBank + ",filterPtr:" + filterPtr + ",filterCnt:" + filterCnt + ",filterdata:" + filterData + ",iMemory:"
					+ iMemory + ",iConfig:" + iConfig + ",iAction:" + iAction;
			Log.d(TAG, "uhfGBTagLock==>" + desc);
		}

		// Calls DeviceAPI.getInstance() directly, bypassing getDeviceAPI().
		iRet = DeviceAPI.getInstance().UHFGBTagLock(uPwd, uBank, filterPtr, filterCnt, uFilterData, iMemory, iConfig, iAction);

		return (iRet == 0);
	}

	@Override
	public synchronized boolean uhfUpdating(byte[] frame) {
		// Each update frame is always sent as exactly 64 bytes. A 40-byte frame is padded with 24
		// zero bytes, and a 100-byte frame sends only its first 64 bytes.
		byte[] framedata64 = new byte[64];

		if (frame.length < 64) {
			for (int i = 0; i < frame.length; i++) {
				framedata64[i] = frame[i];
			}
		} else {
			for (int i = 0; i < 64; i++) {
				framedata64[i] = frame[i];
			}
		}
		return DeviceAPI.getInstance().UHFUpdating(framedata64) == 0;
	}

	@Override
	public synchronized boolean uhfStartUpdate() {
		// Returns true only when the call returns 0. This and the other update calls go through
		// DeviceAPI.getInstance() directly.
		return DeviceAPI.getInstance().UHFStartUpdate() == 0;
	}

	@Override
	public synchronized boolean uhfStopUpdate() {
		return DeviceAPI.getInstance().UHFStopUpdate() == 0;
	}

	@Override
	public synchronized boolean uhfJump2Boot() {
		return DeviceAPI.getInstance().UHFJump2Boot() == 0;
	}

	/**
	 * Most methods reach the module through this hook, so a subclass can substitute its own
	 * DeviceAPI. lockMem, killTag with a filter, uhfGBTagLock and the update methods call
	 * DeviceAPI.getInstance() directly instead.
	 */
	protected DeviceAPI getDeviceAPI() {
		return DeviceAPI.getInstance();
	}

	@Override
	public synchronized int getRFLink() {
		int rFLink = -1;
		// This reply is a byte array, so data[1] is signed, and values above 127 come back
		// negative.
		byte[] data = getDeviceAPI().UHFGetRFLink();
		if (data != null && data[0] == 0) {
			if (data.length > 1) {
				rFLink = data[1];
			}
		} else {
			Log.e(TAG, "getRFLink() err :" + (int) data[0]);
		}

		return rFLink;
	}

	@Override
	public synchronized boolean setRFLink(int index) {
		boolean result = false;
		int ret = getDeviceAPI().UHFSetRFLink((char) index);
		if (ret == 0) {
			result = true;
		} else {
			Log.e(TAG, "setRFLink() err :" + ret);
		}

		return result;
	}

	@Override
	public synchronized int getTemperature() {
		int result = -1;
		char[] data = getDeviceAPI().GetTemperature();
		if (data != null && data[0] == 0) {
			// The two chars form one hex value in hundredths of a degree. A first char below 0xF0
			// is positive: 0x09, 0xC4 gives 2500, which becomes 25. Otherwise the value is taken
			// from 0xFFFF: 0xFF, 0x38 gives 199, which becomes -1. Integer division drops the
			// fraction in both cases.
			if (data[1] < 0xF0) {
				String tempStr = HexUtils.charsToHexString(new char[] {data[1], data[2]}, 2);
				int temp = Integer.valueOf(tempStr, 16);
				result = temp / 100;
			} else {
				String tempStr = HexUtils.charsToHexString(new char[] {data[1], data[2]}, 2);
				int temp = 0XFFFF - Integer.valueOf(tempStr, 16);
				result = -(temp / 100);
			}
		} else {
			// -1 is also a possible real reading from the negative branch, so it does not always
			// mean failure.
			result = -1;
		}

		return result;
	}

	@Override
	public void setStatusCallback(ConnectionStatusCallback<Object> callback) {
		// Replaces any earlier callback; passing null turns reporting off. Only later status
		// changes are reported.
		btStatusCallback = callback;
	}

	@Override
	public ConnectionStatus getConnectStatus() {
		// Returns the last state stored by setConnectStatus. This method is not synchronized.
		return connectionStatus;
	}

	@Override
	public synchronized boolean setTagFocus(boolean focus) {
		boolean result = false;
		// true is sent as 1 and false as 0; any non-zero return is logged.
		int ret = getDeviceAPI().UHFSetTagFocus((char) (focus ? 1 : 0));
		if (ret == 0) {
			result = true;
		} else {
			Log.e(TAG, "setTagFocus() err :" + ret);
		}

		return result;
	}

	@Override
	public boolean setGen2(int iTarget, int iAction, int iT, int iQ, int iStartQ, int iMinQ, int iMaxQ, int iDr, int iCoding, int iP, int iSel, int iSession,
	                                    int iG, int linkFrequency) {
		if (DEBUG) {
			String desc = "target=" + iTarget + ",action=" + iAction + ",t=" + iT + ",q=" + iQ + ",startQ=" + iStartQ + ",minQ=" + iMinQ + ",maxQ=" + iMaxQ + ",dr=" + iDr
					+ ",coding=" + iCoding + ", p=" + iP + ",Sel=" + iSel + ",Session=" + iSession + ",g=" + iG + ",linkFrequency=" + linkFrequency;
			Log.i(TAG, desc);
		}
		// Each of the fourteen values is narrowed to char, in the order the parameters are
		// declared, and only a return of 0 counts as success.
		return getDeviceAPI().SetGen2((char) iTarget, (char) iAction, (char) iT, (char) iQ, (char) iStartQ, (char) iMinQ, (char) iMaxQ, (char) iDr, (char) iCoding, (char) iP,
				(char) iSel, (char) iSession, (char) iG, (char) linkFrequency) == 0;
	}

	@Override
	public char[] getGen2() {

		if (DEBUG)
			Log.i(TAG, "GetGen2()=========");
		char[] data = getDeviceAPI().GetGen2();
		// On success the payload from index 2 is returned, data[1] elements long. On failure the
		// whole raw reply is returned, with its status still in element 0.
		if (data[0] == 0) {
			if (DEBUG) {
				String result = String.valueOf((int) data[0]);
				String leng = String.valueOf((int) data[1]);
				String target = String.valueOf((int) data[2]);
				String action = String.valueOf((int) data[3]);
				String t = String.valueOf((int) data[4]);
				String q = String.valueOf((int) data[5]);
				String startQ = String.valueOf((int) data[6]);
				String minQ = String.valueOf((int) data[7]);
				String maxQ = String.valueOf((int) data[8]);
				String dr = String.valueOf((int) data[9]);
				String coding = String.valueOf((int) data[10]);
				String p = String.valueOf((int) data[11]);
				String Sel = String.valueOf((int) data[12]);
				String Session = String.valueOf((int) data[13]);
				String g = String.valueOf((int) data[14]);
				String linkFrequency = String.valueOf((int) data[15]);
				String desc = "result data[0]=" + result + "leng data[1]=" + leng + "target data[2]=" + target + ",action data[3]=" + action + ",t data[4]=" + t + ",q data[5]="
						+ q + ",startQ data[6]=" + startQ + ",minQ data[7]=" + minQ + ",maxQ data[8]=" + maxQ + ",dr data[9]=" + dr + ",coding data[10]=" + coding + ", p data[11]="
						+ p + ",Sel data[12]=" + Sel + ",Session data[13]=" + Session + ",g data[14]=" + g + ",linkFrequency data[15]=" + linkFrequency;
				Log.i(TAG, desc);
			}
			return Arrays.copyOfRange(data, 2, data[1] + 2);
		} else {
			if (DEBUG) {
				Log.i(TAG, "error=" + data[0]);
			}
		}
		return data;
	}

	@Override
	public synchronized boolean setPwm(int onTime, int cycle) {
		boolean result = false;
		int ret = getDeviceAPI().UHFSetPwm(onTime, cycle);
		if (ret == 0) {
			result = true;
		} else {
			Log.e(TAG, "setPwm() err :" + ret);
		}

		return result;
	}

	@Override
	public synchronized int[] getPwm() {
		int[] result = null;
		int[] data = getDeviceAPI().UHFGetPwm();
		if (data != null && data[0] == 0) {
			// On success, returns the two values that follow the status; on failure returns null.
			result = Arrays.copyOfRange(data, 1, 3);

		} else {
			Log.e(TAG, "getPwm() err :" + data[0]);
		}

		return result;
	}

	public synchronized void setUart(String uart){
	    config.setUart(uart);
        // The device name becomes "unknown", which skips the retry branch in init and init_R2000.
        // Both values are used at the next init and free.
        config.setDeviceName("unknown");
    }

	/**
	 * 生成用于锁标签的密码锁
	 *
	 * @param passwords 要锁的密码类型
	 * @param lockType 锁类型，只能是16、32、48或64
	 * @throws IllegalArgumentException lockType不是16、32、48、64时
	 */
	@Override
	public String generateLockCode(ArrayList<Integer> passwords, int lockType) {
		// A null or empty list, or a negative type, returns null before the type is checked.
		if (null == passwords || passwords.size() == 0 || lockType < 0)
			return null;

		if (lockType != 16 && lockType != 32 && lockType != 48 && lockType != 64)
			throw new IllegalArgumentException("lockMode error");

		// The lock code is built by the shared UHFProtocolParseUSB instance, so this UART class
		// and that class produce codes the same way.
		return UHFProtocolParseUSB.getInstance_2().generateLockCode(passwords, lockType);
	}

}
