/*
 * Caches one TOSV2 client and keeps reusing it as long as region, endpoint, access key, secret key
 * and security token hash to the same fingerprint as when the client was built. Both public
 * getClient overloads hash their option fields and pass the result to the private overload. That
 * overload returns the cached client on a match; otherwise it closes the old client, builds a new
 * one and stores the new client and fingerprint. The public getClient methods and close are
 * synchronized on the instance, so the client and fingerprint pair is read and replaced together.
 * After close, the next getClient call builds a new client.
 */
package cn.raltania.nativeuploadengine

import android.util.Log
import com.volcengine.tos.TOSV2
import com.volcengine.tos.TOSV2ClientBuilder
import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

/**
 * 全局复用的 TOSV2 客户端管理器。
 *
 * 通过 region、endpoint、AK/SK 与 securityToken 的指纹判断客户端是否可继续复用。
 */
class NativeUploadTosClientManager {
    companion object {
        private const val TAG = "NativeUploadEngine"
    }

    /**
     * Changes only together with fingerprint; null means nothing is cached.
     */
    private var client: TOSV2? = null
    /**
     * Reset to empty in close, alongside the null client.
     */
    private var fingerprint: String = ""

    /**
     * 获取可复用的 TOSV2 客户端。
     *
     * 当 AK/SK、region、endpoint 或 securityToken 与当前缓存指纹不一致时，
     * 会重建 client，避免临时授权切换后仍命中旧凭证。
     */
    @Synchronized
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun getClient(options: NativeUploadStartOptions): TOSV2 {
        // A change in any single field gives a different hash; for example, a refreshed
        // securityToken alone forces a rebuild.
        val nextFingerprint = buildFingerprint(
            region = options.region,
            endpoint = options.endpoint,
            accessKey = options.accessKey,
            secretKey = options.secretKey,
            securityToken = options.securityToken,
        )
        return getClient(
            region = options.region,
            endpoint = options.endpoint,
            accessKey = options.accessKey,
            secretKey = options.secretKey,
            securityToken = options.securityToken,
            nextFingerprint = nextFingerprint,
        )
    }

    /**
     * 下载任务与上传任务共用同一套 client 指纹规则。
     */
    @Synchronized
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun getClient(options: NativeDownloadStartOptions): TOSV2 {
        val nextFingerprint = buildFingerprint(
            region = options.region,
            endpoint = options.endpoint,
            accessKey = options.accessKey,
            secretKey = options.secretKey,
            securityToken = options.securityToken,
        )
        return getClient(
            region = options.region,
            endpoint = options.endpoint,
            accessKey = options.accessKey,
            secretKey = options.secretKey,
            securityToken = options.securityToken,
            nextFingerprint = nextFingerprint,
        )
    }

    /**
     * 所有 client 创建路径统一走这里，确保复用和重建策略保持一致。
     */
    private fun getClient(
        region: String,
        endpoint: String,
        accessKey: String,
        secretKey: String,
        securityToken: String,
        nextFingerprint: String,
    ): TOSV2 {
        // Only called from the synchronized overloads, so it takes no lock of its own.
        val cachedClient = client
        if (cachedClient != null && fingerprint == nextFingerprint) {
            // Only the first 12 hex characters of the hash are logged, never the key fields
            // themselves.
            Log.d(TAG, "tos client reuse fingerprint=${nextFingerprint.take(12)}")
            return cachedClient
        }

        if (cachedClient != null) {
            Log.d(TAG, "tos client rebuild old=${fingerprint.take(12)}, next=${nextFingerprint.take(12)}")
            // Errors from closing the old client are ignored so that the replacement still goes
            // ahead.
            runCatching { cachedClient.close() }
        } else {
            Log.d(TAG, "tos client create fingerprint=${nextFingerprint.take(12)}")
        }

        val builder = TOSV2ClientBuilder()
        val nextClient = builder.build(
            region,
            endpoint,
            accessKey,
            secretKey,
            securityToken,
        )

        // The cache fields are assigned only after build returns.
        client = nextClient
        fingerprint = nextFingerprint
        return nextClient
    }

    /**
     * 释放当前缓存的 client 并清空指纹。
     */
    @Synchronized
    fun close() {
        // Errors from closing are ignored, and the fields are cleared either way.
        client?.let { runCatching { it.close() } }
        client = null
        fingerprint = ""
        Log.d(TAG, "tos client close")
    }

    /**
     * 使用 SHA-256 生成指纹，只用于比较客户端配置是否已经切换。
     */
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    private fun buildFingerprint(
        region: String,
        endpoint: String,
        accessKey: String,
        secretKey: String,
        securityToken: String,
    ): String {
        // The five fields are joined with "|" into one string before hashing.
        val source = listOf(region, endpoint, accessKey, secretKey, securityToken).joinToString("|")
        val digest = MessageDigest.getInstance("SHA-256")
        val bytes = digest.digest(source.toByteArray(Charsets.UTF_8))
        // Each byte becomes two lowercase hex digits, so a SHA-256 digest gives a 64-character
        // string.
        return bytes.joinToString("") { byte -> "%02x".format(byte) }
    }
}
