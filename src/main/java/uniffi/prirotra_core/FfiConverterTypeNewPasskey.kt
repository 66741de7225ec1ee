/*
 * Converts NewPasskey to and from a buffer as eight fields laid out back to back, strings, byte
 * arrays and optional byte arrays, each handled by its own converter; read, write and
 * allocationSize must all walk the fields in the same order.
 */
package uniffi.prirotra_core

import java.nio.ByteBuffer

import kotlin.ULong

/**
 * @suppress
 */
public object FfiConverterTypeNewPasskey: FfiConverterRustBuffer<NewPasskey> {
    /**
     * Positional: the eight reads fill the constructor in order id, credentialId, rpId,
     * userHandle, publicKey, privateKey, prfKey, displayName, so swapping two reads of the same
     * type would silently mix fields.
     */
    override fun read(buf: ByteBuffer): NewPasskey {
        return NewPasskey(
            FfiConverterString.read(buf),
            FfiConverterByteArray.read(buf),
            FfiConverterString.read(buf),
            FfiConverterOptionalByteArray.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterOptionalByteArray.read(buf),
            FfiConverterString.read(buf),
        )
    }

    /**
     * Each string adds 4 bytes plus 3 per UTF-16 unit; e.g. an id of 36 chars adds 112.
     */
    override fun allocationSize(value: NewPasskey): ULong = (
            FfiConverterString.allocationSize(value.`id`) +
            FfiConverterByteArray.allocationSize(value.`credentialId`) +
            FfiConverterString.allocationSize(value.`rpId`) +
            FfiConverterOptionalByteArray.allocationSize(value.`userHandle`) +
            FfiConverterString.allocationSize(value.`publicKey`) +
            FfiConverterString.allocationSize(value.`privateKey`) +
            FfiConverterOptionalByteArray.allocationSize(value.`prfKey`) +
            FfiConverterString.allocationSize(value.`displayName`)
    )

    /**
     * Order must mirror read exactly.
     */
    override fun write(value: NewPasskey, buf: ByteBuffer) {
            FfiConverterString.write(value.`id`, buf)
            FfiConverterByteArray.write(value.`credentialId`, buf)
            FfiConverterString.write(value.`rpId`, buf)
            FfiConverterOptionalByteArray.write(value.`userHandle`, buf)
            FfiConverterString.write(value.`publicKey`, buf)
            FfiConverterString.write(value.`privateKey`, buf)
            FfiConverterOptionalByteArray.write(value.`prfKey`, buf)
            FfiConverterString.write(value.`displayName`, buf)
    }
}
