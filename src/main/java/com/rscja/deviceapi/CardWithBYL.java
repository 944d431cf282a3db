/*
 * Drives a contactless transit-card reader and a PSAM module as one singleton for card payments.
 * The constructor takes the RFID reader, the PSAM and the RFID device configuration. init opens
 * the reader, then the PSAM, then points DeviceAPI's serial port at the configured device.
 * Consume, cardConsumeConfirm, getBalance and getPsamCardID each call one DeviceAPI method and
 * decode its byte reply, whose first byte is a status code that getMessage turns into text on
 * failure. When isLog is set, writeLog and writeLog2 append to log files, and deleteFile keeps at
 * most seven daily files.
 */
package com.rscja.deviceapi;

import android.os.Environment;
import android.util.Log;

import com.rscja.utility.HexUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CardWithBYL extends Device {

    /**
     * Created lazily by getInstance and shared by every caller afterwards.
     */
    private static CardWithBYL instance;
    private String TAG = HexUtils.TAG_PREFIX + "CardWithBYL";
    private boolean DEBUG = HexUtils.DEBUG;
    /**
     * Gates writeLog, writeLog2 and deleteFile, and picks the 1/0 log flag that Consume hands to
     * the native consume call.
     */
    private boolean isLog = false;
    String log_path="/storage/sdcard0/byllog/";//日志保存的路径
    /**
     * Set by writeLog to today's file before Consume passes it to CardConsume, so it stays empty
     * until writeLog has run with logging on.
     */
    String logfilePath = "";
    public RFIDWithISO14443A mRFID;
    private PSAM mPSAM;
    /**
     * Supplies the device name, UART and baud rate that init gives to setBYLUart.
     */
    private DeviceConfiguration config;

    private CardWithBYL() {
        mRFID = RFIDWithISO14443A.getInstance_2();
        mPSAM = PSAM.getInstance();
        config = DeviceConfiguration.builderRFIDConfiguration();
    }

    /**
     * Reads the first four hex characters as a big-endian 16-bit counter and returns it plus one
     * as four uppercase hex digits, e.g. "00FF" gives 256 and "0100"; "FFFF" gives 65536, whose
     * masked bytes give "0000".
     */
    private String getNewData(String tracedata) {
        String blocktrade = tracedata.substring(0, 2);
        String blockcent = tracedata.substring(2, 4);

        int data = Integer.parseInt(blocktrade, 16) * 256 + Integer.parseInt(blockcent, 16);
        data = data + 1;

        byte[] bytes = new byte[2];
        bytes[0] = (byte) ((data & 0xff00) >> 8);
        bytes[1] = (byte) (data & 0x00ff);

        return bytesToHexString(bytes, bytes.length);
    }

    /**
     * Left-pads the decimal string to ten digits, splits it into two-digit pairs and returns the
     * pairs in reverse order, e.g. "12345678" becomes "0012345678" and then [78, 56, 34, 12, 0].
     * Null or empty input gives null.
     */
    private int[] reverse(String str) {
        if (str == null || str.length() == 0)
            return null;

        for (int i = 10 - str.length(); i > 0; i--) {
            str = "0" + str;
        }

        int[] ints = new int[str.length() / 2];
        for (int i = 0; i < ints.length; i++) {
            ints[ints.length - 1 - i] = Integer.parseInt(str.substring(i * 2, i * 2 + 2), 10);
            Log.i(TAG, "reverse() ints[" + (ints.length - 1 - i) + "] = " + ints[ints.length - 1 - i]);
        }
        return ints;
    }


    /**
     * Masking with 0xff maps negative bytes to 80–FF, so -1 becomes "FF" rather than a
     * sign-extended value; single digits get a leading zero.
     */
    public static String byte2HexString(byte b) {
        String Va = "";
        try {
            String tm = Integer.toHexString(b & 0xff);
            if (tm.length() == 1)
                tm = "0" + tm;
            Va += tm.toUpperCase();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Va;

    }

    /**
     * Concatenates the first len bytes; if len exceeds the array, the exception is caught and the
     * hex built so far is returned.
     */
    public static String bytesToHexString(byte[] bs, int len) {
        String resutString = "";
        try {
            for (int i = 0; i < len; i++)
                resutString += byte2HexString(bs[i]);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return resutString;
    }

    public void cleanFaultCard() {
        getDeviceAPI().CleanVar();
    }

    /**
     * Appends a timestamped separator line to api_log.txt in the external storage root, creating
     * the file with mode 0666 first if needed; every failure is swallowed.
     */
    private void writeLog2(){
        if (isLog == false)
            return;
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String rq = df.format(new Date());


        String f_path = Environment.getExternalStorageDirectory() + File.separator + "api_log.txt";
        File f = new File(f_path);
        if (!f.exists()) {
            try {
                f.createNewFile();
                Process localProcess = Runtime.getRuntime().exec("chmod 0666 " + f);
            } catch (Exception localException) {
            }

        }

        FileOutputStream localFileOutputStream = null;
        try {
            localFileOutputStream = new FileOutputStream(f, true);
            localFileOutputStream.write(("\r\n\r\n==========" + rq + "========>").getBytes());
            Log.i(TAG, "写入日志ok");
            return;
        } catch (Exception e) {
            Log.i(TAG, "写入日志异常");
            e.printStackTrace();
            return;
        } finally {
            try {
                localFileOutputStream.close();
            } catch (Exception e) {
            }

        }
    }
    /**
     * Creates the log directory if needed and names today's file yyyyMMdd.txt. It records that
     * name in logfilePath for Consume, appends data unless it is empty, and then prunes old files.
     */
    private void writeLog(String data){

        if (!isLog)
            return;
        Log.i(TAG, "writeLog data=" + data);
        File f = new File(log_path);
        if (!f.exists())
            f.mkdirs();
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
        String rq = df.format(new Date());
        logfilePath = log_path + rq + ".txt";
        f = new File(logfilePath);
        if (!f.exists()) {
            try {
                f.createNewFile();
                Process localProcess = Runtime.getRuntime().exec("chmod 0666 " + f);
            } catch (Exception localException) {
            }
        }


        FileOutputStream localFileOutputStream = null;
        try {
            if (!data.isEmpty()) {
                localFileOutputStream = new FileOutputStream(f, true);
                localFileOutputStream.write((data).getBytes());
                Log.i(TAG, "写入日志ok");
            }
        } catch (Exception e) {
            Log.i(TAG, "写入日志异常");
            e.printStackTrace();
        } finally {
            try {
                if (localFileOutputStream != null)
                    localFileOutputStream.close();
            } catch (Exception e) {
            }

        }

        deleteFile();

    }

    /**
     * Keeps the newest seven files in the log directory. Entries are keyed by the number before
     * the first dot and sorted by File.compareTo, so the yyyyMMdd names sort oldest first. The
     * first tempList.length - 7 entries are then deleted, e.g. nine files means the two oldest go.
     */
    private void deleteFile() {
        if (!isLog)
            return;
        try {
            File file = new File(log_path);
            if (!file.exists()) {
            } else {
                File[] tempList = file.listFiles();
                //创建Map集合储存时间与文件的映射关系
                if (tempList.length > 7) {
                    Map<Integer, File> mappingTime = new HashMap<Integer, File>();
                    String fileName;
                    for (int i = 0; i < tempList.length; i++) {
                        fileName = tempList[i].getName();
                        // A name without a dot or with a non-numeric prefix throws here, and the
                        // catch below then skips pruning entirely.
                        mappingTime.put(Integer.parseInt(fileName.substring(0, fileName.indexOf("."))), tempList[i]);
                    }
                    List<Map.Entry<Integer, File>> list = new ArrayList<Map.Entry<Integer, File>>(mappingTime.entrySet());
                    //使用Collections工具类对Map进行排序  
                    Collections.sort(list, new Comparator<Map.Entry<Integer, File>>() {
                        @Override
                        public int compare(Map.Entry<Integer, File> o1, Map.Entry<Integer, File> o2) {
                            return o1.getValue().compareTo(o2.getValue());
                        }
                    });
                    int DeleteFileLen = tempList.length - 7;
                    for (Map.Entry<Integer, File> fileEntry : list) {
                        fileEntry.getValue().delete();
                        DeleteFileLen--;
                        if (DeleteFileLen <= 0) {
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            if (DEBUG)
                Log.e(TAG, "deleteFile   Exceptione");
        }
    }

    /**
     * The PSAM is opened only if the reader opened, so a false result means either failed; the
     * UART is configured in both cases.
     */
    public synchronized boolean init() {
        Log.i(TAG, "init()  ------mRFID.init()");
        boolean isInit = mRFID.init();
        if (isInit) {
            isInit = mPSAM.init();
            Log.i(TAG, "init()  ------mPSAM.init()");
        }
        DeviceAPI.getInstance().setBYLUart(config.getDeviceName(), config.getUart(), config.getBaudrate());
        return isInit;
    }

    /**
     * Both modules are freed, but only the PSAM's result is returned.
     */
    public synchronized boolean free() {

        mRFID.free();
        return mPSAM.free();
    }


    @Override
    protected DeviceAPI getDeviceAPI() {
        return DeviceAPI.getInstance();
    }

    public static synchronized CardWithBYL getInstance() {
        if (instance == null) {
            synchronized (CardWithBYL.class) {
                if (instance == null) {
                    instance = new CardWithBYL();
                }
            }
        }
        return instance;
    }


    /**
     * Runs one payment for amount f and returns 18 strings on status 0 or 1. On any other status
     * it returns a single message from getMessage, and it returns null if there is no reply.
     */
    public String[] Consume(float f){
        Log.i(TAG,"Consume1111111111111111111111111111111111");
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
        String rq = df.format(new Date());

        // The amount in hundredths as 8 hex digits, rounded to the nearest hundredth, so 1.5
        // becomes 150, which is "00000096".
        String money = String.format("%08x", Math.round(f * 100));

        byte[] bCTime = new byte[8];
        for (int i = 0; i < bCTime.length; i++) {
            bCTime[i] = Byte.parseByte(rq.substring(i, i + 1));
        }

        df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        writeLog("\r\n" + df.format(new Date()));
        Log.i(TAG,"Consume222222222222222222222222");
        writeLog2();
        // The native call gets the 14-digit timestamp as bytes, the amount as characters, the
        // current log file path and the log flag.
        byte[] result = getDeviceAPI().CardConsume(HexUtils.hexStringToBytes(rq), HexUtils.hexStringToChars(money),logfilePath,(isLog==true?1:0));


        if (result == null || result.length == 0)
            return null;

        // Status 1 is decoded like status 0, but only status 0 writes the detailed log below; the
        // status itself is the last element returned.
        if (result[0] != 0 && result[0] != 1)//不为0、1表示交易失败
            return new String[]{getMessage(result[0])};

        for (int i = 0; i < result.length; i++) {
            Log.i(TAG, "Consume() result[" + i + "] = " + HexUtils.byteToHexString(result[i]));
        }

        // The reply is read at fixed offsets: byte 1 is skipped and fields run from byte 2 to byte
        // 57. copyOfRange zero-pads a field that runs past a short reply and throws if a field
        // starts past its end.
        byte[] time           = Arrays.copyOfRange(result, 2, 9);
        byte[] pos            = Arrays.copyOfRange(result, 9, 15);
        byte[] psam           = Arrays.copyOfRange(result, 15, 19);
        byte[] card           = Arrays.copyOfRange(result, 19, 27);
        // The card's last four bytes are read as an unsigned 32-bit number and reversed in pairs,
        // e.g. 00 BC 61 4E is 12345678, which yields card_ID "7856341200".
        byte[] card_bianhao   = Arrays.copyOfRange(card, card.length - 4, card.length);
        int[] ints            = reverse(Long.parseLong(HexUtils.bytesToHexString(card_bianhao), 16) + "");

        String card_ID = "";
        for (int i = 0; i < ints.length; i++) {
            card_ID += String.format("%02d", ints[i]);
        }

        byte[] cpu            = Arrays.copyOfRange(result, 27, 29);
        byte[] city           = Arrays.copyOfRange(result, 29, 31);
        // The balance before the payment and the amount charged are 4-byte integers in hundredths,
        // printed as floats, so 150 becomes "1.5".
        byte[] old            = Arrays.copyOfRange(result, 31, 35);
        byte[] consume        = Arrays.copyOfRange(result, 35, 39);
        byte[] cardType       = Arrays.copyOfRange(result, 39, 40);
        byte[] tac            = Arrays.copyOfRange(result, 40, 44);
        byte[] hy             = Arrays.copyOfRange(result, 44, 46);
        byte[] cardFlag       = Arrays.copyOfRange(result, 46, 47);
        byte[] valid_date     = Arrays.copyOfRange(result, 47, 55);
        byte[] chipType       = Arrays.copyOfRange(result, 55, 56);
        byte[] dealFlag       = Arrays.copyOfRange(result, 56, 57);
        byte[] cardVersion    = Arrays.copyOfRange(result, 57, 58);

        String strTime = "";
        String strPos = "";
        String strPsam = "";
        String strCard = "";
        String strCpu = "";
        String strCity = "";
        String strOld = "";
        String strConsume = "";
        String strCardType = "";
        String strTac = "";
        String strHy = "";
        String strCardFlag = "";
        String strValidDate = "";
        String strChipType = "";
        String strDealFlag = "";
        String strCardVersion = "";
        String strCardId = "";


        if (result[0] == 0) {

            Log.i(TAG, "CardWithBYL.java开始记录日志......");


            strTime = HexUtils.bytesToHexString(time, time.length);
            strPos = HexUtils.bytesToHexString(pos);
            strPsam = HexUtils.bytesToHexString(psam);
            strCard = HexUtils.bytesToHexString(card);
            strCpu = HexUtils.bytesToHexString(cpu);
            strCity = HexUtils.bytesToHexString(city);
            strOld = HexUtils.bytesToLong(old) / 100f + "";
            strConsume = HexUtils.bytesToLong(consume) / 100f + "";
            strCardType = HexUtils.bytesToHexString(cardType);
            strTac = HexUtils.bytesToHexString(tac);
            strHy = HexUtils.bytesToHexString(hy);
            strCardFlag = HexUtils.bytesToHexString(cardFlag);
            strValidDate = HexUtils.bytesToHexString(valid_date);
            strChipType = HexUtils.bytesToHexString(chipType);
            strDealFlag = HexUtils.bytesToHexString(dealFlag);
            strCardVersion = HexUtils.bytesToHexString(cardVersion);
            // The displayed card number is "U", then the check digit, then card_ID; for
            // "7856341200" this is "U27856341200".
            strCardId = "U" + doGetCheckCode(card_ID) + card_ID;


            writeLog("\r\nCardWithBYL.java------>" +
                    "\r\nTime:" + strTime +
                    "\r\npos:" + strPos +
                    "\r\npsam:" + strPsam +
                    "\r\ncard:" + strCard +
                    "\r\ncpu:" + strCpu +
                    "\r\ncity:" + strCity +
                    "\r\nold:" + strOld +
                    "\r\nconsume:" + strConsume +
                    "\r\ntype:" + strCardType +
                    "\r\ntac:" + strTac +
                    "\r\nhy:" + strHy +
                    "\r\ncardflag:" + strCardFlag +
                    "\r\nvalid_date:" + strValidDate +
                    "\r\nchiptype:" + strChipType +
                    "\r\ndealflag:" + strDealFlag +
                    "\r\ncardversion:" + strCardVersion +
                    "\r\nstrId:" + strCardId +
                    "\r\n---------------------------------");
        }
        // Element order: time, pos, psam, card, cpu, city, old balance, amount, card type, tac,
        // hy, card flag, valid date, chip type, deal flag, card version, card number with check
        // digit, status.
        return new String[]{HexUtils.bytesToHexString(time, time.length),
                HexUtils.bytesToHexString(pos),
                HexUtils.bytesToHexString(psam),
                HexUtils.bytesToHexString(card),
                HexUtils.bytesToHexString(cpu),
                HexUtils.bytesToHexString(city),
                HexUtils.bytesToLong(old) / 100f + "",
                HexUtils.bytesToLong(consume) / 100f + "",
                HexUtils.bytesToHexString(cardType),
                HexUtils.bytesToHexString(tac),
                HexUtils.bytesToHexString(hy),
                HexUtils.bytesToHexString(cardFlag),
                HexUtils.bytesToHexString(valid_date),
                HexUtils.bytesToHexString(chipType),
                HexUtils.bytesToHexString(dealFlag),
                HexUtils.bytesToHexString(cardVersion),
                "U" + doGetCheckCode(card_ID) + card_ID,
                result[0] + ""
        };

    }


    /**
     * Confirms a payment by time, deal number and card number, all given as hex strings. On status
     * 0, byte 1 of the reply is the length of the value that starts at byte 2, and that value is
     * returned as hex; otherwise the status is turned into a message.
     */
    public String cardConsumeConfirm(String ctime,String dealnum, String cardnum) {

        Log.i(TAG, "dealnum=" + dealnum);
        Log.i(TAG, "cardnum=" + cardnum);
        Log.i(TAG, "time=" + ctime);
        String hexDealnum = dealnum;

        Log.i(TAG, "new dealnum=" + hexDealnum);

        byte[] bctime = HexUtils.hexStringToBytes(ctime);
        char[] cdealnum = HexUtils.hexStringToChars(hexDealnum);
        char[] ccardnum = HexUtils.hexStringToChars(cardnum);

        for (int i = 0; i < bctime.length; i++) {
            Log.i(TAG, "ctime[" + i + "]=" + bctime[i]);
        }
        // The logging loops read two deal-number and eight card-number characters, so shorter
        // inputs throw before the native call.
        for (int i = 0; i < 2; i++) {
            Log.i(TAG, "dealnum2[" + i + "]=" + (int) cdealnum[i]);
        }
        for (int i = 0; i < 8; i++) {
            Log.i(TAG, "cardnum2[" + i + "]=" + (int) ccardnum[i]);
        }

        if (DEBUG) Log.i(TAG, "cardConsumeConfirm");
        byte[] result = getDeviceAPI().CardConsumeConfirm(bctime, cdealnum, ccardnum);
        if (result[0] == 0) {
            byte[] money = new byte[result[1]];
            for (int i = 0; i < result[1]; i++)
                money[i] = result[i + 2];
            return HexUtils.bytesToHexString(money);
        } else {
            return getMessage(result[0]);
        }
    }


    /**
     * Reply layout: status, one count byte, a 4-byte balance in hundredths at 2–5, the card number
     * at 6–9 and the card version at 10–13. Any status other than 0 returns null.
     */
    public String[] getBalance() {
        byte[] result = getDeviceAPI().CardBalance();
        if (result == null || result.length == 0)
            return null;

        if (result[0] != 0)//不为0表示失败
        {
            Log.e(TAG, "init() err:" + result[0]);
            return null;
        }

        byte number = result[1];
        byte[] money = Arrays.copyOfRange(result, 2, 6);
        byte[] cardno = Arrays.copyOfRange(result, 6, 10);
        byte[] cardversion = Arrays.copyOfRange(result, 10, 14);
        String stMoney = "";
        String stCardNO = "";
        String stCardVersion = "";

        float iMoney = HexUtils.bytesToLong(money);
        DecimalFormat df = new DecimalFormat("##0.00");
        // The balance is divided by 100 and printed with two decimals, e.g. 1234 gives "12.34" and
        // 5 gives "0.05".
        stMoney = df.format((float) (iMoney / (float) 100));
        stCardNO = HexUtils.bytesToHexString(cardno, cardno.length);
        stCardVersion = HexUtils.bytesToHexString(cardversion, cardversion.length);


        return new String[]{stMoney, stCardNO, stCardVersion};
    }


    public String getPsamCardID() {
        byte[] result = getDeviceAPI().getPsamId();
        if (result == null || result.length == 0)
            return null;

        if (result[0] != 0)//不为0表示失败
        {
            Log.e(TAG, "getPsamCardID() err:" + result[0]);
            return null;
        }

        // Copies bytes 2 to 8 but formats only the first six, so the ID returned is twelve hex
        // digits.
        byte[] psamCardId = Arrays.copyOfRange(result, 2, 9);

        return HexUtils.bytesToHexString(psamCardId, psamCardId.length - 1);

    }


    /**
     * Maps groups of negative status codes to Chinese messages and appends the code in
     * parentheses, e.g. -50 gives "余额不足(-50)". Any unlisted code, including a positive one, gets
     * the generic deduction-failed text.
     */
    public String getMessage(int value) {
        String result = "";
        switch (value) {
            case -214:
            case -213:
            case -212:
            case -211:
            case -55:
                result = "不在有效期(";
                break;

            case -105:
            case -94:
            case -84:
            case -72:
            case -71:
            case -34:
            case -30:
            case -22:
                result = "无效卡(";
                break;

            case -98:
            case -96:
            case -85:
            case -80:
            case -45:
            case -33:
            case -31:
            case -7:
            case -5:
            case -3:
                result = "请重新刷卡(";
                break;

            case -70:
            case -50:
                result = "余额不足(";

                break;

            case -66:
                result = "请重刷故障卡(";
                break;

            case -65:
            case -63:
                result = "扣款失败，联系公共交通卡客服(";
                break;

            case -62:
                result = "扣款失败，再刷一次(";
                break;

            case -61:
                result = "扣款失败，再刷一次(";
                break;

            case -23:
                result = "公交卡不能使用(";
                break;

            default:
                result = "扣款失败(";

                break;
        }

        return result+ value + ")";
    }

    public void setLog(boolean isOK){
    }

    /**
     * 这个算法比较特别，需要数字的位置反转过来，就是颠倒顺序，再计算
     *
     * @param pID 用户ID
     * @return 校验码；pID少于8位时返回null
     */
    private String doGetCheckCode(String pID) {

        // Luhn-style check digit over the first ten digits. Even indexes are added, odd indexes
        // are doubled and their digits summed, and the total is completed to the next multiple of
        // ten. Input of eight or nine digits throws at index 8 or 9; Consume always passes ten.
        int iData = 0;
        int iLng = pID.length();   //用户ID最小长度一般是8位数字
        int[] iArrayID = null;
        if (iLng < 8) {

            return null;

        } else {

            iArrayID = new int[iLng];

            //将数字几位添加单数组中，这里最好不用循环，每次除10再模10，数字很大时，有溢出的可能
            for (int i = 0; i < iLng; i++) {

                iArrayID[i] = Integer.parseInt(pID.substring(i, i + 1));

            }

            // For "7856341200": 7+5+3+1+0 = 16 at even indexes, and 8→16→7, 6→12→3, 4→8, 2→4, 0→0
            // gives 22 at odd indexes, for a total of 38.
            for (int j = 0; j < 10; j++) {

                if (j % 2 != 0) {

                    int imulti = iArrayID[j] * 2;
                    if (imulti < 10) {

                        iData = iData + imulti;

                    } else {

                        iData = iData + ((int) (imulti / 10)) + imulti % 10;
                    }

                } else {

                    iData = iData + iArrayID[j];
                }
            }

            // A total of 38 gives (10 - 8) % 10 = 2. A total of 10 or less uses the other branch,
            // where 10 gives "0" and 0 gives the two-character "10".
            if (iData > 10) {

                iData = (10 - iData % 10) % 10;
            } else {

                iData = 10 - iData;
            }
            return iData + "";

        }

    }



}
