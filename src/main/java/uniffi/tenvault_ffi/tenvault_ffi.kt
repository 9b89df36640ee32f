/*
 * Kotlin bindings through JNA to a native library for four vault operations: create, encrypt,
 * decrypt and change password. Each public function turns its String arguments into native buffers
 * with lowerString and runs the call inside uniffiRustCall with a fresh status. It then turns the
 * returned buffer back into a String with liftString, which also frees it. The status is checked
 * after every call: an error is lifted into an exception, and a panic becomes InternalException
 * with the native message. The integrity functions compare the loaded library's contract version
 * and per-function checksums against values fixed here.
 */
package uniffi.tenvault_ffi

import com.sun.jna.Library
import com.sun.jna.Pointer
import com.sun.jna.Structure

/**
 * @suppress
 */
@Structure.FieldOrder("capacity", "len", "data")
open class RustBuffer : Structure() {
    /**
     * FieldOrder sets the field order, which must match the native struct layout for JNA to pass
     * it by value.
     */
    @JvmField var capacity: Long = 0
    @JvmField var len: Long = 0
    @JvmField var data: Pointer? = null

    class ByValue : RustBuffer(), Structure.ByValue

    companion object {
        internal fun alloc(size: Long): RustBuffer.ByValue = uniffiRustCall { status ->
            UniffiLib.INSTANCE.ffi_tenvault_ffi_rustbuffer_alloc(size, status)
        }.also {
            // Even a zero-size request must come back with a non-null pointer; lowerString's
            // non-null assertion relies on this.
            if (it.data == null) throw RuntimeException("RustBuffer.alloc() returned null data pointer (size=$size)")
        }

        internal fun free(buf: RustBuffer.ByValue) = uniffiRustCall { status ->
            UniffiLib.INSTANCE.ffi_tenvault_ffi_rustbuffer_free(buf, status)
        }
    }
}

/**
 * @suppress
 */
@Structure.FieldOrder("len", "data")
internal open class ForeignBytes : Structure() {
    @JvmField var len: Int = 0
    @JvmField var data: Pointer? = null

    class ByValue : ForeignBytes(), Structure.ByValue
}

class InternalException(message: String) : kotlin.Exception(message)

/**
 * Returns the name unchanged, so the library is looked up by the component name itself.
 */
internal fun findLibraryName(componentName: String): String = componentName

/**
 * Only the functions needed to check that the loaded library matches these bindings.
 * @suppress
 */
internal interface IntegrityCheckingUniffiLib : Library {
    fun ffi_tenvault_ffi_uniffi_contract_version(): Int
    fun uniffi_tenvault_ffi_checksum_func_tv_change_password(): Short
    fun uniffi_tenvault_ffi_checksum_func_tv_create_vault(): Short
    fun uniffi_tenvault_ffi_checksum_func_tv_decrypt(): Short
    fun uniffi_tenvault_ffi_checksum_func_tv_encrypt(): Short
}

internal fun uniffiCheckContractApiVersion(lib: IntegrityCheckingUniffiLib) {
    // The contract version fixed for these bindings must equal the one the loaded library reports;
    // otherwise the check throws.
    val bindings_contract_version = 29
    val scaffolding_contract_version = lib.ffi_tenvault_ffi_uniffi_contract_version()
    if (bindings_contract_version != scaffolding_contract_version) {
        throw RuntimeException("UniFFI contract version mismatch: try cleaning and rebuilding your project")
    }
}

internal fun uniffiCheckApiChecksums(lib: IntegrityCheckingUniffiLib) {
    // The native checksums are Short values, so the constants are narrowed with toShort; constants
    // above 32767 wrap to negative and still compare equal.
    if (lib.uniffi_tenvault_ffi_checksum_func_tv_change_password() != 55107.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tenvault_ffi_checksum_func_tv_create_vault() != 17251.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tenvault_ffi_checksum_func_tv_decrypt() != 8733.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tenvault_ffi_checksum_func_tv_encrypt() != 40962.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
}

/**
 * Runs one FFI call with a fresh status and throws if the status reports a failure.
 */
private inline fun <U> uniffiRustCall(callback: (UniffiRustCallStatus) -> U): U {
    val status = UniffiRustCallStatus()
    // The callback's result is computed before the status is examined, so it reaches the caller
    // only after a successful check.
    val ret = callback(status)
    uniffiCheckCallStatus(status)
    return ret
}

private fun uniffiCheckCallStatus(status: UniffiRustCallStatus) {
    when {
        status.isSuccess() -> return
        // The error buffer of a failed call is handed to
        // UniffiNullRustCallStatusErrorHandler.lift, and its result is thrown.
        status.isError() -> throw UniffiNullRustCallStatusErrorHandler.lift(status.error_buf)
        status.isPanic() -> {
            val message = liftString(status.error_buf)
            // An empty panic message is replaced with a fixed text.
            throw InternalException(message.ifEmpty { "Rust panic" })
        }
        else -> throw InternalException("Unknown rust call status: ${status.code}")
    }
}

/** Copies the UTF-8 bytes of value into a new buffer, which the callee then owns. */
private fun lowerString(value: String): RustBuffer.ByValue {
    val bytes = value.toByteArray(Charsets.UTF_8)
    val buf = RustBuffer.alloc(bytes.size.toLong())
    // An empty string allocates a zero-length buffer and writes nothing.
    if (bytes.isNotEmpty()) buf.data!!.write(0, bytes, 0, bytes.size)
    return buf
}

/** Reads buf as UTF-8 and frees it. */
private fun liftString(buf: RustBuffer.ByValue): String {
    try {
        // A null data pointer reads as empty text; the buffer is freed in finally even when
        // reading or decoding throws.
        val bytes = buf.data?.getByteArray(0, buf.len.toInt()) ?: ByteArray(0)
        return String(bytes, Charsets.UTF_8)
    } finally {
        RustBuffer.free(buf)
    }
}

fun tvCreateVault(`password`: String): String =
    liftString(uniffiRustCall { status ->
        UniffiLib.INSTANCE.uniffi_tenvault_ffi_fn_func_tv_create_vault(lowerString(`password`), status)
    })

/**
 * Arguments are lowered left to right before the native call starts.
 */
fun tvEncrypt(`metaJson`: String, `password`: String, `itemJson`: String): String =
    liftString(uniffiRustCall { status ->
        UniffiLib.INSTANCE.uniffi_tenvault_ffi_fn_func_tv_encrypt(
            lowerString(`metaJson`), lowerString(`password`), lowerString(`itemJson`), status)
    })

fun tvDecrypt(`metaJson`: String, `password`: String, `encJson`: String): String =
    liftString(uniffiRustCall { status ->
        UniffiLib.INSTANCE.uniffi_tenvault_ffi_fn_func_tv_decrypt(
            lowerString(`metaJson`), lowerString(`password`), lowerString(`encJson`), status)
    })

fun tvChangePassword(`metaJson`: String, `oldPassword`: String, `newPassword`: String): String =
    liftString(uniffiRustCall { status ->
        UniffiLib.INSTANCE.uniffi_tenvault_ffi_fn_func_tv_change_password(
            lowerString(`metaJson`), lowerString(`oldPassword`), lowerString(`newPassword`), status)
    })
