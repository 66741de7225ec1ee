/*
 * Converts KeyChainKeys to and from a buffer by running each field's converter in turn: two byte
 * arrays, then an optional string, so the buffer holds the fields back to back with no tag of
 * their own.
 */
package uniffi.prirotra_core

import java.nio.ByteBuffer

import kotlin.ULong

/**
 * @suppress
 */
public object FfiConverterTypeKeyChainKeys: FfiConverterRustBuffer<KeyChainKeys> {
    /**
     * Fields are read in constructor order: vaultEncryptionKey, accountKey, accountPrivateKey;
     * write must use the same order.
     */
    override fun read(buf: ByteBuffer): KeyChainKeys {
        return KeyChainKeys(
            FfiConverterByteArray.read(buf),
            FfiConverterByteArray.read(buf),
            FfiConverterOptionalString.read(buf),
        )
    }

    /**
     * The size is the sum of each field's own bound.
     */
    override fun allocationSize(value: KeyChainKeys): ULong = (
            FfiConverterByteArray.allocationSize(value.`vaultEncryptionKey`) +
            FfiConverterByteArray.allocationSize(value.`accountKey`) +
            FfiConverterOptionalString.allocationSize(value.`accountPrivateKey`)
    )

    override fun write(value: KeyChainKeys, buf: ByteBuffer) {
            FfiConverterByteArray.write(value.`vaultEncryptionKey`, buf)
            FfiConverterByteArray.write(value.`accountKey`, buf)
            FfiConverterOptionalString.write(value.`accountPrivateKey`, buf)
    }
}
