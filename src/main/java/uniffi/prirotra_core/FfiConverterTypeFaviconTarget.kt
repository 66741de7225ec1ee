/*
 * Converts FaviconTarget to and from a buffer as two length-prefixed UTF-8 strings, url then
 * source, so read, write and allocationSize must keep that field order.
 */
package uniffi.prirotra_core

import java.nio.ByteBuffer

import kotlin.ULong

/**
 * @suppress
 */
public object FfiConverterTypeFaviconTarget: FfiConverterRustBuffer<FaviconTarget> {
    override fun read(buf: ByteBuffer): FaviconTarget {
        return FaviconTarget(
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
        )
    }

    /**
     * Upper bound; e.g. a 10-char url and 3-char source give (4+30)+(4+9)=47 bytes.
     */
    override fun allocationSize(value: FaviconTarget): ULong = (
            FfiConverterString.allocationSize(value.`url`) +
            FfiConverterString.allocationSize(value.`source`)
    )

    override fun write(value: FaviconTarget, buf: ByteBuffer) {
            FfiConverterString.write(value.`url`, buf)
            FfiConverterString.write(value.`source`, buf)
    }
}
