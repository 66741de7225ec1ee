/*
 * Encodes PasskeyPrfResults as a required byte array followed by an optional one, in that order
 * for read, size and write. Here first cannot be null; only second may be absent.
 */
package uniffi.prirotra_core

import java.nio.ByteBuffer

object FfiConverterTypePasskeyPrfResults: FfiConverterRustBuffer<PasskeyPrfResults> {
  override fun read(buf: ByteBuffer): PasskeyPrfResults {
      return PasskeyPrfResults(
          FfiConverterByteArray.read(buf),
          FfiConverterOptionalByteArray.read(buf),
      )
  }

  override fun allocationSize(value: PasskeyPrfResults) = (
      FfiConverterByteArray.allocationSize(value.first) +
      FfiConverterOptionalByteArray.allocationSize(value.second)
  )

  override fun write(value: PasskeyPrfResults, buf: ByteBuffer) {
      FfiConverterByteArray.write(value.first, buf)
      FfiConverterOptionalByteArray.write(value.second, buf)
  }
}
