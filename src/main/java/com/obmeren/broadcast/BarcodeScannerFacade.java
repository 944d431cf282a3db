package com.obmeren.broadcast;

import android.content.Context;
import android.os.Build;

import com.obmeren.BarcodeScannerApi;

/**
 * 扫描接口门面，API 28 时使用另一实现，其余使用广播实现
 */

public class BarcodeScannerFacade implements BarcodeScannerApi {
    private static volatile BarcodeScannerFacade instance = null;
    /**
     * Both getInstance calls run when the facade is built, so both delegate singletons exist even
     * though only one is used.
     */
    private BarcodeScannerApi broadcastDelegate = BarcodeBroadcaster.getInstance();
    private BarcodeScannerApi legacyDelegate = LegacyBarcodeScanner.getInstance();
    /**
     * Chosen once in the constructor and never reassigned, so every call in this process goes to
     * the same implementation.
     */
    private BarcodeScannerApi delegate = null;

    /**
     * The choice is fixed by the SDK level at first use of getInstance.
     */
    private BarcodeScannerFacade() {
        // 创建代理
        delegate = (isApi28()) ? legacyDelegate : broadcastDelegate;
    }



    /**
     * Same double-checked lazy singleton as BarcodeBroadcaster. This is the public entry point.
     */
    public static BarcodeScannerFacade getInstance() {
        if (instance == null) {
            synchronized (BarcodeScannerFacade.class) {
                if (instance == null) {
                    instance = new BarcodeScannerFacade();
                }
            }
        }
        return instance;
    }

    /**
     * True only for exactly SDK 28 (Android 9). Levels 27 and 29 both take the broadcast path.
     */
    private static boolean isApi28() {
        int sdk = Build.VERSION.SDK_INT;
        if (sdk == Build.VERSION_CODES.P) {
            return true;
        }
        return false;
    }

    /**
     * @Description: 关闭键盘助手总开关
     */
    @Override
    public void close(Context context) {
        // The facade adds no null checks; a null context goes straight to the delegate. The
        // broadcast delegate then silently does nothing.
        delegate.close(context);
    }

    /**
     * @param context
     * @param function 功能模块
     * @Description: 打开模块
     */
    @Override
    public void enableFunction(Context context, int function) {
        // On the broadcast path this call blocks the caller for about 100 ms after sending.
        delegate.enableFunction(context, function);
    }

    /**
     * @param context
     * @param paramId      参数类型
     * @param paramValue   参数值
     * @Description: 设置 Zebra 参数
     */
    @Override
    public void setZebraParam(Context context, int paramId, int paramValue) {
        delegate.setZebraParam(context, paramId, paramValue);
    }

    /**
     * suffix    扫描后字符串添加后缀
     */
    @Override
    public void setSuffix(Context context, String suffix) {
        delegate.setSuffix(context, suffix);
    }

    /**
     * @param broadcastAction 发送的广播
     * @Description: 扫描结果发送广播
     */
    @Override
    public void setScanResultBroadcast(Context context, String broadcastAction, String data) {
        // broadcastAction and data are forwarded in this order; the broadcast delegate sends them
        // as "resultAction" and "data".
        delegate.setScanResultBroadcast(context, broadcastAction, data);
    }

    /**
     * @Description: 扫描成功是否播放提示音
     */
    @Override
    public void setSuccessSound(Context context, boolean successSound) {
        delegate.setSuccessSound(context, successSound);
    }

    /**
     * @param context
     * @param function 功能模块
     * @Description: 关闭功能 条码RFiD
     */
    @Override
    public void disableFunction(Context context, int function) {
        // Like enableFunction, this blocks for about 100 ms on the broadcast path.
        delegate.disableFunction(context, function);
    }

    /**
     * @Description: 扫描成功后字符串添加前缀
     */
    @Override
    public void setPrefix(Context context, String prefix) {
        delegate.setPrefix(context, prefix);
    }

    /**
     * @Description: 扫描失败是否播放提示音
     */
    @Override
    public void setFailureSound(Context context, boolean failureSound) {
        delegate.setFailureSound(context, failureSound);
    }

    /**
     * @param context
     * @Description: 开始扫描
     */
    @Override
    public void startScan(Context context, int mode) {
        // Named mode here, but it is forwarded as the delegate's function argument and sent under
        // the key "function".
        delegate.startScan(context, mode);
    }

    /**
     * @param chars 要过滤的字符
     * @Description: 过滤字符
     */
    @Override
    public void setFilterChars(Context context, String chars) {
        delegate.setFilterChars(context, chars);
    }

    /**
     * @Description: 扫描成功是否震动提示
     */
    @Override
    public void setVibrate(Context context, boolean vibrate) {
        delegate.setVibrate(context, vibrate);
    }

    /**
     * @param context
     * @param function 功能模块
     * @Description: 停止扫描 条码RFiD
     */
    @Override
    public void stopScan(Context context, int function) {
        delegate.stopScan(context, function);
    }

    /**
     * @param context
     * @param enter   Whether to enable return?
     * @Description: Set whether to enable return
     */
    @Override
    public void setEnterEnabled(Context context, boolean enter) {
        delegate.setEnterEnabled(context, enter);
    }

    /**
     * @Description: 输出模式
     */
    @Override
    public void setOutputMode(Context context, int mode) {
        delegate.setOutputMode(context, mode);
    }

    /**
     * @param context
     * @param tab     Whether to enable TAB
     * @Description: Whether to enable TAB
     */
    @Override
    public void setTabEnabled(Context context, boolean tab) {
        delegate.setTabEnabled(context, tab);
    }

    /**
     * @Description: 编码格式
     */
    @Override
    public void setBarcodeFormat(Context context, int format) {
        delegate.setBarcodeFormat(context, format);
    }

    /**
     * @Description: 连续扫描功能
     */
    @Override
    public void setContinuousScan(Context context, boolean isContinuous) {
        delegate.setContinuousScan(context, isContinuous);
    }

    /**
     * @param context
     * @param num     字符的个数
     * @Description: 截取左边字符串
     */
    @Override
    public void trimLeft(Context context, int num) {
        delegate.trimLeft(context, num);
    }

    /**
     * @Description: 扫描失败发送广播
     */
    @Override
    public void setScanFailureBroadcast(Context context, boolean enable) {
        delegate.setScanFailureBroadcast(context, enable);
    }

    /**
     * @param context
     * @param num     字符的个数
     * @Description: 截取右边字符串
     */
    @Override
    public void trimRight(Context context, int num) {
        delegate.trimRight(context, num);
    }

    /**
     * @Description: 松开扫描按钮停止扫描
     */
    @Override
    public void setReleaseScan(Context context, boolean enable) {
        delegate.setReleaseScan(context, enable);
    }

    /**
     * @param context
     * @param time    超时时间
     * @Description: 设置超时时间
     */
    @Override
    public void setTimeout(Context context, int time) {
        delegate.setTimeout(context, time);
    }


}
