package net.prirotra.app.nativevaultmanager

import com.facebook.react.bridge.ReactApplicationContext
import net.prirotra.app.vaultstore.VaultStore

// SKELETON (issue 7 fills it).
abstract class NativeVaultManager(reactContext: ReactApplicationContext) : NativeVaultManagerSpec(reactContext) {
    val vaultStore: VaultStore = VaultStore.getInstance(reactContext)
}
