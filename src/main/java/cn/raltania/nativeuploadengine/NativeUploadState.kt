/*
 * Lists the lifecycle states of an upload task, each paired with the string used for it in
 * serialized records.
 */
package cn.raltania.nativeuploadengine

enum class NativeUploadState(val value: String) {
    PENDING("pending"),
    PROCESSING("processing"),
    STAGING("staging"),
    WAITING("waiting"),
    COMPRESSING("compressing"),
    UPLOADING("uploading"),
    SUCCESS("success"),
    ERROR("error"),
    CANCELLED("cancelled");

    companion object {
        /**
         * Any unknown string maps to PENDING.
         */
        fun fromValue(value: String): NativeUploadState {
            return values().firstOrNull { it.value == value } ?: PENDING
        }
    }
}
