/*
 * Static file helpers: size and bitrate formatting, whole-file reading, crash-log writing, hex
 * conversion, plain text writes, and an XML list of Bluetooth address/name pairs.
 * saveBluetoothDevices rewrites the file at deviceListPath and loadBluetoothDevices parses it back
 * using the same addressTag and nameTag, so both rely on those shared static fields being equal
 * between the write and the read. readFile hands its open stream to readStream, which reads and
 * closes it; saveCrashLogToPath wraps saveCrashLog.
 */
package com.rscja.ht.util;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import com.rscja.ht.AppConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

/**
 * 文件操作相关
 */
public class FileUtils {

	/**
	 * Outcome of createDirectory; EXITS means the path was already there.
	 */
	public static enum DirResult {
		SUCCESS,
		EXITS,
		ERROR
	}
	/**
	 * 根据长度格式化文件大小，并添加单位
	 *
	 * @param fileS
	 * @return String
	 */
	public static String formatSize(long fileS) {
		// Divides by the unit just below the next threshold, e.g. 1536 gives 1536/1024 = "1.50KB".
		// The "#.00" pattern always shows two decimals but drops a lone leading zero, so 0 gives
		// ".00B".
		java.text.DecimalFormat df = new java.text.DecimalFormat("#.00");
		return fileS < 1024 ? df.format((double)fileS) + "B"
				: (fileS < 1048576 ? df.format(fileS / 1024.0D) + "KB"
				: (fileS < 1073741824 ? df.format(fileS / 1048576.0D) + "MB" :
				df.format(fileS / 1.073741824E9D) + "G"));
	}

	/**
	 * Copies the whole stream in 512-byte chunks and closes it; the text is decoded with the
	 * platform default charset, and null comes back on a read error.
	 */
	private static String readStream(FileInputStream fis) {
		String filecontent = null;
		try {
			java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
			byte[] buff = new byte[512];
			int readLen = 0;
			while ((readLen = fis.read(buff)) != -1) {
				baos.write(buff, 0, readLen);
			}
			baos.close();
			fis.close();
			filecontent = baos.toString();
		} catch (IOException e) {
			Log.e("FileUtils", e.getMessage());
		}
		return filecontent;
	}

	public static String readFile(String filepath) {
		FileInputStream fis = null;
		if (StringUtils.isBlank(filepath)) {
			return null;
		}
		// A missing file is logged and leaves fis null, so the method returns null instead of
		// throwing.
		try {
			fis= new FileInputStream(filepath);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			Log.e("FileUtils", e.getMessage());
		}
		return fis == null ? null : readStream(fis);
	}

	/**
	 * 保存错误信息到文件中
	 *
	 * @param ex
	 * @return 返回Exception相关信息
	 */
	public static String saveCrashLog(Throwable ex, File logFileDir) {
		// The directory tree is created first so the FileWriter below can open its file.
		if (!logFileDir.exists()) {
			logFileDir.mkdirs();
		}

		StringBuffer sb = new StringBuffer();
		String timeNow = com.rscja.ht.util.DateUtils.formatNow("yyyy-MM-dd HH:mm:ss");
		sb.append("DateTime" + ": " + timeNow + "\n");
		sb.append("DeviceInfo" + ": " + Build.MANUFACTURER + " " + Build.MODEL + "\n");
		sb.append("AppVersion: 2.9.6_148\n");

		String excetpion;
		Writer writer = new StringWriter();
		PrintWriter printWriter = new PrintWriter(writer);
		// Prints the trace of the throwable and then of each cause in turn into one string.
		do {
			ex.printStackTrace(printWriter);
			ex = ex.getCause();
		} while(ex != null);
		printWriter.close();
		excetpion = writer.toString();
		sb.append("Excetpion" + ": \n" + excetpion);

		Log.e("CrashHandler", excetpion);

		// The file name embeds the timestamp to the second, so crashes in different seconds get
		// separate files.
		File file = new File(logFileDir, "log_v2.9.6_148(" + timeNow + ").txt");
		file.setReadOnly();
		try {
			FileWriter filewriter = new FileWriter(file);
			filewriter.write(sb.toString());//写入要保存的字符串
			filewriter.flush();
			filewriter.close();
		} catch (IOException e) {
			Log.e("saveToCrashFile", e.getMessage() + "");
		}
		return excetpion;
	}

	/**
	 * 保存错误信息到文件中
	 *
	 * @param ex
	 * @return 返回Exception相关信息
	 */
	public static String saveCrashLogToPath(Throwable ex, String pathname) {
		File file = new File(pathname);
		return saveCrashLog(ex, file);
	}

	/**
	 * 将16进制的byte数组转成16进制的字符串
	 * @param bytes
	 * @param len 字节数组的长度，因为有些情况下可能不是占满整个字节数组空间
	 * @return
	 */
	public static String bytesToHex(byte[] bytes, int len) {
		StringBuilder sb = new StringBuilder();

		// Only the first len bytes are used; each becomes two lowercase digits, e.g. 0x0A gives
		// "0a". If len exceeds the array, the index error is caught and the string built so far is
		// returned.
		for (int i = 0; i < len; i++) {
			try{
				String s = Integer.toHexString(bytes[i] & 0xff);
				if(s.length() == 1){
					sb.append("0");
				}
				sb.append(s);
			} catch (Exception e) {
				e.printStackTrace();
				break;
			}
		}
		return sb.toString();
	}

	public static void writeText(String fileName, String fileContent,
			boolean append) {
		// Empty content writes nothing and does not create the file.
		if(fileContent.isEmpty()){
			return;
		}
		File file_name = new File(fileName);
		

		if (!file_name.exists()) {
			try {
				file_name.createNewFile();			
				// A new file is made world read/write with chmod; a failure here is only printed
				// and the write still goes ahead.
				Runtime.getRuntime().exec("chmod 0666 " + file_name);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		FileOutputStream outStream = null;
		try {
			// append chooses between adding to the end and truncating the file.
			outStream = new FileOutputStream(file_name, append);
			outStream.write(fileContent.getBytes());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				outStream.close();
			} catch (Exception e) {
			}
		}
	}

	/*
	 * 蓝牙地址持久保存
	 */
	public static String addressTag = "btaddress";
	public static String nameTag = "btname";
	/**
	 * Both Bluetooth methods read this path, so changing it moves where the list is saved and
	 * loaded.
	 */
	public static String deviceListPath = AppConfig.handsetDir + "BTDeviceList.xml";
	//保存蓝牙设备
	public static void saveBluetoothDevices(List<String[]> devices) {
		FileOutputStream fOut = null;
		try {
			File file = new File(deviceListPath);

			// The old list is deleted and written anew, so the file holds only the devices passed
			// in this call.
			if (file.exists()) {
				file.delete();
			}

			fOut = new FileOutputStream(file);
			XmlSerializer serializer = Xml.newSerializer();
			serializer.setOutput(fOut, "utf-8");
			serializer.startDocument("utf-8", true);
			serializer.startTag(null, "root");

			// Each entry becomes a bt element with element 0 as the address and element 1 as the
			// name, so every array needs at least two elements.
			for (int i = 0; i < devices.size(); i++) {
				serializer.startTag(null, "bt");

				serializer.startTag(null, addressTag);
				serializer.text(devices.get(i)[0]);
				serializer.endTag(null, addressTag);

				serializer.startTag(null, nameTag);
				serializer.text(devices.get(i)[1]);
				serializer.endTag(null, nameTag);

				serializer.endTag(null, "bt");
			}

			serializer.endTag(null, "root");
			serializer.endDocument();

			fOut.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fOut != null) {
				try {
					fOut.close();
				} catch (IOException e) {
				}
			}
		}
	}

	// SD卡是否已挂载
	public static boolean isSdCardMounted() {		
		return android.os.Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED);
	}


	public static byte[] hexToBytes(final String pHexString) {
		// Two characters make one byte, high nibble first, e.g. "1aF0" gives 0x1A, 0xF0; with an
		// odd length the last character is ignored.
		final byte[] byteArray = new byte[pHexString.length() / 2];
		final char[] HexCharArray = pHexString.toCharArray();
		for ( int i = 0; i < byteArray.length; i++ ) {
			byteArray[i] = (byte)( ( FileUtils.hexDigitToInt( HexCharArray[i * 2] ) << 4 ) | ( FileUtils.hexDigitToInt( HexCharArray[i * 2 + 1] ) ));
		}
		return byteArray;
	}

	/**
	 * The value is the position in "0123456789ABCDEF"; a lower-case letter counts as its upper case.
	 */
	private static int hexDigitToInt( final char c ) {
		return "0123456789ABCDEF".indexOf(Character.toUpperCase(c));
	}

	public static String formatBitrate(long bitrate) {
		String result = "";
		java.text.DecimalFormat df = new java.text.DecimalFormat("#.00");

		// The input is taken as bytes and shown in bits: the value is multiplied by 8, but the
		// unit is picked from the unscaled value, e.g. 2048 gives 16384/1024 = "16.00Kb".
		if(bitrate<= 0) {
			result =  "0.00b";
		} else if(bitrate<1024) {
			result =  df.format((double)8*bitrate) + "b";
		} else if (bitrate <1048576) {
			result = df.format((double)8*bitrate / 1024.0D) + "Kb";
		} else if (bitrate <1073741824) {
			result = df.format((double)8*bitrate / 1048576.0D) + "Mb";
		} else {
			result = df.format((double)8*bitrate / 1073741824.0D) + "Gb";
		}
		return result;
	}

	// 读取本地文件，返回蓝牙列表
	public static ArrayList<String[]> loadBluetoothDevices() {
		ArrayList<String[]> list = new ArrayList<String[]>();
		FileInputStream fis = null;
		try {
			/*
			 * 读取xml文件，用于获取绑定蓝牙设备的地址
			 */
			File file = new File(deviceListPath);

			// No saved file gives an empty list, never null; a parse error also returns the
			// entries read so far.
			if (!file.exists())
				return list;

			fis = new FileInputStream(file);

			XmlPullParser xmlPullParser = Xml.newPullParser();
			xmlPullParser.setInput(fis, "utf-8");
			int eventType = xmlPullParser.getEventType();
			String addr = null;
			String name = null;

			// Obtain the successful pairing of the Bluetooth device address
			while (eventType != XmlPullParser.END_DOCUMENT) {
				String curTag = xmlPullParser.getName();

				switch (eventType) {
					case XmlPullParser.START_TAG:
						// nextText leaves the parser on the closing tag, which the following
						// next() then steps past.
						if("root".equals(curTag) || "bt".equals(curTag))
							break;
						else if(addressTag.equals(curTag))
							addr = xmlPullParser.nextText();
						else if(nameTag.equals(curTag))
							name = xmlPullParser.nextText();
						break;

					case XmlPullParser.END_TAG:
						// An entry is added only when a bt element closes.
						if("bt".equals(curTag)) {
							Log.i("FileUtils", "addr---" + addr);
							Log.i("FileUtils", "name---" + name);
							list.add(new String[]{addr, name});
						}
						break;

				}
				eventType = xmlPullParser.next();


			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
				}
			}
		}
		return list;
	}

	/**
	 * Synchronized on the class, so concurrent calls write one at a time. It writes only when
	 * fileName contains a separator; a bare name is silently ignored.
	 */
	public static synchronized void writeTextWithDirs(String fileName, String fileContent,
												  boolean append) {
		if (TextUtils.isEmpty(fileContent)) {
			return;
		}

		int splitorIdx = fileName.lastIndexOf(File.separator);
		if (splitorIdx != -1) {
			String dirFile = fileName.substring(0, splitorIdx);
			File dir = new File(dirFile);
			// Missing parent folders are created before the file.
			if (!dir.exists()) {
				dir.mkdirs();
			}

			File file_name = new File(fileName);
			if (!file_name.exists()) {
				try {
					file_name.createNewFile();
					Runtime.getRuntime().exec("chmod 0666 " + file_name);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

			FileOutputStream outStream = null;

			try {
				outStream = new FileOutputStream(file_name, append);
				outStream.write(fileContent.getBytes());
				outStream.flush();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					outStream.close();
				} catch (Exception e) {
				}
			}
		}
	}

	public static boolean fileExists(String path) {
		File file = new File(path);
		return file.exists();
	}

	/**
	 * Missing parent folders are created too. An existing plain file also returns EXITS.
	 */
	public static DirResult createDirectory(String path) {
		File file = new File(path);
		if (file.exists()) {
			return DirResult.EXITS;
		} else {
			if (file.mkdirs()) {
				return DirResult.SUCCESS;
			} else {
				return DirResult.ERROR;
			}
		}
	}
}
