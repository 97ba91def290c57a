/*
 * Runs SmartCardManager against the stub reader, which treats the folder named by scard.card as
 * the card in the contactless slot. Every test first calls insert, which sets that property,
 * connects the reader and waits for the connect callback. The After method releases the manager so
 * no status loop outlives a test. The tests cover a full BAC read compared with the folder's
 * files, a wrong or empty MRZ, a short document number, and card removal, simulated by renaming
 * the folder away.
 */
package com.evbevio.pcscreader

import com.evbevio.pcscreader.apdu.EF
import com.evbevio.pcscreader.apdu.PCSCUtils
import com.evbevio.pcscreader.manager.SCardStatusChangeListener
import java.io.File
import java.nio.file.Files
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SmartCardManagerTest {

    private val sampleCard = File("stubs/card")
    /**
     * The latches start fresh for each test, because JUnit creates a new instance for every test
     * method.
     */
    private val connected = CountDownLatch(1)
    private val disconnected = CountDownLatch(1)
    private var atr = ""
    /**
     * The listener stores the ATR before counting down, so the value is visible once
     * connected.await returns.
     */
    private val manager = SmartCardManager(RuntimeEnvironment.getApplication(), object : SCardStatusChangeListener {
        override fun onSCardConnect(atr: String) {
            this@SmartCardManagerTest.atr = atr
            connected.countDown()
        }

        override fun onSCardDisconnect() = disconnected.countDown()
    })

    private fun insert(card: File) = runBlocking {
        // This must come before connectCardReader, because the stub looks the folder up every time
        // it checks the slot.
        System.setProperty("scard.card", card.path)
        assertTrue(manager.connectCardReader())
        // Five seconds covers the first status poll, which reports a card already in the slot.
        assertTrue(connected.await(5, TimeUnit.SECONDS))
    }

    /**
     * trim drops the trailing newline of the hex files so that they compare equal with the
     * manager's output.
     */
    private fun File.hex(name: String) = File(this, name).readText().trim()

    @After
    fun release() = manager.release()

    @Test
    fun readsEveryFileOfTheCardOverSecureMessaging() = runBlocking {
        insert(sampleCard)
        assertEquals(sampleCard.hex("atr"), atr)
        assertTrue(manager.initCard(sampleCard.hex("mrz")))
        // Each elementary file id maps to the file the simulated chip serves it from. Each read
        // must return that file's hex once secure messaging is removed.
        val files = mapOf(EF.COM to "011E", EF.DG1 to "0101", EF.DG2 to "0102", EF.DG11 to "010B", EF.DG12 to "010C")
        for ((id, name) in files) assertEquals(name, sampleCard.hex(name), manager.readCard(id))
        val info = PCSCUtils.getPassportInfo(EF.parsingDG1(manager.readCard(EF.DG1)!!))
        assertEquals("XA7452918" to "850317", info.passNumber to info.birthday)
        assertTrue(manager.disConnectCardReader())
        // After the reader is disconnected, a read gives null rather than stale data.
        assertNull(manager.readCard(EF.COM))
    }

    @Test
    fun wrongOrEmptyMrzDoesNotOpenTheChip() = runBlocking {
        insert(sampleCard)
        assertFalse(manager.initCard(""))
        // Changing one digit of the document number gives different BAC keys, so the chip's MAC
        // check fails and initCard reports false.
        assertFalse(manager.initCard(sampleCard.hex("mrz").replace("XA7452918", "XA7452919")))
        // A failed BAC leaves no secure session, so reads give null.
        assertNull(manager.readCard(EF.DG1))
    }

    @Test
    fun aShortDocumentNumberOpensTheChip() {
        // The test works on a copy, because it rewrites the mrz file the chip derives its keys
        // from.
        val card = Files.createTempDirectory("card").toFile()
        sampleCard.copyRecursively(card, overwrite = true)
        // The six-character document number is padded with < and keeps its check digit in the
        // tenth position.
        val mrz = "P<UTOSTERLING<<MARGARET<ANN<<<<<<<<<<<<<<<<<\nAB1234<<<1UTO8503172F3209158<<<<<<<<<<<<<<08"
        File(card, "mrz").writeText(mrz)
        insert(card)
        assertTrue(manager.initCard(mrz))
        card.deleteRecursively()
    }

    @Test
    fun takingTheCardOutIsHeard() {
        val card = Files.createTempDirectory("card").toFile()
        sampleCard.copyRecursively(card, overwrite = true)
        insert(card)
        // Renaming the folder makes the stub report an empty slot, which the status loop turns
        // into onSCardDisconnect.
        val out = File(card.path + ".out")
        assertTrue(card.renameTo(out))
        assertTrue(disconnected.await(5, TimeUnit.SECONDS))
        out.deleteRecursively()
    }
}
