/*
 * Serializes an SrpEphemeral as two consecutive strings, public then secret; read must consume
 * them in the same order write emits them, since the buffer carries no field names.
 */
package uniffi.prirotra_core

import java.nio.ByteBuffer

public object FfiConverterTypeSrpEphemeral: FfiConverterRustBuffer<SrpEphemeral> {
    override fun read(buf: ByteBuffer): SrpEphemeral {
        return SrpEphemeral(
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
        )
    }

    override fun allocationSize(value: SrpEphemeral) = (
            FfiConverterString.allocationSize(value.`public`) +
            FfiConverterString.allocationSize(value.secret)
    )

    override fun write(value: SrpEphemeral, buf: ByteBuffer) {
        FfiConverterString.write(value.`public`, buf)
        FfiConverterString.write(value.secret, buf)
    }
}
