package net.prirotra.app.credentialprovider

import net.prirotra.app.vaultstore.ItemWithCredentialInfo
import net.prirotra.app.vaultstore.PasskeyWithItem

/**
 * Dispatches a Save tap to one of the three sub-flows: replacing an existing
 * passkey, merging into an existing item, or creating a new passkey item.
 */
internal suspend fun PasskeyFormFragment.saveClickedFlow(
    replaceTarget: PasskeyWithItem?,
    mergeTarget: ItemWithCredentialInfo?,
    itemName: String,
) {
    // Order sets precedence: replace beats merge when both are given, and itemName is used only
    // when neither is.
    when {
        replaceTarget != null -> replacePasskeyFlow(replaceTarget)
        mergeTarget != null -> mergePasskeyFlow(mergeTarget)
        else -> createPasskeyFlow(itemName)
    }
}
