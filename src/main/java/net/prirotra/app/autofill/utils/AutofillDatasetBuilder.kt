package net.prirotra.app.autofill.utils

import android.content.Context
import android.content.Intent
import android.view.autofill.AutofillId
import net.prirotra.app.autofill.models.FieldType
import net.prirotra.app.vaultstore.VaultStore
import net.prirotra.app.vaultstore.models.Item

// SKELETON (issue 3 fills it).
object AutofillDatasetBuilder {
    fun createPickedItemResult(
        context: Context,
        store: VaultStore,
        item: Item,
        fieldPairs: List<Pair<AutofillId, FieldType>>,
        copyTotp: Boolean,
    ): Intent = TODO("issue 3")
}
