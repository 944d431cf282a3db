package com.rscja.deviceapi.interfaces;

import com.rscja.deviceapi.entity.UHFTAGInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * UHF协议解析
 *
 */
public interface IUHFProtocolParse {

    //region 获取UHF模块工作模式

    /**
     * 	获取UHF模块工作模式的发送数据
     *
     * @param mode	工作模式
     * @param startAddress	开始地址
     */
    public byte[] getEPCTIDModeSendData(char mode,char startAddress);

    /**
     * 	解析获取UHF模块工作模式的返回数据
     *
     * @param data	接口返回的数据
     */
    public byte[] parseGetEPCTIDModeData(byte data[]);
    //endregion

    //region 设置UHF模块工作模式EPC+TID

    /**
     * 	设置UHF模块工作模式EPC+TID指令
     */
    public byte[] setEPCAndTIDModeSendData();

    /**
     * 	解析设置UHF模块工作模式EPC+TID返回数据
     *
     * @param data 接口返回的数据
     * @return 是否设置成功
     */
    public boolean parseSetEPCAndTIDModeData(byte[] data);
    //endregion

    //region 设置UHF模块工作模式EPC

    /**
     * 	设置UHF模块工作模式EPC指令
     */
    public byte[] setEPCModeSendData();

    /**
     * 	解析设置UHF模块工作模式EPC指令返回数据
     *
     * @param data 接口返回的数据
     * @return 是否操作成功
     */
    public boolean parseSetEPCModeData(byte[] data);
    //endregion

    //region 设置UHF模块工作模式EPC+TID+USER

    /**
     * 	设置UHF模块工作模式EPC+TID+USER指令
     *
     * @param start USER数据的起始地址
     * @param len USER数据长度（以字为单位）
     */
    public byte[] setEPCAndTIDUserModeSendData(int start, int len);

    /**
     * 	解析设置UHF模块工作模式EPC+TID+USER指令返回数据
     *
     * @param data 接口返回的数据
     * @return 是否设置成功
     */
    public boolean parseSetEPCAndTIDUserModeData(byte[] data);
    //endregion

    //region 读标签数据指令

    /**
     *	获取读标签数据指令(含过滤数据)
     *
     * @param password 密码权限
     * @param bank 读取Bank区,取值范围[0,1,2,3]
     *             <li>RESERVED:保留区;</li>
     *             <li>EPC:EPC数据区；</li>
     *             <li>TID:TID区;</li>
     *             <li>USER:用户区</li>
     * @param address 读取区数据起始地址
     * @param len 读取区数据长度（以字为单位）
     * @param hexOrignalEPC 过滤数据
     * @param originalBank 过滤区
     * @param originalStart 过滤数据起始地址
     * @param originalLength 过滤数据长度
     * @return 发送数据
     */
    public byte[] getReadSendData(String password,int bank,int address,int len,String hexOrignalEPC,int originalBank,int originalStart,int originalLength);
    //endregion

    //region 解析读标签数据

    /**
     *	 解析返回的Read数据
     *
     * @param data 接口返回的数据
     */
    public String parseReadData(byte[] data);
    //endregion

    //region 读取标签数据指令

    /**
     *	获取读取标签数据指令
     */
    public byte[] getReadTagSendData();

    /**
     *	 解析返回的读取标签数据
     *
     * @param data 接口返回的数据
     * @return 返回标签集合
     */
    public List<UHFTAGInfo> parseReadTagDataEPC_TID_USER(byte data[]);

    /**
     *	解析返回的读取标签数据
     *
     * @param data 接口返回的数据
     * @return 返回【EPC】集合
     */
    public List<UHFTAGInfo> parseReadTagData_EPC(byte data[]);
    //endregion

    //region 锁标签数据指令（含过滤数据及密码的操作方法）

    /**
     *	获取锁标签数据指令（含过滤数据及密码的操作方法）
     *
     * @param password 密码权限
     * @param region 过滤区
     * @param startAddress 过滤数据起始地址
     * @param len 过滤数据长度
     * @param hexOrignalEPC 过滤数据
     * @param lockCode 锁定码
     * @return 返回“锁定标签”的数据
     */
    public byte[] getLockSendData(String password,int region,int startAddress,int len,String hexOrignalEPC,String lockCode);

    /**
     *	解析返回的锁标签数据
     *
     * @param data 接口返回的数据
     * @return 是否操作成功
     */
    public boolean parseLockData(byte[] data);
    //endregion

    //region 写标签数据指令

    /**
     *	获取写标签数据指令（含过滤数据及密码）
     *
     * @param password 数据区的访问密码
     * @param region 需要写入Bank区,取值[0,1,2,3]
     *               <li>RESERVED:保留区;</li>
     *               <li>EPC:EPC数据区；</li>
     *               <li>TID:TID区;</li>
     *               <li>USER:用户区</li>
     * @param startAddress 需要写入Bank区的数据起始地址
     * @param len 需要写入Bank区数据的长度，以字为单位
     * @param hexData 需要写入Bank区的数据，以 16 进制字符串类型传输
     * @param filterBank 过滤区
     * @param stringAddress 过滤数据的起始位置
     * @param ECNumber 过滤数据的长度
     * @param txtFilterMatch 过滤条件字符串
     * @return 发送数据
     */
    public byte[] getWriteSendData(String password,int region,int startAddress,int len,String hexData,int filterBank,int stringAddress,int ECNumber,String txtFilterMatch);

    /**
     *	解析写标签数据是否成功
     *
     * @param data 接口返回的数据
     * @return 是否操作成功
     */
    public  boolean parseWriteData(byte[] data);
    //endregion

    //region 销毁标签操作方法

    /**
     *	销毁标签操作方法
     *
     * @param password 销毁密码
     * @param ECNumber 过滤区
     * @param startAddress 过滤数据起始地址
     * @param len 过滤数据长度
     * @param hexPassWord 过滤数据
     * @return 发送数据
     */
    public byte[] getKillSendData(String password,int ECNumber,int startAddress,int len,String hexPassWord);

    /**
     *	解析销毁标签操作是否成功
     *
     * @param data 接口返回的数据
     * @return 是否操作成功
     */
    public boolean parseKillData(byte[] data);
    //endregion

    //region 删除所有数据

    /**
     *	获取删除标签数据SendData
     *
     * @return SendData
     */
    public byte[] btDeleteAllTagToFlashSendData();

    /**
     *	解析删除标签数据是否成功
     *
     * @param data 返回数据
     * @return 返回是否成功
     */
    public boolean parseBtDeleteAllTagToFlashData(byte[] data);
    //endregion

    //region 读取所有数据量

    /**
     *	获取读取所有数据量指令
     *
     * @return 返回指令的Data
     */
    public byte[] btGetAllTagNumFromFlashSendData();

    /**
     *	解析读取所有数据量返回数据
     *
     * @param data 接口返回的数据
     * @return 保存的标签个数
     */
    public int parseBtGetAllTagNumFromFlashData(byte[] data);
    //endregion

    //region 读取标签数据

    /**
     *	获取读取标签数据指令
     *
     * @return 返回指令的Data
     */
    public byte[] btGetTagDataFromFlashSendData();

    /**
     *	解析读取标签数据返回数据
     *
     * @param data 接口返回的数据
     * @return 标签数据
     */
    public byte[] parseBtGetTagDataFromFlashData(byte[] data);
    //endregion

    //region 获取蜂鸣指令

    /**
     *	获取蜂鸣指令
     *
     * @param isOpenBeep true:开启扫描beep提示声;false:关闭扫描beep提示声
     */
    public byte[] getBeepSendData(boolean isOpenBeep);

    /**
     *	解析蜂鸣指令
     */
    public boolean parseBeepData(byte[] data);
    //endregion

    //region 获取版本指令

    /**
     *	获取版本指令
     *
     * @return SendData
     */
    public byte[] getVersionSendData();

    /**
     *	解析版本数据
     *
     * @param data 接口返回的数据
     * @return 版本
     */
    public String parseVersionData(byte[] data);
    //endregion

    //region 获取STM32版本指令

    /**
     *	获取STM32版本指令
     *
     * @return SendData
     */
    public byte[] getSTM32VersionSendData();

    /**
     *	解析STM32版本
     *
     * @param data 接口返回的数据
     * @return STM32版本
     */
    public String parseSTM32VersionData(byte[] data);
    //endregion

    //region 获取battery
    /**
     *	获取battery
     *
     * @return SendData
     */
    public byte[] getBatterySendData();

    /**
     *	解析battery
     *
     * @param data 接口返回的数据
     * @return 电池电量
     */
    public int parseBatteryData(byte[] data);
    //endregion

    //region 单次盘点
    /**
     *	获取单次盘点指令
     *
     * @return SendData
     */
    public byte[] getInventorySingleTagSendData();

    /**
     *	解析单次盘点的返回数据
     *
     * @param data 接口返回的数据
     * @return 标签信息
     */
    public UHFTAGInfo parseInventorySingleTagData(byte[] data);

    //endregion

    //region 设置工作模式为R6工作模式

    /**
     *	获取设置工作模式为R6工作模式
     *
     * @param mode 工作模式
     */
    public byte[] setR6WorkmodeSendData(char mode);

    /**
     *	解析设置工作模式为R6的返回数据
     *
     * @param data 接口返回的数据
     */
    public boolean parseSetR6WorkModeData(byte[] data);
    //endregion

    //region 获取工作频率模式
    /**
     *	获取工作频率模式的Data
     *
     * @return 发送数据
     */
    public byte[] getFrequencyModeSendData();

    /**
     *	解析获取的工作频率模式
     *
     * @param data 接口返回的数据
     * @return 返回工作频率模式
     */
    public byte parseGetFrequencyModeData(byte[] data);
    //endregion

    //region 设置工作频率模式

    /**
     *	发送设置工作频率模式的Data
     *
     * @param mode 工作频率模式
     */
    public byte[] setFrequencyModeSendData(int mode);

    /**
     *	解析设置工作频率数据
     *
     * @param data 接口返回的数据
     * @return 返回是否设置成功
     */
    public boolean parseSetFrequencyModeData(byte[] data);
    //endregion

    //region 设置工作频率（自定义）

    /**
     *	发送设置工作频率（自定义）的数据
     *
     * @param freq 频率
     */
    public byte[] setJumpFrequencySendData(int freq);

    /**
     *	解析设置工作频率（自定义）的返回数据
     *
     * @param data 接口返回的数据
     */
    public boolean parseSetJumpFrequencyData(byte[] data);
    //endregion

    //region 获取条码指令

    /**
     *	获取扫码指令
     *
     * @return SendData 扫码指令
     */
    public byte[] getScanBarcodeSendData();

    /**
     *	解析获取的条码指令
     *
     * @param data 接口返回的数据
     * @return 返回条码信息
     */
    public byte[] parseBarcodeData(byte data[]);
    //endregion

    //region 设置Gen2参数
    /**
     *	设置Gen2参数的数据
     */
    public byte[] setGen2SendData(char qValue, char session, char state,
                                  char state2Flag, char sFlagX, char backScatteringFault,
                                  char queryTarget, char sl, char lf,
                                  char subCarrier, char repeatMore, char selectPower,
                                  char invMode, char qtSupport);

    /**
     *	解析设置Gen2参数返回的data
     *
     * @param data 接口返回的数据
     */
    public boolean parseSetGen2Data(byte[] data);

    //endregion

    //region 获取Gen2参数

    /**
     *	获取Gen2参数的数据
     *
     * @return SendData
     */
    public byte[] getGen2SendData();

    /**
     *	解析返回的Gen2参数
     *
     * @param data 接口返回的数据
     * @return 返回Gen2参数
     */
    public byte[] parseGetGen2Data(byte[] data);
    //endregion

    //region 获取温度指令

    /**
     *	获取温度指令
     *
     * @return SendData
     */
    public byte[] getTemperatureSendData();

    /**
     *	解析获得的温度
     *
     * @param data 接口返回的数据
     */
    public int parseTemperatureData(byte[] data);
    //endregion

    //region 获取当前能量

    /**
     *	获取当前能量指令
     *
     * @return SendData 索取当前能量指令
     */
    public byte[] getPowerSendData();

    /**
     *	解析获得当前能量
     * @param data 接口返回的数据
     * @return power 功率
     */
    public int parseGetPowerData(byte[] data);
    //endregion

    //region 设置当前能量功率

    /**
     * 	获取设置功率指令
     *
     * @param power 功率
     * @return SendData 设置功率指令
     */
    public byte[] setPowerSendData(int power);

    /**
     *	解析设置功率指令的返回Data
     *
     * @param data 返回data
     * @return 是否设置功率成功
     */
    public boolean parseSetPowerData(byte[] data);
    //endregion

    //region 获取协议指令

    /**
     *	获取协议指令
     *
     * @return 返回协议指令SendData
     */
    public byte[] getProtocolSendData();

    /**
     *	解析获得的协议
     * @param data 返回data
     * @return 返回协议
     */
    public int parseGetProtocolData(byte[] data);
    //endregion

    //region 设置协议

    /**
     *	获取设置协议指令
     *
     * @param protocol 协议
     * @return SendData 设置协议指令
     */
    public byte[] setProtocolSendData(int protocol);

    /**
     *	解析设置协议指令的返回Data
     *
     * @param data 返回data
     * @return 是否设置协议成功
     */
    public boolean parseSetProtocolData(byte[] data);
    //endregion

    //region 获得当前CW

    /**
     *	获得当前CW
     *
     * @return SendData当前CW
     */
    public byte[] getCWSendData();

    /**
     *	解析Data获得当前CW
     *
     * @param data 返回data
     * @return 当前CW
     */
    public int parseGetCWData(byte[] data);
    //endregion

    //region 设置CW

    /**
     *	设置CW
     *
     * @param cw CW
     */
    public byte[] setCWSendData(char cw);

    /**
     *	解析设置CW Data
     *
     * @param data 返回设置data
     * @return 是否设置成功
     */
    public boolean parseSetCWData(byte[] data);

    //endregion

    //region GB锁标签

    /**
     * 	GB锁标签指令
     */
    public byte[] GBTagLockSendData(String password,char bank,int startAddress,int length,String hexOrignalEPC,char lockType,char maskLength,char maskPtr);

    /**
     *	获取锁标签数据返回值
     *
     * @param data 接口返回的数据
     */
    public boolean parseGBTagLockData(byte[] data);
    //endregion

    //region 生成锁定码

    /**
     *	 生成锁定码
     *
     * @return 锁定码
     */
    public String generateLockCode(ArrayList<Integer> itemsList,int maskLength);

    //endregion

    //region 块写与块擦除

    /**
     *	获取块擦除指令
     */
    public byte[] blockEraseDataSendData(String password,char bank,int startAddress,int length,String filterData,char filterBank,int filterStart,char filterLength);

    /**
     *	解析块擦除是否成功
     *
     * @param data 接口返回的数据
     */
    public boolean parseBlockEraseDataData(byte[] data);

    /**
     *	获取块写指令
     */
    public byte[] blockWriteDataSendData(String password,char bank,int startAddress,int length,String hexData,char filterBank,int filterStart,char filterLength,String filterData);

    /**
     *	解析块写是否成功
     *
     * @param data 接口返回的数据
     */
    public boolean parseBlockWriteData(byte[] data);
    //endregion

    //region 设置过滤数据

    /**
     *	获取设置过滤数据指令
     *
     * @param bank 过滤区选择
     * @param startAddress 开始地址
     * @param len 长度
     * @param filterData 过滤数据
     * @return SendData 设置过滤数据指令
     */
    public byte[] setFilterSendData(char bank,int startAddress,int len,String filterData);

    /**
     *	解析设置过滤数据指令的返回Data
     *
     * @param data 返回data
     * @return 是否设置成功
     */
    public boolean parseSetFilterData(byte[] data);
    //endregion

    //region 停止盘点

    /**
     *	获取停止盘点指令Data
     */
    public byte[] getStopInventorySendData();

    /**
     *	解析停止盘点的返回数据
     * @param data 接口回调的数据
     * @return 返回停止盘点的返回值
     */
    public boolean parseStopInventoryData(byte[] data);
    //endregion

    //region 开始盘点

    /**
     *	获取开始盘点指令的data
     *
     * @return Data
     */
    public byte[] getStartInventoryTagSendData();

    /**
     *	解析开始盘点的回调数据
     * @param data 回调data
     * @return 是否开始盘点
     */
    public boolean parseStartInventoryTagData(byte[] data);
    //endregion

    /**
     *	进BOOT
     * */
    public byte[] uhfJump2BootSendData(char option);

    /**
     *	查看是否进BOOT成功
     * */
    public boolean parseUHFJump2BootData(byte[] data);

    /**
     * 	开始升级
     * */
    public byte[] uhfStartUpdateSendData();

    /**
     * 查看是否开始升级
     * */
    public boolean parseUHFStartUpdateData(byte[] data);

    /**
     * 发送更新数据
     * @param data 需要升级的bin数据
     * */
    public byte[] uhfUpdatingSendData(byte[] data);

    /**
     *	查看更新是否成功
     * */
    public boolean parseUHFUpdatingData(byte[] revData);

    /**
     *	停止升级
     * */
    public byte[] UHFStopUpdateSendData();

    /**
     * 查看停止升级是否成功
     * */
    public boolean parseUHFStopUpdateData(byte[] data);

}
