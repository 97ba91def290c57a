/*
 * Callbacks for card connection, which supplies the ATR string, and for card disconnection.
 */
package com.evbevio.pcscreader.manager

/**
 * description智能卡状态变化监听
 */
interface SCardStatusChangeListener {

    fun onSCardConnect(atr: String)

    fun onSCardDisconnect()
}
