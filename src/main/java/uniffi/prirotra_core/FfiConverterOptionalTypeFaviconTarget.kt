/*
 * Encodes a nullable FaviconTarget as one flag byte, 0 for null and 1 for present, followed by the
 * FfiConverterTypeFaviconTarget encoding only when present. read, write and allocationSize must
 * agree on this layout.
 */
package uniffi.prirotra_core

import java.nio.ByteBuffer

public object FfiConverterOptionalTypeFaviconTarget: FfiConverterRustBuffer<FaviconTarget?> {
    override fun read(buf: ByteBuffer): FaviconTarget? {
        // Any nonzero flag counts as present, though write emits only 1.
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypeFaviconTarget.read(buf)
    }

    override fun allocationSize(value: FaviconTarget?): ULong {
        if (value == null) {
            return 1UL
        } else {
            return 1UL + FfiConverterTypeFaviconTarget.allocationSize(value)
        }
    }

    override fun write(value: FaviconTarget?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypeFaviconTarget.write(value, buf)
        }
    }
}
