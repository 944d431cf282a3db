/*
 * Works out, once when the class loads, which handheld model and serial ports this device has,
 * then hands out serial-port settings for each peripheral. The static block takes a dotted model
 * string from PDAConfig.txt on external storage, else from the system properties ro.cw.model2 and
 * then ro.cw.model. It picks a platform, a canonical model name and UART paths from that string,
 * or falls back to matching substrings of Build.DISPLAY. The builder methods then pair those
 * stored paths with a fixed baud rate per peripheral in a new DeviceConfiguration. getModel and
 * getPlatform report what the detection stored in the static fields.
 */
package com.rscja.deviceapi;

import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.rscja.utility.HexUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

public class DeviceConfiguration {
    private static final String TAG = HexUtils.TAG_PREFIX + "DeviceCon";
    private String deviceName;
    private int baudrate;
    private String uart;
    private static final int UNKNOWN = -1;
    /**
     * Starts as the upper-cased build display string; the static block replaces it with a
     * canonical name such as C72_6763 when a branch matches, otherwise it keeps the raw or split
     * value.
     */
    private static String model = Build.DISPLAY.toUpperCase();
    /**
     * Stays UNKNOWN unless the model string has at least three parts and its first part is exactly
     * "mtk" or "qualcomm"; getPlatform falls back to the model name in that case.
     */
    private static int CURRENT_PLATFORM = UNKNOWN;
    /**
     * Baud rate for the 2D barcode port; only the C6000_6735 branch raises it to 115200.
     */
    private static int Barcode2D_baudrate = 9600;
    private static String uartPath_2D = "/dev/ttyMT3";
    /**
     * Null unless the 6763 branch sets it; builder1DConfiguration then uses it instead of
     * uartPath.
     */
    private static String uartPath_1D = null;
    /**
     * Default port shared by most builders when no branch overrides it.
     */
    private static String uartPath = "/dev/ttyMT3";
    private static final String uart_msm = "/dev/ttyHSL1";
    private static final String uart_msm_ttyHS0 = "/dev/ttyHS0";
    private static final String uart_mtk = "/dev/ttyMT3";
    private static final String uart_mtk_ttyMT0 = "/dev/ttyMT0";
    private static final String uart_mtk_6735 = "/dev/ttyMT2";
    private static final String uart_mtk_2 = "/dev/ttyMT1";
    /**
     * An empty string means no separate RFID port, and builderRFIDConfiguration then falls back to
     * uartPath; only the C72_6735 branch sets it.
     */
    private static String uartPath_RFID = "";
    private static String uartPath_Fingerprint = "/dev/ttyMT0";
    private static final String uart_Fingerprint_mtk = "/dev/ttyMT0";
    private static final String uart_Fingerprint_msm = uart_msm;
    private static final String uart_Fingerprint_ttySHL0 = "/dev/ttyHSL0";
    public static final int PLATFORM_QUACOMM = 0;
    public static final int PLATFORM_MTK = 1; // M方案
    public static String C6000_6735 = "C6000_6735";
    public static String H100_6735 = "H100_6735";
    public static String C70_6735 = "C70_6735";
    public static String C72_6735 = "C72_6735";
    public static String C76_6735 = "C76_6735";
    public static String C70_6763 = "C70_6763";
    public static String C71_6763 = "C71_6763";
    public static String C72_6763 = "C72_6763";
    public static final String P80_8953 = "P80_8953";
    public static final String C66_8953 = "C66_8953";
    public static final String C66_SMD450 = "C66_SMD450";
    public static String C6000_8909 = "C6000_8909";
    public static String C4050_8909 = "C4050_8909";
    public static String C4000_6582 = "C4000_6582";
    public static String C4050_6582 = "C4050_6582";
    public static String C4000_6577 = "C4000_6577";
    public static String A8_8909 = "A8_8909";
    public static final String H100_8953 = "H100_8953";


    public static final String P80_8953_90 = "P80_8953_90";

    static {
        
        // The config file's model wins; the system properties are only consulted while cwModel is
        // still empty.
        String cwModel = "";
        DeviceInfo deviceInfo = getDeviceInfoFromFile();
        if (deviceInfo != null) {
            if (deviceInfo.getModel() != null && deviceInfo.getModel().length() > 0) {
                cwModel = deviceInfo.getModel();
                
            }
        }

        // read the PDA model from the system properties when no config file provides it
        if (cwModel == null || cwModel.isEmpty()) {
            try {

                // android.os.SystemProperties is not public API, so get(String) is reached by
                // reflection; any failure is swallowed and cwModel stays empty, leading to the
                // next property or the Build.DISPLAY fallback.
                cwModel = (String) Class.forName("android.os.SystemProperties").getDeclaredMethod("get", new Class[]{String.class}).invoke(null, new Object[]{"ro.cw.model2"});
                Log.d(TAG, "cw.model2:" + cwModel);
            } catch (Exception e) {
                // property not available
            }
        }
        if (cwModel == null || cwModel.isEmpty()) {
            try {
                cwModel = (String) Class.forName("android.os.SystemProperties").getDeclaredMethod("get", new Class[]{String.class}).invoke(null, new Object[]{"ro.cw.model"});
                Log.d(TAG, "cw.model:" + cwModel); 
            } catch (Exception e) {
                // property not available
            }
        }
        
        Log.d(TAG, "最终cw.model:" + cwModel);

        // A labelled block, so a branch that finds no known model can break out and leave the
        // default paths untouched while the summary log below still runs.
        detect:
        {
            // Splits on a literal dot; for example "mtk.6763.c72" gives ["mtk", "6763", "c72"], so
            // model becomes "C72" before the checks below.
            String[] str = (cwModel != null) ? cwModel.split("\\.") : new String[0];
            if (str.length >= 3) {
                model = str[2].toUpperCase();
                // Platform and chip parts are compared case-sensitively, while the model part was
                // upper-cased, so the contains checks use upper-case names.
                if (str[0].equals("mtk")) {
                    CURRENT_PLATFORM = PLATFORM_MTK;
                    // The first contains match wins; if no model name matches, model keeps the
                    // upper-cased third part and the default paths stay.
                    if (str[1].equals("6735") || str[1].contains("6737")) {
                        if (model.contains("C6000")) {
                            model = C6000_6735;
                            uartPath = "/dev/ttyMT2";
                            uartPath_Fingerprint = uart_Fingerprint_mtk;
                            uartPath_2D = "/dev/ttyMT2";
                            Barcode2D_baudrate = 115200;
                        } else if (model.contains("C70")) {
                            model = C70_6735;
                            uartPath = "/dev/ttyMT3";
                            uartPath_Fingerprint = "/dev/ttyMT3";
                        } else if (model.contains("H100")) {
                            model = H100_6735;
                        } else if (model.contains("C72")) {
                        	model = C72_6735;
                            uartPath = "/dev/ttyMT3";
                            uartPath_Fingerprint = "/dev/ttyMT3";
                            uartPath_RFID = "/dev/ttyMT0";
                        } else if (model.contains("C75")) {
                            model = "C75_6735";
                            uartPath = "/dev/ttyMT3";
                        } else if (model.contains("C76")) {
                            model = C76_6735;
                            uartPath = "/dev/ttyMT3";
                            uartPath_Fingerprint = "/dev/ttyMT3";
                        }

                    } else if (str[1].equals("6582")) {
                        if (model.contains("C4000")) {
                            model = C4000_6582;
                        }else if (model.contains("C4050")) {
                            model = C4050_6582;
                        } else {
                            // An unknown 6582 model skips the shared path assignments below and
                            // keeps the defaults.
                            break detect;
                        }
                        uartPath = "/dev/ttyMT3";
                        uartPath_Fingerprint = uart_Fingerprint_mtk;
                    } else if (str[1].equals("6577")) {
                        model = C4000_6577;
                        uartPath = "/dev/ttyMT3";
                        uartPath_Fingerprint = uart_Fingerprint_mtk;
                    } else if (str[1].contains("6763")) {
                        if (model.contains("C70")) {
                            model = C70_6763;
                        } else if (model.contains("C71")) {
                            model = C71_6763;
                        } else if (model.contains("C72")) {
                            model = C72_6763;
                        } else {
                            break detect;
                        }
                        // Continuing the "mtk.6763.c72" example: model becomes C72_6763, the
                        // default and fingerprint ports become ttyMT1, and both barcode ports
                        // become ttyMT0, so builder1DConfiguration returns ttyMT0 at 9600.
                        uartPath = "/dev/ttyMT1";
                        uartPath_Fingerprint = "/dev/ttyMT1";
                        uartPath_2D = "/dev/ttyMT0";
                        uartPath_1D = "/dev/ttyMT0";

                    }
                } else if (str[0].equals("qualcomm")) {
                    CURRENT_PLATFORM = PLATFORM_QUACOMM;
                    if (str[1].equals("8953")) {
                        if (model.contains("P80")) {
                            // Only API level 28 exactly takes the ttyMSM paths; any other version
                            // gets the ttyHSL0 paths.
                            if (isAndroid90()) {
                                model = P80_8953_90;
                                Log.d(TAG, " cw.model3: " + model);
                                uartPath = "/dev/ttyMSM2";
                                uartPath_Fingerprint = "/dev/ttyMSM1";
                            } else {
                                model = P80_8953;
                                uartPath = uart_Fingerprint_ttySHL0;
                                uartPath_Fingerprint = uart_Fingerprint_ttySHL0;
                            }
                        } else if (model.contains("H100Q")) {
                            model = H100_8953;
                            uartPath = uart_Fingerprint_ttySHL0;
                            uartPath_Fingerprint = uart_Fingerprint_ttySHL0;
                        } else if (model.contains("C66")) {
                            model = C66_8953;
                            uartPath = uart_msm_ttyHS0;
                            uartPath_Fingerprint = uart_msm_ttyHS0;
                        }
                    } else if (str[1].equals("smd450")) {
                        if (model.contains("C66")) {
                            model = C66_SMD450;
                            uartPath = uart_msm_ttyHS0;
                            uartPath_Fingerprint = uart_msm_ttyHS0;
                        } else if (model.contains("P80")) {
                            model = "P80_SMD450";
                            uartPath = uart_Fingerprint_ttySHL0;
                            uartPath_Fingerprint = uart_Fingerprint_ttySHL0;
                        }
                    } else if (str[1].equals("8909")) {

                        if (model.contains("C6000")) {
                            model = C6000_8909;
                        } else if (model.contains("C4050")) {
                            model = C4050_8909;
                        } else if (model.contains("A8")) {
                            model = A8_8909;
                            uartPath = uart_msm;
                            // A8 sets only the default port and breaks out early, so its
                            // fingerprint path stays at its default.
                            break detect;
                        } else {
                            break detect;
                        }
                        uartPath = uart_msm;
                        uartPath_Fingerprint = uart_msm;
                    }
                }
            } else if (model.contains("C4000") || model.contains("40006577")) {
                model = C4000_6577;
                uartPath = "/dev/ttyMT3";
                uartPath_Fingerprint = uart_Fingerprint_mtk;
            } else if (model.contains("40006582")) {
                model = C4000_6582;
                uartPath = "/dev/ttyMT3";
                uartPath_Fingerprint = uart_Fingerprint_mtk;
            } else if (model.contains("40506582")) {
                model = C4050_6582;
                uartPath = "/dev/ttyMT3";
                uartPath_Fingerprint = uart_Fingerprint_mtk;
            } else if (model.contains("40508909")) {
                model = C4050_8909;
                uartPath = uart_msm;
                uartPath_Fingerprint = uart_msm;
            } else if (model.contains("60008909")) {
                model = C6000_8909;
                uartPath = uart_msm;
                uartPath_Fingerprint = uart_msm;
            } else if (model.contains("6735")) {
                // In this fallback the first matching substring wins, so "6000" is checked before
                // "100" and "72".
                if (model.contains("6000")) {
                    model = C6000_6735;
                    uartPath = "/dev/ttyMT2";
                    uartPath_Fingerprint = uart_Fingerprint_mtk;
                } else if (model.contains("100")) {
                    model = H100_6735;
                } else if (model.contains("72")) {
                    model = C72_6735;
                    uartPath = "/dev/ttyMT3";
                    uartPath_Fingerprint = "/dev/ttyMT3";
                } else if (model.contains("70S") || model.contains("70E") || model.contains("70F")) {
                    model = C70_6735;
                    uartPath = "/dev/ttyMT3";
                    uartPath_Fingerprint = "/dev/ttyMT3";
                }
            } else if (model.contains("20151118")) {
                model = C4050_8909;
                uartPath = uart_msm;
                uartPath_Fingerprint = uart_msm;
            } else {
                model = "C4000_6735";
                uartPath = "/dev/ttyMT3";
                uartPath_Fingerprint = uart_Fingerprint_mtk;
            }
        }
        Log.i(TAG, String.format("model=%s,uartPath=%s,uartPath_Fingerprint=%s,uartPath_RFID=%s", model, uartPath, uartPath_Fingerprint,uartPath_RFID));
    }

    /**
     * Private, so instances come only from the builder methods, each of which pairs a detected
     * port with a fixed baud rate.
     */
    private DeviceConfiguration(String deviceName, String uart, int baudrate) {
        this.deviceName = deviceName;
        this.uart = uart;
        this.baudrate = baudrate;
    }

    /**
     * Uses the dedicated 1D port when the 6763 branch set one, otherwise the default port, always
     * at 9600.
     */
    public static DeviceConfiguration builder1DConfiguration() {
        if (uartPath_1D != null && uartPath_1D.length() > 0) {
            return new DeviceConfiguration(getModel(), uartPath_1D, 9600);
        }
        return new DeviceConfiguration(getModel(), uartPath, 9600);
    }

    /**
     * Uses the 2D port and rate chosen at load time; by default ttyMT3 at 9600.
     */
    public static DeviceConfiguration builder2DConfiguration() {
        return new DeviceConfiguration(getModel(), uartPath_2D, Barcode2D_baudrate);
    }

    public static DeviceConfiguration builderDefaultConfiguration() {
        return new DeviceConfiguration(getModel(), uartPath, 115200);
    }

    public static DeviceConfiguration builderPrinterConfiguration() {
        return new DeviceConfiguration(getModel(), uartPath, 9600);
    }

    public static DeviceConfiguration builderInfraredConfiguration() {
        return new DeviceConfiguration(getModel(), uartPath, 1200);
    }

    /**
     * Uses the fingerprint port at 57600; this may equal uartPath on models whose branch set both
     * to the same device.
     */
    public static DeviceConfiguration builderFingerprintConfiguration() {
        return new DeviceConfiguration(getModel(), uartPath_Fingerprint, 57600);
    }

    public static DeviceConfiguration builderLFConfiguration() {
        Log.i(TAG, "builderLFConfiguration() DeviceName:" + getModel() + " Uart=" + uartPath + " Baudrate=115200");
        return new DeviceConfiguration(getModel(), uartPath, 115200);
    }
    public static DeviceConfiguration builderUHFConfiguration() {
        return new DeviceConfiguration(getModel(), uartPath, 115200);
    }

    /**
     * Unless the stored model equals "CJ6008909" exactly, this ignores the detected port and uses
     * /dev/ttyMT1 at 9600.
     */
    public static DeviceConfiguration builderBDConfiguration() {
        if (model.equals("CJ6008909")) {
            return new DeviceConfiguration(getModel(), uartPath, 9600);
        }
        return new DeviceConfiguration(getModel(), uart_mtk_2, 9600);
    }

    /**
     * Falls back to the default port when no separate RFID port was detected; both cases use
     * 115200.
     */
    public static DeviceConfiguration builderRFIDConfiguration() {
        if(uartPath_RFID.isEmpty()) {
            return new DeviceConfiguration(getModel(), uartPath, 115200);
        }
        return new DeviceConfiguration(getModel(), uartPath_RFID, 115200);
    }


    public int getBaudrate() {
        return baudrate;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getUart() {
        return uart;
    }

    /**
     * Setters change only this instance; the static detection results and later builder calls are
     * unaffected.
     */
    public void setBaudrate(int baudrate) {
        this.baudrate = baudrate;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setUart(String uart) {
        this.uart = uart;
    }

    /**
     * Returns "C4000" only when the stored model is exactly "i760"; every other value is returned
     * upper-cased, and the builders use this as the device name.
     */
    public static String getModel() {
        if (model.equals("i760")) {
            return "C4000";
        }
        Log.i(TAG, "getModel() model=" + model);
        return model.toUpperCase();
    }

    /**
     * M  : 1
     * Q   : 0
     *
     * @return {@link #PLATFORM_MTK} or {@link #PLATFORM_QUACOMM}
     */
    public static int getPlatform() {
        // When detection did not set the platform, it is derived from the model name: a name
        // containing 8953 or 8909, such as C4050_8909, counts as Qualcomm, and anything else,
        // including the default C4000_6735, counts as MTK.
        if (CURRENT_PLATFORM != UNKNOWN) {
            Log.i(TAG, "CURRENT_PLATFORM=" + CURRENT_PLATFORM);
            return CURRENT_PLATFORM;
        }
        String current_model = getModel();
        boolean quacomm = (current_model.contains("8953") || current_model.contains("8909")) ? true : false;
        if (quacomm) {
            Log.i(TAG, "quacomm == true;");
            return PLATFORM_QUACOMM;
        }
        Log.i(TAG, "mtk == true;");
        return PLATFORM_MTK;
    }

    /**
     * True only when SDK_INT equals 28; later versions return false.
     */
    private static boolean isAndroid90() {
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.P)
            return true;
        return false;
    }

    /**
     * Holds the values read from the config file; either field stays null when its key is missing
     * or empty.
     */
    static class DeviceInfo {
        private String model;
        private String uart;

        public String getModel() {
            return model;
        }

        public String getUart() {
            return uart;
        }

        public void setModel(String model) {
            this.model = model;
        }

        public void setUart(String uart) {
            this.uart = uart;
        }
    }


    /**
     * Reads PDAConfig.txt at the root of external storage as a Java properties file with "model"
     * and "uart" keys. It returns null when the file is absent or cannot be read, and otherwise a
     * DeviceInfo that may have null fields. The static block uses only the model.
     */
    public static DeviceInfo getDeviceInfoFromFile() {

        String configPath = (Environment.getExternalStorageDirectory() + File.separator + "PDAConfig.txt");
        Log.i(TAG, "getDeviceInfoFromFile configPath=" + configPath);
        if (!new File(configPath).exists()) {
            return null;
        }

        FileInputStream configFile = null;
        Properties props = new Properties();
        DeviceInfo deviceInfo = null;
        try {
            // Created before the stream is opened, so a file holding neither key still returns a
            // non-null DeviceInfo whose fields are null.
            deviceInfo = new DeviceInfo();
            configFile = new FileInputStream(configPath);
            props.load(configFile);
            String model = props.getProperty("model");
            if (model != null && !model.isEmpty()) {
                deviceInfo.setModel(model);
            }

            Log.i(TAG, "getDeviceInfoFromFile====> model=" + model);

            String uart = props.getProperty("uart");
            if (uart != null && !uart.isEmpty()) {
                deviceInfo.setUart(uart);
            }
            Log.i(TAG, "getDeviceInfoFromFile====> uart=" + uart);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        } finally {
            // Closing in finally also runs on the early null returns, so the stream is released on
            // every path once it was opened.
            if (configFile != null)
                try {
                    configFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }

        return deviceInfo;

    }

}
