/*
 * Parses an MP3 held in memory into frame offsets and one loudness value per frame. These serve
 * three uses: cutting frame ranges into a new file, building waveform zoom levels, and caching
 * those levels on disk under the path's hash. create reads and scans the file.
 * computeDoublesForAllZoomLevels must run before SaveCache, which writes the layout that LoadCache
 * reads back.
 */
package com.telretra.mp3ringtones.SoundEditor

import com.telretra.mp3ringtones.UILapplication
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File

/** The MPEG audio layer III frames of an MP3 file, and their global gains, which follow the loudness. */
class CheapSoundFile private constructor(private val bytes: ByteArray) {
    /**
     * Rate in Hz of the last counted frame; 0 until a frame is found.
     */
    var sampleRate = 0
    var samplesPerFrame = 0
    private val offsets = ArrayList<Int>()
    private val gains = ArrayList<Int>()
    /**
     * offsets has one extra entry, the end of the last frame, so the frame count is one less than
     * its size.
     */
    val numFrames get() = offsets.size - 1

    val zoomLevels = ArrayList<DoubleArray>()

    /**
     * Reads count bits from bit position start, most significant first, as an unsigned int. For
     * example, bits(0, 11) is 0x7FF when the first byte is 0xFF and the next starts with three 1
     * bits.
     */
    private fun bits(start: Int, count: Int) =
        (start until start + count).fold(0) { value, i -> value shl 1 or (bytes[i shr 3].toInt() shr (7 - (i and 7)) and 1) }

    private fun read(listener: ((Double) -> Unit)?) {
        // Skips an ID3v2 tag
        var pos = if (bytes.size < 10 || String(bytes, 0, 3) != "ID3") 0
            else 10 + bits(49, 7).shl(21) + bits(57, 7).shl(14) + bits(65, 7).shl(7) + bits(73, 7) + bits(43, 1) * 10
        // pos starts after any ID3v2 tag. The tag's size is the four 7-bit values in bytes 6 to 9,
        // plus 10 for its header, plus 10 more when the footer flag in byte 5 is set.
        while (pos + 4 <= bytes.size) {
            val header = bits(pos * 8, 32)
            val version = header shr 19 and 3 // 3: MPEG 1, 2: MPEG 2, 0: MPEG 2.5
            val mpeg1 = version == 3
            val rateIndex = header shr 10 and 3
            // The base rate is halved for MPEG 2 and quartered for MPEG 2.5: index 0 gives 44100,
            // 22050 or 11025.
            val rate = if (rateIndex == 3) 1 else intArrayOf(44100, 48000, 32000)[rateIndex] shr minOf(3 - version, 2)
            val kbps = (if (mpeg1) MPEG1_KBPS else MPEG2_KBPS)[header shr 12 and 15]
            // Frame length in bytes, plus one when the padding bit is set. For example, 128 kbps
            // at 44100 Hz gives 144000*128/44100 = 417, or 418 with padding.
            val next = pos + (if (mpeg1) 144000 else 72000) * kbps / rate + (header shr 9 and 1)
            // The first header counts only when another one or the end follows it.
            if (header ushr 21 != 0x7FF || version == 1 || header shr 17 and 3 != 1 || kbps == 0 || next > bytes.size ||
                offsets.isEmpty() && next + 1 < bytes.size && bits(next * 8, 11) != 0x7FF) {
                // A header is rejected for a missing 11-bit sync, the reserved version, any layer
                // but III, a bitrate index of 0 or 15, or a frame running past the end. A bad
                // header after frames were found ends the scan; before that, the search moves on
                // one byte.
                if (offsets.isNotEmpty()) break
                pos++
                continue
            }
            // A first frame with Xing or Info in its first 40 bytes is skipped without being
            // counted, so gains and cut files start at the next frame.
            if (offsets.isNotEmpty() || !Regex("Xing|Info").containsMatchIn(String(bytes, pos, minOf(40, next - pos)))) {
                // global_gain of the first granule's first channel
                val sideInfo = (pos + 6 - 2 * (header shr 16 and 1)) * 8
                val mono = header shr 6 and 3 == 3
                // Bit offset of global_gain within the side information. For example, MPEG 1
                // stereo passes 9+3+8 bits, then 12 for part2_3_length and 9 for big_values: 41 in
                // all.
                gains.add(bits(sideInfo + if (mpeg1) (if (mono) 39 else 41) else (if (mono) 30 else 31), 8))
                offsets.add(pos)
                sampleRate = rate
                samplesPerFrame = if (mpeg1) 1152 else 576
            }
            pos = next
            // Progress from 0 to 1, measured by bytes consumed.
            listener?.invoke(pos.toDouble() / bytes.size)
        }
        // End marker: the end of the last accepted frame, which lets WriteFile slice any frame
        // range. With no frames, this is the only entry and numFrames is 0.
        offsets.add(pos)
    }

    fun computeDoublesForAllZoomLevels() {
        // Heights from 0 to 1 between the 5th and 95th percentile gains; half as many at each coarser level.
        val sorted = gains.sorted()
        // Needs at least one gain, which create guarantees by rejecting files without frames. With
        // 100 gains, low is sorted[5] and the top is sorted[95]. Range is at least 1, so equal
        // gains never divide by zero.
        val low = sorted[sorted.size / 20]
        val range = maxOf(sorted[sorted.size * 19 / 20] - low, 1).toDouble()
        var level = DoubleArray(gains.size) { ((gains[it] - low) / range).coerceIn(0.0, 1.0) }
        zoomLevels.clear()
        zoomLevels.add(level)
        // Stops at a one-value level, so zoomLevels[0] is the finest level and the last holds a
        // single value.
        while (level.size > 1) {
            val finer = level
            // Averages neighbouring pairs; an odd last value pairs with itself, so sizes go 5, 3,
            // 2, 1.
            level = DoubleArray((finer.size + 1) / 2) { (finer[2 * it] + finer[minOf(2 * it + 1, finer.size - 1)]) / 2 }
            zoomLevels.add(level)
        }
    }

    /**
     * Writes the level count, then each level's size followed by its values, matching what
     * LoadCache reads. Any earlier cache file is replaced.
     */
    fun SaveCache(path: String) = DataOutputStream(cache(path).outputStream().buffered()).use { out ->
        out.writeInt(zoomLevels.size)
        for (level in zoomLevels) {
            out.writeInt(level.size)
            level.forEach(out::writeDouble)
        }
    }

    fun WriteFile(outFile: File, startFrame: Int, numFrames: Int) =
        outFile.writeBytes(bytes.copyOfRange(offsets[startFrame], offsets[startFrame + numFrames]))

    companion object {
        private val MPEG1_KBPS = intArrayOf(0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0)
        private val MPEG2_KBPS = intArrayOf(0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, 0)

        // Cache files are named by the path's hashCode inside the music cache folder.
        private fun cache(path: String) = File(UILapplication.getMusicCache() + path.hashCode())

        fun create(path: String, listener: ((Double) -> Unit)?) =
            if (!File(path).isFile) null else CheapSoundFile(File(path).readBytes()).apply { read(listener) }.takeIf { it.numFrames > 0 }

        // Returns null when nothing is cached; otherwise the levels, finest first.
        fun LoadCache(path: String) = if (!cache(path).exists()) null else DataInputStream(cache(path).inputStream().buffered()).use {
            List(it.readInt()) { _ -> DoubleArray(it.readInt()) { _ -> it.readDouble() } }
        }
    }
}
