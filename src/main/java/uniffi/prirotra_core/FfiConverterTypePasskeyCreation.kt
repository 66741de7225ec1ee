/*
 * Converts a PasskeyCreation record to and from a ByteBuffer, one field at a time, by passing each
 * field to the converter for its type. The buffer carries no field names or tags. read,
 * allocationSize and write must therefore list the seven fields in the same order, or every later
 * field is misread.
 */
package uniffi.prirotra_core

import java.nio.ByteBuffer

object FfiConverterTypePasskeyCreation: FfiConverterRustBuffer<PasskeyCreation> {
  override fun read(buf: ByteBuffer): PasskeyCreation {
      return PasskeyCreation(
          FfiConverterByteArray.read(buf),
          FfiConverterByteArray.read(buf),
          FfiConverterString.read(buf),
          FfiConverterByteArray.read(buf),
          FfiConverterString.read(buf),
          FfiConverterOptionalByteArray.read(buf),
          FfiConverterOptionalTypePasskeyPrfResults.read(buf),
      )
  }

  /**
   * Adds up each field's encoded size so the buffer can be sized before write runs. The two
   * optional fields add whatever their own converters report.
   */
  override fun allocationSize(value: PasskeyCreation) = (
      FfiConverterByteArray.allocationSize(value.attestationObject) +
      FfiConverterByteArray.allocationSize(value.authenticatorData) +
      FfiConverterString.allocationSize(value.publicKeyJwk) +
      FfiConverterByteArray.allocationSize(value.publicKeySpki) +
      FfiConverterString.allocationSize(value.privateKeyJwk) +
      FfiConverterOptionalByteArray.allocationSize(value.prfSecret) +
      FfiConverterOptionalTypePasskeyPrfResults.allocationSize(value.prfResults)
  )

  override fun write(value: PasskeyCreation, buf: ByteBuffer) {
      FfiConverterByteArray.write(value.attestationObject, buf)
      FfiConverterByteArray.write(value.authenticatorData, buf)
      FfiConverterString.write(value.publicKeyJwk, buf)
      FfiConverterByteArray.write(value.publicKeySpki, buf)
      FfiConverterString.write(value.privateKeyJwk, buf)
      FfiConverterOptionalByteArray.write(value.prfSecret, buf)
      FfiConverterOptionalTypePasskeyPrfResults.write(value.prfResults, buf)
  }
}
