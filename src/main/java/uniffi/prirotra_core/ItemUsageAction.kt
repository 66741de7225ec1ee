package uniffi.prirotra_core

/// How the user acted on an item.
enum class ItemUsageAction {
    AUTOFILL,
    COPY,
    PASSKEY;
    /**
     * The empty companion lets other files attach extension members to the type.
     */
    companion object
}
