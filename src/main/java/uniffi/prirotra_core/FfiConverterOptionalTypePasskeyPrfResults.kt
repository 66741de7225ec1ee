/*
 * Encodes a nullable PasskeyPrfResults as a 0 or 1 flag byte, with the
 * FfiConverterTypePasskeyPrfResults encoding appended only after a 1. The size reported must match
 * what write emits.
 */
package uniffi.prirotra_core

import java.nio.ByteBuffer

public object FfiConverterOptionalTypePasskeyPrfResults: FfiConverterRustBuffer<PasskeyPrfResults?> {
    override fun read(buf: ByteBuffer): PasskeyPrfResults? {
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypePasskeyPrfResults.read(buf)
    }

    override fun allocationSize(value: PasskeyPrfResults?): ULong {
        if (value == null) {
            return 1UL
        } else {
            return 1UL + FfiConverterTypePasskeyPrfResults.allocationSize(value)
        }
    }

    override fun write(value: PasskeyPrfResults?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            // The flag must come before the payload, because read takes the first byte as the flag
            // and hands the rest to the inner converter.
            buf.put(1)
            FfiConverterTypePasskeyPrfResults.write(value, buf)
        }
    }
}
