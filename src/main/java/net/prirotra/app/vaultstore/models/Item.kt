package net.prirotra.app.vaultstore.models

import java.util.UUID

/** A vault item as autofill sees it: where it belongs and the values it fills. */
data class Item(
    val id: UUID,
    val manifestId: String,
    val name: String?,
    val urls: List<String>,
    val username: String?,
    val password: String?,
    val email: String?,
)
