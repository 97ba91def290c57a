/*
 * Wraps an SCard reader as a coroutine scope that connects over USB, watches card presence,
 * initialises an e-Passport session and reads card files in chunks. connectCardReader must succeed
 * first: it assigns cardReader and starts the status job that canReadCard depends on, and initCard
 * then sets the flag that readCard also checks. Card connect and disconnect events reach listener
 * from a background IO coroutine, while disconnecting or releasing cancels that job and clears the
 * initialised flag.
 */
package com.evbevio.pcscreader

import android.content.Context
import com.identive.libs.SCard
import com.evbevio.pcscreader.apdu.ApduCommand
import com.evbevio.pcscreader.manager.ISmartCardManager
import com.evbevio.pcscreader.manager.SCardStatusChangeListener
import com.evbevio.pcscreader.smartcard.DisconnectMode
import com.evbevio.pcscreader.smartcard.disConnectCard
import com.evbevio.pcscreader.smartcard.registerCardStatusChangeListener
import com.evbevio.pcscreader.smartcard.sendCommand
import kotlin.coroutines.CoroutineContext
import kotlin.properties.Delegates
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SmartCardManager(
    private val context: Context,
    internal var listener: SCardStatusChangeListener? = null,
    override val coroutineContext: CoroutineContext = Dispatchers.Default
) : ISmartCardManager, CoroutineScope {

    /**
     * Delegates.notNull throws IllegalStateException if this is read before connectCardReader
     * assigns it, so calling release or disConnectCardReader first fails.
     */
    private var cardReader: SCard by Delegates.notNull()
    private var cardReaderName: String? = null
    private var isCardInitialized: Boolean = false
    private var cardStatusJob: Job? = null

    /**
     * runCatching turns any exception thrown during setup into a false result.
     */
    override suspend fun connectCardReader(): Boolean = runCatching {
        cardReader = SCard()
        val ret = withContext(Dispatchers.IO) { cardReader.USBRequestPermission(context) }
        if (ret != 0L) return@runCatching false
        var retCode = cardReader.SCardEstablishContext(context)
        if (retCode != 0L) return@runCatching false
        val readerList = ArrayList<String>()
        retCode = cardReader.SCardListReaders(context, readerList)

        if (retCode == 0L && readerList.isNotEmpty()) {
            // With two or more readers the second entry is taken, otherwise the first; for ["A",
            // "B"] the name becomes "B".
            cardReaderName = if (readerList.size > 1) {
                readerList[1]
            } else {
                readerList[0]
            }
            if (cardReaderName.isNullOrEmpty()) return@runCatching false
            registerCardStatusChangeListener()
            true
        } else {
            false
        }
    }.getOrElse { false }


    private fun registerCardStatusChangeListener() {
        // canReadCard requires this job to still be active, so reads stop once it ends or is
        // cancelled.
        cardStatusJob = launch(Dispatchers.IO) {
            val readerName = cardReaderName ?: return@launch
            registerCardStatusChangeListener(
                cardReader,
                readerName,
                { listener?.onSCardConnect(it) },
                { listener?.onSCardDisconnect() })
        }
    }

    /**
     * 断开设备读卡器
     */
    override fun disConnectCardReader(): Boolean {
        return updateDisconnectStatus()
    }

    /**
     * 初始化卡片|e-Passport
     */
    override fun initCard(mrz: String): Boolean {
        isCardInitialized = ApduCommand.initApdu(mrz) { cardReader.sendCommand(it) }
        return isCardInitialized
    }

    /**
     * 读卡|e-Passport
     */
    override suspend fun readCard(id: Int): String? = runCatching {
        withContext(Dispatchers.IO) {
            if (canReadCard().not()) return@withContext null
            val isSelected = ApduCommand.selectFile(id) { cardReader.sendCommand(it) }
            if (isSelected.not()) return@withContext null
            // The first four bytes carry the file length header that parsingApduLength decodes.
            val startBinary = ApduCommand.readingBinary(0, 4) { cardReader.sendCommand(it) }
            if (startBinary.isEmpty()) return@withContext null
            val fileLength = ApduCommand.parsingApduLength(startBinary)
            var offset = 0
            var count = fileLength.total
            var binaryData = ""

            do {
                // Each command asks for at most 128 bytes; a 300-byte file reads 128, 128 and 44
                // bytes at offsets 0, 128 and 256, with count reaching -84 to end the loop.
                val len = if (count > 128) 128 else count
                binaryData += ApduCommand.readingBinary(offset, len) { cardReader.sendCommand(it) }
                count -= 128
                offset += 128
            } while (count > 0 && canReadCard())

            // The result holds two characters per byte, so a 300-byte file must give 600
            // characters; a short or interrupted read returns null.
            if (binaryData.length != fileLength.total * 2) return@withContext null

            binaryData
        }
    }.getOrNull()

    override fun release() {
        updateDisconnectStatus()
        cardReader.SCardReleaseContext()
    }

    /**
     * Shared by disConnectCardReader and release; the listener is told of a disconnect whether or
     * not a card was present.
     */
    private fun updateDisconnectStatus(): Boolean {
        cardStatusJob?.cancel()
        listener?.onSCardDisconnect()
        isCardInitialized = false
        return cardReader.disConnectCard(DisconnectMode.UNPOWER)
    }

    private fun canReadCard() = isActive && cardStatusJob?.isActive == true && isCardInitialized

}
