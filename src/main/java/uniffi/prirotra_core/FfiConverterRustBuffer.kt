/*
 * Routes lift and lower through liftFromRustBuffer and lowerIntoRustBuffer, so RustBuffer-backed
 * converters need only their own encoding methods.
 */
package uniffi.prirotra_core

public interface FfiConverterRustBuffer<KotlinType>: FfiConverter<KotlinType, RustBuffer.ByValue> {
    override fun lift(value: RustBuffer.ByValue): KotlinType {
        return liftFromRustBuffer(value)
    }
    override fun lower(value: KotlinType): RustBuffer.ByValue {
        return lowerIntoRustBuffer(value)
    }
}
