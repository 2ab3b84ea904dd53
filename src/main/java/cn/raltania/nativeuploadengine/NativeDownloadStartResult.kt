/*
 * The outcome of starting downloads: either accepted task maps, or an error message with a code.
 */
package cn.raltania.nativeuploadengine

sealed class NativeDownloadStartResult {
    data class Accepted(val tasks: List<Map<String, Any?>>) : NativeDownloadStartResult()
    data class Error(
        val message: String,
        val code: String,
    ) : NativeDownloadStartResult()
}
