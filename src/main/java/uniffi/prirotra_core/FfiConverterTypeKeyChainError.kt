/*
 * Decodes KeyChainException values from a buffer as a 4-byte tag followed by a string message, and
 * encodes them as the tag alone; the fixed 4-byte allocationSize covers just that tag.
 */
package uniffi.prirotra_core

import java.nio.ByteBuffer

/**
 * @suppress
 */
public object FfiConverterTypeKeyChainError : FfiConverterRustBuffer<KeyChainException> {
    override fun read(buf: ByteBuffer): KeyChainException {
        
            // Tag 1 gives UnlockKeyRejected, 2 AccountKeyRejected and 3 KeyChainUnreadable, each
            // built from a length-prefixed UTF-8 string read right after the tag; any other tag
            // throws.
            return when(buf.getInt()) {
            1 -> KeyChainException.UnlockKeyRejected(
                FfiConverterString.read(buf),
                )
            2 -> KeyChainException.AccountKeyRejected(
                FfiConverterString.read(buf),
                )
            3 -> KeyChainException.KeyChainUnreadable(
                FfiConverterString.read(buf),
                )
            else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
        }
        
    }

    @Suppress("UNUSED_PARAMETER")
    override fun allocationSize(value: KeyChainException): ULong = 4UL

    /**
     * The numbers written here must match the tags read above.
     */
    override fun write(value: KeyChainException, buf: ByteBuffer) {
        when(value) {
            is KeyChainException.UnlockKeyRejected -> {
                buf.putInt(1)
                Unit
            }
            is KeyChainException.AccountKeyRejected -> {
                buf.putInt(2)
                Unit
            }
            is KeyChainException.KeyChainUnreadable -> {
                buf.putInt(3)
                Unit
            }
        }.let { /* this makes the `when` an expression, which ensures it is exhaustive */ }
    }

}
