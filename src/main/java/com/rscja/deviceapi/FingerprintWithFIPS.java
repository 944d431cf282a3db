/*
 * Drives a fingerprint module through DeviceAPI native calls from a lazily created shared
 * instance, tagging each command with a rolling sequence number from getCount and reading replies
 * whose first four bytes hold a status code. Grab, enroll, capture, 1:N identification and 1:1
 * template verification each run on a worker thread: it sends a start command, then polls
 * responseContinue until a terminal status arrives. Progress, status text and the final result go
 * to the registered callback through a Handler. The static runing flag and the isStop flag make
 * each start method refuse to launch a second worker while one is active, and the stop methods
 * only clear runing. The class also pads data for the module's encryption and decryption calls and
 * writes raw 256-pixel-wide grayscale images as 8-bit BMP files.
 */
package com.rscja.deviceapi;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.rscja.utility.HexUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Arrays;

public class FingerprintWithFIPS extends Device {
    private static final String TAG = "FingerprintWithFIPS";
    /**
     * Set by a start method and cleared by a stop method or when a worker finishes; each worker
     * checks it after every polled reply to decide whether to cancel.
     */
    private static boolean runing = false;
    /**
     * Gates the verbose Log.i calls in the workers and the message helpers.
     */
    private static boolean isDebug = false;
    /**
     * The single shared instance returned by getInstance.
     */
    private static FingerprintWithFIPS single = null;
    /**
     * Supplies the device name and UART that init passes to PTInit and free passes to PTExit.
     */
    protected DeviceConfiguration config;
    /**
     * Set only by init(Context) and passed to the extended encryption call.
     */
    private Context mContext = null;
    /**
     * Sequence number sent with each module command; init and free reset it to 0, so the first
     * command after init carries 1.
     */
    private char mCount = 0;
    /**
     * 12 is the status that getStatusMsg reports as "Put finger".
     */
    private int Put_finger = 12;
    /**
     * 15 is the status that getStatusMsg reports as "Remove finger".
     */
    private int Remove_finger = 15;
    /**
     * 46 is the status that getStatusMsg reports as "Signal progress of dynamic enrollment".
     */
    private int PT_guimsg_enroll_progress = 46;
    /**
     * True while no worker is active; a worker clears it when it starts and sets it again after
     * queuing its completion.
     */
    private boolean isStop = true;

    /**
     * Protected so callers go through getInstance; the fingerprint device configuration is built
     * once here.
     */
    protected FingerprintWithFIPS() {

        config = DeviceConfiguration.builderFingerprintConfiguration();
    }

    /**
     * Increments before returning, so the values run 1..255; the step from 255 gives 256, which is
     * reset to 0, and counting goes on from there.
     */
    private synchronized char getCount() {
        mCount++;
        if (mCount > 255) {
            mCount = 0;
        }
        return mCount;
    }

    /**
     * The whole method is synchronized, so concurrent first calls all receive the same object.
     */
    public static synchronized FingerprintWithFIPS getInstance() {
        if (single == null) {
            synchronized (FingerprintWithFIPS.class) {
                if (single == null) {
                    single = new FingerprintWithFIPS();
                }
            }
        }
        return single;
    }

    /**
     * Every native module call in this class goes through this accessor.
     */
    protected DeviceAPI getDeviceAPI() {

        return DeviceAPI.getInstance();

    }

    /**
     * Any non-negative PTInit result counts as success; only then is power marked on.
     */
    public synchronized boolean init() {
        int r = getDeviceAPI().PTInit(config.getDeviceName(), config.getUart());
        mCount = 0;
        if (r > -1) {
            Log.i(TAG, "init() succ");
            setPowerOn(true);
            return true;
        } else {
            Log.e(TAG, "init() err:" + r);
            return false;
        }
    }

    /**
     * Same as init() but also stores the context that the extended encryption path needs.
     */
    public synchronized boolean init(Context context) {
        int r = getDeviceAPI().PTInit(config.getDeviceName(), config.getUart());
        mCount = 0;
        this.mContext = context;
        if (r > -1) {
            Log.i(TAG, "init() succ");
            setPowerOn(true);
            return true;
        } else {
            Log.e(TAG, "init() err:" + r);
            return false;
        }
    }

    /**
     * Unlike init, only a result of exactly 0 counts as success here.
     */
    public synchronized boolean free() {
        int r = getDeviceAPI().PTExit(config.getDeviceName());
        mCount = 0;
        if (r == 0) {
            Log.i(TAG, "free() succ");
            setPowerOn(false);
            return true;
        } else {
            Log.e(TAG, "free() err:" + r);
            return false;
        }
    }

    /**
     * Only starts the 1:1 match; ThreadTemplateVerify reads the outcome by polling
     * responseContinue.
     */
    public synchronized int Verify(char[] ID, int IDLen) {
        Log.i(TAG, "Verify(char[] data, int len)");
        return getDeviceAPI().PTVerify(getCount(), ID, IDLen);
    }

    /**
     * 对数据进行加解密：数据先补齐为8的倍数，再交给 FIPS 接口处理。
     *
     * @param DestKeyNum                   0-加密，1-解密
     * @param Encryption_decryption_method 0-使用传入的密钥，非0-使用扩展接口
     * @return 成功时返回结果数据；数据为null、DataLength<=0、Key为null或操作失败时返回null.
     */
    private byte[] encryption_decryption(byte[] data, int DataLength, byte DestKeyNum, byte[] Key, int KeyLength,
                                         int Encryption_decryption_method) {

        // Returns null without calling the module when data or Key is null or DataLength is not
        // positive.
        if (data != null && DataLength > 0 && Key != null) {
            byte[] Data;
            if (DataLength % 8 != 0) {// DataLength must be a multiple of 8
                // Rounds up to the next multiple of 8, for example DataLength 13 gives 13 + (8 -
                // 5) = 16; bytes past data.length are zero-filled.
                int len = DataLength + (8 - DataLength % 8);
                Data = new byte[len];
                for (int i = 0; i < Data.length; i++) {
                    if (i < data.length) {
                        Data[i] = data[i];
                    } else {
                        Data[i] = 0;
                    }
                }
            } else {
                // When DataLength is already a multiple of 8 the caller's array is passed as is,
                // and its full length, not DataLength, is sent.
                Data = data;
            }

            byte[] result = null;
            // Any nonzero method value selects the extended call, which also receives mContext and
            // the method value.
            if(Encryption_decryption_method != 0) {
                result = getDeviceAPI().fips_encryption_decryption_EX(Data, Data.length, Key, Key.length, DestKeyNum, mContext, Encryption_decryption_method);
            } else {
                result = getDeviceAPI().fips_encryption_decryption(Data, Data.length, Key, Key.length, DestKeyNum);
            }
            // [0] 为状态，[1]*256+[2] 为返回数据长度，其后为返回数据
            if (result[0] == 0) {
                // Length is big-endian in bytes 1 and 2, for example result[1]=0x01 and
                // result[2]=0x10 give 272, so bytes 3 to 274 are returned.
                int len = (result[2] & 0xff) + result[1] * 256;
                return Arrays.copyOfRange(result, 3, 3 + len);
            }
        }
        return null;
    }

    @Deprecated
    public byte[] Encryption(byte[] Data, int DataLength) {
        // The key is the hex decoding of the line read by getP; when getP yields an empty string
        // no encryption is attempted.
        String addr = getP();
        if (addr != null && addr.length() > 0) {

            byte[] Key = null;

            Key = HexUtils.hexStringToBytes(addr);
            // Direction 0 encrypts; method 1 routes through the extended interface.
            return encryption_decryption(Data, DataLength, (byte) 0, Key, Key.length, 1);

        }
        return null;
    }

    @Deprecated
    public byte[] Encryption(byte[] Data, int DataLength, String key) {
        // Each character is cut to its low 8 bits, so "AB" becomes {0x41, 0x42}; the key goes to
        // the plain interface (method 0).
        if (key != null && key.length() >= 0) {
            byte[] Key = null;
            char[] c = key.toCharArray();
            Key = new byte[c.length];
            for (int i = 0; i < c.length; i++) {
                Key[i] = (byte) c[i];

            }
            return encryption_decryption(Data, DataLength, (byte) 0, Key, Key.length, 0);
        }
        return null;
    }

    @Deprecated
    public byte[] decryption(byte[] Data, int DataLength) {
        // Mirror of Encryption(byte[], int) with direction 1 for decryption.
        String addr = getP();
        if (addr != null && addr.length() > 0) {

            byte[] Key = null;
            Key = HexUtils.hexStringToBytes(addr);
            return encryption_decryption(Data, DataLength, (byte) 1, Key, Key.length, 1);

        }
        return null;
    }

    @Deprecated
    public byte[] decryption(byte[] Data, int DataLength, String key) {
        // Mirror of the string-key Encryption with direction 1; characters are cut to 8 bits the
        // same way.
        if (key != null && key.length() >= 0) {
            byte[] Key = null;
            char[] c = key.toCharArray();
            Key = new byte[c.length];
            for (int i = 0; i < c.length; i++) {
                Key[i] = (byte) c[i];

            }
            return encryption_decryption(Data, DataLength, (byte) 1, Key, Key.length, 0);
        }
        return null;
    }

    @Deprecated
    public byte[] decryption(byte[] Data, int DataLength, byte[] Key) {
        // Only an 8-byte key is accepted; any other length, or null, returns null.
        if (Key != null && Key.length == 8) {
            return encryption_decryption(Data, DataLength, (byte) 1, Key, Key.length, 0);

        }
        return null;
    }

    /**
     * Runs a shell, writes a cat command for the mmc1 card cid sysfs entry and returns the first
     * output line, or "" if nothing is read or an IOException occurs.
     */
    private String getP() {
        String addr = "";
        Process p = null;
        BufferedReader br = null;
        OutputStream shutdown = null;
        try {
            p = Runtime.getRuntime().exec("sh");
            /** Don't forget add <exit> */
            shutdown = p.getOutputStream();
            br = new BufferedReader(new InputStreamReader(p.getInputStream()));
            if (null != shutdown && null != br) {

                String cmd = "cat /sys/class/mmc_host/mmc*/mmc1:*/cid";

                shutdown.write(cmd.getBytes());
                shutdown.write(("\n").getBytes());
                shutdown.flush();

                // Writing exit makes the shell terminate after the command, so readLine gets end
                // of stream instead of waiting when cat prints nothing.
                shutdown.write("exit\n".getBytes());
                shutdown.flush();

                String rv = br.readLine();
                if (rv != null && rv.length() > 0) {
                    addr = rv;
                }

            }
        } catch (IOException e) {
            Log.d(TAG, "IOException " + e.getMessage());
            e.printStackTrace();
        } finally {
            // Streams are closed and the process destroyed on every path; errors while closing are
            // ignored.
            try {
                if (br != null)
                    br.close();
                if (shutdown != null)
                    shutdown.close();
                if (p != null)
                    p.destroy();
            } catch (Exception e) {
            }
        }
        return addr;
    }

    /**
     * Reply layout: status in bytes 0 to 3 and finger count in bytes 8 to 11; any nonzero status
     * gives -1.
     */
    public synchronized int getFingersCount() {
        byte[] rs = getDeviceAPI().PTListAllFingers(getCount());
        int code = HexUtils.bytesToInt(Arrays.copyOfRange(rs, 0, 4));
        if (code == 0) {
            int len = HexUtils.bytesToInt(Arrays.copyOfRange(rs, 8, 12));
            return len;
        }
        return -1;
    }

    /**
     * The ID is always read with getID, even when the version query fails and versions stays null.
     */
    public synchronized FingerprintInfo getPTInfo() {
        FingerprintInfo ptInfo = new FingerprintInfo();
        byte[] rs = getDeviceAPI().PTInfo(getCount());
        int code = HexUtils.bytesToInt(Arrays.copyOfRange(rs, 0, 4));
        if (code == 0 && rs.length >= 12) {

            String ver = "";
            byte[] b = Arrays.copyOfRange(rs, 8, 12);
            // One specific byte pattern maps to a fixed name; otherwise the four version bytes are
            // reversed and hex-encoded, so {0x01,0x02,0x03,0x04} becomes the hex of 04 03 02 01.
            if ((b[3] & 0xff) == 5 && (b[2] & 0xff) == 0) {
                ver = "TCETC1(TCD58v3)";
            } else {
                byte[] bb = new byte[4];
                for (int i = 0; i <= 3; i++) {
                    bb[i] = b[3 - i];
                }
                ver = HexUtils.bytesToHexString(bb);
            }
            ptInfo.setVersions(ver);
        }
        ptInfo.setId(getID());
        return ptInfo;
    }

    public boolean generateImg(byte[] m_ImageData, String imgpath) {

        // Returns false for null or empty image data or a null path. Otherwise it writes the file
        // and returns true only if the written file has the expected length.
        if (m_ImageData != null && m_ImageData.length != 0) {
            // Width is fixed at 256, so a 65536-byte image gives 256 rows.
            if (imgpath != null && imgpath != "") {
                int cols = 256;// 图像的宽度。指纹图像的宽度一般是固定的
                // Integer division: for 600 bytes rows is 2 and the first 88 bytes are never
                // copied, while the file keeps room for all 600, so its last 88 bytes stay zero.
                int rows = m_ImageData.length / 256;// 图像的高度。单位：byte
                // 要保存到文件，因此需要把图像信息的信息头补充完整。
                byte[] m_FileContent = new byte[14 + 40 + 256 * 4 + m_ImageData.length];
                // 写入文件头(14byte):bfType(2byte),bfSize(4byte),bfReserved1(2byte),bfReserved2(2byte),bfOffBits(4byte)
                // bfType--图像的类型
                m_FileContent[0] = 0x42;
                m_FileContent[1] = 0x4D;
                // bfSize--表示这个位图文件的大小，一个int类型，即4个字节
                byte[] size = HexUtils.intToBytes(m_FileContent.length);
                for (int i = 0; i < 4; i++) {
                    m_FileContent[2 + i] = size[3 - i];
                }
                // bfReserved --保留字，设为0
                m_FileContent[6] = 0;
                m_FileContent[7] = 0;
                m_FileContent[8] = 0;
                m_FileContent[9] = 0;
                // bfOffBits--文件头到位图数据的偏移字节
                size = HexUtils.intToBytes(14 + 40 + 256 * 4);
                for (int i = 0; i < 4; i++) {
                    m_FileContent[10 + i] = size[3 - i];
                }

                // 写入信息头(40byte):biSize(4byte),biWidth(4byte),biHeight(4byte),biPlane(2byte),biBitCount(2byte),biCompression(4byte),biSizeImage(4byte),biXPelsPerMeter(4byte),biYPelsPerMeter(4byte)
                // ,biClrUsed(4byte),biClrImportant(4byte)
                // biSize：位图信息头的长度，为40个字节
                size = HexUtils.intToBytes(40);
                for (int i = 0; i < 4; i++) {
                    m_FileContent[14 + i] = size[3 - i];
                }
                // biWidth：为位图的宽度，单位为像素
                size = HexUtils.intToBytes(cols);
                for (int i = 0; i < 4; i++) {
                    m_FileContent[18 + i] = size[3 - i];
                }
                // biHeight：为位图的高度，单位为像素
                size = HexUtils.intToBytes(rows);
                for (int i = 0; i < 4; i++) {
                    m_FileContent[22 + i] = size[3 - i];
                }
                // biPlanes：平面数，为1
                m_FileContent[26] = 1;
                m_FileContent[27] = 0;
                // biBitCount：为每个像素所需的位数，8表示256色位图，16表示增强色位图，24表示真彩色位图
                m_FileContent[28] = 8;
                m_FileContent[29] = 0;

                // biCompression：为说明图像数据压缩的类型，0表示不压缩
                m_FileContent[30] = 0;
                m_FileContent[31] = 0;
                m_FileContent[32] = 0;
                m_FileContent[33] = 0;
                // biSizeImage：为说明图像数据大小，此处写0
                for (int i = 0; i < 4; i++) {
                    m_FileContent[34 + i] = 0;
                }
                // biXPelsPerMeter：为说明水平分辨率，用像素/米表示
                for (int i = 0; i < 4; i++) {
                    m_FileContent[38 + i] = 0;
                }
                // biYPelsPerMeter：为说明垂直分辨率，用像素/米表示
                for (int i = 0; i < 4; i++) {
                    m_FileContent[42 + i] = 0;
                }
                // biClrUsed：为说明位图实际使用的彩色表中颜色索引数
                for (int i = 0; i < 4; i++) {
                    m_FileContent[46 + i] = 0;
                }
                // biClrImportant：为说明对图像显示有重要影响的颜色索引的数目，如果是0，表示都重要。
                for (int i = 0; i < 4; i++) {
                    m_FileContent[50 + i] = 0;
                }
                // 写入位图颜色模板(256*4 byte):rgbBlue(1byte),rgbGreen(1byte),rgbRed(1byte),rgbReserved(1byte)
                // 此颜色模板为黑白色0-255
                byte rgb = 0x00;
                for (int i = 0; i < 256; i++) {
                    m_FileContent[54 + i * 4] = rgb;// blue
                    m_FileContent[54 + i * 4 + 1] = rgb;// green
                    m_FileContent[54 + i * 4 + 2] = rgb;// red
                    m_FileContent[54 + i * 4 + 3] = 0x00;// rgb color;
                    rgb += 0x01;
                }
                // 位图数据按行倒序写入
                for (int i = 0; i < rows; i++) {
                    for (int j = 0; j < 256; j++)
                        m_FileContent[14 + 40 + 256 * 4 + i * 256 + j] = m_ImageData[m_ImageData.length - (i + 1) * 256 + j];
                }

                // writeFile swallows its errors, so success is judged by comparing the written
                // file's length with the buffer size.
                writeFile(imgpath, m_FileContent);
                return new File(imgpath).length() == m_FileContent.length;
            }
        }
        return false;
    }

    /**
     * Creates the file if missing and overwrites it otherwise; IOExceptions are printed, not
     * thrown.
     */
    private void writeFile(String FileName, byte[] bytes) {
        OutputStream out = null;
        try {
            try {
                File file = new File(FileName);
                if (file.exists() == false) {
                    file.createNewFile();
                }
                out = new FileOutputStream(file);
                try {
                    out.write(bytes, 0, bytes.length);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } catch (FileNotFoundException ef) {
                ef.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } finally {
            try {
                if (out != null)
                    out.close();
            } catch (IOException e) {

                e.printStackTrace();
            }
        }

    }

    public synchronized int grab() {
        // Starts an image grab; the image arrives in chunks through responseContinue, as read by
        // ThreadGRAB.
        return getDeviceAPI().PTGrab(getCount());
    }

    public synchronized int enroll() {
        // Starts enrollment; ThreadEnroll polls for the template and assigned ID.
        return getDeviceAPI().PTEnroll(getCount());
    }

    public synchronized int ptCapture() {
        // Starts template capture; ThreadPtCapture polls for the template.
        return getDeviceAPI().PTCapture(getCount());
    }

    public synchronized byte[] ptConvertTemplateEx(DataFormat outputFormat, byte[] inputISOTemplate, int len) {
        // 0x10 (ANSI) is the default and also applies when outputFormat is null, since no branch
        // matches then.
        int u = 0x10;

        if (outputFormat != DataFormat.ANSI) {
            if (outputFormat == DataFormat.ISO_FMR) {
                u = 0x11;
            } else if (outputFormat == DataFormat.ISO_FMC_NORMAL) {
                u = 0x12;
            } else if (outputFormat == DataFormat.ISO_FMC_COMPACT) {
                u = 0x13;
            }
        }

        byte[] rs = getDeviceAPI().PTConvertTemplateEx((byte) getCount(), (byte) u,
                inputISOTemplate, len);
        // Reply layout: status in bytes 0 to 3, template size in bytes 4 to 7, template from byte
        // 8; a nonzero status gives null.
        int code = HexUtils.bytesToInt(Arrays.copyOfRange(rs, 0, 4));
        if (code == 0) {
            int templateSize = HexUtils.bytesToInt(Arrays.copyOfRange(rs, 4, 8));
            return Arrays.copyOfRange(rs, 8, 8 + templateSize);
        }
        return null;
    }

    public synchronized int verifyALL() {
        // Starts the 1:N match against all stored fingers; ThreadIdentification polls the result.
        return getDeviceAPI().PTVerifyALL(getCount());
    }

    public synchronized int deleteAllFingers() {
        // Returns the module status from the delete-all command.
        return getDeviceAPI().PTDeleteAllFingers(getCount());
    }

    public synchronized int responseCancel() {
        // Sends a GUI cancel to the module; workers call it once on failure and twice on a user
        // stop.
        return getDeviceAPI().PTGUICancel(getCount());
    }

    public synchronized byte[] responseContinue() {
        // Returns the raw next reply of the running operation; callers read the status from its
        // first four bytes.
        return getDeviceAPI().PTResponseContinue(getCount());
    }

    public synchronized boolean setID(String id) {
        // Only a non-empty string that HexUtils accepts as hex is stored; anything else returns
        // false without a module call.
        if (id == null || id.length() == 0) {
            return false;
        }
        if (!HexUtils.isHexNumber(id)) {
            return false;
        }

        char[] data = HexUtils.hexStringToChars(id);
        // The data length is passed as a char, and only a status of 0 counts as success.
        int r = getDeviceAPI().PTSetAppData(getCount(), data, (char) data.length);
        if (r == 0) {
            return true;
        }
        return false;
    }

    public synchronized String getID() {
        byte[] data = getDeviceAPI().PTGetAppData(getCount());
        // Reply layout: status in bytes 0 to 3, data length in bytes 4 to 7, data from byte 8; any
        // failure or zero length gives "".
        int code = HexUtils.bytesToInt(Arrays.copyOfRange(data, 0, 4));
        if (code == 0) {
            int len = HexUtils.bytesToInt(Arrays.copyOfRange(data, 4, 8));
            if (len > 0) {
                byte[] t = Arrays.copyOfRange(data, 8, 8 + len);
                return HexUtils.bytesToHexString(t);
            }
        }
        return "";
    }

    /**
     * Turns a module or internal status into the text sent to messageInfo; 101, 201 and 202 are
     * also used by this class's own paths, and unknown codes become "Message codes：" followed by
     * the number.
     */
    private String getStatusMsg(int Status) {

        switch (Status) {
            case 0:
                return "Completed";

            case 1:
                return "No finger detected";

            case 2:
                return "Finger image is too light";

            case 3:
                return "Finger is too dry";

            case 4:
                return "Finger image is too dark";

            case 5:
                return "Finger is too high";

            case 6:
                return "Finger is too low";

            case 7:
                return "Finger is too left";

            case 8:
                return "Finger is too right";

            case 9:
                return "Finger image is too small";

            case 10:
                return "Finger image is too strange";

            case 11:
                return "Finger has bad quality";

            case 12:
                return "Put finger";

            case 13:
                return "Put finger";

            case 14:
                return "Put finger";

            case 15:
                return "Remove finger";

            case 16:
                return "Consolidation failed";

            case 17:
                return "Consolidation succeed";

            case 18:
                return "Clean the sensor";

            case 19:
                return "Keep finger on the sensor";

            case 20:
                return "Non specific GUI start (not used now)";

            case 21:
                return "GUI start for verification";

            case 22:
                return "GUI start for enrollment";

            case 23:
                return "GUI start for finger detection";

            case 24:
                return "GUI finished without specification of success of biometric operation";

            case 25:
                return "GUI finished signaling success of biometric operation";

            case 26:
                return "GUI finished signaling failure of biometric operation";

            case 27:
                return "GUI start for sensor calibration";

            case 28:
                return "Finger was swiped too fast";

            case 29:
                return "Finger was too skewed during swipe";

            case 30:
                return "Finger swipe was too short";

            case 31:
                return "Touch sensor with finger";

            case 32:
                return "Image processing started";

            case 33:
                return "Finger swipe is in progress";

            case 34:
                return "Backward movement detected";

            case 35:
                return "Finger joint detected";

            case 36:
                return "Center finger and press harder";

            case 37:
                return "Image processing finished";

            case 38:
                return "Put finger 4th time";

            case 39:
                return "Put finger 5th time";

            case 45:
                return "Finger doesn't match";

            case 46:
                return "Signal progress of dynamic enrollment";

            case 47:
                return "Scanned good image";

            case 48:
                return "NO MATCH";

            case 101:
                return "Processing, please keep finger on the sensor";
            case 202:
                return "Fingerprint module busy";
            case 201:
                return "stop";
        }
        return "Message codes：" + Status;
    }

    /**
     * 设置指纹特征数据回调  {@link ThreadGRAB#run()}
     *
     * @param grabCallBack
     */
    public void setGrabCallBack(GRABCallBack grabCallBack) {
        this.grabCallBack = grabCallBack;
    }

    /**
     * Callbacks are read on the Handler's thread; while one is null, messages for that operation
     * are not queued at all.
     */
    public void setPtCaptureCallBack(PtCaptureCallBack ptCaptureCallBack) {
        this.ptCaptureCallBack = ptCaptureCallBack;
    }

    public void setEnrollCallBack(EnrollCallBack enrollCallBack) {
        this.enrollCallBack = enrollCallBack;
    }

    public void setIdentificationCallBack(IdentificationCallBack identificationCallBack) {
        this.identificationCallBack = identificationCallBack;
    }

    public void setTemplateVerifyCallBack(TemplateVerifyCallBack templateVerifyCallBack) {
        this.templateVerifyCallBack = templateVerifyCallBack;
    }

    /**
     * 模板数据格式，ANSI 一般都使用这个
     */
    public enum DataFormat {
        /**
         * These map to conversion codes 0x10, 0x11, 0x12 and 0x13 in ptConvertTemplateEx, in
         * declaration order.
         */
        ANSI,
        ISO_FMR,
        ISO_FMC_NORMAL,
        ISO_FMC_COMPACT
    }

    /**
     * Delivered on the Handler's thread; onComplete gets isSucc true exactly when the grab
     * returned data, and retCode carries the worker's result status.
     */
    public interface GRABCallBack {
        /**
         * 采集指纹结束方法
         *
         * @param data    指纹特征数据
         * @param retCode 如果数据获取成功<br>
         *                RESULT_STATUS_SUCCESS-成功，<br>
         *                RESULT_STATUS_FAILURE-失败，<br>
         *                RESULT_STATUS_CANCEL-取消
         */
        public void onComplete(boolean isSucc, byte[] data, int retCode);

        /**
         * 指纹特征数据的状态信息回调
         *
         * @param InfoCode 状态码对应的状态信息
         */
        public void messageInfo(String InfoCode);

        /**
         * 指纹特征数据采集进度回调
         *
         * @progress 0≤p≤100
         */
        public void progress(int progress);
    }

    /**
     * isSucc is true exactly when template data came back; retCode is the worker's result status.
     */
    public interface PtCaptureCallBack {

        /**
         * @param Data 指纹模板数据
         */
        public void onComplete(boolean isSucc, byte[] Data, int retCode);

        /**
         * @param InfoCode 状态码对应的状态信息
         */
        public void messageInfo(String InfoCode);
    }

    /**
     * Both tIDLen and retCode come from the worker's id; for example ID 5 gives tIDLen 5 and
     * retCode 0, while a cancel gives -2 for both.
     */
    public interface EnrollCallBack {

        /**
         * @param templateData 注册指纹成功后的模板数据
         * @param tIDLen       注册指纹成功后分配的ID，否则为
         *                     RESULT_STATUS_FAILURE-失败，<br>
         *                     RESULT_STATUS_CANCEL-取消
         * @param retCode      tIDLen 大于0时为0，否则与 tIDLen 相同
         */
        void onComplete(boolean isSucc, byte[] templateData, int tIDLen, int retCode);


        /**
         * @param InfoCode 状态码对应的状态信息
         */
        public void messageInfo(String InfoCode);
    }

    /**
     * For example ID 3 gives (true, 3, 0), and no match gives (false, -3, -3).
     */
    public interface IdentificationCallBack {

        /**
         * 提取所有指纹数据与当前手指进行比对
         *
         * @param isSucc  retCode 不小于0时为 true
         * @param retCode 匹配成功时为指纹ID，否则为<br>
         *                RESULT_STATUS_FAILURE-失败，<br>
         *                RESULT_STATUS_CANCEL-取消，<br>
         *                RESULT_STATUS_NO_MATCH-手指不匹配
         * @param tid     retCode 大于0时为0，否则与 retCode 相同
         */
        public void onComplete(boolean isSucc, int retCode, int tid);

        /**
         * @param InfoCode 状态码对应的状态信息
         */
        public void messageInfo(String InfoCode);
    }

    /**
     * isSucc is true only when retCode is 0 (success).
     */
    public interface TemplateVerifyCallBack {

        /**
         * @param retCode RESULT_STATUS_SUCCESS-成功，<br>
         *                RESULT_STATUS_FAILURE-失败，<br>
         *                RESULT_STATUS_CANCEL-取消，<br>
         *                RESULT_STATUS_NO_MATCH-手指不匹配
         */
        public void onComplete(boolean isSucc, int retCode);

        /**
         * @param InfoCode 状态码对应的状态信息
         */
        public void messageInfo(String InfoCode);
    }


    // 采集指纹特征数据线程
    class ThreadGRAB extends Thread {
        /**
         * Stays at failure unless getData reaches a success or cancel path.
         */
        int result_status = RESULT_STATUS_FAILURE;

        /**
         * Appends each chunk from a 101 reply into a 100000-byte buffer and reports progress
         * against 95000 bytes, so 47500 bytes collected reports 50.
         */
        private byte[] getData() {
            if (isDebug) {
                Log.i(TAG, "ThreadGRAB==>getData()");
            }


            int imgLength = 100000;

            byte[] image = new byte[imgLength];
            int imageCount = 0;

            byte[] data = null;
            int code = grab();
            sendMsg(code, iGRAB);
            sendProgress(0, iGRAB);

            while (true) {

                byte[] rs = responseContinue();
                code = HexUtils.bytesToInt(Arrays.copyOfRange(rs, 0, 4));
                sendMsg(code, iGRAB);
                // Status 101 replies carry a chunk whose length is in bytes 4 to 7, with the data
                // from byte 8.
                if (code == 101) {
                    data = Arrays.copyOfRange(rs, 8, 8 + HexUtils.bytesToInt(Arrays.copyOfRange(rs, 4, 8)));
                    for (int i = 0; i < data.length; i++) {
                        image[imageCount++] = data[i];
                    }
                    float p = ((float) imageCount / (float) (95 * 1000)) * 100;
                    if (p > 0) {
                        sendProgress((int) p, iGRAB);
                    }
                } else {
                    if (code == 0) {
                        sendProgress(100, iGRAB);
                        result_status = RESULT_STATUS_SUCCESS;
                        return Arrays.copyOf(image, imageCount);
                    } else if (code < 0) {
                        responseCancel();
                        result_status = RESULT_STATUS_FAILURE;
                        return null;
                    } else if (code != 47) {

                        if (isDebug) {
                            Log.i(TAG, "ThreadGRAB==>getData() 重新采集图片");
                        }

                        imageCount = 0;
                        sendProgress(0, iGRAB);
                    }
                }

                // Checked only after responseContinue returns, so a stop takes effect on the next
                // reply; the 201 message tells the callback "stop".
                if (!runing) {
                    responseCancel();
                    responseCancel();
                    sendMsg(201, iGRAB);
                    result_status = RESULT_STATUS_CANCEL;
                    return null;
                }
            }
        }

        @Override
        public void run() {
            // Flags are reset only after the completion is queued, so a start placed before that
            // point gets the busy status.
            isStop = false;
            byte[] data = getData();
            sendComplete(iGRAB, data, result_status);
            isStop = true;
            runing = false;
        }
    }

    // 注册指纹线程
    class ThreadEnroll extends Thread {

        /**
         * Holds the assigned ID on success, or RESULT_STATUS_FAILURE or RESULT_STATUS_CANCEL, and
         * is sent as the completion retCode.
         */
        int id = -1;

        private byte[] getData() {
            id = -1;

            int code = 0;
            byte[] rs = null;

            code = enroll();
            sendMsg(code, iENROLLL);
            while (true) {
                rs = responseContinue();
                code = HexUtils.bytesToInt(Arrays.copyOfRange(rs, 0, 4));
                sendMsg(code, iENROLLL);
                if (code == 0) {
                    // Success reply layout: status in bytes 0 to 3, template length in bytes 4 to
                    // 7, ID in bytes 8 to 11, template from byte 12.
                    id = HexUtils.bytesToInt(Arrays.copyOfRange(rs, 8, 12));
                    return Arrays.copyOfRange(rs, 12, 12 + HexUtils.bytesToInt(Arrays.copyOfRange(rs, 4, 8)));
                } else if (code < 0) {
                    id = RESULT_STATUS_FAILURE;

                    if (isDebug) {
                        Log.i(TAG, "ThreadEnroll==>getData() 采集完成 失败");
                    }

                    responseCancel();
                    responseCancel();
                    return null;
                }

                if (!runing) {
                    responseCancel();
                    responseCancel();
                    id = RESULT_STATUS_CANCEL;
                    sendMsg(201, iENROLLL);
                    return null;
                }

            }
        }

        @Override
        public void run() {
            isStop = false;

            byte[] data = getData();
            sendComplete(iENROLLL, data, id);
            isStop = true;
            runing = false;
        }
    }

    // 采集指纹模板数据线程
    class ThreadPtCapture extends Thread {
        /**
         * Stays at failure unless a template is returned or the user stops.
         */
        int result_status = RESULT_STATUS_FAILURE;

        private byte[] getData() {
            int code = 0;
            byte[] rs = null;

            code = ptCapture();
            sendMsg(code, iPTCAPTURE);
            while (true) {
                rs = responseContinue();
                code = HexUtils.bytesToInt(Arrays.copyOfRange(rs, 0, 4));
                sendMsg(code, iPTCAPTURE);
                if (code == 0) {
                    // A status 0 reply shorter than 10 bytes is treated like a failure via the
                    // break below.
                    if (rs.length >= 10) {
                        int templateDataLen = HexUtils.bytesToInt(Arrays.copyOfRange(rs, 4, 8));
                        if (isDebug) {
                            Log.i(TAG, "ThreadPtCapture==>getData() result.leng=" + rs.length + " templateSize=" +
                                    templateDataLen);
                        }
                        result_status = RESULT_STATUS_SUCCESS;
                        return Arrays.copyOfRange(rs, 8, templateDataLen + 8);
                    }
                    break;
                } else if (code < 0) {
                    if (isDebug) {
                        Log.i(TAG, "ThreadPtCapture==>getData() 采集完成 失败");
                    }
                    break;
                }

                if (!runing) {
                    responseCancel();
                    responseCancel();
                    sendMsg(201, iPTCAPTURE);
                    result_status = RESULT_STATUS_CANCEL;
                    return null;
                }
            }

            // Reached by both breaks: a short success reply or a negative status; one cancel is
            // sent and failure reported.
            responseCancel();
            result_status = RESULT_STATUS_FAILURE;
            return null;

        }

        @Override
        public void run() {
            isStop = false;

            byte[] data = getData();

            if (isDebug) {
                if (data == null) {
                    Log.i(TAG, "ThreadPtCapture==>getData()==null");
                } else {
                    Log.i(TAG, "ThreadPtCapture==>getData() data.len=" + data.length);
                }
                if (ptCaptureCallBack == null) {
                    Log.i(TAG, "ThreadPtCapture==>ptCaptureCallBack==null");
                }
            }
            sendComplete(iPTCAPTURE, data, result_status);

            isStop = true;
            runing = false;

        }
    }

    // 用所有已注册的指纹数据与当前手指进行比对（1:N）
    class ThreadIdentification extends Thread {

        /**
         * Returns the matched ID from bytes 8 to 11 on status 0, RESULT_STATUS_NO_MATCH on 48,
         * RESULT_STATUS_FAILURE on a negative status, or RESULT_STATUS_CANCEL on stop.
         */
        public int getData() {
            verifyALL();

            while (true) {
                byte[] rs = responseContinue();
                int code = HexUtils.bytesToInt(Arrays.copyOfRange(rs, 0, 4));
                sendMsg(code, iIDENTIFICATION);

                if (code == 0) {
                    int id = HexUtils.bytesToInt(Arrays.copyOfRange(rs, 8, 12));
                    return id;
                } else if (code == 48) {
                    return RESULT_STATUS_NO_MATCH;
                } else if (code < 0) {
                    responseCancel();
                    return RESULT_STATUS_FAILURE;
                }

                if (!runing) {
                    responseCancel();
                    responseCancel();
                    sendMsg(201, iIDENTIFICATION);
                    return RESULT_STATUS_CANCEL;
                }
            }
        }

        @Override
        public void run() {
            isStop = false;
            int data = getData();

            if (isDebug) {
                if (identificationCallBack == null) {
                    Log.i(TAG, "ThreadVerifyALL==>verifyALLCallBack==null");
                }
            }

            // No data object; the ID or negative status travels as retCode, and the Handler
            // derives isSucc from it being non-negative.
            sendComplete(iIDENTIFICATION, null, data);
            isStop = true;
            runing = false;
        }
    }

    // 将要验证的指纹模板数据与当前手指进行比对（1:1）
    class ThreadTemplateVerify extends Thread {

        /**
         * Char template handed to Verify; it must be non-null, since its length is read directly.
         */
        char[] templateData;

        public ThreadTemplateVerify(char[] templateData) {
            this.templateData = templateData;
        }

        public int getData(char[] templateData) {
            // Status 0 means match, 48 no match, negative failure; any other status keeps polling.
            Verify(templateData, templateData.length);

            while (true) {
                byte[] rs = responseContinue();
                int code = HexUtils.bytesToInt(Arrays.copyOfRange(rs, 0, 4));
                sendMsg(code, iTEMPLATEVERIFY);

                if (code == 0) {
                    return RESULT_STATUS_SUCCESS;
                } else if (code == 48) {
                    return RESULT_STATUS_NO_MATCH;
                } else if (code < 0) {
                    responseCancel();
                    return RESULT_STATUS_FAILURE;
                }

                if (!runing) {
                    responseCancel();
                    responseCancel();
                    sendMsg(201, iTEMPLATEVERIFY);
                    return RESULT_STATUS_CANCEL;
                }
            }
        }

        @Override
        public void run() {
            isStop = false;
            int data = getData(templateData);

            if (isDebug) {
                if (templateVerifyCallBack == null) {
                    Log.i(TAG, "ThreadTemplateVerify==>templateVerifyCallBack==null");
                }
            }

            // Success is reported only for retCode 0, as RESULT_STATUS_SUCCESS.
            sendComplete(iTEMPLATEVERIFY, null, data);
            isStop = true;
            runing = false;
        }
    }

    /**
     * 开始采集指纹特征数据方法
     */
    public synchronized void startGRAB() {
        if (isDebug) {
            Log.i(TAG, "StartGRAB =>runing=" + runing + " ,isStop=" + isStop);
        }
        // Both flags must show idle: runing is set and isStop cleared here, inside the synchronized
        // start, before the worker starts. A stop only clears runing, so until
        // the worker notices and exits, isStop stays false and another start gets status 202
        // ("Fingerprint module busy").
        if (!runing && isStop) {
            runing = true;
            isStop = false;
            new ThreadGRAB().start();
        } else {
            sendMsg(202, iGRAB);
        }
    }

    /**
     * 停止采集指纹特征数据方法
     */
    public synchronized void stopGRAB() {
        // Does not stop the module directly; the worker cancels after its next reply, and starts
        // stay refused until it sets isStop.
        runing = false;
    }

    /**
     * 开始获取指纹模板方法
     */
    public synchronized void startPtCapture() {
        if (isDebug) {
            Log.i(TAG, "StartPtCapture =>runing=" + runing + " ,isStop=" + isStop);
        }
        // Same idle check as startGRAB; a refusal is reported as status 202 to the capture
        // callback.
        if (!runing && isStop) {
            runing = true;
            isStop = false;
            new ThreadPtCapture().start();
        } else {
            sendMsg(202, iPTCAPTURE);
        }
    }

    /**
     * 停止获取指纹模板方法
     */
    public synchronized void stopPtCapture() {
        // Only clears the flag; ThreadPtCapture cancels on its next poll.
        runing = false;
    }

    /**
     * 开始添加指纹数据方法
     */
    public synchronized void startEnroll() {
        if (isDebug) {
            Log.i(TAG, "StartEnroll =>runing=" + runing + " ,isStop=" + isStop);
        }
        // Same idle check as startGRAB; a refusal is reported as status 202 to the enroll
        // callback.
        if (!runing && isStop) {
            runing = true;
            isStop = false;
            new ThreadEnroll().start();
        } else {
            sendMsg(202, iENROLLL);
        }
    }

    /**
     * 停止添加指纹数据方法
     */
    public synchronized void stopEnroll() {
        // Only clears the flag; ThreadEnroll cancels on its next poll.
        runing = false;
    }

    /**
     * 开始指纹1:N比较方法
     */
    public synchronized void startIdentification() {
        if (isDebug) {
            Log.i(TAG, "StartIdentification =>runing=" + runing + " ,isStop=" + isStop);
        }
        // Same idle check as startGRAB; a refusal is reported as status 202 to the identification
        // callback.
        if (!runing && isStop) {
            runing = true;
            isStop = false;
            new ThreadIdentification().start();
        } else {
            sendMsg(202, iIDENTIFICATION);
        }
    }

    /**
     * 停止指纹1:N比较方法
     */
    public synchronized void stopIdentification() {
        // Only clears the flag; ThreadIdentification cancels on its next poll.
        runing = false;
    }

    /**
     * 开始指纹1：1比较方法
     */
    public synchronized void startTemplateVerify(char[] templateData) {
        if (isDebug) {
            Log.i(TAG, "StartTemplateVerify =>runing=" + runing + " ,isStop=" + isStop);
        }
        // Same idle check; the template is handed to the worker, which reads its length when
        // verification starts.
        if (!runing && isStop) {
            runing = true;
            isStop = false;
            new ThreadTemplateVerify(templateData).start();
        } else {
            sendMsg(202, iTEMPLATEVERIFY);
        }
    }

    /**
     * 停止指纹1：1比较方法
     */
    public synchronized void stopTemplateVerify() {
        // Only clears the flag; ThreadTemplateVerify cancels on its next poll.
        runing = false;
    }


    /**
     * Lets the send helpers skip queuing when the operation has no callback; the Handler checks
     * again because a callback can be cleared after a message is queued.
     */
    private boolean isCallBackNULL(int i) {
        if (i == iGRAB && grabCallBack == null) {
            if (isDebug) {
                Log.i(TAG, "what==iGRAB && grabCallBack==null");
            }
            return true;
        } else if (i == iENROLLL && enrollCallBack == null) {
            if (isDebug) {
                Log.i(TAG, "what==iENROLLL && enrollCallBack==null");
            }
            return true;
        } else if (i == iPTCAPTURE && ptCaptureCallBack == null) {
            if (isDebug) {
                Log.i(TAG, "what==iPTCAPTURE && ptCaptureCallBack==null");
            }
            return true;
        } else if (i == iIDENTIFICATION && identificationCallBack == null) {
            if (isDebug) {
                Log.i(TAG, "what==iIDENTIFICATION && identificationCallBack==null");
            }
            return true;
        } else if (i == iTEMPLATEVERIFY && templateVerifyCallBack == null) {
            if (isDebug) {
                Log.i(TAG, "what==iTEMPLATEVERIFY && templateVerifyCallBack==null");
            }
            return true;
        }
        return false;
    }

    /**
     * The i-prefixed ints are Message.what values that tag which operation a message belongs to: 1
     * grab, 2 enroll, 3 capture, 4 identification, 5 template verify.
     */
    private GRABCallBack grabCallBack = null;
    private int iGRAB = 1;
    private PtCaptureCallBack ptCaptureCallBack = null;
    private int iPTCAPTURE = 3;
    private EnrollCallBack enrollCallBack = null;
    private int iENROLLL = 2;
    private IdentificationCallBack identificationCallBack = null;
    private int iIDENTIFICATION = 4;
    private TemplateVerifyCallBack templateVerifyCallBack = null;
    private int iTEMPLATEVERIFY = 5;


    /**
     * arg1 marks the message as a completion, arg2 carries the result code or ID, and obj carries
     * the data or null.
     */
    private void sendComplete(int what, Object obj, int retCode) {

        if (isCallBackNULL(what)) {
            return;
        }

        Message msg = Message.obtain();
        msg.arg1 = RESULT_COMPLETE;
        msg.arg2 = retCode;
        msg.obj = obj;
        msg.what = what;
        handler.sendMessage(msg);


    }

    /**
     * The status is turned into text here, on the worker thread, so the Handler only forwards the
     * string.
     */
    private void sendMsg(int status, int what) {

        if (isCallBackNULL(what)) {
            return;
        }

        if (isDebug) {
            Log.i(TAG, "iStatus=" + status);
        }
        Message msg = Message.obtain();
        msg.arg1 = RESULT_MSG;
        msg.what = what;
        msg.obj = getStatusMsg(status);
        handler.sendMessage(msg);
    }

    /**
     * Only GRABCallBack has a progress method; the Handler ignores progress for other operations.
     */
    private void sendProgress(int progress, int what) {
        if (isCallBackNULL(what)) {
            return;
        }
        if (isDebug) {
            Log.i(TAG, "progress=" + progress);
        }
        Message msg = Message.obtain();
        msg.arg1 = RESULT_PROGRESS;
        msg.arg2 = progress;
        msg.what = what;
        handler.sendMessage(msg);
    }

    /**
     * Result statuses are negative apart from success, so they stay apart from the non-negative
     * IDs sent as retCode by identification and enrollment.
     */
    private int RESULT_STATUS_SUCCESS = 0;
    private int RESULT_STATUS_CANCEL = -2;
    private int RESULT_STATUS_FAILURE = -1;
    private int RESULT_STATUS_NO_MATCH = -3;
    /**
     * RESULT_PROGRESS, RESULT_MSG and RESULT_COMPLETE are arg1 values telling the Handler which
     * callback method to call.
     */
    private final int RESULT_PROGRESS = 3;
    private final int RESULT_MSG = 2;
    private final int RESULT_COMPLETE = 5;
    /**
     * The no-argument Handler constructor binds to the Looper of the thread creating this
     * instance, so every callback runs on that thread, which must have a Looper.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == iGRAB) {
                if (grabCallBack == null) {
                    return;
                }
                switch (msg.arg1) {
                    case RESULT_PROGRESS:
                        grabCallBack.progress(msg.arg2);
                        break;
                    case RESULT_MSG:
                        grabCallBack.messageInfo(msg.obj.toString());
                        break;
                    case RESULT_COMPLETE:
                        // A null obj, from failure or cancel, is reported as isSucc false with the
                        // worker's status in retCode.
                        if (msg.obj != null) {
                            grabCallBack.onComplete(true, (byte[]) msg.obj, msg.arg2);
                        } else {
                            grabCallBack.onComplete(false, null, msg.arg2);
                        }
                        break;
                }
            } else if (msg.what == iENROLLL) {

                if (enrollCallBack == null) {
                    return;
                }
                switch (msg.arg1) {
                    case RESULT_MSG:
                        enrollCallBack.messageInfo(msg.obj.toString());
                        break;
                    case RESULT_COMPLETE:
                        if (msg.obj != null) {
                            // msg.arg2 is the ID on success, so retCode becomes 0 then; on failure
                            // both arguments carry the negative status.
                            enrollCallBack.onComplete(true, (byte[]) msg.obj, msg.arg2, msg.arg2 > 0 ? 0 : msg.arg2);
                        } else {
                            enrollCallBack.onComplete(false, null, msg.arg2, msg.arg2 > 0 ? 0 : msg.arg2);
                        }
                        break;
                }
            } else if (msg.what == iPTCAPTURE) {
                if (ptCaptureCallBack == null) {
                    return;
                }
                switch (msg.arg1) {
                    case RESULT_MSG:
                        ptCaptureCallBack.messageInfo(msg.obj.toString());
                        break;
                    case RESULT_COMPLETE:
                        if (msg.obj != null) {
                            ptCaptureCallBack.onComplete(true, (byte[]) msg.obj, msg.arg2);
                        } else {
                            ptCaptureCallBack.onComplete(false, null, msg.arg2);
                        }
                        break;
                }
            } else if (msg.what == iIDENTIFICATION) {
                if (identificationCallBack == null) {
                    return;
                }
                switch (msg.arg1) {
                    case RESULT_MSG:
                        identificationCallBack.messageInfo(msg.obj.toString());
                        break;
                    case RESULT_COMPLETE:
                        // Any non-negative value, ID 0 included, counts as success; tid is 0 for
                        // positive IDs and repeats the status otherwise.
                        identificationCallBack.onComplete(msg.arg2 >= 0, msg.arg2, msg.arg2 > 0 ? 0 : msg.arg2);
                        break;
                }
            } else if (msg.what == iTEMPLATEVERIFY) {
                if (templateVerifyCallBack == null) {
                    return;
                }
                switch (msg.arg1) {
                    case RESULT_MSG:
                        templateVerifyCallBack.messageInfo(msg.obj.toString());
                        break;
                    case RESULT_COMPLETE:
                        templateVerifyCallBack.onComplete(msg.arg2 == 0, msg.arg2);
                        break;
                }
            }
        }
    };

    /**
     * Plain holder filled by getPTInfo; as a non-static inner class it needs an enclosing instance
     * to be created.
     */
    public class FingerprintInfo {
        private String versions;
        private String id;

        public String getId() {
            return id;
        }

        public String getVersions() {
            return versions;
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setVersions(String versions) {
            this.versions = versions;
        }
    }

}
