/*
 * Decodes Argon2Exception values from a buffer as a 4-byte tag followed by a string message, and
 * encodes them as the tag alone, which matches the fixed 4-byte allocationSize.
 */
package uniffi.prirotra_core

import java.nio.ByteBuffer

/**
 * @suppress
 */
public object FfiConverterTypeArgon2Error : FfiConverterRustBuffer<Argon2Exception> {
    override fun read(buf: ByteBuffer): Argon2Exception {
        
            // Tag 1 gives InvalidSettings and 2 gives InvalidParameter, each taking its message
            // from a length-prefixed UTF-8 string read next; any other tag throws.
            return when(buf.getInt()) {
            1 -> Argon2Exception.InvalidSettings(
                FfiConverterString.read(buf),
                )
            2 -> Argon2Exception.InvalidParameter(
                FfiConverterString.read(buf),
                )
            else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
        }
        
    }

    @Suppress("UNUSED_PARAMETER")
    override fun allocationSize(value: Argon2Exception): ULong = 4UL

    override fun write(value: Argon2Exception, buf: ByteBuffer) {
        when(value) {
            is Argon2Exception.InvalidSettings -> {
                buf.putInt(1)
                Unit
            }
            is Argon2Exception.InvalidParameter -> {
                buf.putInt(2)
                Unit
            }
        }.let { /* this makes the `when` an expression, which ensures it is exhaustive */ }
    }

}
