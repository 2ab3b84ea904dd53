/*
 * Defines string constants for upload and download event names and error codes, plus a plugin
 * version number.
 */
package cn.raltania.nativeuploadengine

object NativeUploadConstants {
  /**
   * Being const, it is inlined at every use site, so changing it means recompiling the code that
   * uses it.
   */
  const val PLUGIN_VERSION = 1

  /**
   * Event names start with native-upload- or native-download-; the download events match the
   * upload progress, state, complete, error and cancelled set, but have no task-created event.
   */
  const val EVENT_TASK_CREATED = "native-upload-task-created"
  const val EVENT_PROGRESS = "native-upload-progress"
  const val EVENT_STATE = "native-upload-state"
  const val EVENT_COMPLETE = "native-upload-complete"
  const val EVENT_ERROR = "native-upload-error"
  const val EVENT_CANCELLED = "native-upload-cancelled"
  const val EVENT_DOWNLOAD_PROGRESS = "native-download-progress"
  const val EVENT_DOWNLOAD_STATE = "native-download-state"
  const val EVENT_DOWNLOAD_COMPLETE = "native-download-complete"
  const val EVENT_DOWNLOAD_ERROR = "native-download-error"
  const val EVENT_DOWNLOAD_CANCELLED = "native-download-cancelled"

  /**
   * Error codes are upper-case snake-case strings, unlike the kebab-case event names.
   */
  const val ERROR_INVALID_OPTIONS = "INVALID_OPTIONS"
  const val ERROR_INVALID_TOS_OPTIONS = "INVALID_TOS_OPTIONS"
  const val ERROR_INVALID_OBJECT_KEY = "INVALID_OBJECT_KEY"
  const val ERROR_RETRY_REQUIRES_START_OPTIONS = "RETRY_REQUIRES_START_OPTIONS"
  const val ERROR_PICKER_START_FAILED = "PICKER_START_FAILED"
  const val ERROR_EMPTY_DOWNLOAD_TASKS = "EMPTY_DOWNLOAD_TASKS"
  const val ERROR_INVALID_TASK_ID = "INVALID_TASK_ID"
  const val ERROR_PREVIEW_UNAVAILABLE = "PREVIEW_UNAVAILABLE"
  const val ERROR_CONTEXT_UNAVAILABLE = "CONTEXT_UNAVAILABLE"
  const val ERROR_CREDENTIAL_EXPIRED = "CREDENTIAL_EXPIRED"
  const val ERROR_FILE_TOO_LARGE = "FILE_TOO_LARGE"
  const val ERROR_PICKER_ERROR = "PICKER_ERROR"
  const val ERROR_NATIVE_UPLOAD_ENGINE = "NATIVE_UPLOAD_ENGINE_ERROR"
}
