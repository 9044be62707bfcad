package com.brimelix.app

import java.io.ByteArrayOutputStream
import java.io.IOException

/**
 * Builds a WAV/RIFF container around raw PCM bytes.
 */
object WavUtil {

    /**
     * Wrap [pcm] (raw 16-bit little-endian mono samples at 16 kHz) in a 44-byte RIFF/WAV header.
     *
     * @return a complete WAV byte array: 44-byte header followed by [pcm] as the `data` chunk.
     */
    @Throws(IOException::class)
    fun wavFromPcm(pcm: ByteArray): ByteArray {
        // The header always claims 16 kHz mono 16-bit, whatever the bytes are. Empty input yields
        // a 44-byte header with a zero-length data chunk.
        val dataSize = pcm.size
        // Int arithmetic, so a PCM array within 44 bytes of Int.MAX_VALUE wraps the size fields
        // negative. One second of audio (32000 bytes) gives 32036 here and 32044 in total.
        val chunkSize = 36 + dataSize // 4 ("WAVE") + 8 + 16 (fmt chunk) + 8 + dataSize
        val totalSize = 44 + dataSize

        // Sized exactly, so the buffer never grows.
        val out = ByteArrayOutputStream(totalSize)

        // RIFF chunk descriptor
        writeAscii(out, "RIFF")
        writeLe32(out, chunkSize)
        writeAscii(out, "WAVE")

        // fmt sub-chunk (PCM, mono, 16 kHz, 16-bit)
        writeAscii(out, "fmt ")
        writeLe32(out, 16)                       // sub-chunk size for PCM
        writeLe16(out, 1)                        // audio format = PCM
        writeLe16(out, 1)                        // channels = mono
        writeLe32(out, 16000)                    // sample rate
        writeLe32(out, 16000 * 1 * 16 / 8)       // byte rate = SR * channels * bits/8 = 32000
        writeLe16(out, 1 * 16 / 8)               // block align = channels * bits/8 = 2
        writeLe16(out, 16)                       // bits per sample

        // data sub-chunk
        writeAscii(out, "data")
        writeLe32(out, dataSize)
        out.write(pcm)

        return out.toByteArray()
    }

    @Throws(IOException::class)
    private fun writeAscii(out: ByteArrayOutputStream, s: String) {
        out.write(s.toByteArray(Charsets.US_ASCII))
    }

    private fun writeLe32(out: ByteArrayOutputStream, value: Int) {
        // Least significant byte first, as RIFF requires. The masks keep only one byte per write.
        out.write(value and 0xFF)
        out.write((value shr 8) and 0xFF)
        out.write((value shr 16) and 0xFF)
        out.write((value shr 24) and 0xFF)
    }

    private fun writeLe16(out: ByteArrayOutputStream, value: Int) {
        out.write(value and 0xFF)
        out.write((value shr 8) and 0xFF)
    }
}
