/*
 * Turns the error buffer of a failed native call into an error of type E.
 */
package uniffi.tenvault_ffi

/**
 * @suppress
 */
internal interface UniffiRustCallStatusErrorHandler<E> {
    fun lift(error_buf: RustBuffer.ByValue): E;
}
