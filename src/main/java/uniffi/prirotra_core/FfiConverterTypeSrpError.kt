/*
 * Maps SrpException subclasses to and from a 4-byte integer tag in a RustBuffer: 1 is InvalidHex,
 * 2 is InvalidParameter and 3 is AuthenticationFailed.
 */
package uniffi.prirotra_core

import java.nio.ByteBuffer

public object FfiConverterTypeSrpError : FfiConverterRustBuffer<SrpException> {
    override fun read(buf: ByteBuffer): SrpException {
        
            // The tag is read first, then one string that becomes the exception message; any tag
            // outside 1 to 3, such as 0, throws RuntimeException.
            return when(buf.getInt()) {
            1 -> SrpException.InvalidHex(FfiConverterString.read(buf))
            2 -> SrpException.InvalidParameter(FfiConverterString.read(buf))
            3 -> SrpException.AuthenticationFailed(FfiConverterString.read(buf))
            else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
        }
        
    }

    /**
     * Sized as just the 4-byte tag, since write emits nothing else.
     */
    override fun allocationSize(value: SrpException): ULong {
        return 4UL
        
    }

    override fun write(value: SrpException, buf: ByteBuffer) {
        when(value) {
            is SrpException.InvalidHex -> {
                buf.putInt(1)
                Unit
            }
            is SrpException.InvalidParameter -> {
                buf.putInt(2)
                Unit
            }
            is SrpException.AuthenticationFailed -> {
                buf.putInt(3)
                Unit
            }
        }.let { /* this makes the `when` an expression, which ensures it is exhaustive */ }
    }

}
