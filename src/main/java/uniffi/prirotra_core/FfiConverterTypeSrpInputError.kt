/*
 * Converts SrpInputException to and from a RustBuffer, with UnsupportedEncryptionType as its only
 * variant, tagged 1.
 */
package uniffi.prirotra_core

import java.nio.ByteBuffer

public object FfiConverterTypeSrpInputError : FfiConverterRustBuffer<SrpInputException> {
    override fun read(buf: ByteBuffer): SrpInputException {
        
            // After tag 1, one string is read as the message; every other tag throws
            // RuntimeException.
            return when(buf.getInt()) {
            1 -> SrpInputException.UnsupportedEncryptionType(FfiConverterString.read(buf))
            else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
        }
        
    }

    override fun allocationSize(value: SrpInputException): ULong {
        return 4UL
        
    }

    /**
     * Writes only the 4-byte tag, which is why allocationSize reports 4.
     */
    override fun write(value: SrpInputException, buf: ByteBuffer) {
        when(value) {
            is SrpInputException.UnsupportedEncryptionType -> {
                buf.putInt(1)
                Unit
            }
        }.let { /* this makes the `when` an expression, which ensures it is exhaustive */ }
    }

}
