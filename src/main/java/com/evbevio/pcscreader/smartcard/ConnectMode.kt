package com.evbevio.pcscreader.smartcard

/**
 * description智能卡连接类型
 */
enum class ConnectMode(val value: Int) {

    // 独占模式
    PRIVATE(1),
    // 共享模式
    PUBLIC(2)
}
