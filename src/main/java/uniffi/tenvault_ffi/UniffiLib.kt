/*
 * Binds the native tenvault_ffi library's exported functions through JNA, with each interface
 * method matched by name to one native symbol. The shared INSTANCE is created once, on first use,
 * and only after a separate binding has passed the version and checksum checks. Vault operations
 * pass RustBuffer values and report failure through a UniffiRustCallStatus that the caller
 * supplies. The rustbuffer functions manage those buffers. The rust_future functions form one
 * poll, cancel, free and complete group per result type.
 */
package uniffi.tenvault_ffi

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer

/**
 * @suppress
 */
    
internal interface UniffiLib : Library {
    companion object {
        /**
         * Kotlin's default lazy is synchronized, so concurrent first callers share one load. If
         * initialization throws, the exception reaches the caller and the next access tries again.
         */
        internal val INSTANCE: UniffiLib by lazy {
            // Verify the native library through a separate binding before loading the real one
            val lib = Native.load(findLibraryName("tenvault_ffi"), IntegrityCheckingUniffiLib::class.java)
            // Both checks run on the checking binding, so a library whose contract version or
            // checksums don't match is rejected before UniffiLib is bound. If either check throws,
            // the second load never runs.
            uniffiCheckContractApiVersion(lib)
            uniffiCheckApiChecksums(lib)
            // Loads the same library name again, now as UniffiLib. Only this binding is kept as
            // INSTANCE.
            Native.load(findLibraryName("tenvault_ffi"), UniffiLib::class.java)
        }
        
    }
    
    /**
     * Errors come back through uniffi_out_err rather than through the return value, so the status
     * has to be checked before the returned buffer is used.
     */
    fun uniffi_tenvault_ffi_fn_func_tv_change_password(`metaJson`: RustBuffer.ByValue,`oldPassword`: RustBuffer.ByValue,`newPassword`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    
    fun uniffi_tenvault_ffi_fn_func_tv_create_vault(`password`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    
    /**
     * Same shape as encrypt, except that the third buffer is encJson rather than itemJson.
     */
    fun uniffi_tenvault_ffi_fn_func_tv_decrypt(`metaJson`: RustBuffer.ByValue,`password`: RustBuffer.ByValue,`encJson`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    
    fun uniffi_tenvault_ffi_fn_func_tv_encrypt(`metaJson`: RustBuffer.ByValue,`password`: RustBuffer.ByValue,`itemJson`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    
    /**
     * Like the vault calls, each buffer-management function reports its errors through a call
     * status.
     */
    fun ffi_tenvault_ffi_rustbuffer_alloc(`size`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    
    fun ffi_tenvault_ffi_rustbuffer_from_bytes(`bytes`: ForeignBytes.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    
    fun ffi_tenvault_ffi_rustbuffer_free(`buf`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    
    /**
     * buf is passed by value, so native code cannot change the caller's struct, and the returned
     * buffer is the one to keep.
     */
    fun ffi_tenvault_ffi_rustbuffer_reserve(`buf`: RustBuffer.ByValue,`additional`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    
    /**
     * poll takes no call status. The callback receives a data Long and a pollResult byte, and
     * callbackData is handed over along with it.
     */
    fun ffi_tenvault_ffi_rust_future_poll_u8(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    
    fun ffi_tenvault_ffi_rust_future_cancel_u8(`handle`: Long,
    ): Unit
    
    fun ffi_tenvault_ffi_rust_future_free_u8(`handle`: Long,
    ): Unit
    
    /**
     * In each group, only complete takes a call status, so a failure of the future reaches Kotlin
     * here, together with the typed result.
     */
    fun ffi_tenvault_ffi_rust_future_complete_u8(`handle`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): Byte
    
    fun ffi_tenvault_ffi_rust_future_poll_i8(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    
    fun ffi_tenvault_ffi_rust_future_cancel_i8(`handle`: Long,
    ): Unit
    
    fun ffi_tenvault_ffi_rust_future_free_i8(`handle`: Long,
    ): Unit
    
    /**
     * u8 and i8 both arrive as Byte. An unsigned 200 reads as -56 (200 - 256) unless the caller
     * reinterprets it.
     */
    fun ffi_tenvault_ffi_rust_future_complete_i8(`handle`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): Byte
    
    fun ffi_tenvault_ffi_rust_future_poll_u16(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    
    fun ffi_tenvault_ffi_rust_future_cancel_u16(`handle`: Long,
    ): Unit
    
    fun ffi_tenvault_ffi_rust_future_free_u16(`handle`: Long,
    ): Unit
    
    fun ffi_tenvault_ffi_rust_future_complete_u16(`handle`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): Short
    
    fun ffi_tenvault_ffi_rust_future_poll_i16(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    
    fun ffi_tenvault_ffi_rust_future_cancel_i16(`handle`: Long,
    ): Unit
    
    fun ffi_tenvault_ffi_rust_future_free_i16(`handle`: Long,
    ): Unit
    
    fun ffi_tenvault_ffi_rust_future_complete_i16(`handle`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): Short
    
    fun ffi_tenvault_ffi_rust_future_poll_u32(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    
    fun ffi_tenvault_ffi_rust_future_cancel_u32(`handle`: Long,
    ): Unit
    
    fun ffi_tenvault_ffi_rust_future_free_u32(`handle`: Long,
    ): Unit
    
    /**
     * u32 shares Int with i32, so 3,000,000,000 reads as -1,294,967,296.
     */
    fun ffi_tenvault_ffi_rust_future_complete_u32(`handle`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): Int
    
    fun ffi_tenvault_ffi_rust_future_poll_i32(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    
    fun ffi_tenvault_ffi_rust_future_cancel_i32(`handle`: Long,
    ): Unit
    
    fun ffi_tenvault_ffi_rust_future_free_i32(`handle`: Long,
    ): Unit
    
    fun ffi_tenvault_ffi_rust_future_complete_i32(`handle`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): Int
    
    fun ffi_tenvault_ffi_rust_future_poll_u64(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    
    fun ffi_tenvault_ffi_rust_future_cancel_u64(`handle`: Long,
    ): Unit
    
    fun ffi_tenvault_ffi_rust_future_free_u64(`handle`: Long,
    ): Unit
    
    /**
     * u64 values above Long.MAX_VALUE come back negative.
     */
    fun ffi_tenvault_ffi_rust_future_complete_u64(`handle`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): Long
    
    fun ffi_tenvault_ffi_rust_future_poll_i64(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    
    fun ffi_tenvault_ffi_rust_future_cancel_i64(`handle`: Long,
    ): Unit
    
    fun ffi_tenvault_ffi_rust_future_free_i64(`handle`: Long,
    ): Unit
    
    fun ffi_tenvault_ffi_rust_future_complete_i64(`handle`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): Long
    
    fun ffi_tenvault_ffi_rust_future_poll_f32(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    
    fun ffi_tenvault_ffi_rust_future_cancel_f32(`handle`: Long,
    ): Unit
    
    fun ffi_tenvault_ffi_rust_future_free_f32(`handle`: Long,
    ): Unit
    
    fun ffi_tenvault_ffi_rust_future_complete_f32(`handle`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): Float
    
    fun ffi_tenvault_ffi_rust_future_poll_f64(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    
    fun ffi_tenvault_ffi_rust_future_cancel_f64(`handle`: Long,
    ): Unit
    
    fun ffi_tenvault_ffi_rust_future_free_f64(`handle`: Long,
    ): Unit
    
    fun ffi_tenvault_ffi_rust_future_complete_f64(`handle`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): Double
    
    fun ffi_tenvault_ffi_rust_future_poll_pointer(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    
    fun ffi_tenvault_ffi_rust_future_cancel_pointer(`handle`: Long,
    ): Unit
    
    fun ffi_tenvault_ffi_rust_future_free_pointer(`handle`: Long,
    ): Unit
    
    fun ffi_tenvault_ffi_rust_future_complete_pointer(`handle`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): Pointer
    
    fun ffi_tenvault_ffi_rust_future_poll_rust_buffer(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    
    fun ffi_tenvault_ffi_rust_future_cancel_rust_buffer(`handle`: Long,
    ): Unit
    
    fun ffi_tenvault_ffi_rust_future_free_rust_buffer(`handle`: Long,
    ): Unit
    
    fun ffi_tenvault_ffi_rust_future_complete_rust_buffer(`handle`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    
    fun ffi_tenvault_ffi_rust_future_poll_void(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    
    fun ffi_tenvault_ffi_rust_future_cancel_void(`handle`: Long,
    ): Unit
    
    fun ffi_tenvault_ffi_rust_future_free_void(`handle`: Long,
    ): Unit
    
    /**
     * For void, complete returns Unit, so the call status is the only outcome.
     */
    fun ffi_tenvault_ffi_rust_future_complete_void(`handle`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    
}
