/*
 * Builds command frames for a UHF RFID reader and interprets the reader's serial replies, all by
 * delegating to the shared DeviceAPI helper. The builder methods (get…SendData, set…SendData and
 * the block, lock and kill builders) check their arguments, call the matching DeviceAPI builder,
 * and pass the result through getSendData, which keeps only the payload after a status byte and a
 * length byte. The parse methods hand the received bytes to the matching DeviceAPI …RecvData call.
 * They then either compare its return code with 0 or unwrap the same status and length header. The
 * only state is the lazily created singleton, so each reply must go to the parse method that
 * matches the command that produced it.
 */
package com.rscja.deviceapi;

import android.text.TextUtils;

import com.rscja.utility.HexUtils;
import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.deviceapi.interfaces.IUHFProtocolParse;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * UHF协议解析，提供UHF发送数据包和解析返回数据等功能
 * 
 * @see IUHFProtocolParse
 * @see UHFProtocolParse#getInstance()
 * @see DeviceAPI
 */
public class UHFProtocolParse implements IUHFProtocolParse {

	private String TAG = "DeviceAPI_UHF_Parse";
	private final boolean isDebug = false;

	/**
	 * Lazily created shared instance handed out by getInstance. Once it is set, nothing in this
	 * class clears it.
	 */
	private static UHFProtocolParse single = null;

	/**
	 * Protected, so callers go through getInstance, while a subclass can still be created and can
	 * override getDeviceAPI or the PrintLog stubs.
	 */
	protected UHFProtocolParse() {

	}

	/**
	 * UHF协议解析单例
	 * 
	 * @return UHFProtocolParse单例
	 */
	public static synchronized UHFProtocolParse getInstance() {
		// The whole method is synchronized, so concurrent first calls are serialized and only one
		// instance is ever constructed.
		if (single == null) {
			synchronized (UHFProtocolParse.class) {
				if (single == null) {
					single = new UHFProtocolParse();
				}
			}
		}
		return single;
	}


	/**
	 * Used by many of the parsers and builders, but a number of methods call
	 * DeviceAPI.getInstance() directly. Overriding this method therefore redirects only the calls
	 * that go through it.
	 */
	protected DeviceAPI getDeviceAPI() {
		return DeviceAPI.getInstance();
	}
	
	// 调试日志已关闭
	protected void PrintLog(String msg) {
	}
	protected void PrintLog(byte[] b) {
	}
	protected void PrintLog(byte[] b,int len) {
	}

	/**
	 * Unwraps a native result laid out as status byte, length byte, payload. Every builder and two
	 * of the flash/mode parsers rely on this to strip the header.
	 */
	public byte[] getSendData(byte[] inData) {
		if(inData==null) {
			return null;
		}
		// A nonzero status byte gives null, so a builder returns null whenever the native layer
		// reports a nonzero status.
		if(inData[0]==0) {
			byte[] bs = inData;
			// Example: [0x00, 0x03, a, b, c, …] has length 3, so the copy covers indices 2 to 5
			// and returns [a, b, c]. Bytes after the payload are dropped.
			return Arrays.copyOfRange(bs, 2, (0xff & bs[1])+2);
		}
		return null;
	}

	/**
	 * 盘存完毕数据解析
	 * 
	 * @param inData
	 *            串口返回的数据
	 * @return true-操作成功，false-操作失败
	 */
	@Override
	public boolean parseStopInventoryData(byte[] inData) {
		if (inData == null || inData.length == 0) {
			throw new IllegalArgumentException();
		}
		// Success is a native return code of exactly 0; any other code maps to false. The other
		// boolean parsers below follow the same rule.
		if (DeviceAPI.getInstance().UHFStopInventoryRecvData(inData, inData.length) == 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 寻标签数据解析
	 * 
	 * @param inData
	 *            串口返回的数据
	 * @return true-操作成功，false-操作失败
	 */
	@Override
	public boolean parseStartInventoryTagData(byte[] inData) {
		
		// inData is not examined. The caller is blocked for about 500 ms and then always receives
		// true. An interrupt ends the sleep early and is only printed.
		try{
			Thread.sleep(500);
		}catch (InterruptedException e){
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * RFID获取盘存数据的指令解析
	 * 
	 * @param inData,串口返回的数据
	 * @return ArrayList<UHFTAGInfo> TAG数据 EPC TID USER RSSI
	 */
	@Override
	public ArrayList<UHFTAGInfo> parseReadTagDataEPC_TID_USER(byte[] inData) {
		if (inData == null || inData.length == 0) {
			throw new IllegalArgumentException();
		}
		PrintLog("parseReadTagDataEPC_TID_USER 原始数据:");
		PrintLog(inData, inData.length);
		// The code below treats the native result as a status byte, a payload length byte, and
		// then the payload.
		byte[] rt = DeviceAPI.getInstance().UHFGetTagsDataRecvData(inData, inData.length);
		ArrayList<UHFTAGInfo> list = new ArrayList<UHFTAGInfo>();
		if (rt != null) {
			PrintLog("parseReadTagDataEPC_TID_USER  data[0]" + rt[0]);
			if (rt[0] == 0) {
				// len is the exclusive end index of the payload: two header bytes plus the length
				// in rt[1].
				int len = (0xff & rt[1]) + 2;
				PrintLog("parseReadTagDataEPC_TID_USER len:" + len);
				// Two bytes beyond the payload end must also be present. Example: rt[1] = 10 gives
				// len = 12, so rt needs at least 14 bytes, otherwise null is returned.
				if (rt.length < len + 2) {
					return null;
				}
				byte[] bs = Arrays.copyOfRange(rt, 2, len);
				PrintLog("parseReadTagDataEPC_TID_USER解析后数据:");
				PrintLog(bs, bs.length);
				// At least four payload bytes are needed so that the tag count at bs[2] and the
				// first record's length byte at bs[3] exist.
				if (bs.length < 4) {
					return null;
				}
				// bs[0] and bs[1] are skipped. The count is read unsigned, 0 to 255, and tag
				// records start at bs[3].
				int tagCount = 0xff & bs[2];
				// 每个标签: 1字节长度 + 标签内容
				for (int i = 0, index = 3; i < tagCount; i++) {
					// Each record is a length byte followed by that many content bytes, and index
					// moves to the start of the next record. Example: bs = [x, y, 2, 3, a, b, c,
					// 2, d, e] reads length 3, so index becomes 7 and the content is bs[4..7). It
					// then reads length 2, so index becomes 10 and the content is bs[8..10).
					int tagContentLen = 0xff & bs[index];
					index += 1 + tagContentLen;
					// A record that runs past the payload ends the loop. Tags parsed before it are
					// kept.
					if (index > bs.length) {
						break;
					}
					// Only the content is copied, without its length byte, because the tag parser
					// expects the record to start at the PC word.
					byte[] tagBuffData = Arrays.copyOfRange(bs, index - tagContentLen, index);
					UHFTAGInfo info = parserUhfTagBuff_EPC_TID_USER(tagBuffData);
					if (info != null) {
						list.add(info);
					}
					// Stops once the payload is used up, even if fewer than tagCount records were
					// read, so bs[index] is never read past the end.
					if (index >= bs.length) {
						break;
					}

				}
			}
		}
		// An empty list is turned into null, so callers see null both for a failed reply and for a
		// reply with no usable tags.
		return list.size() > 0 ? list : null;
	}

	/**
	 * RFID解析返回盘存的一包数据(EPC + TID + USER)，当标签的内存有TID、USER等数据时，需要用此方法才能解析出来
	 * 
	 * @param buffData
	 *            一包数据
	 * @return 标签信息，EPC为空时返回null
	 */
	protected UHFTAGInfo parserUhfTagBuff_EPC_TID_USER(byte[] buffData) {
		if (buffData == null || buffData.length == 0) {
			throw new IllegalArgumentException();
		}
		UHFTAGInfo taginfo = new UHFTAGInfo();
		// Fields are found by position: PC (2 bytes), the EPC sized by the PC, an optional 12-byte
		// TID, optional USER data, and a trailing 2-byte RSSI.
		int currentPackSize = buffData.length;
		int start = 0;
		int end = start + 2;
		// pc
		byte[] bs;
		// Arrays.copyOfRange pads with zero bytes when the end passes the array length, so a
		// one-byte record still yields a two-byte PC.
		bs = Arrays.copyOfRange(buffData, start, end);
		byte pcByte0 = bs[0];
		byte pcByte1 = bs[1];
		start = end;
		taginfo.setPc(HexUtils.bytesToHexString(bs, bs.length));
		// epc
		end = start + (((0xff & pcByte0) >> 3) * 2);
		bs = Arrays.copyOfRange(buffData, start, end);
		taginfo.setEPC(HexUtils.bytesToHexString(bs, bs.length));
		start = end;
		// tid
		end = start + 12;
		bs = null;
		// The TID is taken only when all 12 of its bytes are present.
		if (currentPackSize >= end) {
			bs = Arrays.copyOfRange(buffData, start, end);
			taginfo.setTid(HexUtils.bytesToHexString(bs, bs.length));
			start = end;
			// user
			if ((currentPackSize - 3) <= end) {
				end = end + 2;
				bs = null;
				if (currentPackSize >= end) {
					bs = Arrays.copyOfRange(buffData, start, end);
				}
			} else {
				// Otherwise everything up to the last two bytes is USER data and those last two
				// bytes are the RSSI. Example: a 36-byte record with PC 0x30 gives USER at 26–33
				// (8 bytes) and RSSI at 34–35.
				end = currentPackSize - 2;
				bs = Arrays.copyOfRange(buffData, start, end);
				taginfo.setUser(HexUtils.bytesToHexString(bs, bs.length));
				start = end;
				end = end + 2;
				bs = null;
				if (currentPackSize >= end) {
					bs = Arrays.copyOfRange(buffData, start, end);
				}
			}
		} else {
			// No room for a TID, so the two bytes right after the EPC, if present, are taken as
			// the RSSI. Example: a 16-byte record with PC 0x30 has its RSSI at 14–15.
			end = start + 2;
			bs = null;
			if (currentPackSize >= end) {
				bs = Arrays.copyOfRange(buffData, start, end);
			}
		}
		if(bs!=null){
			// The two RSSI bytes are read as one unsigned big-endian value from 0 to 0xFFFF.
			int rssi_tmp=Integer.parseInt(HexUtils.bytesToHexString(bs, bs.length),16);
			// Example: bytes FC 18 give 64536, and (65535 − 64536) / 10 gives 99.9.
			float rssi= (float) ((0xFFFF-rssi_tmp)/10.0f);
			// Values strictly between 0 and 200 are shown negated with two decimals, such as
			// "-99.90". Anything else, including a raw value of 0xFFFF, gives "N/A".
			taginfo.setRssi(rssi<200.0f && rssi>0.0f ? "-"+new DecimalFormat("##0.00").format(rssi) : "N/A");
		}
		// A record whose EPC comes out empty is discarded, so the list builders skip it and
		// parseInventorySingleTagData returns null.
		if (TextUtils.isEmpty(taginfo.getEPC())) {
			return null;
		}
		return taginfo;
	}


	/**
	 * RFID获取盘存数据的指令解析
	 * 
	 * @param inData,串口返回的数据
	 * @return ArrayList<UHFTAGInfo> TAG EPC
	 */
	@Override
	public ArrayList<UHFTAGInfo> parseReadTagData_EPC(byte[] inData) {
		if (inData == null || inData.length == 0) {
			throw new IllegalArgumentException();
		}
		// This reply is parsed without the status and length header used elsewhere.
		byte[] rt = DeviceAPI.getInstance().UHFGetTagsDataRecvData(inData, inData.length);
		ArrayList<UHFTAGInfo> list = new ArrayList<UHFTAGInfo>();
		// Bytes 0 to 3 are skipped, the tag count is at byte 4, and length-prefixed EPC records
		// start at byte 5.
		if (rt != null && rt.length > 4) {
			byte tagCount = rt[4];
			int sublen = 0;
			for (int i = 0, index = 5; i < tagCount; i++) {
				if (index >= rt.length) {
					break;
				}
				UHFTAGInfo info = new UHFTAGInfo();
				sublen = 0xff & rt[index];
				index += 1;
				// index2 is the end of this record's EPC. A record that would pass the end of rt
				// stops the loop, and the tags gathered so far are kept.
				int index2 = index + sublen;
				if (index2 > rt.length) {
					break;
				}
				// Example: a record [0x02, 0xAB, 0xCD] at index 5 reads sublen 2, hex-encodes
				// rt[6..8), and then moves index to 8.
				info.setEPC(HexUtils.subBytesToHex(rt, index, sublen));
				index = index2;
				list.add(info);
			}
		}
		return list.size() > 0 ? list : null;
	}

	/**
	 * 设置功率数据解析
	 * 
	 * @param inData,串口返回的数据
	 * @return true-操作成功，false-操作失败
	 */
	@Override
	public boolean parseSetPowerData(byte[] inData) {
		if (inData == null || inData.length == 0) {
			throw new IllegalArgumentException();
		}
		if (DeviceAPI.getInstance().UHFSetPowerRecvData(inData, inData.length) == 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 获取当前的功率数据解析
	 * 
	 * @param inData,串口返回的数据
	 * @return int 返回功率
	 */
	@Override
	public int parseGetPowerData(byte[] inData) {
		if (inData == null || inData.length == 0) {
			throw new IllegalArgumentException();
		}
		// A successful power reply carries the power value in rt[2].
		byte[] rt = DeviceAPI.getInstance().UHFGetPowerRecvData(inData, inData.length);
		if (rt != null && rt.length > 2) {
			if (rt[0] == 0) {
				// The power is read unsigned (0 to 255). A nonzero status or a reply shorter than
				// three bytes gives -1.
				return 0xff & rt[2];
			}
		}
		return -1;
	}

	/**
	 * 写数据解析
	 * 
	 * @param inData
	 *            串口返回的数据
	 * @return true-操作成功，false-操作失败
	 * @throws IllegalArgumentException
	 *             参数异常
	 */
	@Override
	public boolean parseWriteData(byte[] inData) {
		if (inData == null || inData.length == 0) {
			throw new IllegalArgumentException("inData is null!");
		}
		PrintLog(inData);
		if (DeviceAPI.getInstance().UHFWriteDataRecvData(inData, inData.length) == 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 读数据解析
	 * 
	 * @param inData
	 *            串口返回的数据
	 * @return 读取的多个数据
	 * @throws IllegalArgumentException
	 *             参数异常
	 */
	@Override
	public String parseReadData(byte[] inData) {
		if (inData == null || inData.length == 0) {
			throw new IllegalArgumentException("inData is null!");
		}
		// The read reply uses the status, length and payload layout.
		byte[] rt = DeviceAPI.getInstance().UHFReadDataRecvData(inData, inData.length);
		PrintLog(rt);
		if (rt != null) {
			if (rt[0] == 0) {
				int len = 0xff & rt[1];
				PrintLog("len="+len);
				// Example: rt = [0, 4, 0x12, 0x34, 0x56, 0x78] gives len 4, and the four bytes are
				// returned as an eight-character hex string.
				byte[] bs = Arrays.copyOfRange(rt, 2, len + 2);
				return HexUtils.bytesToHexString(bs, bs.length);
			}
		}
		return null;
	}

	/**
	 * 标签灭活数据解析
	 * 
	 * @param inData
	 *            :串口返回的数据
	 * @return true-操作成功，false-操作失败
	 * @throws IllegalArgumentException
	 *             参数异常
	 */
	@Override
	public boolean parseKillData(byte[] inData) {
		if (inData == null || inData.length == 0) {
			throw new IllegalArgumentException("inData is null!");
		}
		if (DeviceAPI.getInstance().UHFKillTagRecvData(inData, inData.length) == 0) {
			return true;
		} else {
			return false;
		}
	}


	/**
	 * 标签锁定解析
	 * 
	 * @param inData
	 *            串口返回的数据.
	 * @return true-操作成功，false-操作失败
	 * @throws IllegalArgumentException
	 *             参数异常
	 */
	@Override
	public boolean parseLockData(byte[] inData) {
		if (inData == null || inData.length == 0) {
			throw new IllegalArgumentException("inData is null!");
		}
		if (DeviceAPI.getInstance().UHFLockTagRecvData(inData, inData.length) == 0) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * 获取当前的协议解析
	 * 
	 * @param inData
	 *            串口返回的数据
	 * @return 协议类型，失败返回-1
	 */
	@Override
	public int parseGetProtocolData(byte[] inData) {
		if (inData == null || inData.length == 0) {
			throw new IllegalArgumentException("inData is null!");
		}

		// The protocol type is rt[2] on status 0, otherwise -1.
		byte[] rt = DeviceAPI.getInstance().UHFGetProtocolTypeRecvData(inData, inData.length);
		if (rt != null && rt[0] == 0) {
			return rt[2];
		}
		return -1;
	}

	/**
	 * 设置协议解析
	 * 
	 * @param inData
	 *            串口返回的数据
	 * @return true-操作成功，false-操作失败
	 * @throws IllegalArgumentException
	 *             参数异常
	 */
	@Override
	public boolean parseSetProtocolData(byte[] inData) {
		if (inData == null || inData.length == 0) {
			throw new IllegalArgumentException("inData is null!");
		}

		if (DeviceAPI.getInstance().UHFSetProtocolTypeRecvData(inData, inData.length) == 0) {
			return true;
		} else {
			return false;
		}
	}



	/**
	 * 获取版本号解析
	 * 
	 * @param inData
	 *            串口返回的数据
	 * @return 版本号
	 */
	@Override
	public String parseVersionData(byte[] inData) {
		if (inData == null || inData.length == 0) {
			throw new IllegalArgumentException();
		}
		byte[] rt = getDeviceAPI().UHFGetSoftwareVersionRecvData(inData, inData.length);
		if (rt != null && rt[0] == 0) {
			// The payload is decoded with the platform default charset by new String(byte[]).
			byte[] bs = Arrays.copyOfRange(rt, 2, (0xff & rt[1]) + 2);
			return new String(bs);
		}
		return null;
	}

	/**
	 * 设置跳频点解析<br>
	 * 
	 * @param inData
	 *            ：串口返回的数据
	 * @return true-操作成功，false-操作失败
	 */
	@Override
	public boolean parseSetJumpFrequencyData(byte[] inData) {
		if (inData == null || inData.length == 0) {
			throw new IllegalArgumentException();
		}
		if (getDeviceAPI().UHFSetJumpFrequencyRecvData(inData, inData.length) == 0) {
			return true;
		} else {
			return false;
		}
	}

	

	/**
	 * 设置R6工作模式解析
	 * 
	 * @param inData
	 *            :串口返回的数据
	 * @return true-操作成功，false-操作失败
	 */
	@Override
	public boolean parseSetR6WorkModeData(byte[] inData) {
		if (inData == null || inData.length == 0) {
			throw new IllegalArgumentException();
		}
		if (getDeviceAPI().UHTSetR6WorkmodeRecvData(inData, inData.length) == 0) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * 获取模块温度解析<br>
	 * 
	 * @param inData
	 *            ：串口返回的数据
	 * @return 温度（度），失败返回-1
	 */
	@Override
	public int parseTemperatureData(byte[] inData) {
		if (inData == null || inData.length == 0) {
			throw new IllegalArgumentException();
		}
		// The temperature is a two-byte big-endian value in rt[2..3], in hundredths of a degree.
		// Integer division drops the fraction.
		byte[] rt = getDeviceAPI().UHFGetTemperatureRecvData(inData, inData.length);
		if (rt != null && rt[0] == 0) {
			PrintLog(rt,4);
			// A high byte of 0xF0 or more is read as a below-zero reading. Example: F6 3C is
			// 63036, (65535 − 63036) / 100 = 24, so the result is -24.
			if ((rt[2] & 0xff) >= 240) {
				return -((0xfffF - (Integer.valueOf(HexUtils.bytesToHexString(new byte[] { rt[2], rt[3] }, 2), 16).intValue())) / 100) ;
			}
			// Example: 0A 28 is 2600, and 2600 / 100 gives 26.
			return Integer.valueOf(HexUtils.bytesToHexString(new byte[] { rt[2], rt[3] }, 2), 16).intValue() / 100;
		}
		return -1;

	}

	/**
	 * 设置Gen2参数解析
	 * 
	 * @param inData
	 *            串口返回的数据
	 * @return true-操作成功，false-操作失败
	 * @throws IllegalArgumentException
	 *             参数异常
	 */
	@Override
	public boolean parseSetGen2Data(byte[] inData) {
		if (inData == null || inData.length == 0) {
			throw new IllegalArgumentException();
		}
		if (getDeviceAPI().UHFSetGen2RecvData(inData, inData.length) == 0) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * 获取Gen2参数解析
	 * 
	 * @param inData
	 *            串口返回的数据
	 * @return Gen2参数数据
	 * @throws IllegalArgumentException
	 *             参数异常
	 */
	@Override
	public byte[] parseGetGen2Data(byte[] inData) {
		if (inData == null || inData.length == 0) {
			throw new IllegalArgumentException();
		}
		// On status 0 the raw Gen2 payload bytes are returned without interpretation.
		byte[] rt = getDeviceAPI().UHFGetGen2RecvData(inData, inData.length);
		if (rt != null && rt[0] == 0) {
			return Arrays.copyOfRange(rt, 2, (0xff & rt[1]) + 2);
		}
		return null;

	}

	/**
	 * 设置频段解析
	 * 
	 * @param inData
	 *            串口返回的数据
	 * @return true-操作成功，false-操作失败
	 * @throws IllegalArgumentException
	 *             参数异常
	 */
	@Override
	public boolean parseSetFrequencyModeData(byte[] inData) {
		// There is no argument check here, so a null inData fails at inData.length with a
		// NullPointerException rather than an IllegalArgumentException.
		if (getDeviceAPI().UHFSetRegionRecvData(inData, inData.length) == 0) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * 获取频段解析
	 * 
	 * @param inData
	 *            串口返回的数据
	 * @return 返回频段类型
	 */
	@Override
	public byte parseGetFrequencyModeData(byte[] inData) {
		// Like the setter above, this has no null check. It returns rt[2] on status 0, otherwise
		// -1.
		byte[] rt = getDeviceAPI().UHFGetRegionRecvData(inData, inData.length);
		if (rt != null && rt[0] == 0) {
			return rt[2];
		}
		return -1;

	}

	/**
	 * 设置CW解析
	 * 
	 * @param inData
	 *            串口返回的数据
	 * @return true-操作成功，false-操作失败
	 * @throws IllegalArgumentException
	 *             参数异常
	 */
	@Override
	public boolean parseSetCWData(byte[] inData) {
		if (inData == null || inData.length == 0) {
			throw new IllegalArgumentException();
		}
		if (getDeviceAPI().UHFSetCWRecvData(inData, inData.length) == 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 获取CW解析
	 * 
	 * @param inData
	 *            串口返回的数据
	 * @return 返回CW
	 * @throws IllegalArgumentException
	 *             参数异常
	 */
	@Override
	public int parseGetCWData(byte[] inData) {
		if (inData == null || inData.length == 0) {
			throw new IllegalArgumentException();
		}
		// The CW value is rt[2] on status 0, otherwise -1.
		byte[] rt = getDeviceAPI().UHFGetCWRecvData(inData, inData.length);
		if (rt != null && rt[0] == 0) {
			return rt[2];
		}
		return -1;
	}

	/**
	 * 进BOOT命令解析
	 * 
	 * @param inData
	 *            串口返回的数据
	 * @throws IllegalArgumentException
	 *             参数异常
	 */
	@Override
	public boolean parseUHFJump2BootData(byte[] inData) {
		if (inData == null || inData.length == 0) {
			throw new IllegalArgumentException();
		}
		if (getDeviceAPI().UHFJump2BootRecvData(inData, inData.length) == 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 开始升级命令解析
	 * 
	 * @param inData
	 *            串口返回的数据
	 * @throws IllegalArgumentException
	 *             参数异常
	 */
	@Override
	public boolean parseUHFStartUpdateData(byte[] inData) {
		if (inData == null || inData.length == 0) {
			throw new IllegalArgumentException();
		}
		if (getDeviceAPI().UHFStartUpdateRecvData(inData, inData.length) == 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 停止升级命令解析
	 * 
	 * @param inData
	 *            串口返回的数据
	 * @throws IllegalArgumentException
	 *             参数异常
	 */
	@Override
	public boolean parseUHFStopUpdateData(byte[] inData) {
		if (inData == null || inData.length == 0) {
			throw new IllegalArgumentException();
		}
		if (getDeviceAPI().UHFStopUpdateRecvData(inData, inData.length) == 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 升级中命令解析
	 * 
	 * @param inData
	 *            串口返回的数据
	 * @throws IllegalArgumentException
	 *             参数异常
	 */
	@Override
	public boolean parseUHFUpdatingData(byte[] inData) {
		if (inData == null || inData.length == 0) {
			throw new IllegalArgumentException();
		}
		if (getDeviceAPI().UHFUpdatingRecvData(inData, inData.length) == 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 获取STM32的版本号解析
	 * @param inData
	 *            串口返回的数据
	 * @return 版本号
	 */
	@Override
	public String parseSTM32VersionData(byte[] inData) {
		if (inData == null || inData.length == 0) {
			throw new IllegalArgumentException();
		}
		byte[] rt = getDeviceAPI().UHFGetSTM32VersionRecvData(inData, inData.length);
		if (rt != null && rt[0] == 0) {
			// rt[1] is used directly as the number of bytes decoded from index 2, with the
			// platform default charset.
			return new String(rt, 2, rt[1]);
		}
		return null;
	}

	/**
	 * 一次只读一个标签 返回EPC，TID，USER
	 * @param inData
	 *            串口返回的数据
	 * @return 标签信息
	 * @throws IllegalArgumentException
	 *             参数异常
	 */
	@Override
	public UHFTAGInfo parseInventorySingleTagData(byte[] inData) {
		if (inData == null || inData.length == 0) {
			throw new IllegalArgumentException();
		}

		// Strips the status and length header, then reuses the same record parser as the multi-tag
		// inventory, so the layout rules there apply.
		byte[] rt = DeviceAPI.getInstance().UHFInventorySingleRecvData(inData, inData.length);
		PrintLog(rt);
		if (rt != null && rt.length>0 && rt[0] == 0) {
			byte[] bs = Arrays.copyOfRange(rt, 2, (0xff & rt[1]) + 2);
			return parserUhfTagBuff_EPC_TID_USER(bs);
		}
		return null;
	}
	
	/**
	 * 设置过滤解析
	 * 
	 * @param inData
	 *            串口返回的数据
	 * @return true-操作成功，false-操作失败
	 * @throws IllegalArgumentException
	 *             参数异常
	 */
	@Override
	public boolean parseSetFilterData(byte[] inData) {

		if (inData == null || inData.length == 0) {
			throw new IllegalArgumentException();
		}
		if (getDeviceAPI().UHFSetFilterRecvData(inData, inData.length) == 0) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * 锁定标签，按照国标协议
	 * @param inData
	 *            串口返回的数据
	 * @return true-操作成功，false-操作失败
	 * @throws IllegalArgumentException
	 *             参数异常
	 */
	@Override
	public boolean parseGBTagLockData(byte[] inData) {

		if (inData == null || inData.length == 0) {
			throw new IllegalArgumentException();
		}
		if (getDeviceAPI().UHFGBTagLockRecvData(inData, inData.length) == 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 块写数据解析
	 * @param inData
	 *            串口返回的数据
	 * @return true-操作成功，false-操作失败
	 * @throws IllegalArgumentException
	 *             参数异常
	 */
	@Override
	public boolean parseBlockWriteData(byte[] inData) {

		if (inData == null || inData.length == 0) {
			throw new IllegalArgumentException();
		}
		if (getDeviceAPI().UHFBlockWriteDataRecvData(inData, inData.length) == 0) {
			return true;
		}
		return false;
	}

	/**
	 * 数据清除命令
	 * @param inData
	 *            串口返回的数据
	 * @return true-操作成功，false-操作失败
	 */
	@Override
	public boolean parseBlockEraseDataData(byte[] inData) {
		if (inData == null || inData.length == 0) {
			throw new IllegalArgumentException();
		}
		if (getDeviceAPI().UHFBlockEraseDataRecvData(inData, inData.length) == 0) {
			return true;
		}
		return false;
	}

	/**
	 * 查询模组中存储标签的总数
	 * @param inData
	 *            串口返回的数据
	 * @return 模组中存储标签的总数
	 */
	@Override
	public int parseBtGetAllTagNumFromFlashData(byte[] inData) {
		if (inData == null || inData.length == 0) {
			throw new IllegalArgumentException();
		}
		// The native return value is handed back unchanged, with no status check in this method.
		int rt = getDeviceAPI().UHFBTGetAllTagNumFromFlashRecvData(inData, inData.length);
		return rt;
	}


	/**
	 * 获取读写器的电量
	 * @param inData
	 *            串口返回的数据
	 * @return 读写器的电量
	 */
	@Override
	public int parseBatteryData(byte[] inData) {
		// Null gives -1. An empty array is not rejected and is passed on with length 0.
		if (inData == null) {
			return -1;
		}
		int rt = getDeviceAPI().UHFBTGetPowerValueRecvData(inData, inData.length);
		return rt;
	}

	/**
	 * 设置蜂鸣状态
	 * @param inData
	 *            串口返回的数据
	 * @return true-操作成功，false-操作失败
	 */
	@Override
	public boolean parseBeepData(byte[] inData) {
		// Null gives false without calling the native layer. Otherwise a return code of 0 means
		// success.
		if(inData == null) {
			return false;
		}
		int rt = getDeviceAPI().UHFBTSetBeepRecvData(inData, inData.length);
		if(rt == 0) {
			return true;
		}
		return false;
	}

	/**
	 * 删除模组中存储的全部标签
	 * @param inData
	 *            串口返回的数据
	 * @return 是否成功
	 */
	@Override
	public boolean parseBtDeleteAllTagToFlashData(byte[] inData) {
		if(inData == null || inData.length == 0) {
			throw new IllegalArgumentException();
		}
		int rt = getDeviceAPI().UHFBTDeleteAllTagToFlashRecvData(inData, inData.length);
		if(rt == 0) {
			return true;
		}
		return false;
	}


	/**
	 * 查询模块中存储标签的数据
	 * @param inData
	 *            串口返回的数据
	 * @return 标签数据
	 */
	@Override
	public byte[] parseBtGetTagDataFromFlashData(byte[] inData) {

		if(inData == null || inData.length == 0) {
			throw new IllegalArgumentException();
		}
		// The reply goes through the same status and length unwrap as the send builders, so a
		// nonzero status gives null.
		byte[] rt = getDeviceAPI().UHFBTGetTagDataFromFlashRecvData(inData, inData.length);
		return getSendData(rt);
	}

	/**
	 * Returns the unwrapped payload of the mode reply, or null on a nonzero status.
	 */
	@Override
	public byte[] parseGetEPCTIDModeData(byte[] inData) {
		if(inData == null || inData.length == 0) {
			throw new IllegalArgumentException();
		}
		return getSendData(getDeviceAPI().UHFGetEPCTIDModeRecvData(inData, inData.length));
	}

	/**
	 * This parser and the two following ones all check the reply with the same native
	 * UHFSetEPCTIDModeRecvData call.
	 */
	@Override
	public boolean parseSetEPCAndTIDModeData(byte[] inData) {
		if(inData == null || inData.length == 0) {
			throw new IllegalArgumentException();
		}
		if (getDeviceAPI().UHFSetEPCTIDModeRecvData(inData, inData.length) == 0) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean parseSetEPCAndTIDUserModeData(byte[] inData) {
		if(inData == null || inData.length == 0) {
			throw new IllegalArgumentException();
		}
		if (getDeviceAPI().UHFSetEPCTIDModeRecvData(inData, inData.length) == 0) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean parseSetEPCModeData(byte[] inData) {
		if(inData == null || inData.length == 0) {
			throw new IllegalArgumentException();
		}
		if (getDeviceAPI().UHFSetEPCTIDModeRecvData(inData, inData.length) == 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Null gives null. Otherwise the native result is returned as is, without the getSendData
	 * unwrap.
	 */
	@Override
	public byte[] parseBarcodeData(byte[] inData) {
		if(inData == null) {
			return null;
		}
		return getDeviceAPI().UHFBTOpen2DRecvData(inData, inData.length);
	}

	/**
	 * This builder and most of the ones below fetch a native frame and strip its header with
	 * getSendData. They return null if the native status is nonzero.
	 */
	@Override
	public byte[] getVersionSendData() {
		return getSendData(getDeviceAPI().UHFGetSoftwareVersionSendData());
	}
	
	/**
	 * Returns one of two fixed frames chosen by the flag. Because it is not built by DeviceAPI, no
	 * header is stripped.
	 */
	@Override
	public byte[] getBeepSendData(boolean inData) {
		StringBuilder str = new StringBuilder("A55A000AE40300ED0D0A");
		if (inData) {
			str = new StringBuilder("A55A000AE40301EC0D0A");
		}
		return HexUtils.hexStringToBytes(str.toString());
	}
	
	/**
	 * Fixed frame, returned as the bytes of the hex literal.
	 */
	@Override
	public byte[] getScanBarcodeSendData() {
		return HexUtils.hexStringToBytes("A55A0009E402EF0D0A");
	}
	
	@Override
	public byte[] getBatterySendData() {
		return HexUtils.hexStringToBytes("A55A0009E401EC0D0A");
	}
	
	/**
	 * This builder and the two mode setters below differ only in the second argument ('\0', '\1'
	 * or '\2') and the last two arguments.
	 */
	@Override
	public byte[] setEPCModeSendData() {
		return getSendData(getDeviceAPI().UHFSetEPCTIDModeSendData('\0', '\0', '\0', '\0'));
	}

	@Override
	public byte[] getEPCTIDModeSendData(char outputMode, char lenUnits) {
		return getSendData(getDeviceAPI().UHFGetEPCTIDModeSendData(outputMode, lenUnits));
	}

	@Override
	public byte[] setEPCAndTIDModeSendData() {
		return getSendData(getDeviceAPI().UHFSetEPCTIDModeSendData('\0', '\1', '\0', '\0'));
	}

	/**
	 * userAddress and userLen are narrowed to char, so values outside 0 to 65535 wrap.
	 */
	@Override
	public byte[] setEPCAndTIDUserModeSendData(int userAddress, int userLen) {
		return getSendData(getDeviceAPI().UHFSetEPCTIDModeSendData('\0', '\2', (char)userAddress, (char)userLen));
	}

	@Override
	public byte[] getStopInventorySendData() {
		return getSendData(DeviceAPI.getInstance().UHFStopInventorySendData());
	}

	@Override
	public byte[] getStartInventoryTagSendData() {
		return getSendData(getDeviceAPI().UHFInventorySendData());
	}

	@Override
	public byte[] getReadTagSendData() {
		return getSendData(DeviceAPI.getInstance().UHFGetTagsDataSendData());
	}

	@Override
	public byte[] getPowerSendData() {
		return getSendData(DeviceAPI.getInstance().UHFGetPowerSendData());
	}

	@Override
	public byte[] getReadSendData(String accessPwd, int filterBank, int filterAddress,
                                  int filterLength, String filterData, int bank, int address, int length) {
		// The access password must decode to exactly 4 bytes, which is 8 hex characters.
		byte[] accessPwdBytes = HexUtils.hexStringToBytes(accessPwd);
		if(accessPwdBytes == null || accessPwdBytes.length!=4) {
			throw new IllegalArgumentException("accessPwd illegal !");
		}
		if(bank<0 || address<0 || length<0) {
			throw new IllegalArgumentException("bank or ptr or cnt error !");
		}
		byte[] filterDataBytes = null;
		// A filter length of 0 means no filter. A single zero byte is sent as placeholder data,
		// with bank 1 and address 0, and filterData is ignored.
		if(filterLength == 0) {
			filterDataBytes = new byte[1];
			filterBank = 1;
			filterAddress = 0;
		}else {
			if(filterBank<0 || filterAddress<0 || filterLength<0) {
				throw new IllegalArgumentException("filterBank or filterPtr or filterCnt error!");
			}
			filterDataBytes = HexUtils.hexStringToBytes(filterData);
			if(filterDataBytes == null || filterDataBytes.length==0) {
				throw new IllegalArgumentException("filterData cannot be empty!");
			}
			// The filter length is a bit count rounded up to whole bytes. Example: 20 bits gives
			// 20 / 8 = 2, plus 1 for the remainder, so 3 bytes (6 hex characters) are required.
			int len = filterLength/8;
			if((filterLength%8)!=0) {
				len++;
			}
			if(filterDataBytes.length<len) {
				throw new IllegalArgumentException("filterCnt error !");
			}
		}
		// bank, filterBank and length are narrowed to char for the native builder. A nonzero
		// native status makes this return null.
		return getSendData(DeviceAPI.getInstance().UHFReadDataSendData(accessPwdBytes, (char)filterBank,
				filterAddress, filterLength, filterDataBytes, (char)bank, address, (char)length));
	}

	@Override
	public byte[] getWriteSendData(String accessPwd, int filterBank, int filterAddress,
			int filterLength, String filterData, int bank, int address, int length, String writeData) {
		byte[] accessPwdBytes = HexUtils.hexStringToBytes(accessPwd);
		if(accessPwdBytes == null || accessPwdBytes.length!=4) {
			throw new IllegalArgumentException("accessPwd illegal !");
		}
		if(bank<0 || address<0 || length<0) {
			throw new IllegalArgumentException("bank or ptr or cnt error !");
		}
		// The write length is also treated as a bit count rounded up to bytes. Example: length 16
		// needs at least 2 bytes of writeData.
		byte[] writeDataBytes = HexUtils.hexStringToBytes(writeData);
		int len = length/8;
		if((length%8)!=0) {
			len++;
		}
		if(writeDataBytes.length<len) {
			throw new IllegalArgumentException("writeData cnt error!");
		}
		byte[] filterDataBytes = null;
		if(filterLength == 0) {
			filterDataBytes = new byte[1];
			filterBank = 1;
			filterAddress = 0;
		}else {
			if(filterBank<0 || filterAddress<0 || filterLength<0) {
				throw new IllegalArgumentException("filterBank or filterPtr or filterCnt error!");
			}
			filterDataBytes = HexUtils.hexStringToBytes(filterData);
			if(filterDataBytes == null || filterDataBytes.length==0) {
				throw new IllegalArgumentException("filterCnt error !");
			}
			// len is reused for the filter byte count after the write check has already used it.
			len = filterLength/8;
			if((filterLength%8)!=0) {
				len++;
			}
			if(filterDataBytes.length<len) {
				throw new IllegalArgumentException("filterCnt error 2!");
			}
		}
		return getSendData(DeviceAPI.getInstance().UHFWriteDataSendData(accessPwdBytes, (char)filterBank,
				filterAddress, filterLength, filterDataBytes, (char)bank, address, (char)length, writeDataBytes));
	}

	@Override
	public byte[] getLockSendData(String accessPwd, int filterBank, int filterAddress, int filterLength,
                                  String filterData, String lockCode) {

		byte[] accessPwdBytes = HexUtils.hexStringToBytes(accessPwd);
		// The lock code must decode to exactly 3 bytes (6 hex characters), which is the width that
		// generateLockCode produces.
		byte[] lockCodeBytes = HexUtils.hexStringToBytes(lockCode);
		if(accessPwdBytes == null || accessPwdBytes.length!=4) {
			throw new IllegalArgumentException("accessPwd illegal !");
		}
		if(lockCodeBytes == null || lockCodeBytes.length!=3) {
			throw new IllegalArgumentException("lockCode error !");
		}
		byte[] filterDataBytes = null;
		if(filterLength == 0) {
			filterDataBytes = new byte[1];
			filterBank = 1;
			filterAddress = 0;
		}else {
			if(filterBank<0 || filterAddress<0 || filterLength<0) {
				throw new IllegalArgumentException("filterBank or filterPtr or filterCnt error!");
			}
			filterDataBytes = HexUtils.hexStringToBytes(filterData);
			if(filterDataBytes == null || filterDataBytes.length==0) {
				throw new IllegalArgumentException("ufilterData cannot be empty!");
			}
			int len = filterLength/8;
			if((filterLength%8)!=0) {
				len++;
			}
			if(filterDataBytes.length<len) {
				throw new IllegalArgumentException("filterCnt error !");
			}
		}
		return getSendData(DeviceAPI.getInstance().UHFLockTagSendData(accessPwdBytes, (char)filterBank,
				filterAddress, filterLength, filterDataBytes, lockCodeBytes));
	}

	/**
	 * Turns the chosen lock flags and one mode into a 24-bit lock code and returns it as 6
	 * uppercase hex digits, ready for getLockSendData.
	 */
	@Override
	public String generateLockCode(ArrayList<Integer> lockFlagList, int modeList) {
		if (lockFlagList == null || lockFlagList.size() == 0) {
			throw new IllegalArgumentException();
		}
		// Only the modes 16, 32, 48 and 64 are accepted. Mode 32 adds none of the mode-specific
		// bits, only each flag's fixed bit.
		if (modeList!=16
				&& modeList!=32
				&& modeList!=48
				&& modeList!=64) {
			throw new IllegalArgumentException();
		}
		// 按列表中的每一项与模式组合出锁定码的各个位
		int lockCode = 0;
		// Bits are ORed in, so duplicate flags and the order of the list do not change the result.
		for(Integer lockFlag : lockFlagList) {
			switch (lockFlag.intValue()) {
				// Example: flag 16 with mode 16 gives 0x0200 | 0x080000 = 0x080200, which is
				// "080200". With mode 64 it gives 0x0100 | 0x040000 | 0x080000 = 0x0C0100.
				case 16:
					if (modeList==16) {
						lockCode |= 0x0200;
					}else if (modeList==48) {
						lockCode |= (0x0200 | 0x0100 | 0x040000);
					}else if (modeList==64) {
						lockCode |= (0x0100 | 0x040000);
					}
					// This bit is set for flag 16 whatever the mode, in the same way each case
					// below always sets its own fixed bit.
					lockCode |= 0x080000;
					break;
				case 32:
					if (modeList==16) {
						lockCode |= 0x0080;
					}else if (modeList==48) {
						lockCode |= (0x0080 | 0x0040 | 0x010000);
					}else if (modeList==64) {
						lockCode |= (0x0040 | 0x010000);
					}
					lockCode |= 0x020000;
					break;
				case 48:
					if (modeList==16) {
						lockCode |= 0x0020;
					}else if (modeList==48) {
						lockCode |= (0x0020 | 0x0010 | 0x4000);
					}else if (modeList==64) {
						lockCode |= (0x0010 | 0x4000);
					}
					lockCode |= 0x8000;
					break;
				case 64:
					if (modeList==16) {
						lockCode |= 0x0008;
					}else if (modeList==48) {
						lockCode |= (0x0008 | 0x0004 | 0x1000);
					}else if (modeList==64) {
						lockCode |= (0x0004 | 0x1000);
					}
					lockCode |= 0x2000;
					break;
				case 80:
					if (modeList==16) {
						lockCode |= 0x0002;
					}else if (modeList==48) {
						lockCode |= (0x0002 | 0x0001 | 0x0400);
					}else if (modeList==64) {
						lockCode |= (0x0001 | 0x0400);
					}
					lockCode |= 0x0800;
					break;
				// Flags other than 16, 32, 48, 64 and 80 are ignored. If none match, the code is 0
				// and the result is "000000".
				default:
					break;
			}
		}
		String result = Integer.toHexString(lockCode).toUpperCase();
		// The highest possible bit is 0x080000, so the hex string is never longer than 6. Padding
		// brings it up to exactly 6. Example: 0x0200 becomes "200", then "000200".
		if(result.length() != 6){
			result = "000000".substring(result.length()) + result;
		}
		return result;
	}

	/**
	 * Uses the same password and filter rules as the read, write and lock builders: a filter
	 * length of 0 sends a one-byte placeholder with bank 1 and address 0.
	 */
	@Override
	public byte[] getKillSendData(String accessPwd, int filterBank, int filterAddress, int filterLength,
                                  String filterData) {
		byte[] accessPwdBytes = HexUtils.hexStringToBytes(accessPwd);
		if(accessPwdBytes == null || accessPwdBytes.length!=4) {
			throw new IllegalArgumentException("accessPwd illegal !");
		}
		byte[] filterDataBytes = null;
		if(filterLength == 0) {
			filterDataBytes = new byte[1];
			filterBank = 1;
			filterAddress = 0;
		}else {
			if(filterBank<0 || filterAddress<0 || filterLength<0) {
				throw new IllegalArgumentException("filterBank or filterPtr or filterCnt error!");
			}
			filterDataBytes = HexUtils.hexStringToBytes(filterData);
			if(filterDataBytes == null || filterDataBytes.length==0) {
				throw new IllegalArgumentException("filterData cannot be empty!");
			}
			int len = filterLength/8;
			if((filterLength%8)!=0) {
				len++;
			}
			if(filterDataBytes.length<len) {
				throw new IllegalArgumentException("filterCnt error !");
			}
		}
		return getSendData(DeviceAPI.getInstance().UHFKillTagSendData(accessPwdBytes, (char)filterBank,
				filterAddress, filterLength, filterDataBytes));
	}

	@Override
	public byte[] getSTM32VersionSendData() {
		return getSendData(getDeviceAPI().UHFGetSTM32VersionSendData());
	}

	@Override
	public byte[] getTemperatureSendData() {
		return getSendData(getDeviceAPI().UHFGetTemperatureSendData());
	}

	@Override
	public byte[] getFrequencyModeSendData() {
		return getSendData(getDeviceAPI().UHFGetRegionSendData());
	}

	/**
	 * The frequency mode value is narrowed to char and sent with '\1' as the first argument.
	 */
	@Override
	public byte[] setFrequencyModeSendData(int value) {
		return getSendData(getDeviceAPI().UHFSetRegionSendData('\1',(char)value));
	}
	
	@Override
	public byte[] getCWSendData() {
		return getSendData(getDeviceAPI().UHFGetCWSendData());
	}
	
	@Override
	public byte[] setCWSendData(char value) {
		return getSendData(getDeviceAPI().UHFSetCWSendData(value));
	}
	
	@Override
	public byte[] getGen2SendData() {
		return getSendData(getDeviceAPI().UHFGetGen2SendData());
	}
	
	@Override
	public byte[] setGen2SendData(char Q,char session,char target,char inventoryMode,char rssi,char tid,
			char embeddedData,char accessPwd,char bap,char destid,char len,char frameSync,char order,char writeMode){
		return getSendData(getDeviceAPI().UHFSetGen2SendData(Q, session, target, inventoryMode, rssi, tid, embeddedData,
				accessPwd,bap,destid,len,frameSync,order,writeMode));
	}
	
	@Override
	public byte[] getInventorySingleTagSendData() {
		return getSendData(DeviceAPI.getInstance().UHFInventorySingleSendData());
	}

	@Override
	public byte[] setFilterSendData(char filterBank, int filterAddress, int filterLength, String filterData) {
		// filterData must be hex with an even number of characters, so "ABC" is rejected.
		if(!HexUtils.isHexNumber(filterData) || (filterData.length()%2)!=0) {
			throw new IllegalArgumentException("filterData not hex!");
		}
		byte[] filterDataBytes = HexUtils.hexStringToBytes(filterData);
		// The length sent is capped at half the decoded byte count. Example: "30001122" decodes to
		// 4 bytes, so a filterLength of 96 is sent as 2.
		int len = filterLength > filterDataBytes.length/2 ? filterDataBytes.length/2 : filterLength;
		return getSendData(getDeviceAPI().UHFSetFilterSendData('\0', filterBank, filterAddress, len, filterDataBytes));
	}

	@Override
	public byte[] setR6WorkmodeSendData(char mode) {
		return getSendData(getDeviceAPI().UHTSetR6WorkmodeSendData(mode));
	}

	@Override
	public byte[] setPowerSendData(int power) {
		// Power must be in 1 to 30 inclusive; any other value throws before the native builder is
		// called.
		if(power<1 || power>30) {
			throw new IllegalArgumentException();
		}
		return getSendData(DeviceAPI.getInstance().UHFSetPowerSendData('\1', (char)power));
	}

	/**
	 * Wraps the single frequency in a one-element array for the native builder.
	 */
	@Override
	public byte[] setJumpFrequencySendData(int frequency) {
		int len = 1;
		int[] inData = new int[len];
		inData[0] = frequency;
		return getSendData(getDeviceAPI().UHFSetJumpFrequencySendData('\1',inData));
	}

	@Override
	public byte[] getProtocolSendData() {
		return getSendData(DeviceAPI.getInstance().UHFGetProtocolTypeSendData());
	}

	/**
	 * The protocol type is narrowed to char.
	 */
	@Override
	public byte[] setProtocolSendData(int ptype) {
		return getSendData(DeviceAPI.getInstance().UHFSetProtocolTypeSendData((char)ptype));
	}

	@Override
	public byte[] blockWriteDataSendData(String accessPwd, char filterBank, int filterAddress, int filterLength,
			String filterData,char bank,int address,char length, String writeData) {
		// Each check helper throws IllegalArgumentException on bad input. Validation runs in
		// order: filter, then password, then write data. Unlike getWriteSendData, the filter is
		// validated even when its length is 0.
		if(!checkFilterData(filterData, filterAddress, filterLength, filterBank)) {
			return null;
		}
		if(!checkPwd(accessPwd)) {
			return null;
		}
		if(!checkWriterData(bank, address, length, writeData)) {
			return null;
		}
		// The strings are decoded only after all checks have passed, so each is known to be
		// even-length hex.
		byte[] filterDataBytes = HexUtils.hexStringToBytes(filterData);
		byte[] accessPwdBytes = HexUtils.hexStringToBytes(accessPwd);
		byte[] writeDataBytes = HexUtils.hexStringToBytes(writeData);
		return getSendData(getDeviceAPI().UHFBlockWriteDataSendData(accessPwdBytes, filterBank,
				filterAddress, filterLength, filterDataBytes, bank, address, length, writeDataBytes));
	}

	
	@Override
	public byte[] blockEraseDataSendData(String accessPwd, char filterBank, int filterAddress, int filterLength,
			String filterData,char bank,int address,char length) {
		if(!checkFilterData(filterData, filterAddress, filterLength, filterBank)) {
			return null;
		}
		if(!checkPwd(accessPwd)) {
			return null;
		}
		// This builder validates the erase range itself rather than using checkWriterData, because
		// there is no write data.
		if(bank<0 || address<0 || length<0) {
			throw new IllegalArgumentException("bank or ptr or cnt error !");
		}
		byte[] filterDataBytes = HexUtils.hexStringToBytes(filterData);
		byte[] accessPwdBytes = HexUtils.hexStringToBytes(accessPwd);
	    return getSendData(getDeviceAPI().UHFBlockEraseDataSendData(accessPwdBytes, filterBank,
				filterAddress, filterLength, filterDataBytes, bank, address, length));
	}

	/**
	 * The three flash builders below take no arguments and only strip the native header.
	 */
	@Override
	public byte[] btDeleteAllTagToFlashSendData() {
		return getSendData(getDeviceAPI().UHFBTDeleteAllTagToFlashSendData());
	}

	@Override
	public byte[] btGetAllTagNumFromFlashSendData() {
		return getSendData(getDeviceAPI().UHFBTGetAllTagNumFromFlashSendData());
	}

	@Override
	public byte[] btGetTagDataFromFlashSendData() {
		return getSendData(getDeviceAPI().UHFBTGetTagDataFromFlashSendData());
	}

	@Override
	public byte[] GBTagLockSendData(String accessPwd, char maskMem,
			int maskAdr, int maskLen, String maskData, char lockMem,
			char lockType, char actionType) {
		
		// The mask goes through the same filter rules as a filter (bit length rounded up to
		// bytes). lockMem, lockType and actionType are passed on unchecked.
		if(!checkFilterData(maskData, maskAdr, maskLen, maskMem)) {
			return null;
		}
		if(!checkPwd(accessPwd)) {
			return null;
		}
		byte[] accessPwdBytes = HexUtils.hexStringToBytes(accessPwd);
		byte[] filterDataBytes = HexUtils.hexStringToBytes(maskData);
		return getSendData(getDeviceAPI().UHFGBTagLockSendData(accessPwdBytes, maskMem, maskAdr, maskLen, filterDataBytes, lockMem, lockType, actionType));
	}

	@Override
	public byte[] uhfJump2BootSendData(char flag) {
		return getSendData(getDeviceAPI().UHFJump2BootSendData(flag));
	}

	@Override
	public byte[] uhfStartUpdateSendData() {
		return getSendData(getDeviceAPI().UHFStartUpdateSendData());
	}

	/**
	 * Null or empty firmware chunks are rejected before the native builder is called.
	 */
	@Override
	public byte[] uhfUpdatingSendData(byte[] buff) {
		if(buff == null || buff.length == 0) {
			throw new IllegalArgumentException();
		}
		return getSendData(getDeviceAPI().UHFUpdatingSendData(buff));
	}

	@Override
	public byte[] UHFStopUpdateSendData() {
		return getSendData(getDeviceAPI().UHFStopUpdateSendData());
	}
	

	
	/**
	 * Either throws or returns true. The filter bit length is rounded up to bytes and compared
	 * with the number of hex characters divided by 2.
	 */
	private boolean checkFilterData(String filterData, int filterAddress, int filterLength, int filterBank) {
		if(filterBank<0 || filterAddress<0 || filterLength<0) {
			throw new IllegalArgumentException("filterBank or filterPtr or filterCnt error!");
		}
		if(!HexUtils.isHexNumber(filterData) || (filterData.length()%2)!=0) {
			throw new IllegalArgumentException("filterData not hex!");
		}
		int len = filterLength/8;
		if((filterLength%8)!=0) {
			len++;
		}
		
		// Example: filterLength 12 needs 2 bytes, so filterData must have at least 4 hex
		// characters.
		if(filterData.length()/2<len) {
			throw new IllegalArgumentException("filterCnt error 2!");
		}
			
		
		return true;
	}
	
	/**
	 * The password is accepted only as exactly 8 hex characters (4 bytes).
	 */
	private boolean checkPwd(String accessPwd) {
		if(!HexUtils.isHexNumber(accessPwd) || (accessPwd.length()%2)!=0) {
			throw new IllegalArgumentException("accessPwd not hex!");
		}
		if(accessPwd.length()!=8) {
			throw new IllegalArgumentException("accessPwd illegal !");
		}
		return true;
	}
	
	/**
	 * The write length is a bit count rounded up to bytes. Example: length 17 needs 3 bytes, so
	 * writeData must have at least 6 hex characters.
	 */
	private boolean checkWriterData(int bank, int address, int length,String writeData) {
		if(bank<0 || address<0 || length<0) {
			throw new IllegalArgumentException("bank or ptr or cnt error !");
		}
		if(!HexUtils.isHexNumber(writeData) || (writeData.length()%2)!=0) {
			throw new IllegalArgumentException("accessPwd not hex!");
		}
		int len = length/8;
		if((length%8)!=0) {
			len++;
		}
		if(writeData.length()/2<len) {
			throw new IllegalArgumentException("writeData cnt error!");
		}
		return true;
	}

}
