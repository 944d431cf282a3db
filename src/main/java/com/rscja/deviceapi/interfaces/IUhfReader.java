package com.rscja.deviceapi.interfaces;

import com.rscja.deviceapi.entity.UHFTAGInfo;

import java.util.List;

/**
 * UHF读取使用
 *
 */
public interface IUhfReader {

    /**
     * 	设置蜂鸣提示
     *
     * @param isOpenBeep true:开启扫描beep提示声;false:关闭扫描beep提示声
     * @return 操作结果
     */
    public boolean setBeep(boolean isOpenBeep);

    /**
     *	读取电池电量
     *
     * @return 电池电量
     */
    public int getBattery();

    /**
     *	读取所有标签的EPC内容
     */
    public List<UHFTAGInfo> readTagFromBufferList();

    /**
     *	读取所有标签的EPC，TID，USER内容
     */
    public List<UHFTAGInfo> readTagFromBufferList_EpcTidUser();

    /**
     * 	扫码
     * @return 扫码数据
     */
    public byte[] scanBarcodeToBytes();

    /**
     * 	扫码
     * @return 扫码数据
     */
    public String scanBarcode();

    /**
     *	设置按键事件回调
     * @param callback 收到键值后的通知事件
     */
    public void setKeyEventCallback(KeyEventCallback callback);

    /**
     * 	删除保存的所有标签
     * @return 是否删除成功
     */
    public boolean deleteAllTagToFlash();

    /**
     *	获取保存的标签数量
     *
     * @return 返回保存过的标签数量
     *
     */
    public int getAllTagTotalFromFlash();

    /**
     *	读取保存的标签数据
     */
    public List<UHFTAGInfo> getTagDataFromFlash();
}
