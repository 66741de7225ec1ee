package net.prirotra.app.autofill.utils

import android.content.Intent
import android.view.autofill.AutofillId
import net.prirotra.app.autofill.models.FieldType

/** The autofill ids and their field types, carried as two parallel extras. */
object AutofillFieldExtras {
    /** The pairs, or null when either extra is missing or their lengths differ. */
    @Suppress("DEPRECATION")
    fun read(intent: Intent, idsExtra: String, typesExtra: String): List<Pair<AutofillId, FieldType>>? {
        val ids = intent.getParcelableArrayListExtra<AutofillId>(idsExtra) ?: return null
        val types = intent.getStringArrayExtra(typesExtra) ?: return null
        if (ids.size != types.size) return null
        return ids.zip(types.map { FieldType.valueOf(it) })
    }
}
