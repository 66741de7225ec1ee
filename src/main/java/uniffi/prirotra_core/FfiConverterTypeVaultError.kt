/*
 * Encodes VaultException variants as a 4-byte tag in a RustBuffer: 1 for JsonException and 2 for
 * General.
 */
package uniffi.prirotra_core

import java.nio.ByteBuffer

public object FfiConverterTypeVaultError : FfiConverterRustBuffer<VaultException> {
    override fun read(buf: ByteBuffer): VaultException {
        
            // Reads the tag and then one string for the message; an unknown tag, such as 0 or 3,
            // throws RuntimeException.
            return when(buf.getInt()) {
            1 -> VaultException.JsonException(FfiConverterString.read(buf))
            2 -> VaultException.General(FfiConverterString.read(buf))
            else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
        }
        
    }

    override fun allocationSize(value: VaultException): ULong {
        return 4UL
        
    }

    /**
     * Puts only the tag, so allocationSize stays at a fixed 4 bytes.
     */
    override fun write(value: VaultException, buf: ByteBuffer) {
        when(value) {
            is VaultException.JsonException -> {
                buf.putInt(1)
                Unit
            }
            is VaultException.General -> {
                buf.putInt(2)
                Unit
            }
        }.let { /* this makes the `when` an expression, which ensures it is exhaustive */ }
    }

}
