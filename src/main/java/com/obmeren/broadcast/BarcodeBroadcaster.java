/*
 * Turns each scanner-control call into one Android broadcast. Every method checks that the Context
 * is non-null, builds an Intent with a fixed action string and attaches its arguments as extras
 * under fixed keys. It then sends the Intent with Context.sendBroadcast and returns without any
 * result from receivers. One shared instance is created lazily by getInstance, and it keeps no
 * per-call state, so calls may come in any order. Only enableFunction and disableFunction block
 * afterwards, pausing the calling thread for 100 ms.
 */
package com.obmeren.broadcast;

import android.content.Context;
import android.content.Intent;

import com.obmeren.BarcodeScannerApi;

/**
*   广播实现操作条码模块，通用
**/
class BarcodeBroadcaster implements BarcodeScannerApi {
    /**
     * Tag handed to log with each message; it is used nowhere else.
     */
    private String tag = "ScannerInerface";
    /**
     * Lazily created shared instance, assigned only inside getInstance.
     */
    private static BarcodeBroadcaster instance = null;
    /**
     * Gates every log call except the one in setZebraParam; while false, those messages are not
     * even built.
     */
    private boolean debug = false;

    /**
     * Private, so instances come only from getInstance.
     */
    private BarcodeBroadcaster() {

    }

    static BarcodeBroadcaster getInstance() {
        // This first null check lets calls after creation return without taking the class lock.
        if (instance == null) {
            synchronized (BarcodeBroadcaster.class) {
                // Checked again under the lock, so two threads racing on the first call still
                // build only one instance.
                if (instance == null) {
                    instance = new BarcodeBroadcaster();
                }
            }
        }
        return instance;
    }

    // 日志输出为空操作
    private void log(String tag, String msg) {
    }

    /**
     * @Description: 关闭键盘助手总开关
     */
    @Override
    public void close(Context context) {
        // A null Context makes the call a silent no-op: nothing is sent and nothing is thrown.
        // Every method in this class starts with the same guard.
        if (context == null) {
            return;
        }
        if (debug) {
            log(tag, "关闭键盘助手总开关");
        }
        // Carries no extras, so the action string alone identifies the request to any receiver
        // registered for it.
        Intent intent = new Intent("android.intent.action.CLOSE_BARCODE_RFID");
        context.sendBroadcast(intent);
    }

    /**
     * Function Zh: 打开模块
     * 发送广播 android.intent.action.ENABLE_FUNCTION_BARCODE_RFID
     *
     * @param context
     * @param function 功能模块
     */
    @Override
    public void enableFunction(Context context, int function) {
        if (context == null) {
            return;
        }
        if (debug) {
            log(tag, "打开功能模块 function=" + function);
        }
        Intent intent = new Intent("android.intent.action.ENABLE_FUNCTION_BARCODE_RFID");
        // The module number goes out as an int extra under "function". For example,
        // enableFunction(ctx, 2) sends ENABLE_FUNCTION_BARCODE_RFID with function=2;
        // disableFunction, startScan and stopScan use the same key.
        intent.putExtra("function", function);
        context.sendBroadcast(intent);
        // Blocks the caller for 100 ms after sending, so back-to-back enable calls are spaced at
        // least that far apart. Calling it on the UI thread stalls that thread for the same time.
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
            // Catching InterruptedException clears the interrupt flag, so this sets it again for
            // code further up the stack to see; the method then returns normally.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * @param context
     * @param paramId      参数类型
     * @param paramValue   参数值
     * @Description: 设置 Zebra 参数
     */
    @Override
    public void setZebraParam(Context context, int paramId, int paramValue) {
        if (context == null) {
            return;
        }
        // Unlike the other methods, this log call is not behind the debug check, so its message
        // string is built on every call.
        log(tag, "setParam_zebra paramId=" + paramId + " ,paramValue=" + paramValue);
        Intent intent = new Intent("android.intent.action.SCAN_ZEBRA_PARAM_SET");
        // Both values travel as int extras. For example, setZebraParam(ctx, 10, 1) sends
        // paramId=10 and paramValue=1; this class gives neither number any meaning.
        intent.putExtra("paramId", paramId);
        intent.putExtra("paramValue", paramValue);
        context.sendBroadcast(intent);
    }

    /**
     * @Description: 设置后缀字符
     */
    @Override
    public void setSuffix(Context context, String suffix) {
        if (context == null) {
            return;
        }
        if (debug) {
            log(tag, "设置后缀字符 suffix=" + suffix);
        }
        Intent intent = new Intent("android.intent.action.SUFFIX_CHARACTER_BARCODE_RFID");
        // The suffix string is sent as given under the key "suffix", with no null or length check
        // here.
        intent.putExtra("suffix", suffix);
        context.sendBroadcast(intent);
    }

    /**
     * @Description: 扫描结果接收广播
     */
    @Override
    public void setScanResultBroadcast(Context context, String broadcastAction, String data) {
        if (context == null) {
            return;
        }
        if (debug) {
            log(tag, "扫描结果接收广播  broadcastAction" + broadcastAction + "  data=" + data);
        }
        Intent intent = new Intent("android.intent.action.SCAN_RESULT_BROADCAST");
        // The caller's action string and data travel as two String extras, "resultAction" and
        // "data". This class registers no receiver for that action itself.
        intent.putExtra("resultAction", broadcastAction);
        intent.putExtra("data", data);
        context.sendBroadcast(intent);
    }

    /**
     * @Description: 扫描成功是否播放提示音
     */
    @Override
    public void setSuccessSound(Context context, boolean successSound) {
        if (context == null) {
            return;
        }
        if (debug) {
            log(tag, "播放提示音 successSound=" + successSound);
        }
        Intent intent = new Intent("android.intent.action.SUCCESS_SOUND_BARCODE_RFID");
        // Sent as a boolean extra, so a receiver reading "successSound" as another type would not
        // find it.
        intent.putExtra("successSound", successSound);
        context.sendBroadcast(intent);
    }

    /**
     * Function Zh: 关闭功能
     * 发送广播 android.intent.action.DISABLE_FUNCTION_BARCODE_RFID
     *
     * @param context
     * @param function 功能模块
     */
    @Override
    public void disableFunction(Context context, int function) {
        if (context == null) {
            return;
        }
        if (debug) {
            log(tag, "关闭功能模块 function=" + function);
        }
        Intent intent = new Intent("android.intent.action.DISABLE_FUNCTION_BARCODE_RFID");
        intent.putExtra("function", function);
        context.sendBroadcast(intent);
        // Same 100 ms pause and interrupt handling as enableFunction, applied after the disable
        // broadcast has gone out.
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
    }

    /**
     * @Description: 设置前缀字符
     */
    @Override
    public void setPrefix(Context context, String prefix) {
        if (context == null) {
            return;
        }
        if (debug) {
            log(tag, "设置前缀字符 prefix=" + prefix);
        }
        Intent intent = new Intent("android.intent.action.PREFIX_CHARACTER_BARCODE_RFID");
        // The prefix string is sent as given under the key "prefix", mirroring setSuffix with a
        // different action.
        intent.putExtra("prefix", prefix);
        context.sendBroadcast(intent);
    }

    /**
     * @Description: 扫描失败是否播放提示音
     */
    @Override
    public void setFailureSound(Context context, boolean failureSound) {
        if (context == null) {
            return;
        }
        if (debug) {
            log(tag, "播放提示音  failureSound=" + failureSound);
        }
        Intent intent = new Intent("android.intent.action.FAIL_SOUND_BARCODE_RFID");
        // Boolean under "failureSound", a key separate from the "successSound" used by
        // setSuccessSound.
        intent.putExtra("failureSound", failureSound);
        context.sendBroadcast(intent);
    }

    /**
     * Function Zh: 开始扫描或者读卡
     * 发送广播 android.intent.action.START_BARCODE_RFID
     *
     * @param context
     * @param function 功能模块
     */
    @Override
    public void startScan(Context context, int function) {
        if (context == null) {
            return;
        }
        if (debug) {
            log(tag, "开始扫描或者读卡 function=" + function);
        }
        Intent intent = new Intent("android.intent.action.START_BARCODE_RFID");
        // Unlike enableFunction, this returns right after sending, with no pause.
        intent.putExtra("function", function);
        context.sendBroadcast(intent);
    }

    /**
     * @param context
     * @param chars   要过滤的字符
     * @Description: 过滤字符
     */
    @Override
    public void setFilterChars(Context context, String chars) {
        if (context == null) {
            return;
        }
        if (debug) {
            log(tag, "过滤字符 chars=" + chars);
        }
        Intent intent = new Intent("android.intent.action.FILTER_CHARACTER_BARCODE_RFID");
        // The whole string goes out as one extra under "chars"; for example, "-" is sent as
        // chars="-", and this method does not split it.
        intent.putExtra("chars", chars);
        context.sendBroadcast(intent);
    }

    /**
     * @Description: 扫描成功是否震动提示
     */
    @Override
    public void setVibrate(Context context, boolean vibrate) {
        if (context == null) {
            return;
        }
        if (debug) {
            log(tag, "扫描成功是否震动提示 vibrate=" + vibrate);
        }
        Intent intent = new Intent("android.intent.action.VIBRATE_BARCODE_RFID");
        // Boolean under "vibrate"; false is sent as an explicit extra, not left out.
        intent.putExtra("vibrate", vibrate);
        context.sendBroadcast(intent);
    }

    /**
     * Function Zh: 停止扫描
     * 发送广播 android.intent.action.STOP_BARCODE_RFID
     *
     * @param context
     * @param function 功能模块
     */
    @Override
    public void stopScan(Context context, int function) {
        if (context == null) {
            return;
        }
        if (debug) {
            log(tag, "停止扫描 function=" + function);
        }
        Intent intent = new Intent("android.intent.action.STOP_BARCODE_RFID");
        // Uses the same "function" key as startScan, and like it returns without pausing.
        intent.putExtra("function", function);
        context.sendBroadcast(intent);
    }

    /**
     * @param context
     * @param enter   Whether to enable return?
     * @Description: 是否启用回车
     */
    @Override
    public void setEnterEnabled(Context context, boolean enter) {
        if (context == null) {
            return;
        }
        if (debug) {
            log(tag, "是否启用回车 enter=" + enter);
        }
        Intent intent = new Intent("android.intent.action.ENABLE_ENTER_BARCODE_RFID");
        // Boolean under "enter"; setTabEnabled sends its flag on a separate action and key.
        intent.putExtra("enter", enter);
        context.sendBroadcast(intent);
    }

    /**
     * Function Zh: 设置输出模式
     * 发送广播 android.intent.action.OUTPUT_BARCODE_RFID
     *
     * @param context
     * @param mode    输出模式
     */
    @Override
    public void setOutputMode(Context context, int mode) {
        if (context == null) {
            return;
        }
        if (debug) {
            log(tag, "输出模式 mode=" + mode);
        }
        Intent intent = new Intent("android.intent.action.OUTPUT_BARCODE_RFID");
        // The mode number is passed through unchecked as an int extra under "mode".
        intent.putExtra("mode", mode);
        context.sendBroadcast(intent);
    }

    /**
     * @param context
     * @param tab     Whether to enable TAB
     * @Description: 是否启用TAB
     */
    @Override
    public void setTabEnabled(Context context, boolean tab) {
        if (context == null) {
            return;
        }
        if (debug) {
            log(tag, "是否启用TAB tab=" + tab);
        }
        Intent intent = new Intent("android.intent.action.ENABLE_TAB_BARCODE_RFID");
        // Boolean under "tab", sent on its own action independent of setEnterEnabled.
        intent.putExtra("tab", tab);
        context.sendBroadcast(intent);
    }

    /**
     * @Description: 设置条码编码格式
     */
    @Override
    public void setBarcodeFormat(Context context, int format) {
        if (context == null) {
            return;
        }
        if (debug) {
            log(tag, "设置条码编码格式 format=" + format);
        }
        Intent intent = new Intent("android.intent.action.FORMAT_BARCODE");
        // Its action string, FORMAT_BARCODE, lacks the _BARCODE_RFID ending most other actions
        // here carry.
        intent.putExtra("format", format);
        context.sendBroadcast(intent);
    }

    /**
     * @Description: 设置连续扫描
     */
    @Override
    public void setContinuousScan(Context context, boolean isContinuous) {
        if (context == null) {
            return;
        }
        if (debug) {
            log(tag, "设置连续扫描 isContinuous=" + isContinuous);
        }
        Intent intent = new Intent("android.intent.action.CONTINUOUS_SCAN_BARCODE_RFID");
        // Boolean under "isContinuous"; each call sends the full new value, not a toggle.
        intent.putExtra("isContinuous", isContinuous);
        context.sendBroadcast(intent);
    }

    /**
     * @param context
     * @param num     字符的个数
     * @Description: 截取左边字符串
     */
    @Override
    public void trimLeft(Context context, int num) {
        if (context == null) {
            return;
        }
        if (debug) {
            log(tag, "截取左边字符串 num=" + num);
        }
        Intent intent = new Intent("android.intent.action.TRIM_LEFT_CHARACTER_BARCODE_RFID");
        // For example, trimLeft(ctx, 3) sends TRIM_LEFT_CHARACTER_BARCODE_RFID with num=3. No
        // range check is made here, so zero or negative counts are sent as well.
        intent.putExtra("num", num);
        context.sendBroadcast(intent);
    }

    /**
     * @Description: 扫描失败是否发送广播
     */
    @Override
    public void setScanFailureBroadcast(Context context, boolean enable) {
        if (context == null) {
            return;
        }
        if (debug) {
            log(tag, "扫描失败是否发送广播  enable" + enable);
        }
        Intent intent = new Intent("android.intent.action.SCAN_FAILURE_BROADCAST");
        // Shares the "enable" key with setReleaseScan, but the two use different actions, so
        // receivers can tell them apart.
        intent.putExtra("enable", enable);
        context.sendBroadcast(intent);
    }

    /**
     * @param context
     * @param num     字符的个数
     * @Description: 截取右边字符串
     */
    @Override
    public void trimRight(Context context, int num) {
        if (context == null) {
            return;
        }
        if (debug) {
            log(tag, "截取右边字符串 num=" + num);
        }
        Intent intent = new Intent("android.intent.action.TRIM_RIGHT_CHARACTER_BARCODE_RFID");
        // Same shape as trimLeft, with its own action; for example, num=2 is sent as num=2 on
        // TRIM_RIGHT_CHARACTER_BARCODE_RFID.
        intent.putExtra("num", num);
        context.sendBroadcast(intent);
    }

    /**
     * @Description: 松开扫描按键时是否停止扫描
     */
    @Override
    public void setReleaseScan(Context context, boolean enable) {
        if (context == null) {
            return;
        }
        if (debug) {
            log(tag, "松开扫描按键是否停止扫描  enable" + enable);
        }
        Intent intent = new Intent("android.intent.action.SCAN_RELEASESCAN");
        // Boolean under "enable" on the SCAN_RELEASESCAN action.
        intent.putExtra("enable", enable);
        context.sendBroadcast(intent);
    }

    /**
     * @param context
     * @param time    超时时间
     * @Description: 设置超时时间
     */
    @Override
    public void setTimeout(Context context, int time) {
        if (context == null) {
            return;
        }
        if (debug) {
            log(tag, "设置超时时间 time=" + time);
        }
        Intent intent = new Intent("android.intent.action.TIMEOUT_BARCODE_RFID");
        // The timeout goes out as a raw int under "time"; this class states no unit and does no
        // range check.
        intent.putExtra("time", time);
        context.sendBroadcast(intent);
    }

}
