package com.rscja.deviceapi.interfaces;

import android.content.Context;

import java.util.HashMap;

/**
 *	蓝牙扫描头SDK
 */
public interface IBluetoothReader {
    /**
     * 硬件版本号
     */
    public static final String VERSION_BT_HARDWARE = "HARDWARE";
    /**
     * 软件版本号
     */
    public static final String VERSION_BT_SOFTWARE = "SOFTWARE";
    /**
     * 固件版本号
     */
    public static final String VERSION_BT_FIRMWARE = "FIRMWARE";

    /**
     * 	获取蓝牙版本号
     * <li>硬件版本，软件版本，固件版本等
     */
    public HashMap<String, String> getBluetoothVersion();

    /**
     *	根据蓝牙地址，连接蓝牙设备
     *
     * @param address 蓝牙地址
     */
    public void connect(String address);

    /**
     * 根据蓝牙地址，连接蓝牙设备
     *
     * @param address 蓝牙地址
     * @param callback 监听设备连接状态信息
     */
    public void connect(String address, ConnectionStatusCallback<Object> callback);

    /**
     *	断开设备连接
     */
    public void disconnect();

    /**
     *	搜索蓝牙设备
     * <li>Bluetooth Scan</li>
     *
     * @param mScanBTCallback 监听蓝牙扫描事件
     */
    public void startScanBTDevices(ScanBTCallback mScanBTCallback);

    /**
     *	取消搜索蓝牙设备
     */
    public void stopScanBTDevices();

    /**
     *	查看设备连接状态
     */
    public ConnectionStatus getConnectStatus();

    /**
     * 修改蓝牙名称
     *
     * @param name 蓝牙名称
     * @return 设置结果
     */
    public boolean setRemoteBluetoothName(String name);

    /**
     *	扫码
     *
     * @return 扫码结果
     */
    public String scanBarcode();

    /**
     *	扫码
     *
     * @return 扫码结果
     */
    public byte[] scanBarcodeToBytes();

    /**
     *	监听设备连接状态
     *
     * @param callback 回调设备连接状态
     */
    public void setStatusCallback(ConnectionStatusCallback<Object> callback);

    /**
     *	设置按键事件回调
     *
     * @param callback 按键事件回调
     */
    public void setKeyEventCallback(KeyEventCallback callback);

    /**
     * 	设置Beep提示音
     *
     * @param isOpenBeep true:开启扫描beep提示声;false:关闭扫描beep提示声
     * @return 设置结果
     */
    public boolean setBeep(boolean isOpenBeep);

    /**
     * 	读取电池电量
     *
     * @return 电池电量
     */
    public int getBattery();

    /**
     *	发送数据
     *
     * @param sendData 需要发送给设备的数据
     * @return 是否发送成功
     */
    public boolean sendData(byte[] sendData);

    /**
     *	读取STM32版本号
     *
     * @return 返回STM32版本号
     */
    public String getSTM32Version();

    /**
     *	初始化
     *
     * @param ctx 调用者传入
     * @return 如果返回true，则初始化成功;如果返回false，则初始化失败;
     */
    public boolean init(Context ctx);

    /**
     * 释放资源
     */
    public boolean free();
}
