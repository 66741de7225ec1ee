package uniffi.prirotra_core

/**
 * commandBytes() reads the current command without advancing. resume() continues after the caller
 * executes that command.
 */
public interface VaultSyncSessionInterface {
    
    /**
     * Return the current command bytes, if any, without advancing yet.
     */
    open fun commandBytes(): kotlin.ByteArray?
    
    /**
     * Return the next command to execute, if any.
     */
    open fun nextCommand(): kotlin.String
    
    /**
     * Resume after the mobile caller executes the current command.
     */
    open fun resume(`responseJson`: kotlin.String, `bytes`: kotlin.ByteArray?) 
    
    companion object
}
