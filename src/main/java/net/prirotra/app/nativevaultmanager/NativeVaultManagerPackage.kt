/*
 * Registers the vault bridge with React Native by giving it a single NativeVaultManager built on
 * the app context.
 */
package net.prirotra.app.nativevaultmanager

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

/** How React Native creates the bridge module. */
class NativeVaultManagerPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(NativeVaultManager(reactContext))
}
