/*
 * Frees the error buffer without decoding it and reports a generic InternalException instead.
 */
package uniffi.tenvault_ffi

/**
 * @suppress
 */
internal object UniffiNullRustCallStatusErrorHandler : UniffiRustCallStatusErrorHandler<InternalException> {
    override fun lift(error_buf: RustBuffer.ByValue): InternalException {
        RustBuffer.free(error_buf)
        return InternalException("Unexpected CALL_ERROR")
    }
}
