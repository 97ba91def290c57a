/*
 * Drives SmartCardManager end to end against the card folder that scard.card names. It waits for
 * the listener to report a card and opens the chip with the MRZ. It then reads COM, DG1, DG11,
 * DG12 and DG2 and prints what the EF parsers make of them. The latch carries the listener's
 * callback over to this thread. release runs on every path except the early return when no reader
 * connects.
 */
package com.evbevio.pcscreader

import com.evbevio.pcscreader.apdu.EF
import com.evbevio.pcscreader.apdu.PCSCUtils
import com.evbevio.pcscreader.manager.SCardStatusChangeListener
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Example caller, not a test: reads the passport in the reader and prints what its chip holds.
 * mvn -B test -Dtest=ReadPassportExample -Dscard.card=stubs/card [-Dmrz='<the MRZ lines, joined>']
 */
@RunWith(RobolectricTestRunner::class)
class ReadPassportExample {

    @Test
    fun readPassport() = runBlocking {
        val card = File(System.getProperty("scard.card") ?: "stubs/card")
        // The property is written back so that the stub reader sees the same folder when the
        // default was used.
        System.setProperty("scard.card", card.path)
        val cardIn = CountDownLatch(1)
        // Counting down in onSCardConnect lets the test thread wait for the card before it sends
        // anything.
        val manager = SmartCardManager(RuntimeEnvironment.getApplication(), object : SCardStatusChangeListener {
            override fun onSCardConnect(atr: String) {
                println("Card in the reader, ATR $atr")
                cardIn.countDown()
            }

            override fun onSCardDisconnect() = println("Card disconnected")
        })
        if (!manager.connectCardReader()) return@runBlocking println("No card reader")
        // Without -Dmrz, the MRZ comes from the card folder's mrz file, the same file the
        // simulated chip derives its BAC keys from.
        val mrz = System.getProperty("mrz") ?: File(card, "mrz").readText()
        when {
            // initCard is tried only after the listener has reported a card, within ten seconds.
            !cardIn.await(10, TimeUnit.SECONDS) -> println("No card in the reader")
            !manager.initCard(mrz) -> println("The chip refused the MRZ: $mrz")
            else -> {
                // orEmpty hands the parsers an empty string when a read fails; COM's result may
                // then be null, hence the safe calls.
                val com = EF.parsingCOM(manager.readCard(EF.COM).orEmpty())
                println("COM: LDS version ${com?.ldsVersion?.hexDecodeToString()}, Unicode version ${com?.unicodeVersion?.hexDecodeToString()}, data group tags ${com?.flagList}")
                val info = PCSCUtils.getPassportInfo(EF.parsingDG1(manager.readCard(EF.DG1).orEmpty()))
                EF.parsingDG11(manager.readCard(EF.DG11).orEmpty(), info)
                EF.parsingDG12(manager.readCard(EF.DG12).orEmpty(), info)
                // Putting each field on its own line relies on the record's toString separating
                // fields with ", ".
                println(info.toString().replace(", ", "\n  "))
                // parsingDG2 gives null when it finds no decodable image.
                val face = EF.parsingDG2(manager.readCard(EF.DG2).orEmpty())
                println(if (face == null) "No face image" else "Face: ${face.width} x ${face.height} pixels")
            }
        }
        manager.release()
    }
}
