/*
 * Converts PinFailure to and from a ByteBuffer as two unsigned ints, failedAttempts and then
 * attemptsRemaining, followed by the locked flag.
 */
package uniffi.prirotra_core

import java.nio.ByteBuffer

object FfiConverterTypePinFailure: FfiConverterRustBuffer<PinFailure> {
  override fun read(buf: ByteBuffer): PinFailure {
      // Both counts use the same converter, so only their position tells them apart. Reordering
      // these reads would swap the failed and remaining attempts.
      return PinFailure(
          FfiConverterUInt.read(buf),
          FfiConverterUInt.read(buf),
          FfiConverterBoolean.read(buf),
      )
  }

  override fun allocationSize(value: PinFailure) = (
      FfiConverterUInt.allocationSize(value.failedAttempts) +
      FfiConverterUInt.allocationSize(value.attemptsRemaining) +
      FfiConverterBoolean.allocationSize(value.locked)
  )

  override fun write(value: PinFailure, buf: ByteBuffer) {
      FfiConverterUInt.write(value.failedAttempts, buf)
      FfiConverterUInt.write(value.attemptsRemaining, buf)
      FfiConverterBoolean.write(value.locked, buf)
  }
}
