/*
 * A plain exception that holds only a message, with no added fields.
 */
package uniffi.prirotra_core

class InternalException(message: String) : kotlin.Exception(message)
