/*
 * Checks the 44-byte WAV header that WavUtil.wavFromPcm puts before raw PCM, reading its fields
 * little-endian.
 */
package com.brimelix.app

import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class WavUtilTest {

    private fun le(wav: ByteArray) = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN)

    @Test
    fun headerFieldsAndSizes() {
        // 32000 bytes is one second of 16-bit mono audio at 16000 Hz.
        val pcm = ByteArray(32000) { it.toByte() }
        val wav = WavUtil.wavFromPcm(pcm)
        val b = le(wav)
        assertEquals(32044, wav.size)
        assertEquals("RIFF", String(wav, 0, 4))
        // The RIFF size leaves out its first 8 bytes: 32044 − 8 = 32036.
        assertEquals(32036, b.getInt(4))
        assertEquals("WAVEfmt ", String(wav, 8, 8))
        assertEquals(16, b.getInt(16))
        assertEquals(1, b.getShort(20).toInt())       // PCM
        assertEquals(1, b.getShort(22).toInt())       // mono
        assertEquals(16000, b.getInt(24))
        // The byte rate is 16000 samples × 1 channel × 2 bytes.
        assertEquals(32000, b.getInt(28))
        assertEquals(2, b.getShort(32).toInt())
        assertEquals(16, b.getShort(34).toInt())
        assertEquals("data", String(wav, 36, 4))
        assertEquals(32000, b.getInt(40))
        assertArrayEquals(pcm, wav.copyOfRange(44, wav.size))
    }

    @Test
    fun emptyPcmGivesBareHeader() {
        val wav = WavUtil.wavFromPcm(ByteArray(0))
        assertEquals(44, wav.size)
        // Empty input still gets the full header: 44 − 8 = 36.
        assertEquals(36, le(wav).getInt(4))
        assertEquals(0, le(wav).getInt(40))
    }
}
