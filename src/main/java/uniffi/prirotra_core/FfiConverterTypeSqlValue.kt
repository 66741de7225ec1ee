package uniffi.prirotra_core

import java.nio.ByteBuffer

/**
 * Each variant is a 4-byte Int tag from 1 to 5, followed by its payload. Read and write must use
 * the same tag numbers.
 */
object FfiConverterTypeSqlValue : FfiConverterRustBuffer<SqlValue>{
    override fun read(buf: ByteBuffer): SqlValue {
        // An unknown tag means these bytes are out of step with the writer, so decoding stops
        // instead of guessing.
        return when(buf.getInt()) {
            1 -> SqlValue.Null
            2 -> SqlValue.Integer(
                FfiConverterLong.read(buf),
                )
            3 -> SqlValue.Real(
                FfiConverterDouble.read(buf),
                )
            4 -> SqlValue.Text(
                FfiConverterString.read(buf),
                )
            5 -> SqlValue.Blob(
                FfiConverterByteArray.read(buf),
                )
            else -> throw RuntimeException("invalid enum value, something is very wrong!!")
        }
    }

    /**
     * These sizes must match write. Null takes 4 bytes, Integer and Real each take 4 + 8 = 12, and
     * Text and Blob take 4 plus their own encoded length.
     */
    override fun allocationSize(value: SqlValue) = when(value) {
        is SqlValue.Null -> (
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            4UL
        )
        is SqlValue.Integer -> (
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            4UL
            + FfiConverterLong.allocationSize(value.v1)
        )
        is SqlValue.Real -> (
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            4UL
            + FfiConverterDouble.allocationSize(value.v1)
        )
        is SqlValue.Text -> (
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            4UL
            + FfiConverterString.allocationSize(value.v1)
        )
        is SqlValue.Blob -> (
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            4UL
            + FfiConverterByteArray.allocationSize(value.v1)
        )
    }

    override fun write(value: SqlValue, buf: ByteBuffer) {
        when(value) {
            is SqlValue.Null -> {
                // Null has no payload, so the tag alone marks it.
                buf.putInt(1)
                Unit
            }
            is SqlValue.Integer -> {
                buf.putInt(2)
                FfiConverterLong.write(value.v1, buf)
                Unit
            }
            is SqlValue.Real -> {
                buf.putInt(3)
                FfiConverterDouble.write(value.v1, buf)
                Unit
            }
            is SqlValue.Text -> {
                buf.putInt(4)
                FfiConverterString.write(value.v1, buf)
                Unit
            }
            is SqlValue.Blob -> {
                buf.putInt(5)
                FfiConverterByteArray.write(value.v1, buf)
                Unit
            }
        }
    }
}
