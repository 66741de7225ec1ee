/*
 * Converts PasskeyAssertion to and from a buffer as two byte arrays followed by an optional PRF
 * result, each delegated to its field's converter with no extra framing.
 */
package uniffi.prirotra_core

import java.nio.ByteBuffer

import kotlin.ULong

/**
 * @suppress
 */
public object FfiConverterTypePasskeyAssertion: FfiConverterRustBuffer<PasskeyAssertion> {
    /**
     * Reads authenticatorData, then signature, then prfResults; write keeps this order.
     */
    override fun read(buf: ByteBuffer): PasskeyAssertion {
        return PasskeyAssertion(
            FfiConverterByteArray.read(buf),
            FfiConverterByteArray.read(buf),
            FfiConverterOptionalTypePasskeyPrfResults.read(buf),
        )
    }

    /**
     * Sum of each field's size bound, so a missing prfResults still counts whatever its optional
     * converter reports.
     */
    override fun allocationSize(value: PasskeyAssertion): ULong = (
            FfiConverterByteArray.allocationSize(value.`authenticatorData`) +
            FfiConverterByteArray.allocationSize(value.`signature`) +
            FfiConverterOptionalTypePasskeyPrfResults.allocationSize(value.`prfResults`)
    )

    override fun write(value: PasskeyAssertion, buf: ByteBuffer) {
            FfiConverterByteArray.write(value.`authenticatorData`, buf)
            FfiConverterByteArray.write(value.`signature`, buf)
            FfiConverterOptionalTypePasskeyPrfResults.write(value.`prfResults`, buf)
    }
}
