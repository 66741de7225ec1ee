package net.prirotra.app.autofill.models

/** The kinds of field that an item fills. */
enum class FieldType {
    USERNAME,
    PASSWORD,
    EMAIL,
    TOTP,
}
