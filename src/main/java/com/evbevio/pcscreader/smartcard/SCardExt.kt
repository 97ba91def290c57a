/*
 * Wraps the reader library's PC/SC calls for the rest of the program. APDUs go in as hex text and
 * answers come back as hex, and failures collapse to an empty string or false. A polling loop
 * turns slot state changes into connect and disconnect callbacks. sendCommand needs a connected
 * card, which the listener opens through SCardConnect when a card arrives.
 */
package com.evbevio.pcscreader.smartcard

import com.evbevio.pcscreader.toHexByteArray
import com.evbevio.pcscreader.toHexString
import com.identive.libs.SCard
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive

/** 卡片状态的单次等待时长（毫秒），取消状态任务后最多等这么久即退出 */
private const val STATUS_TIMEOUT_MILLIS = 200L

/**
 * 向卡片发送 APDU
 * @return 卡片应答（数据 + 状态字）的 HEX 字符串，发送失败时返回 ""
 */
fun SCard.sendCommand(apdu: String): String {
    val response = ByteArrayOutputStream()
    // A nonzero PC/SC code gives "" rather than an exception, so callers must read an empty answer
    // as a failed exchange; on success the status word is the last four hex characters.
    if (SCardTransmit(apdu.toHexByteArray(), response) != 0L) return ""
    return response.toByteArray().toHexString()
}

/**
 * 断开卡片
 */
fun SCard.disConnectCard(mode: DisconnectMode): Boolean = SCardDisconnect(mode.value) == 0L

/**
 * 监听读卡器卡槽状态：卡片放入时连接卡片并回调 ATR，卡片移走时回调断开，直到所在任务被取消
 */
suspend fun registerCardStatusChangeListener(
    cardReader: SCard,
    readerName: String,
    onConnect: (String) -> Unit,
    onDisconnect: () -> Unit
) {
    // The loop starts from EMPTY, so a card already in the slot is reported on the first call as a
    // change to PRESENT.
    val state = intArrayOf(SCard.SCARD_STATE_EMPTY)
    while (currentCoroutineContext().isActive) {
        val current = state[0]
        val ret = cardReader.SCardGetStatusChange(readerName, current, STATUS_TIMEOUT_MILLIS, state)
        // A timeout only means nothing changed in this window. Any other nonzero result ends the
        // listener silently, without calling onDisconnect.
        if (ret == SCard.SCARD_E_TIMEOUT) continue
        if (ret != 0L) return
        // Any state other than PRESENT counts as removal. If SCardConnect fails, onConnect is not
        // called, but the state still becomes PRESENT, so there is no retry until the card leaves.
        if (state[0] == SCard.SCARD_STATE_PRESENT) {
            val atr = ByteArrayOutputStream()
            if (cardReader.SCardConnect(readerName, ConnectMode.PRIVATE.value, atr) == 0L) {
                onConnect(atr.toByteArray().toHexString())
            }
        } else {
            onDisconnect()
        }
    }
}
