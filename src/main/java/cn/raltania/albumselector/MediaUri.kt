package cn.raltania.albumselector

import android.net.Uri

/**
 * 媒体返回结果的 Uri 包装类型。
 *
 * 把同一个媒体的 uri/path/name/size/mimeType 收拢到一个对象里,
 * 让所有关联信息一一对应。
 */
data class MediaUri(
    /** 对外返回的可用 Uri。 */
    val uri: Uri,
    /** 文件真实路径, 拿不到时为 null。 */
    val path: String? = null,
    /** 显示名称, 便于调用方日志排查。 */
    val name: String? = null,
    /** 文件字节数, 未读取到时为 null。 */
    val size: Long? = null,
    /** MIME 类型, 例如 image/jpeg。 */
    val mimeType: String? = null
)
