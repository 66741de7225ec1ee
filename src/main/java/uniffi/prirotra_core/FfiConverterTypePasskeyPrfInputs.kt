/*
 * Reads and writes PasskeyPrfInputs as two optional byte arrays, first and then second. Either one
 * may be null, and each is encoded on its own, so the total size is the sum of the two sizes.
 */
package uniffi.prirotra_core

import java.nio.ByteBuffer

object FfiConverterTypePasskeyPrfInputs: FfiConverterRustBuffer<PasskeyPrfInputs> {
  override fun read(buf: ByteBuffer): PasskeyPrfInputs {
      return PasskeyPrfInputs(
          FfiConverterOptionalByteArray.read(buf),
          FfiConverterOptionalByteArray.read(buf),
      )
  }

  override fun allocationSize(value: PasskeyPrfInputs) = (
      FfiConverterOptionalByteArray.allocationSize(value.first) +
      FfiConverterOptionalByteArray.allocationSize(value.second)
  )

  override fun write(value: PasskeyPrfInputs, buf: ByteBuffer) {
      FfiConverterOptionalByteArray.write(value.first, buf)
      FfiConverterOptionalByteArray.write(value.second, buf)
  }
}
