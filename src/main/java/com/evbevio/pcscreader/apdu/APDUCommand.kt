package com.evbevio.pcscreader.apdu

/**
 * 银联NFC数据交换命令协议指令格式:
 * 包含命令报文头(CLA,INS,P1,P2)和数据域(Lc,Data)。
 * @param cla 1字节指令类别（command class）
 * @param ins 1字节指令码（instruction）
 * @param p1 1字节参数1（parameter 1）
 * @param p2 1字节参数2（parameter 2）
 * @param lc 1-3字节命令数据长度（length of command data incl. Extended length）
 */
open class APDUCommand internal constructor(
    val cla: Byte, val ins: Byte, val p1: Byte, val p2: Byte, val lc: ByteArray = byteArrayOf()
)

/**
 * 基本命令
 *
 * @property cmd 指令码
 */
open class Ndefcommand internal constructor(
    private val cmd: ByteArray
) {
    /**
     * Returns the cmd array itself, not a copy, so writes to it change this command.
     */
    val command: ByteArray get() = cmd
}

/**
 * desc holds the display text for each transaction type.
 */
enum class TransactionType(val desc: String) {
    NFC("消费"), EC("电子现金圈存"), GET_BALANCE("查询"), GET_TRANS("交易明细"), EC_INIT("电子现金初始化"), NFC_UNDO("撤销"), EC_OFFLINE("电子现金脱机"), EC_ONLINE("电子现金联机")
}

/**
 * desc holds the display text for each state.
 */
enum class TransactionState(val desc: String) {
    BEGIN("开始"), OFFLINE("脱机"), ONLINE("联机"), FINISH("完成"),
}
