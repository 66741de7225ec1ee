/*
 * Carries a nullable byte array in a RustBuffer as a tag byte followed, when present, by
 * FfiConverterByteArray's length-prefixed form: a 3-byte array takes 1 + 4 + 3 = 8 bytes, null
 * only 1.
 */
package uniffi.prirotra_core

import java.nio.ByteBuffer

/**
 * @suppress
 */
public object FfiConverterOptionalByteArray: FfiConverterRustBuffer<kotlin.ByteArray?> {
    override fun read(buf: ByteBuffer): kotlin.ByteArray? {
        // A 0 tag byte means null; otherwise the value follows, written as inside any buffer.
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterByteArray.read(buf)
    }

    override fun allocationSize(value: kotlin.ByteArray?): ULong {
        if (value == null) {
            return 1UL
        } else {
            return 1UL + FfiConverterByteArray.allocationSize(value)
        }
    }

    override fun write(value: kotlin.ByteArray?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            // Reading treats any non-zero tag as present.
            buf.put(1)
            FfiConverterByteArray.write(value, buf)
        }
    }
}
