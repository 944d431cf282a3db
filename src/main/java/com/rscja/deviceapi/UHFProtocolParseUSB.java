/*
 * Parses UHF reader replies received over USB: raw bytes go through a DeviceAPI native unpacking
 * call, and the result is read as a status byte, a length byte and a payload. Single-inventory
 * replies give one tag record, while multi-tag replies hold a tag count followed by
 * length-prefixed records. Each record is decoded by the inherited parserUhfTagBuff_EPC_TID_USER.
 */
package com.rscja.deviceapi;

import com.rscja.utility.HexUtils;
import com.rscja.deviceapi.entity.UHFTAGInfo;

import java.util.ArrayList;
import java.util.Arrays;

public class UHFProtocolParseUSB extends UHFProtocolParse {
	private static UHFProtocolParseUSB single;

	/**
	 * Returns the same singleton as getInstance_2(), typed as the base parser.
	 */
	public static UHFProtocolParse getInstance() {

		return getInstance_2();
	}

	public static synchronized UHFProtocolParseUSB getInstance_2() {

		if (single == null) {
			synchronized (UHFProtocolParseUSB.class) {
				if (single == null)
					single = new UHFProtocolParseUSB();
			}
		}

		return single;
	}

	protected UHFProtocolParseUSB() {

	}

	@Override
	public byte[] getReadTagSendData() {
		return HexUtils.hexStringToBytes("A55A0008EBE30D0A");
	}

	@Override
	public UHFTAGInfo parseInventorySingleTagData(byte[] datas) {
		if (datas == null || datas.length == 0)
			throw new IllegalArgumentException();

		byte[] recvData = DeviceAPI.getInstance().UHFInventorySingleRecvData(datas, datas.length);

		PrintLog("解析后的数据:");
		PrintLog(datas);
		if (recvData != null && recvData.length > 1 && recvData[0] == 0) {
			int len = recvData[1] & 0xFF;
			if (recvData.length < 2 + len)
				return null;
			byte[] data = Arrays.copyOfRange(recvData, 2, 2 + len);
			return parserUhfTagBuff_EPC_TID_USER(data);
		}
		return null;
	}

	@Override
	public ArrayList<UHFTAGInfo> parseReadTagDataEPC_TID_USER(byte[] datas) {
		if (datas == null || datas.length == 0)
			throw new IllegalArgumentException();
		byte[] recvData = DeviceAPI.getInstance().UHFUSBGetTagsDataRecvData(datas, datas.length);
		if (recvData != null)
			PrintLog("parseReadTagDataEPC_TID_USER  data[0]" + recvData[0]);
		ArrayList<UHFTAGInfo> uhfTagInfoList = new ArrayList<UHFTAGInfo>();
		if (recvData != null && recvData.length > 1 && recvData[0] == 0) {
			// Two is added to the length byte, so the copy also takes the two bytes after the
			// counted length.
			int len = (recvData[1] & 0xFF) + 2;
			PrintLog("parseReadTagDataEPC_TID_USER len:" + len);
			if (recvData.length < 2 + len)
				return null;
			byte[] data = Arrays.copyOfRange(recvData, 2, 2 + len);
			PrintLog("parseReadTagDataEPC_TID_USER Data:");
			PrintLog(data, data.length);
			// data[0] is the tag count and data[1] the length of the first record, which starts at
			// index 2; example: 02 04 a b c d 03 e f g gives records at 2-5 and 7-9.
			int tagCount = data[0] & 0xFF;
			int start = 2;
			int end = start + (data[1] & 0xFF);
			PrintLog("parseReadTagDataEPC_TID_USER 标签个数：" + tagCount);
			for (int i = 0; i < tagCount; i++) {
				// Stops early when a record would run past the payload, keeping the tags decoded
				// so far.
				if (data.length < end)
					break;
				byte[] tagDatas = Arrays.copyOfRange(data, start, end);
				UHFTAGInfo info = parserUhfTagBuff_EPC_TID_USER(tagDatas);
				if (info != null)
					uhfTagInfoList.add(info);
				// the byte after each tag record holds the length of the next record
				start = end + 1;
				// When start has run past the payload, end equals start, so the next pass takes an
				// empty range or breaks instead of indexing out of bounds.
				end = start <= data.length ? start + (data[start - 1] & 0xFF) : start;
				PrintLog("parseReadTagDataEPC_TID_USER Data:");
				PrintLog("第" + i + "张标签：" + (info != null ? info.getEPC() : null));
			}
		}
		return uhfTagInfoList.size() > 0 ? uhfTagInfoList : null;
	}
}
