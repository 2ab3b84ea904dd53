/*
 * Launches PictureSelector pickers for images, videos or both, with a shared Glide image engine
 * and Chinese UI style, and sends edit requests to ScopedUndoImageEditActivity. selectSingleImage
 * and selectMultiImage only fix arguments and delegate to selectImage. selectImageAndVideo
 * normalizes mediaType and clamps the counts before it builds the picker. selectVideo is the only
 * entry that returns through a request code instead of a listener. The two pickers built with the
 * edit interceptor get their output Uris from createEditOutputTarget, which on Android 10+ inserts
 * a pending MediaStore row before the editor starts.
 */
package cn.raltania.albumselector

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.widget.RelativeLayout

import cn.raltania.uni_plugin_album_selector.R

import com.luck.picture.lib.basic.PictureSelector
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.config.SelectMimeType
import com.luck.picture.lib.config.SelectModeConfig
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.interfaces.OnMediaEditInterceptListener
import com.luck.picture.lib.interfaces.OnResultCallbackListener
import com.luck.picture.lib.interfaces.OnSelectFilterListener
import com.luck.picture.lib.language.LanguageConfig
import com.luck.picture.lib.style.BottomNavBarStyle
import com.luck.picture.lib.style.PictureSelectorStyle
import com.luck.picture.lib.style.SelectMainStyle
import com.luck.picture.lib.style.TitleBarStyle

import java.io.File

/**
 * PictureSelector 封装工具
 * 提供常用的图片/视频选择及编辑入口
 */
object PictureSelectorHelper {
    
    private const val TAG = "PictureSelectorHelper2"
    /**
     * One engine instance kept for the whole object and reused by every selectImageAndVideo launch
     * whose media type is "all".
     */
    private val mixedMediaFolderLoaderEngine = MixedMediaFolderLoaderEngine()
    /**
     * actualUri is where the edited image is written; previewResultUri is a file Uri in
     * DCIM/Camera. Before Android 10 both hold the same file Uri.
     */
    private data class EditOutputTarget(
        val actualUri: Uri,
        val previewResultUri: Uri? = null
    )
    // 默认裁剪比例 (1:1)
    private val DEFAULT_CROP_RATIO = floatArrayOf(1f, 1f)
    
    // 默认压缩质量
    const val DEFAULT_COMPRESS_QUALITY = 80
    
    // 默认最大选择数量
    const val DEFAULT_MAX_SELECT_NUM = 9
    
    // 默认视频最大时长(秒)
    const val DEFAULT_VIDEO_MAX_DURATION = 60
    
    /**
     * 选择单张图片
     * @param activity 当前Activity
     * @param cropRatio 裁剪比例, 默认1:1等比例
     * @param onResult 选择结果回调
     */
    @JvmStatic
    fun selectSingleImage(
        activity: Activity,
        cropRatio: FloatArray = DEFAULT_CROP_RATIO,
        onResult: OnResultCallbackListener<LocalMedia>
    ) {
        // Delegates to selectImage with a fixed limit of one item.
        selectImage(
            activity = activity,
            maxSelectNum = 1,
            isCrop = true,
            isCompress = true,
            cropRatio = cropRatio,
            isCircleCrop = false,
            onResult = onResult
        )
    }
    
    /**
     * 选择多张图片(不裁剪)
     * @param activity 当前Activity
     * @param maxSelectNum 最大选择数量
     * @param onResult 选择结果回调
     */
    @JvmStatic
    fun selectMultiImage(
        activity: Activity,
        maxSelectNum: Int = DEFAULT_MAX_SELECT_NUM,
        onResult: OnResultCallbackListener<LocalMedia>
    ) {
        // Same delegation as selectSingleImage, but the caller chooses the limit and crop is off.
        selectImage(
            activity = activity,
            maxSelectNum = maxSelectNum,
            isCrop = false,
            isCompress = true,
            cropRatio = DEFAULT_CROP_RATIO,
            isCircleCrop = false,
            onResult = onResult
        )
    }
    
    /**
     * 通用图片选择方法
     * @param activity 当前Activity
     * @param maxSelectNum 最大选择数量
     * @param isCrop 是否开启裁剪
     * @param isCompress 是否开启压缩
     * @param cropRatio 裁剪比例
     * @param isCircleCrop 是否圆形裁剪
     * @param onResult 选择结果回调
     */
    @JvmStatic
    fun selectImage(
        activity: Activity,
        maxSelectNum: Int,
        isCrop: Boolean,
        isCompress: Boolean,
        cropRatio: FloatArray = DEFAULT_CROP_RATIO,
        isCircleCrop: Boolean = false,
        onResult: OnResultCallbackListener<LocalMedia>
    ) {
        // A maxSelectNum of 0 or below becomes 1, and the minimum is also 1, so confirming always
        // needs at least one image. The camera tile is hidden, and edits go through the shared
        // interceptor.
        PictureSelector.create(activity)
            .openGallery(SelectMimeType.ofImage())
            .setImageEngine(GlideEngine.createGlideEngine())
            .setMaxSelectNum(maxSelectNum.coerceAtLeast(1))
            .setMinSelectNum(1)
            .isPreviewImage(true)
            .isOriginalControl(false)
            .isDisplayCamera(false)
            .isPreviewZoomEffect(true)
            .setEditMediaInterceptListener(createEditMediaInterceptListener())
            // 样式：统一的选择器样式
            .setSelectorUIStyle(createSelectorStyle(activity))
            .forResult(onResult)
    }
    
    /**
     * 选择视频
     * @param activity 当前Activity
     * @param requestCode 请求码
     * @param maxSelectNum 最大选择数量 (默认1)
     * @param maxDuration 视频最大时长(秒)
     */
    @JvmStatic
    fun selectVideo(
        activity: Activity,
        requestCode: Int,
        maxSelectNum: Int = 1,
        maxDuration: Int = DEFAULT_VIDEO_MAX_DURATION
    ) {
        // The limit is clamped the same way as in selectImage. maxDuration is passed in seconds to
        // the library's video length filter, and the result reaches the activity under
        // requestCode.
        PictureSelector.create(activity)
            .openGallery(SelectMimeType.ofVideo())
            .setImageEngine(GlideEngine.createGlideEngine())
            .setMaxSelectNum(maxSelectNum.coerceAtLeast(1))
            .setMinSelectNum(1)
            .isPreviewVideo(true)
            .isDisplayCamera(false)
            .setFilterVideoMaxSecond(maxDuration)
            .forResult(requestCode)
    }

    /**
     * 统一选择入口
     *
     * - 当 mediaType 为 all 且 allowMixedSelection 为 true 时开启图片视频混选。
     * - maxVideoSelectNum 用来约束视频张数，必须始终满足
     *   `maxVideoSelectNum <= maxSelectNum`，避免出现视频上限高于总数的情况。
     */
    @JvmStatic
    fun selectImageAndVideo(
        activity: Activity,
        maxSelectNum: Int = DEFAULT_MAX_SELECT_NUM,
        maxVideoSelectNum: Int = maxSelectNum,
        allowMixedSelection: Boolean = false,
        mediaType: String = "all",
        onResult: OnResultCallbackListener<LocalMedia>
    ) {
        // Example: " Video " becomes "video", and a blank string becomes "all". Unknown values
        // such as "audio" are kept as they are.
        val normalizedMediaType = mediaType.trim().lowercase().ifEmpty { "all" }
        // Mixed mode needs both the flag and the "all" type, so allowMixedSelection is ignored for
        // "image", "video" and unknown types.
        val wantsMixedSelection = allowMixedSelection &&
            normalizedMediaType == "all"

        // 安全约束：视频张数不能超过总张数
        val safeMaxVideoSelectNum = when (normalizedMediaType) {
            "image" -> 1
            else -> maxVideoSelectNum
                .coerceAtLeast(1)
                .coerceAtMost(maxSelectNum.coerceAtLeast(1))
        }

        // The video cap traced from above: "image" always gives 1. Otherwise maxVideoSelectNum=12
        // with maxSelectNum=9 gives 9, maxVideoSelectNum=0 gives 1, and maxSelectNum=0 caps the
        // video count at 1.
        Log.d(
            TAG,
            "selectImageAndVideo: maxSelectNum=$maxSelectNum, maxVideoSelectNum=$safeMaxVideoSelectNum, allowMixedSelection=$allowMixedSelection, mediaType=$normalizedMediaType"
        )

        // Unknown types open all media like "all", but they skip the "all"-only setup in the apply
        // block below.
        val mimeType = when (normalizedMediaType) {
            "image" -> SelectMimeType.ofImage()
            "video" -> SelectMimeType.ofVideo()
            else -> SelectMimeType.ofAll()
        }

        // The max-select mask is disabled under the same condition that enables mixed selection.
        // GIF and BMP are listed while WebP is excluded.
        val pictureSelectionModel = PictureSelector.create(activity)
            .openGallery(mimeType)
            .setSelectionMode(SelectModeConfig.MULTIPLE)
            .setMaxSelectNum(maxSelectNum.coerceAtLeast(1))
            .setMaxVideoSelectNum(safeMaxVideoSelectNum)
            .isWithSelectVideoImage(wantsMixedSelection)
            .isMaxSelectEnabledMask(!(normalizedMediaType == "all" && allowMixedSelection))
            .isOriginalControl(false)
            .isGif(true)
            .isWebp(false)
            .isBmp(true)
            .isDisplayCamera(false)
            .setImageEngine(GlideEngine.createGlideEngine())
            .setLanguage(LanguageConfig.CHINESE)
            .setEditMediaInterceptListener(createEditMediaInterceptListener())
            .apply {
                if (normalizedMediaType == "all") {
                    // First-page preloading is turned off only for the "all" type.
                    isPreloadFirst(false)
                    // Folder and media loading for "all" goes through the shared engine field.
                    setExtendLoaderEngine(mixedMediaFolderLoaderEngine)
                }
                if (normalizedMediaType == "all" && allowMixedSelection) {
                    // Installed only in mixed mode, this filter returns false for every item, null
                    // included.
                    setSelectFilterListener(object : OnSelectFilterListener {
                        override fun onSelectFilter(media: LocalMedia?): Boolean = false
                    })
                    Log.d(TAG, "selectImageAndVideo: mixed selection filter enabled")
                }
            }
            // 样式：统一的选择器样式
            .setSelectorUIStyle(createSelectorStyle(activity))
        // The style is applied after the apply block, so the launch uses the shared look in every
        // mode.
        Log.d(TAG, "selectImageAndVideo: launch picker")
        pictureSelectionModel.forResult(onResult)
    }

    /**
     * 清空媒体选择器缓存，供外部手动触发重新扫描。
     */
    @JvmStatic
    fun clearSelectorCache(context: Context) {
        // The cache is cleared through MixedMediaFolderLoaderEngine's class-level clearCache, not
        // through the mixedMediaFolderLoaderEngine field.
        MixedMediaFolderLoaderEngine.clearCache()
    }
    
    /**
     * 解析并获取所有选择结果的路径列表
     * @param selectResult 选择结果列表
     */
    @JvmStatic
    fun parseSelectResult(selectResult: List<LocalMedia>): List<String> {
        // Input order is kept. Items whose availablePath is null are skipped, so the list can be
        // shorter than the input, and empty input gives an empty list.
        val paths = mutableListOf<String>()
        for (media in selectResult) {
            media.availablePath?.let { paths.add(it) }
        }
        return paths
    }

    /**
     * 自定义媒体编辑拦截器：
     * - 跳转到内置的 ScopedUndoImageEditActivity 编辑页。
     * - Android 10 及以上真实输出 Uri 使用媒体库，预览输出 Uri 为 DCIM/Camera 下的文件。
     */
    private fun createEditMediaInterceptListener(): OnMediaEditInterceptListener {
        return OnMediaEditInterceptListener { fragment, currentLocalMedia, requestCode ->
            val pathOrUri = currentLocalMedia.availablePath!!
            // A blank path only logs a warning and returns, so no editor starts for that item.
            if (pathOrUri.isBlank()) {
                Log.w(TAG, "onStartMediaEdit: 当前图片路径为空，无法进入编辑")
                return@OnMediaEditInterceptListener
            }

            val sourceUri = if (PictureMimeType.isContent(pathOrUri)) {
                Uri.parse(pathOrUri)
            } else {
                Uri.fromFile(File(pathOrUri))
            }
            // The output target is built before the launch, so on Android 10+ the MediaStore row
            // already exists when the editor opens.
            val editOutputTarget = createEditOutputTarget(fragment.requireContext())

            // The fragment receives the result under the requestCode that PictureSelector
            // supplied, so the library can match the edited image to the item.
            fragment.startActivityForResult(
                ScopedUndoImageEditActivity.createIntent(
                    fragment.requireContext(),
                    sourceUri,
                    editOutputTarget.actualUri,
                    editOutputTarget.previewResultUri
                ),
                requestCode
            )
        }
    }

    private fun createEditOutputTarget(context: Context): EditOutputTarget {
        val timeStamp = System.currentTimeMillis()
        // The name follows the pattern EDIT_<millis>.jpg. Two calls in the same millisecond
        // produce the same name.
        val editFileName = "EDIT_${timeStamp}.jpg"

        // Edited files go under the public DCIM/Camera directory.
        val dcimDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
        val cameraDir = File(dcimDir, "Camera")
        // DCIM/Camera is created on demand because both branches below build a file under it.
        if (!cameraDir.exists()) {
            cameraDir.mkdirs()
        }
        val editFile = File(cameraDir, editFileName)

        // Android 10+ writes through MediaStore; older versions write directly to the file.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val contentValues = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, editFileName)
                put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM + "/Camera")
                // IS_PENDING=1 inserts the row in the pending state.
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            }

            // A null insert result throws IllegalStateException inside the interceptor, before any
            // activity starts.
            val contentUri = context.contentResolver.insert(
                MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY),
                contentValues
            ) ?: throw IllegalStateException("无法创建相册编辑输出 Uri")

            // On this path the preview Uri names a file in DCIM/Camera with the same display name,
            // while the edit itself goes to contentUri.
            val cacheOutputUri = Uri.fromFile(editFile)
            return EditOutputTarget(contentUri, cacheOutputUri)
        }

        val outputUri = Uri.fromFile(editFile)
        // Before Android 10 the real output and the preview are the same file Uri.
        return EditOutputTarget(outputUri, outputUri)
    }

    /**
     * 创建统一的样式配置
     */
    private fun createSelectorStyle(activity: Activity): PictureSelectorStyle {
        // A new style object is built for each launch, so the styles of two pickers are never
        // shared.
        val selectorStyle = PictureSelectorStyle()

        val selectMainStyle = SelectMainStyle()
        
        val titleBarStyle = TitleBarStyle()
        val bottomNavBarStyle = BottomNavBarStyle()
        // 选中效果：数字样式
        selectMainStyle.setSelectNumberStyle(true)
        // 预览选中效果：同样使用数字样式
        selectMainStyle.setPreviewSelectNumberStyle(true)
        // 完成按钮文字
        selectMainStyle.setSelectText("完成")
        // The selected text color comes from the plugin's resources, which is why the activity is
        // needed here.
        selectMainStyle.setSelectTextColor(activity.getColor(R.color.selectedColor))
        // 选中按钮背景
        selectMainStyle.setSelectBackground(R.drawable.selecter_select_bg)
        // 列表中选择按钮的位置：右上角
        selectMainStyle.setAdapterSelectStyleGravity(intArrayOf(
            RelativeLayout.ALIGN_PARENT_TOP,
            RelativeLayout.ALIGN_PARENT_RIGHT
        ))
        // Every picker that uses this style shows this fixed title, including the image-only
        // entries.
        titleBarStyle.setTitleDefaultText("图片和视频")
        // This log is labeled selectImageAndVideo but runs for every caller of
        // createSelectorStyle.
        Log.d(TAG, "selectImageAndVideo: ${titleBarStyle.titleDefaultText} ${titleBarStyle.titleBackgroundColor}")
        // bottom nav
        bottomNavBarStyle.setBottomPreviewSelectTextColor(activity.getColor(R.color.selectedColor))

        // The bottom selected-count badge uses a separate drawable from the grid's select
        // background.
        bottomNavBarStyle.setBottomSelectNumResources(R.drawable.shape_select_bg)

        // 将上述样式装配到 selectorStyle
        selectorStyle.setTitleBarStyle(titleBarStyle)
        // All three sub-styles must be attached here, or the library falls back to its own
        // defaults for the missing parts.
        selectorStyle.setSelectMainStyle(selectMainStyle)
        selectorStyle.setBottomBarStyle(bottomNavBarStyle)

        return selectorStyle
    }
}
