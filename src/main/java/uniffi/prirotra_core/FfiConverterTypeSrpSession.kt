/*
 * Serializes an SrpSession as two strings, proof followed by key; read, allocationSize and write
 * all walk the fields in that same order, so the byte layout stays aligned.
 */
package uniffi.prirotra_core

import java.nio.ByteBuffer

public object FfiConverterTypeSrpSession: FfiConverterRustBuffer<SrpSession> {
    override fun read(buf: ByteBuffer): SrpSession {
        return SrpSession(
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
        )
    }

    override fun allocationSize(value: SrpSession) = (
            FfiConverterString.allocationSize(value.proof) +
            FfiConverterString.allocationSize(value.key)
    )

    override fun write(value: SrpSession, buf: ByteBuffer) {
        FfiConverterString.write(value.proof, buf)
        FfiConverterString.write(value.key, buf)
    }
}
