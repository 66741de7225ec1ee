package uniffi.prirotra_core

/**
 * Runs a clean-up task once the registered object becomes unreachable, or earlier through
 * Cleanable.clean(), and never more than once.
 *
 * @suppress
 */
interface UniffiCleaner {
    interface Cleanable {
        fun clean()
    }

    fun register(value: Any, cleanUpTask: Runnable): UniffiCleaner.Cleanable

    companion object {
        /**
         * java.lang.ref.Cleaner where the platform has it (JVM 9+, Android API 33+), otherwise
         * JNA's own cleaner.
         */
        internal fun create(): UniffiCleaner =
            try {
                java.lang.Class.forName("java.lang.ref.Cleaner")
                JavaLangRefCleaner()
            } catch (e: ClassNotFoundException) {
                UniffiJnaCleaner()
            }
    }
}
