/*
 * Encodes an SqlResult as its column names followed by its rows, where each row is a sequence of
 * SqlValue entries. Columns must come first in read, size and write alike.
 */
package uniffi.prirotra_core

import java.nio.ByteBuffer

object FfiConverterTypeSqlResult: FfiConverterRustBuffer<SqlResult> {
  override fun read(buf: ByteBuffer): SqlResult {
      return SqlResult(
          FfiConverterSequenceString.read(buf),
          FfiConverterSequenceSequenceTypeSqlValue.read(buf),
      )
  }

  override fun allocationSize(value: SqlResult) = (
      FfiConverterSequenceString.allocationSize(value.columns) +
      FfiConverterSequenceSequenceTypeSqlValue.allocationSize(value.rows)
  )

  override fun write(value: SqlResult, buf: ByteBuffer) {
      FfiConverterSequenceString.write(value.columns, buf)
      FfiConverterSequenceSequenceTypeSqlValue.write(value.rows, buf)
  }
}
