/*
 * Holds the policy key and running-task cap that the concurrency policy returns.
 */
package cn.raltania.nativeuploadengine

data class NativeUploadConcurrencyDecision(val policyKey: String, val maxRunning: Int)
