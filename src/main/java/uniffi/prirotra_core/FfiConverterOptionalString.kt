/*
 * Carries a nullable string in a RustBuffer as a tag byte followed, when present, by
 * FfiConverterString's form, so it reserves one byte more than that converter does for the string.
 */
package uniffi.prirotra_core

import java.nio.ByteBuffer

/**
 * @suppress
 */
public object FfiConverterOptionalString: FfiConverterRustBuffer<kotlin.String?> {
    override fun read(buf: ByteBuffer): kotlin.String? {
        // A 0 tag byte means null; otherwise the value follows, written as inside any buffer.
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterString.read(buf)
    }

    override fun allocationSize(value: kotlin.String?): ULong {
        if (value == null) {
            return 1UL
        } else {
            return 1UL + FfiConverterString.allocationSize(value)
        }
    }

    override fun write(value: kotlin.String?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            // Reading treats any non-zero tag as present; null costs one byte.
            buf.put(1)
            FfiConverterString.write(value, buf)
        }
    }
}
