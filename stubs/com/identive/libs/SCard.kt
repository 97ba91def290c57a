/*
 * Stand-in for the Identive USB PC/SC reader library com.identive.libs.SCard, which no registry
 * serves. It is written from this project's callers, not from the maker's library. It simulates a
 * dual-interface reader: a contact slot, always empty, and a contactless slot that holds the card
 * named by the system property scard.card, a folder that PassportChip answers from. The card is in
 * the slot while that folder exists. Results are PC/SC codes, 0 for success.
 */
package com.identive.libs

import android.content.Context
import java.io.ByteArrayOutputStream
import java.io.File

class SCard {

    @Volatile private var contextEstablished = false
    @Volatile private var chip: PassportChip? = null

    /** The simulated USB device needs no grant from the user. */
    fun USBRequestPermission(context: Context): Long = SCARD_S_SUCCESS

    fun SCardEstablishContext(context: Context): Long {
        contextEstablished = true
        return SCARD_S_SUCCESS
    }

    fun SCardListReaders(context: Context, readers: ArrayList<String>): Long {
        if (!contextEstablished) return SCARD_E_INVALID_HANDLE
        readers.addAll(READERS)
        return SCARD_S_SUCCESS
    }

    /** Connects to the card in the reader's slot and writes its ATR to [atr]. */
    fun SCardConnect(readerName: String, shareMode: Int, atr: ByteArrayOutputStream): Long {
        if (!contextEstablished) return SCARD_E_INVALID_HANDLE
        if (readerName !in READERS) return SCARD_E_UNKNOWN_READER
        if (shareMode !in 1..3) return SCARD_E_INVALID_VALUE
        val card = cardIn(readerName) ?: return SCARD_E_NO_SMARTCARD
        atr.write(hexToBytes(File(card, "atr").readText()))
        chip = PassportChip(card)
        return SCARD_S_SUCCESS
    }

    /** Sends [command] to the connected card and writes its answer, data then status word, to [response]. */
    fun SCardTransmit(command: ByteArray, response: ByteArrayOutputStream): Long {
        val chip = chip ?: return SCARD_E_INVALID_HANDLE
        if (!chip.folder.isDirectory) return SCARD_W_REMOVED_CARD
        response.write(chip.transmit(command))
        return SCARD_S_SUCCESS
    }

    fun SCardDisconnect(disposition: Int): Long {
        if (disposition !in 0..3) return SCARD_E_INVALID_VALUE
        if (chip == null) return SCARD_E_INVALID_HANDLE
        chip = null
        return SCARD_S_SUCCESS
    }

    /**
     * Waits up to [timeout] milliseconds for the slot's state to differ from [currentState], then
     * writes the new state to eventState[0]; SCARD_E_TIMEOUT when nothing changed.
     */
    fun SCardGetStatusChange(readerName: String, currentState: Int, timeout: Long, eventState: IntArray): Long {
        if (!contextEstablished) return SCARD_E_INVALID_HANDLE
        if (readerName !in READERS) return SCARD_E_UNKNOWN_READER
        val end = System.currentTimeMillis() + timeout
        while (true) {
            val state = if (cardIn(readerName) != null) SCARD_STATE_PRESENT else SCARD_STATE_EMPTY
            if (state != currentState) {
                eventState[0] = state
                return SCARD_S_SUCCESS
            }
            if (System.currentTimeMillis() >= end) return SCARD_E_TIMEOUT
            Thread.sleep(POLL_MILLIS)
        }
    }

    fun SCardReleaseContext(): Long {
        contextEstablished = false
        chip = null
        return SCARD_S_SUCCESS
    }

    private fun cardIn(readerName: String): File? =
        System.getProperty(CARD_PROPERTY)?.let(::File)
            ?.takeIf { readerName == READERS[1] && it.isDirectory }

    companion object {
        const val CARD_PROPERTY = "scard.card"
        const val SCARD_S_SUCCESS = 0L
        const val SCARD_E_INVALID_HANDLE = 0x80100003L
        const val SCARD_E_UNKNOWN_READER = 0x80100009L
        const val SCARD_E_TIMEOUT = 0x8010000AL
        const val SCARD_E_NO_SMARTCARD = 0x8010000CL
        const val SCARD_E_INVALID_VALUE = 0x80100011L
        const val SCARD_W_REMOVED_CARD = 0x80100069L
        const val SCARD_STATE_EMPTY = 0x10
        const val SCARD_STATE_PRESENT = 0x20
        private const val POLL_MILLIS = 20L
        private val READERS = listOf("USB Smart Card Reader (contact) 0", "USB Smart Card Reader (contactless) 1")

        internal fun hexToBytes(hex: String): ByteArray =
            hex.filterNot { it.isWhitespace() }.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
    }
}
