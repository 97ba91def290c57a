package com.evbevio.pcscreader.manager

/**
 * description智能卡管理器
 */
interface ISmartCardManager {

    /**
     * 连接智能卡读卡器
     */
    suspend fun connectCardReader(): Boolean?

    /**
     * 断开智能卡读卡器
     */
    fun disConnectCardReader(): Boolean

    /**
     * 初始化智能卡，准备读取卡信息
     */
    fun initCard(mrz: String): Boolean

    /**
     * 读取智能卡信息
     *
     * @param id 命令ID
     */
    suspend fun readCard(id: Int): String?

    /**
     * 释放资源
     */
    fun release()
}
