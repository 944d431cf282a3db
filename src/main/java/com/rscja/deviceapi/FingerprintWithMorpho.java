/*
 * Drives a serial fingerprint module through the shared DeviceAPI instance. Blocking calls cover
 * init, free, erase, key loading, security level and info queries. Four kinds of asynchronous work
 * are offered: feature capture (two variants), enroll, identification and template verify. Each
 * start method checks and sets the static runing flag, then launches a worker thread that makes
 * one blocking native call, while a status poller and an optional timeout thread run beside it
 * until runing is cleared. Results go through sendMsg and onComplete as Messages to a Handler,
 * which calls the callback registered for that operation; a start method that finds runing set
 * answers with status 202.
 */
package com.rscja.deviceapi;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.rscja.utility.HexUtils;

import java.io.File;
import java.util.Arrays;

/**
 * 
 * 本类描述的是morpho 指纹
 * 
 * 
 */
public class FingerprintWithMorpho extends Device {
	private static final String TAG = "DeviceAPI_Fingerprint";
	/**
	 * Built once in the constructor; supplies the device name and UART that init and free pass to
	 * the device.
	 */
	protected DeviceConfiguration config;


	private char mCount = 0;/*
							 * 使用的次数，每一次新的调用,mCount加一， 如果大于255将mCount=0
							 */
	private PtCaptureCallBack ptCaptureCallBack = null;
	/**
	 * Callbacks are plain fields read by the Handler when each message is delivered, so replacing
	 * one mid-operation changes who receives the remaining messages.
	 */
	private TemplateVerifyCallBack templateVerifyCallBack = null;
	private EnrollCallBack enrollCallBack = null;
	private IdentificationCallBack identificationCallBack = null;

	/**
	 * Operation ids carried in Message.what; onComplete and the Handler branch on them, and iGRAB
	 * messages get no handling.
	 */
	private final int iGRAB = 1;
	private final int iENROLLL = 2;
	private final int iPTCAPTURE = 3;
	private final int iIDENTIFICATION = 4;
	private final int iTEMPLATEVERIFY = 5;
	
	/**
	 * Result codes placed in Message.arg2 of completion messages and handed to callbacks as
	 * resultCode; identification reports NO_MATCH when no user comes back, the other workers
	 * report FAILURE.
	 */
	private int RESULT_STATUS_SUCCESS = 0;
	private int RESULT_STATUS_CANCEL = -2;
	private int RESULT_STATUS_FAILURE = -1;
	private int RESULT_STATUS_NO_MATCH = -3;
	
	/**
	 * Message kinds carried in Message.arg1: RESULT_MSG for progress statuses from sendMsg,
	 * RESULT_COMPLETE for the final result from onComplete; the Handler ignores RESULT_DATA.
	 */
	private final int RESULT_DATA = 1;
	private final int RESULT_MSG = 2;
	private final int RESULT_COMPLETE = 3;
	/**
	 * Created lazily by getInstance.
	 */
	private static FingerprintWithMorpho single = null;

	private static boolean isDebug = HexUtils.DEBUG;

	/**
	 * 是否运行
	 */
	private static boolean runing = false;

	/**
	 * Protected so callers go through getInstance; building the instance also builds the Handler
	 * field, which binds to the looper of the creating thread.
	 */
	protected FingerprintWithMorpho() {
		config = DeviceConfiguration.builderFingerprintConfiguration();
	}

	/**
	 * Every hardware call in the class goes through this accessor.
	 */
	protected DeviceAPI getDeviceAPI() {
		return DeviceAPI.getInstance();
	}

	/**
	 * @return the single instance of this singleton type
	 */
	public synchronized static FingerprintWithMorpho getInstance() {
		// The method is already synchronized on the class, so the inner check runs under the same
		// lock; the first caller creates the instance.
		if (single == null) {
			synchronized (FingerprintWithMorpho.class) {
				if (single == null) {
					single = new FingerprintWithMorpho();
				}
			}
		}
		return single;
	}

	/**
	 * MORPHO指纹库初始化(阻塞式调用，初始化成功后等待1.5S）
	 * 
	 * @return true:初始化成功 false:初始化失败
	 */
	public synchronized boolean init() {
		boolean ret = false;
		// Opens the configured serial device at 9600 baud; a return of 0 means the module
		// answered.
		int iRet = getDeviceAPI().MorphoFingerInit(config.getDeviceName(),
				config.getUart(), 9600);
		if (iRet == 0) {
			Log.i(TAG, "initMorpho() succ");
			ret = true;
			// The base-class power flag is set only on success; free() clears it again.
			setPowerOn(ret);// 置为开电
			try {
				long time=1500;
				// The 1.5 s pause runs inside the synchronized method, so other synchronized calls
				// on this instance wait for it; an interrupt cuts it short and init still returns
				// true.
				Thread.currentThread().sleep( time);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} else {
			Log.e(TAG, "initMorpho() err:" + iRet);
		}

		return ret;
	}

	/**
	 * MORPHO指纹硬件管脚释放
	 * 
	 * @return true:释放成功 false:释放失败
	 */

	public boolean free() {
		boolean ret = false;
		// Releases the device name that init opened; on success the power flag is cleared, so init
		// must run again before further use.
		int iRet = getDeviceAPI().MorphoFingerFree(config.getDeviceName());
		if (iRet == 0) {
			Log.i(TAG, "free() succ");
			ret = true;
			setPowerOn(false);//需要调用init才可以正常使用
		} else {
			Log.e(TAG, "free() err:" + iRet);
		}
		return ret;
	}

	// morphow指纹接口(阻塞式调用）
	private byte[] morphoCapture(char mCount, char pEncryption) {
		// Returns the raw reply buffer; the capture threads read status from bytes 0-3, length
		// from bytes 4-7 and payload from byte 8.
		return getDeviceAPI().MorphoCapture(mCount, pEncryption);
	}

	private byte[] morphoCapturePKComp(char mCount, char pEncryption) {
		return getDeviceAPI().MorphoCapturePKComp(mCount, pEncryption);
	}

	private boolean morphoCancel() {
		int iRet = getDeviceAPI().MorphoCancel();
		if (iRet == 0) {
			return true;
		}
		return false;
	}

	// morphow指纹接口(阻塞式调用）

	private String[] morphoIdentify(char mCount) {
		if (isDebug) {
			Log.i(TAG, "morphoIdentify() begin");
		}
		// Reply layout: bytes 0-3 status, byte 4 id length n, n id bytes, one name-length byte m,
		// then m name bytes.
		byte[] data = getDeviceAPI().MorphoIdentify(mCount);
		if (isDebug) {
			Log.i(TAG, "morphoIdentify() end");
		}
		int iRet = HexUtils.bytesToInt(Arrays.copyOfRange(data, 0, 4));//前四个字节代表状态码，需要判断返回的值是什么状态，转换为十进制才正常
		if (iRet == 0) {// 至此，说明有此用户
			// Lengths are read unsigned through & 0xFF. Example: n = 3 and m = 4 put the id at
			// bytes 5-7, the name length at byte 8 and the name at bytes 9-12.
			int nUserID = data[4] & 0xFF;
			byte[] ID = Arrays.copyOfRange(data, 5, 5 + nUserID);
			int nName = data[5 + nUserID] & 0xFF;
			byte[] Name = Arrays.copyOfRange(data, 5 + nUserID + 1, 5
					+ nUserID + 1 + nName);
			// The two-element result is what ThreadIdentification treats as a found user.
			char[] tmp = HexUtils.bytesToChars(ID, ID.length);
			String id = new String(tmp);
			char[] tmp1 = HexUtils.bytesToChars(Name, Name.length);
			String name = new String(tmp1);
			String[] result = new String[] { id, name };
			if (isDebug) {
				Log.i(TAG, "morphoIdentify() ok");
			}
			return result;
		} else {
			Log.e(TAG, "morphoIdentify() err:" + iRet);
			// A single-element array holds the status as decimal text, which ThreadIdentification
			// parses back with Integer.parseInt.
			return new String[] { iRet+"" };
		}
	}

	private int morphoEnroll(int UserID, String Name, char mCount,
			String imgFileDirectory, String imgFileName) {
		// imgFileDirectory，imgFileName:指纹图像存储到手机中的目录和名称，只有两个值都不为空，在SDK中才创建相应的文件存储
		int iRet = 0;
		// The device takes id and name as length-prefixed char arrays, length first. Example:
		// UserID 42 gives "42", so id1 = {2, '4', '2'}; name "AB" gives {2, 'A', 'B'}.
		char[] id = (UserID + "").toCharArray();

		char[] name = Name.toCharArray();
		char[] id1 = new char[id.length + 1];
		char[] name1 = new char[name.length + 1];
		id1[0] = (char) id.length;
		for (int i = 0; i < id.length; i++) {
			id1[i + 1] = id[i];
		}
		name1[0] = (char) name.length;
		for (int i = 0; i < name.length; i++) {
			name1[i + 1] = name[i];
		}
		boolean isSaveImage = false;
		// The image path is sent only when both parts are non-empty; otherwise an empty path and
		// save flag 0 are sent, so no image file is requested.
		if (imgFileDirectory != null && imgFileDirectory.length() > 0
				&& imgFileName != null && imgFileName.length() > 0) {
			isSaveImage = true;
			iRet = getDeviceAPI().MorphoEnroll(mCount, id1, name1,
					imgFileDirectory + File.separator + imgFileName,
					isSaveImage ? 1 : 0);
		} else {
			iRet = getDeviceAPI().MorphoEnroll(mCount, id1, name1, "",
					isSaveImage ? 1 : 0);
		}

		// 0 maps to RESULT_STATUS_SUCCESS, which is also 0; any other native code is returned
		// unchanged, positive module codes included.
		if (iRet == 0) {
			Log.i(TAG, "morphoEnroll() succ");
			return RESULT_STATUS_SUCCESS;
		} else {
			Log.e(TAG, "morphoEnroll() err:" + iRet);
			return iRet;
		}
	}

	// morphow指纹接口(阻塞式调用）
	public synchronized boolean morphoEraseAllBase() {
		// Refused while an asynchronous operation has runing set.
		if (runing) {
			return false;
		}
		int iRet = getDeviceAPI().MorphoEraseAllBase();
		if (iRet == 0) {
			return true;
		}
		return false;

	}

	/**
	 * Called only by TimeOutThread, to ask the module to stop the current operation once the time
	 * limit passes.
	 */
	private boolean morphoStop() {
		int iRet = getDeviceAPI().MorphoStop();
		if (iRet == 0) {
			return true;
		}
		return false;
	}

	/**
	 * mCount is a char, so it can pass 255 before the check resets it. Every worker first sets
	 * mCount to 0xFF; the increment gives 256, which is above 255, so the call returns 0.
	 */
	private synchronized char getCount() {
		mCount++;
		if (mCount > 255) {
			mCount = 0;
		}
		return mCount;
	}

	private byte[] MorphoVerifyPKComp(char CountFlag, byte[] CompTemplate,
			int s) {
		// The length argument is the full size of the caller's template.
		return getDeviceAPI().MorphoVerifyPKComp(CountFlag, CompTemplate, s);
	}

	/**
	 * 已弃用，不执行任何操作，始终返回false
	 */
	@Deprecated
	public boolean stopEnroll() {
		return false;
	}

	/**
	 * 已弃用，不执行任何操作，始终返回false
	 */
	@Deprecated
	public boolean stopPtCapture() {
		return false;
	}

	/**
	 * 已弃用，不执行任何操作，始终返回false
	 */
	@Deprecated
	public boolean stopIdentification() {
		return false;
	}

	/**
	 * 获取feature信息
	 */
	public synchronized String getMorphoDescriptor() {
		// Reply layout: bytes 0-3 status, bytes 4-7 payload length, payload from byte 8; any
		// non-zero status gives an empty string.
		byte[] data = getDeviceAPI().MorphoDescriptor();
		int iRet = HexUtils.bytesToInt(Arrays.copyOfRange(data, 0, 4));//前四个字节代表状态码，需要判断返回的值是什么状态，转换为十进制才正常
		String result = "";
		if (iRet == 0) {
			int len = HexUtils.bytesToInt(Arrays.copyOfRange(data, 4, 8));//前4-8个字节代表数据的长度，需要判断他的正确性，转换正确的数据
			byte[] Name = Arrays.copyOfRange(data, 8, 8 + len);
			// new String(byte[]) decodes with the platform default charset.
			result = new String(Name);
		}
		return result;
	}

	// 加载Ks密钥(阻塞式调用)，不足24字节补零，超出则截断
	public synchronized boolean setMorphoLoadKs(byte[] ks) {
		// Null or empty keys are rejected without calling the device.
		if (ks == null || ks.length == 0) {
			return false;
		}
		// The key sent is always 24 bytes. Example: a 20-byte key is copied into the zeroed array,
		// leaving bytes 20-23 as 0; a 30-byte key keeps bytes 0-23; a 24-byte key is passed as the
		// caller's own array.
		byte[] ks2 = new byte[24];
		if (ks.length > 24) {
			ks2 = Arrays.copyOfRange(ks, 0, 24);
		} else if (ks.length < 24) {
			for (int i = 0; i < ks.length; i++) {
				ks2[i] = ks[i];
			}
		} else {
			ks2 = ks;
		}

		int iRet = getDeviceAPI().MorphoLoadKs(ks2);
		if (iRet == 0) {
			return true;
		}
		return false;

	}

	/**
	 * 获取产品序列号
	 */
	public synchronized String getMorphoPIDSN() {
		// Same reply layout as getMorphoDescriptor: status, length, payload; any non-zero status
		// gives an empty string.
		byte[] data = getDeviceAPI().MorphoPIDSN();
		int iRet = HexUtils.bytesToInt(Arrays.copyOfRange(data, 0, 4));//前四个字节代表状态码，需要判断返回的值是什么状态，转换为十进制才正常
		String result = "";
		if (iRet == 0) {
			int len = HexUtils.bytesToInt(Arrays.copyOfRange(data, 4, 8));//前4-8个字节代表数据的长度，需要判断他的正确性，转换正确的数据
			byte[] Name = Arrays.copyOfRange(data, 8, 8 + len);
			result = new String(Name);
		}
		return result;
	}

	// 设置安全等级
	public synchronized boolean setMorphoSecurityLevel(int level) {
		// Refused while an operation runs; only levels 0, 1 and 2 reach the device.
		if (runing) {
			return false;
		}
		if (level < 0 || level > 2) {
			return false;
		}
		int iRet = getDeviceAPI().MorphoSetSecurityLevel(level);
		return iRet == 0;
	}

	public synchronized int getMorphoSecurityLevel() {
		// Gives -1 while an operation runs; otherwise the native value is returned as is.
		if (runing) {
			return -1;
		}
		return getDeviceAPI().MorphoGetSecurityLevel();
	}

	/**
	 * 开始提取指纹特征码
	 * 
	 * @param encryption
	 *            true：返回数据加密，false：返回数据不加密
	 */
	public void startPtCapture(boolean encryption) {
		if (isDebug) {
			Log.i(TAG, "StartPtCapture =>runing=" + runing);
		}
		// While another operation runs, the capture callback gets status 202 and no thread starts.
		if (runing) {
			sendMsg(202, iPTCAPTURE);
			return;
		}
		// Set before the thread starts, so the poller and timeout thread launched from run see it
		// as true and keep looping.
		runing = true;
		new ThreadPtCapture(encryption).start();
	}

	
	/**
	 * Same flow as startPtCapture, but the worker calls the PK-comp capture; busy statuses also go
	 * to the capture callback.
	 */
	public void startPtCapturePKComp(boolean encryption) {
		if (isDebug) {
			Log.i(TAG, "StartPtCapture =>runing=" + runing);
		}
		if (runing) {
			sendMsg(202, iPTCAPTURE);
			return;
		}
		runing = true;
		new ThreadPtCapturePKComp(encryption).start();
	}

	/**
	 * Worker for one capture; resultCode is written by getData and read by run afterwards, both on
	 * this thread.
	 */
	class ThreadPtCapture extends Thread {
		char encryptflag = 0;//0：返回数据不加密 1：返回数据加密
		int resultCode = RESULT_STATUS_FAILURE;

		private ThreadPtCapture(boolean encryption) {
			if (encryption) {
				encryptflag = 1;
			} else {
				encryptflag = 0;
			}
		}

		private byte[] getData(char encryption) {
			// Forces getCount to return 0, so each capture starts its counter at 0.
			mCount = (char) 0xFF;// 使getCount()返回0
			byte[] data = morphoCapture(getCount(), encryption);
			byte[] iRet0 = Arrays.copyOfRange(data, 0, 4);
			int iRet = HexUtils.bytesToInt(iRet0);//前四个字节代表状态码
			byte[] capture = null;
			// Only status 0 yields data; any other status, positive or negative, leaves capture
			// null with FAILURE. The status is posted as a progress message in every branch.
			if (iRet >= 0) {
				if (iRet == 0) {//是成功
					resultCode = RESULT_STATUS_SUCCESS;
					sendMsg(iRet, iPTCAPTURE);
					// Bytes 4-7 give the payload length n; the payload is bytes 8 to 8 + n.
					int iRet1 = HexUtils.bytesToInt(Arrays.copyOfRange(data, 4, 8));//4-8字节代表数据的长度
					capture = Arrays.copyOfRange(data, 8, 8 + iRet1);
				} else {//失败
					resultCode = RESULT_STATUS_FAILURE;
					sendMsg(iRet, iPTCAPTURE);
				}
			} else {//失败
				resultCode = RESULT_STATUS_FAILURE;
				sendMsg(iRet, iPTCAPTURE);
			}
			return capture;
		}

		@Override
		public void run() {
			// Poller and timeout thread start before the blocking native call and end on their own
			// once runing is cleared.
			new MorphoMessage(iPTCAPTURE).start();
			if (timeOut > 0) {
				new TimeOutThread(timeOut).start();
			}
			byte[] data = getData(encryptflag);
			// Success is judged by the payload alone: null data means failure.
			onComplete(data == null ? false : true, "", "", data, resultCode,
					iPTCAPTURE);
			// Cleared after the completion is posted, which also ends the poller and timeout
			// loops.
			runing = false;
		}

	}

	
	/**
	 * Same as ThreadPtCapture except that getData calls the PK-comp capture; the reply layout and
	 * result handling match.
	 */
	class ThreadPtCapturePKComp extends Thread {
		char encryptflag = 0;//0：返回数据不加密 1：返回数据加密
		int resultCode = RESULT_STATUS_FAILURE;

		private ThreadPtCapturePKComp(boolean encryption) {
			if (encryption) {
				encryptflag = 1;
			} else
				encryptflag = 0;
		}

		private byte[] getData(char encryption) {
			mCount = (char) 0xFF;// 使getCount()返回0
			byte[] data = morphoCapturePKComp(getCount(), encryption);
			byte[] iRet0 = Arrays.copyOfRange(data, 0, 4);
			int iRet = HexUtils.bytesToInt(iRet0);//前四个字节代表状态码
			byte[] capture = null;
			if (iRet >= 0) {
				if (iRet == 0) {//是成功
					resultCode = RESULT_STATUS_SUCCESS;
					sendMsg(iRet, iPTCAPTURE);
					int iRet1 = HexUtils.bytesToInt(Arrays.copyOfRange(data, 4, 8));//4-8字节代表数据的长度
					capture = Arrays.copyOfRange(data, 8, 8 + iRet1);
				} else {//失败
					resultCode = RESULT_STATUS_FAILURE;
					sendMsg(iRet, iPTCAPTURE);
				}
			} else {//失败
				resultCode = RESULT_STATUS_FAILURE;
				sendMsg(iRet, iPTCAPTURE);
			}
			return capture;
		}

		public void run() {
			new MorphoMessage(iPTCAPTURE).start();
			if (timeOut > 0) {
				new TimeOutThread(timeOut).start();
			}
			byte[] data = getData(encryptflag);
			onComplete(data == null ? false : true, "", "", data, resultCode,
					iPTCAPTURE);
			runing = false;
		}
	}

	/**
	 * 开始指纹采集
	 * 
	 * @param id
	 *            用户id
	 * @param Name
	 *            用户名称
	 */
	public void startEnroll(int id, String Name) {
		if (isDebug) {
			Log.i(TAG, "startEnroll =>runing=" + runing);
		}
		// Busy: the enroll callback gets status 202 and nothing starts.
		if (runing) {
			sendMsg(202, iENROLLL);
			return;
		}
		runing = true;
		new ThreadEnroll(id, Name).start();
	}

	/**
	 * 开始指纹采集
	 * 
	 * @param id
	 *            用户id
	 * @param Name
	 *            用户名称
	 * @param imgFileDirectory
	 *            图片路径
	 * @param imgFileName
	 *            图片名称，须以.wsq结尾
	 */
	public void startEnroll(int id, String Name, String imgFileDirectory,
			String imgFileName) {
		if (isDebug) {
			Log.i(TAG, "startEnroll =>runing=" + runing);
		}
		if (runing) {
			sendMsg(202, iENROLLL);
			return;
		}
		// Unlike the two-argument overload, bad input throws IllegalArgumentException instead of
		// posting a status, and the throw comes before runing is set, so the module stays idle.
		if (imgFileDirectory == null
				|| imgFileDirectory.length() == 0
				|| imgFileName == null
				|| imgFileName.length() == 0) {
			throw new IllegalArgumentException(
					"invalid directory or invalid imgName!");
		}
		if (!imgFileName.endsWith(".wsq")) {
			throw new IllegalArgumentException(
					"The image format must be wsq!");
		}

		// Missing directories are created; if creation fails or the path names a file, the
		// isDirectory check throws.
		File destDir = new File(imgFileDirectory);
		if (!destDir.exists()) {
			destDir.mkdirs();
		}
		if (!destDir.isDirectory()) {
			throw new IllegalArgumentException("invalid directory!");
		}

		runing = true;

		new ThreadEnroll(id, Name, imgFileDirectory, imgFileName).start();
	}

	/**
	 * Worker for one enroll; with the two-argument constructor the image fields stay empty, so
	 * morphoEnroll sends no image path.
	 */
	class ThreadEnroll extends Thread {
		int id;
		String Name = "";
		String imgDirectory = "";// 保存到手机中的目录（可以为空）
		String imgName = "";// 保存到手机中的文件名称（可以为空），若imgDirectory,imgName的值均不为空
								// 才会保存指纹的大图信息

		private ThreadEnroll(int id, String Name) {
			this.id = id;
			this.Name = Name;
		}

		private ThreadEnroll(int id, String Name, String imgDirectory,
				String imgName) {
			this.id = id;
			this.Name = Name;
			this.imgDirectory = imgDirectory;
			this.imgName = imgName;
		}

		private boolean enroll(String aDirectory, String aFileName) {
			boolean ret = false;

			int iRet = 255;
			mCount = (char) 0xFF;
			// Counter reset to 0 as in the other workers; the native code is posted as a progress
			// message whatever its value.
			iRet = morphoEnroll(id, Name, getCount(), aDirectory, aFileName);
			sendMsg(iRet, iENROLLL);
			// Only 0 counts as success; negative and positive codes both give false.
			if (iRet < 0) {
				return false;
			} else if (iRet == 0) {
				ret = true;
			}
			return ret;
		}

		public void run() {
			// Checked on the worker thread: a negative id or empty name posts 203 and a failure
			// completion without touching the device, and runing is cleared before returning.
			if (id < 0 || Name.isEmpty()) {
				sendMsg(203, iENROLLL);
				onComplete(false, "", "", null, RESULT_STATUS_FAILURE,
						iENROLLL);
				runing = false;
				return;
			}
			// Poller and timeout start only after validation passes.
			new MorphoMessage(iENROLLL).start();
			if (timeOut > 0) {
				new TimeOutThread(timeOut).start();
			}
			boolean isSuccess = enroll(imgDirectory, imgName);
			if (isSuccess) {
				onComplete(true, "", "", null, RESULT_STATUS_SUCCESS, iENROLLL);
			} else {
				onComplete(false, "", "", null, RESULT_STATUS_FAILURE,
						iENROLLL);
			}
			runing = false;
		}
	}

	/**
	 * 开始指纹识别
	 * 
	 */
	public void startIdentification() {
		if (isDebug) {
			Log.i(TAG, "startIdentify =>runing=" + runing);
		}
		if (runing) {
			sendMsg(202, iIDENTIFICATION);
			return;
		}
		runing = true;
		new ThreadIdentification().start();
	}

	class ThreadIdentification extends Thread {

		/**
		 * Returns id and name, or null when the identify call gives back a one-element status
		 * array.
		 */
		public String[] getData() {
			mCount = (char) 0xFF;
			String[] result = morphoIdentify(getCount());
			if (result.length == 2) {
				int iRet = 0;
				if (isDebug) {
					Log.i(TAG, "ThreadIdentification 11");
				}
				// A found user is posted as status 0.
				sendMsg(iRet, iIDENTIFICATION);
				return result;
			} else {
				if (isDebug) {
					Log.i(TAG, "ThreadIdentification 22");
				}
				// The failure status is parsed back from the text in the one-element result.
				sendMsg(Integer.parseInt(result[0]), iIDENTIFICATION);
				return null;
			}

		}

		public void run() {

			new MorphoMessage(iIDENTIFICATION).start();
			if (timeOut > 0) {
				new TimeOutThread(timeOut).start();
			}
			String[] data = getData();
			if (isDebug) {
				Log.i(TAG, "getData()执行完成");
			}
			if (data == null) {
				// A null result is reported as RESULT_STATUS_NO_MATCH whatever the device status
				// was; that status already reached the callback as a progress message.
				onComplete(false, "", "", null, RESULT_STATUS_NO_MATCH,
						iIDENTIFICATION);
			} else {
				// Id and name travel as strings; the Handler parses the id to int before calling
				// the callback.
				onComplete(true, data[0], data[1], null, RESULT_STATUS_SUCCESS,
						iIDENTIFICATION);
			}
			runing = false;
		}
	}

	/**
	 * 模板全局验证
	 * 
	 */
	public synchronized void startTemplateVerify(byte[] templateData,
			int errorCode) {
		if (isDebug) {
			Log.i(TAG, "StartTemplateVerify =>runing=" + runing);
		}
		// A non-zero errorCode from the caller ends the verify at once with status 203, before the
		// busy check.
		if (errorCode!=0) {
			sendMsg(203, iTEMPLATEVERIFY);
			return;
		}
		if (runing) {
			sendMsg(202, iTEMPLATEVERIFY);
			return;
		}
		runing = true;
		new ThreadTemplateVerify(templateData).start();

	}
	
	/**
	 * Worker for one template verify; the whole template array is passed with its length.
	 */
	class ThreadTemplateVerify extends Thread {
		byte[] template_data;

		public ThreadTemplateVerify(byte[] template_data) {
			this.template_data = template_data;
		}

		public boolean getData(byte[] template_data) {
			boolean ret = false;
			mCount = (char) 0xFF;
			byte[] data = MorphoVerifyPKComp(getCount(), template_data,
					template_data.length);
			// The whole reply is read as one int status; only 0 counts as a match.
			int iRet = HexUtils.bytesToInt(data);
			sendMsg(iRet, iTEMPLATEVERIFY);
			if (iRet == 0) {
				ret = true;
			}
			return ret;
		}

		public void run() {

			new MorphoMessage(iTEMPLATEVERIFY).start();
			if (timeOut > 0) {
				new TimeOutThread(timeOut).start();
			}
			if (getData(template_data)) {
				onComplete(true, "", "", null, RESULT_STATUS_SUCCESS,
						iTEMPLATEVERIFY);
			} else {
				onComplete(false, "", "", null, RESULT_STATUS_FAILURE,
						iTEMPLATEVERIFY);
			}
			runing = false;
		}
	}

	/**
	 * Polls the module's status every 20 ms while runing is set and forwards each change to the
	 * callback of the given operation.
	 */
	private class MorphoMessage extends Thread {
		int type = 3;

		public MorphoMessage(int type) {
			this.type = type;
		}

		public void run() {
			int b = 0;// 上一次发送的状态
			int status = 0;
			while (runing) {
				status = getDeviceAPI().MorphoFingerMessage();
				// -1 is skipped and a repeat of the last posted status is dropped. Example:
				// readings 100, 100, -1, 107 post 100 and then 107.
				if (status != -1 && b != status) {
					sendMsg(status, type);
					b = status;
					if (isDebug) {
						Log.i(TAG, "MorphoMessage  isstatus=" + status);
					}
				}
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Posts a progress status, dropped when isCallBackNULL finds no callback for the operation.
	 * The status travels boxed in obj and the Handler reads it back through toString and parseInt.
	 */
	private void sendMsg(int iStatus, int what) {
		if (isCallBackNULL(what)) {
			return;
		}
		if (isDebug) {
			Log.i(TAG, "iStatus=" + iStatus);
		}
		Message msg = Message.obtain();
		msg.arg1 = RESULT_MSG;
		msg.what = what;
		msg.obj = iStatus;
		handler.sendMessage(msg);
	}
	
	/**
	 * Maps a status code to text for messageInfo; unlisted codes give "Message codes：" followed by
	 * the number. 202 (busy) and 203 (rejected input) are sent by this class itself.
	 */
	public synchronized String getStatusMsg(int iStatus) {
		String msg = "Message codes：" + iStatus;
		switch (iStatus) {
		case 0:
			msg = "success";
			break;
		case -1:
			msg = "ILV_Init failed";
			break;
		case -2:
			msg = "ILV_AddValue  failed";
			break;
		case -3:
			msg = "ILV Send  failed";
			break;
		case -4:
			msg = "Receive ILV answer  failed";
			break;
		case -5:
			msg = "Analyse ILV failed";
			break;
		case -6:
			msg = "Async_Event failed";
			break;
		case -7:
			msg = "An ILV error occurred, An unexpected error occurred during the execution of the command.";
			break;
		case -8:
			msg = "Authentication or Identification failed.";
			break;
		case -9:
			msg = "Security Protection Triggered";
			break;
		case -10:
			msg = "The database is full";
			break;
		case -11:
			msg = "The database is empty.";
			break;
		case -12:
			msg = "The flash can not be accessed";
			break;
		case 255:
			msg = "An unexpected error occurred during the execution of the command.";
			break;
		case 252:
			msg = "UserID is not valid.";
			break;
		case 248:
			msg = "User has already been enrolled.";
			break;
		case 184:
			msg = "Cryptographic key not found.";
			break;
		case 6:
			msg = "Bad fingerprint quality.";
			break;
		case 100:
			msg = "Processing, please keep finger on the sensor";
			break;
		case 101:
			msg = "User must move his finger up.";
			break;
		case 102:
			msg = "User must move his finger down. ";
			break;
		case 103:
			msg = "User must move his finger to the left. ";
			break;
		case 104:
			msg = "User must move his finger to the right. ";
			break;
		case 105:
			msg = "Finger image is too small. ";
			break;
		case 106:
			msg = "Possible latent fingerprint. The fingerprint detected on the sensor is at the same place as a previous fingerprint acquisition.";
			break;
		case 107:
			msg = "Remove your finger";
			break;
		case 34:
			msg = "False Finger (or dead finger) suspected.";
			break;
		case 35:
			msg = "Unable to capture the fingerprint because the sensor.";
			break;
		case 108:
			msg = " The whole finger acquisition is completed with success.";
			break;
		case 109:
			msg = " The finger has been detected by hardware DTPR.";
			break;
		case 110:
			msg = "Processing, please keep finger on the sensor";
			break;
		case 201:
			msg = "stop";
			break;
		case 202:
			msg = "Fingerprint module busy";
			break;
		case 203:
			msg = "failure";
			break;
		case 204:
			msg = "Time Out.";
			break;
		default:
			break;
		}
		return msg;
	}
	
	
	/**
	 * Read by each worker's run when it starts; 0 or less means no timeout thread is started.
	 */
	private int timeOut = 0;// 超时时间单位：秒，小于等于零是不限时间

	/**
	 * 设置超时时间
	 * 
	 * @param seconds
	 *            超时时间单位：秒，最小5S
	 */
	public synchronized boolean setTimeOut(int seconds) {
		// Values under 5 are rejected, and the value cannot change while an operation runs.
		if (seconds < 5) {
			return false;
		}
		if (runing) {
			return false;
		}
		timeOut = seconds;
		return true;
	}

	/**
	 * Watches the elapsed time of one operation and asks the module to stop once it passes the
	 * limit.
	 */
	private class TimeOutThread extends Thread {
		int timeOut = 0;// 超时时间
		/**
		 * Taken when the worker constructs this thread, just before its blocking native call.
		 */
		long startTime = System.currentTimeMillis();// 写入开始时间

		public TimeOutThread(int timeOut) {
			// Seconds become milliseconds here. Example: setTimeOut(10) gives 10000, so the stop
			// is sent once more than 10 s have passed.
			this.timeOut = timeOut*1000;
		}

		public void run() {
			if (isDebug) {
				Log.i(TAG,
						"开始超时时间线程 runing="
								+ runing);
			}
			// Checked every 50 ms; if the worker clears runing first, the loop ends without
			// sending a stop.
			while (true && runing) {
				if (System.currentTimeMillis() - startTime > timeOut) {
					if (isDebug) {
						Log.i(TAG,
								"已经超时停止采集TimeOutThread====>  stopPtCapture="
										);
					}
					morphoStop();
					return;
				}
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			if (isDebug) {
				Log.i(TAG,
						"指纹采集成功,停止超时时间线程 runing="
								+ runing);
			}

		}
	}

	
	/**
	 * Builds the final Message: arg1 RESULT_COMPLETE, arg2 the result code, and obj typed per
	 * operation as the Handler expects.
	 */
	private void onComplete(boolean success, String id, String name,
			byte[] pIData, int resultCode, int what) {
		if (isDebug) {
			Log.i(TAG,
					"---------onComplete-------------");
		}
		if (isCallBackNULL(what)) {
			return;
		}
		Message msg = Message.obtain();
		msg.what = what;
		msg.arg1 = RESULT_COMPLETE;
		msg.arg2 = resultCode;
		// obj is byte[] for capture, Boolean for enroll and verify, and a String[] of id and name
		// (or null) for identification; the Handler casts or parses these types, so they must
		// match.
		switch (what) {
		case iPTCAPTURE:
			msg.obj = pIData;
			break;
		case iENROLLL:
		case iTEMPLATEVERIFY:
			msg.obj = success;
			break;
		case iIDENTIFICATION:
			msg.obj = success ? new String[] { id, name } : null;
			break;
		}

		handler.sendMessage(msg);
	}

	/**
	 * Covers enroll, capture and identification; template verify messages are always posted and
	 * the Handler checks that callback itself.
	 */
	private boolean isCallBackNULL(int what) {
		if (what == iENROLLL && enrollCallBack == null) {
			if (isDebug) {
				Log.i(TAG,
						"what==iENROLLL && enrollCallBack==null");
			}
			return true;
		} else if (what == iPTCAPTURE && ptCaptureCallBack == null) {
			if (isDebug) {
				Log.i(TAG,
						"what==iPTCAPTURE && ptCaptureCallBack==null");
			}
			return true;
		} else if (what == iIDENTIFICATION && identificationCallBack == null) {
			if (isDebug) {
				Log.i(TAG,
						"what==iIDENTIFICATION && identificationCallBack==null");
			}
			return true;
		}
		return false;
	}

	/**
	 * Built with no Looper argument, so messages are handled on the thread that first created the
	 * instance; callbacks run there, not on the worker threads.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (isDebug) {
				Log.i(TAG,
						"handler---->handleMessage");
			}

			// iGRAB messages are ignored.
			if (msg.what == iGRAB)
				;
			else if (msg.what == iENROLLL) {
				if (enrollCallBack == null) {
					return;
				}
				switch (msg.arg1) {
				case RESULT_DATA:
					break;
				case RESULT_MSG:

					// Progress statuses arrive boxed in obj and become text through getStatusMsg
					// before reaching the callback.
					int status = Integer.parseInt(msg.obj.toString());
					enrollCallBack.messageInfo(getStatusMsg(status), status);
					break;
				case RESULT_COMPLETE:
					// obj is the Boolean set in onComplete, read back through its string form.
					boolean enrollSuccess = Boolean.parseBoolean(msg.obj
							.toString());
					enrollCallBack.onComplete(enrollSuccess, msg.arg2);
					break;
				default:
					break;
				}
			} else if (msg.what == iPTCAPTURE) {
				if (ptCaptureCallBack == null) {
					return;
				}
				switch (msg.arg1) {
				case RESULT_DATA:
					break;
				case RESULT_MSG:

					int status = Integer.parseInt(msg.obj.toString());
					ptCaptureCallBack.messageInfo(getStatusMsg(status), status);
					break;
				case RESULT_COMPLETE:
					// A null payload means the capture failed; the callback then gets false and
					// null.
					byte[] pData = (byte[]) msg.obj;
					if (pData == null) {
						ptCaptureCallBack.onComplete(false, null, msg.arg2);
					} else {
						ptCaptureCallBack.onComplete(true, pData, msg.arg2);
					}
					break;

				default:
					break;
				}

			} else if (msg.what == iIDENTIFICATION) {
				if (isDebug) {
					Log.i(TAG,
							"iIDENTIFICATION");
				}
				if (identificationCallBack == null) {
					if (isDebug) {
						Log.i(TAG,
								"identificationCallBack==null");
					}
					return;
				}
				if (isDebug) {
					Log.i(TAG,
							"identificationCallBack2222 msg.arg1=" + msg.arg1);
				}
				switch (msg.arg1) {
				case RESULT_DATA:
					break;
				case RESULT_MSG:
					if (isDebug) {
						Log.i(TAG,
								"发送消息");
					}
					int status = Integer.parseInt(msg.obj.toString());
					identificationCallBack.messageInfo(getStatusMsg(status),
							status);
					if (isDebug) {
						Log.i(TAG,
								"发送消息完成");
					}
					break;
				case RESULT_COMPLETE:
					// A non-null array holds id and name; the id text must parse as an int or
					// parseInt throws on this thread. A null array gives false, id -1 and an empty
					// name.
					String[] data = (String[]) msg.obj;
					if (data != null) {
						identificationCallBack.onComplete(true,
								Integer.parseInt(data[0]), data[1], msg.arg2);
					} else {
						identificationCallBack.onComplete(false, -1, "",
								msg.arg2);
					}
					break;

				default:
					break;
				}

			} else if (msg.what == iTEMPLATEVERIFY) {
				if (templateVerifyCallBack == null) {
					return;
				}
				switch (msg.arg1) {
				case RESULT_DATA:
					break;
				case RESULT_MSG:

					int status = Integer.parseInt(msg.obj.toString());
					templateVerifyCallBack.messageInfo(getStatusMsg(status),
							status);
					break;
				case RESULT_COMPLETE:
					// obj is the Boolean set in onComplete, read back through its string form.
					boolean isSuccess = Boolean.parseBoolean(msg.obj.toString());
					templateVerifyCallBack.onComplete(isSuccess, msg.arg2);
					break;

				default:
					break;
				}

			}

		}
	};

	/**
	 * Receives identification progress and the final result on the Handler's thread.
	 */
	public interface IdentificationCallBack {
		/**
		 * 指纹识别完成
		 * 
		 * @param success
		 *            　识别是否成功
		 * @param id
		 *            　人员id
		 * @param Name
		 *            　人员名字
		 * @param resultCode
		 *            识别成功或失败的结果码
		 */
		void onComplete(boolean success, int id, String Name, int resultCode);

		/**
		 * 指纹识别过程中信息
		 * 
		 * @param message
		 *            　提示信息
		 * @param messageCode
		 *            　信息码
		 */
		void messageInfo(String message, int messageCode);

	}

	/**
	 * Replaces any earlier identification callback; null stops delivery of identification
	 * messages.
	 */
	public void setIdentificationCallBack(
			IdentificationCallBack identificationCallBack) {
		this.identificationCallBack = identificationCallBack;
	}

	/**
	 * Receives template verify progress and result on the Handler's thread.
	 */
	public interface TemplateVerifyCallBack {

		/**
		 * 指纹模版验证完成
		 * 
		 * 
		 * @param verifySuccess
		 *            true：验证成功 false：验证失败
		 * @param resultCode
		 *            验证成功或失败的结果码
		 */
		void onComplete(boolean verifySuccess, int resultCode);

		/**
		 * 模板验证过程中过程中信息
		 * 
		 * @param message
		 *            　提示信息
		 * @param messageCode
		 *            　信息码
		 */
		void messageInfo(String message, int messageCode);
	}

	/**
	 * Receives enroll progress, including 202 when busy and 203 for rejected input, on the
	 * Handler's thread.
	 */
	public interface EnrollCallBack {
		/**
		 * 指纹登记完成
		 * 
		 * 
		 * @param enrollSuccess
		 *            true：登记成功 false：登记失败
		 * @param resultCode
		 *            登记成功或失败的结果码
		 */
		void onComplete(boolean enrollSuccess, int resultCode);

		/**
		 * 指纹登记过程中信息
		 * 
		 * @param message
		 *            　提示信息
		 * @param messageCode
		 *            　信息码
		 */
		void messageInfo(String message, int messageCode);
	}

	/**
	 * Receives progress and the feature bytes from either capture variant.
	 */
	public interface PtCaptureCallBack {
		/**
		 * 提取特征码完成
		 * 
		 * @param ptSuccess
		 *            true：提取成功 false：提取失败
		 * @param pIData
		 *            if(ptSuccess==true) {pIData为特征码数据}
		 *            if(ptSuccess==false) {pIData为空}
		 * @param resultCode
		 *            提取成功或失败的结果码
		 */
		void onComplete(boolean ptSuccess, byte[] pIData, int resultCode);

		/**
		 * 提取特征码过程中信息
		 * 
		 * @param message
		 *            　提示信息
		 * @param messageCode
		 *            　信息码
		 */
		void messageInfo(String message, int messageCode);
	}

	/**
	 * Sets the callback used by both startEnroll overloads.
	 */
	public void setPtEnrollCallBack(EnrollCallBack back) {
		this.enrollCallBack = back;

	}

	/**
	 * Sets the callback used by both capture start methods.
	 */
	public void setPtCaptureCallBack(PtCaptureCallBack back) {
		this.ptCaptureCallBack = back;

	}

	/**
	 * Sets the callback used by startTemplateVerify.
	 */
	public void setTemplateVerifyCallBack(TemplateVerifyCallBack back) {
		this.templateVerifyCallBack = back;

	}
}
