/*
 * Writes a PasskeyMergeCandidate record into a ByteBuffer and rebuilds it, passing each of its
 * nine fields to the converter for that field's type. The order itemId, manifestId, serviceName,
 * urls, username, email, hasPassword, createdAtMs, updatedAtMs is the whole wire layout. The
 * constructor arguments in read, allocationSize and write have to agree on it.
 */
package uniffi.prirotra_core

import java.nio.ByteBuffer

object FfiConverterTypePasskeyMergeCandidate: FfiConverterRustBuffer<PasskeyMergeCandidate> {
  override fun read(buf: ByteBuffer): PasskeyMergeCandidate {
      // The constructor arguments are positional, so each read result goes to the parameter in the
      // same position. Swapping two String reads would quietly swap itemId and manifestId.
      return PasskeyMergeCandidate(
          FfiConverterString.read(buf),
          FfiConverterString.read(buf),
          FfiConverterOptionalString.read(buf),
          FfiConverterSequenceString.read(buf),
          FfiConverterOptionalString.read(buf),
          FfiConverterOptionalString.read(buf),
          FfiConverterBoolean.read(buf),
          FfiConverterLong.read(buf),
          FfiConverterLong.read(buf),
      )
  }

  override fun allocationSize(value: PasskeyMergeCandidate) = (
      FfiConverterString.allocationSize(value.itemId) +
      FfiConverterString.allocationSize(value.manifestId) +
      FfiConverterOptionalString.allocationSize(value.serviceName) +
      FfiConverterSequenceString.allocationSize(value.urls) +
      FfiConverterOptionalString.allocationSize(value.username) +
      FfiConverterOptionalString.allocationSize(value.email) +
      FfiConverterBoolean.allocationSize(value.hasPassword) +
      FfiConverterLong.allocationSize(value.createdAtMs) +
      FfiConverterLong.allocationSize(value.updatedAtMs)
  )

  override fun write(value: PasskeyMergeCandidate, buf: ByteBuffer) {
      FfiConverterString.write(value.itemId, buf)
      FfiConverterString.write(value.manifestId, buf)
      FfiConverterOptionalString.write(value.serviceName, buf)
      FfiConverterSequenceString.write(value.urls, buf)
      FfiConverterOptionalString.write(value.username, buf)
      FfiConverterOptionalString.write(value.email, buf)
      FfiConverterBoolean.write(value.hasPassword, buf)
      FfiConverterLong.write(value.createdAtMs, buf)
      FfiConverterLong.write(value.updatedAtMs, buf)
  }
}
