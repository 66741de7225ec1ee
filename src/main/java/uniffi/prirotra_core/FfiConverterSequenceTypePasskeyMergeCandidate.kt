/*
 * Converts a list of PasskeyMergeCandidate to and from a byte layout made of a 4-byte element
 * count followed by each element's encoding, with every element handled by
 * FfiConverterTypePasskeyMergeCandidate.
 */
package uniffi.prirotra_core

import java.nio.ByteBuffer

/** FFI converter between List<PasskeyMergeCandidate> and RustBuffer */
object FfiConverterSequenceTypePasskeyMergeCandidate: FfiConverterRustBuffer<List<PasskeyMergeCandidate>> {
    override fun read(buf: ByteBuffer): List<PasskeyMergeCandidate> {
        val len = buf.getInt()
        // A negative count makes the List constructor throw, and each element read moves the
        // buffer position forward for the next one.
        return List<PasskeyMergeCandidate>(len) {
            FfiConverterTypePasskeyMergeCandidate.read(buf)
        }
    }

    override fun allocationSize(value: List<PasskeyMergeCandidate>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypePasskeyMergeCandidate.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<PasskeyMergeCandidate>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach {
            FfiConverterTypePasskeyMergeCandidate.write(it, buf)
        }
    }
}
