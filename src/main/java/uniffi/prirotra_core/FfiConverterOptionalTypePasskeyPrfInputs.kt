/*
 * Encodes a nullable PasskeyPrfInputs as a flag byte followed, only when the flag is 1, by the
 * FfiConverterTypePasskeyPrfInputs encoding. read consumes the flag before delegating the rest.
 */
package uniffi.prirotra_core

import java.nio.ByteBuffer

public object FfiConverterOptionalTypePasskeyPrfInputs: FfiConverterRustBuffer<PasskeyPrfInputs?> {
    override fun read(buf: ByteBuffer): PasskeyPrfInputs? {
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypePasskeyPrfInputs.read(buf)
    }

    override fun allocationSize(value: PasskeyPrfInputs?): ULong {
        if (value == null) {
            return 1UL
        } else {
            // The added 1 is the flag byte, so null costs exactly one byte.
            return 1UL + FfiConverterTypePasskeyPrfInputs.allocationSize(value)
        }
    }

    override fun write(value: PasskeyPrfInputs?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypePasskeyPrfInputs.write(value, buf)
        }
    }
}
