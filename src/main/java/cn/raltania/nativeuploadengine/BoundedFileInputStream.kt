/*
 * Exposes a slice of a file as an InputStream: the constructor skips ahead to the offset, and each
 * read is capped so that no more than the given count is returned.
 */
package cn.raltania.nativeuploadengine

import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import kotlin.math.min

/** Reads at most [remaining] bytes of [file], starting at [offset]. */
internal class BoundedFileInputStream(
    file: File,
    offset: Long,
    private var remaining: Long
) : InputStream() {
    private val input = FileInputStream(file)

    init {
        var skipped = 0L
        // skip can return less than was asked for, so it loops; a non-positive result ends the
        // loop early.
        while (skipped < offset) {
            val value = input.skip(offset - skipped)
            if (value <= 0L) break
            skipped += value
        }
    }

    override fun read(): Int {
        if (remaining <= 0L) return -1
        val value = input.read()
        if (value >= 0) remaining--
        return value
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (remaining <= 0L) return -1
        // With 100 bytes left, a 4096-byte read asks for only 100.
        val value = input.read(buffer, offset, min(length.toLong(), remaining).toInt())
        if (value > 0) remaining -= value.toLong()
        return value
    }

    override fun close() {
        input.close()
    }
}
