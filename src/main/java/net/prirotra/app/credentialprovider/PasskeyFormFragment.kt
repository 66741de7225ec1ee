package net.prirotra.app.credentialprovider

import android.app.Fragment
import net.prirotra.app.vaultstore.ItemWithCredentialInfo
import net.prirotra.app.vaultstore.PasskeyWithItem
import net.prirotra.app.vaultstore.VaultStore
import net.prirotra.app.webapi.WebApiService

// SKELETON (issue 6 fills it).
class PasskeyFormFragment : Fragment() {
    internal val vaultStore: VaultStore get() = VaultStore.getInstance(activity)
    internal val webApiService: WebApiService by lazy { WebApiService(activity.applicationContext) }

    internal suspend fun createPasskeyFlow(itemName: String): Unit = TODO("issue 6")

    internal suspend fun mergePasskeyFlow(target: ItemWithCredentialInfo): Unit = TODO("issue 6")

    internal suspend fun replacePasskeyFlow(target: PasskeyWithItem): Unit = TODO("issue 6")
}
