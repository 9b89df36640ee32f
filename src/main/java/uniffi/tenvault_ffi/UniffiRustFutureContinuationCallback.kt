package uniffi.tenvault_ffi

/**
 * Callback used by RustFuture
 */
internal fun interface UniffiRustFutureContinuationCallback : com.sun.jna.Callback {
    /**
     * The data argument carries back the callbackData value that was given to poll.
     */
    fun callback(`data`: Long, `pollResult`: Byte): Unit;
}
