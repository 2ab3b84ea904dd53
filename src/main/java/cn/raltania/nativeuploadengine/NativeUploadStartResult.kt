/*
 * Outcome of starting uploads: either the accepted task ids with a queue map, or an error message
 * with a code.
 */
package cn.raltania.nativeuploadengine

sealed class NativeUploadStartResult {
  data class Accepted(
    val taskIds: List<String>,
    val queue: Map<String, Any?>
  ) : NativeUploadStartResult()

  data class Error(
    val message: String,
    val code: String
  ) : NativeUploadStartResult()
}
