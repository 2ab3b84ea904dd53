/*
 * Runs a camera screen on top of a base camera fragment, sends each single photo through an image
 * editor and turns the edited output into a media result. A tap stores the current device
 * orientation and takes a photo. showSinglePicture then reserves an output URI, rewrites the photo
 * upright into a cache copy on the IO dispatcher when EXIF or the held angle calls for it, and
 * launches the editor. The editor result callback takes the pending capture file, output URI and
 * temp file stored earlier, clears them, and either commits a LocalMedia built from the edited URI
 * or cleans up and resets the preview. A long press records video. The full screen flag and a
 * black navigation bar are applied on resume and undone on pause, and reflection shortens the
 * capture button's long-press animation.
 */
package cn.raltania.albumselector

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.hardware.camera2.CameraMetadata
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.view.LayoutInflater
import android.view.OrientationEventListener
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView

import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.view.PreviewView
import androidx.exifinterface.media.ExifInterface
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView

import cn.raltania.uni_plugin_album_selector.databinding.FragmentCameraZjhBinding

import com.priromex.common.entity.LocalMedia
import com.priromex.multimedia.camera.entity.BitmapData
import com.priromex.multimedia.camera.listener.ClickOrLongListener
import com.priromex.multimedia.camera.ui.camera.BaseCameraFragment
import com.priromex.multimedia.camera.ui.camera.manager.CameraPictureViewManager
import com.priromex.multimedia.camera.ui.camera.manager.CameraVideoViewManager
import com.priromex.multimedia.camera.ui.camera.state.CameraStateManager
import com.priromex.multimedia.camera.widget.FocusView
import com.priromex.multimedia.camera.widget.PhotoVideoLayout
import com.priromex.multimedia.widget.ImageViewTouch
import com.priromex.multimedia.widget.childclickable.IChildClickableLayout

import java.io.File
import java.lang.reflect.Field

import kotlin.math.abs

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DirectStopCameraFragment : BaseCameraFragment<CameraStateManager, CameraPictureViewManager, CameraVideoViewManager>() {
    /**
     * Holds the URI handed to the editor and the cache file behind it when a normalized copy was
     * written. tempFile is null when the URI points at the original capture, so only a written
     * copy is deleted after editing.
     */
    internal data class PreparedEditInput(
        val uri: Uri,
        val tempFile: File?
    )

    companion object {
        private const val TAG = "DirectStopCamera"
        private const val FIELD_MIN_DURATION_ANIMATION = "mMinDurationAnimation"
        private const val FIELD_MIN_DURATION_ANIMATION_CURRENT = "mMinDurationAnimationCurrent"
        private const val FIELD_LENS_FACING = "lensFacing"
        private const val TARGET_LONG_PRESS_ANIMATION_MS = 600
        private const val PORTRAIT_TOLERANCE_DEGREES = 20

        /**
         * Reflected Field handles live in the companion, so every instance of this fragment shares
         * them. Each is filled on its first successful lookup and reused after that.
         */
        private var cachedMinDurationField: Field? = null
        private var cachedCurrentDurationField: Field? = null
        private var cachedLensFacingField: Field? = null
    }

    /**
     * The overrides below return these instances, so the base class always works with the same
     * three managers.
     */
    private val cameraPictureViewManager = CameraPictureViewManager(this)
    private val cameraVideoViewManager = AlbumSelectorCameraVideoViewManager(this)
    private val cameraStateManager = CameraStateManager(this)

    private lateinit var binding: FragmentCameraZjhBinding
    /**
     * Reset in setContentView, because a new binding brings a new capture button whose private
     * fields must be written again.
     */
    private var isLongPressDelayTuned = false
    /**
     * Both values stay null until the first applyCameraWindowDarkBackground call. They then hold
     * the window's own settings from before this screen changed them.
     */
    private var originalNavigationBarColor: Int? = null
    private var originalNavigationBarContrastEnforced: Boolean? = null
    /**
     * Set in showSinglePicture and read once by imageEditLauncher. When it is null in the
     * callback, the main activity is finished instead of a result being committed.
     */
    private var pendingCaptureFile: File? = null
    private var pendingEditOutputUri: Uri? = null
    private var pendingEditInputTempFile: File? = null
    /**
     * Copied from latestDeviceOrientationDegrees at the shutter tap, so the rotation uses the
     * angle at the moment of the press and not the angle when the photo arrives.
     */
    private var pendingPhotoCaptureOrientationDegrees: Int? = null
    /**
     * The last sensor reading in degrees, from 0 to 359. It stays null until the first reading and
     * keeps its last value when the sensor reports unknown or the listener is disabled.
     */
    internal var latestDeviceOrientationDegrees: Int? = null
    /**
     * Lazy because requireContext needs an attached fragment. The first access is in onResume.
     */
    private val orientationListener by lazy {
        object : OrientationEventListener(requireContext()) {
            override fun onOrientationChanged(orientation: Int) {
                if (orientation == ORIENTATION_UNKNOWN) {
                    return
                }
                latestDeviceOrientationDegrees = orientation
            }
        }
    }
    /**
     * Registered as a field initializer, because the activity result API requires registration
     * before the fragment is started.
     */
    private val imageEditLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val pendingCaptureFile = pendingCaptureFile
        val pendingEditOutputUri = pendingEditOutputUri
        val pendingEditInputTempFile = pendingEditInputTempFile
        this.pendingCaptureFile = null
        this.pendingEditOutputUri = null
        this.pendingEditInputTempFile = null

        // With no capture pending there is nothing to commit. The input copy is dropped and the
        // hosting activity is finished.
        if (pendingCaptureFile == null) {
            pendingEditInputTempFile?.delete()
            getMainActivity()?.finish()
            return@registerForActivityResult
        }

        // A non-OK result or a missing "output" extra counts as a cancel. The input copy and the
        // reserved output entry are deleted, and the single-picture preview is reset so the user
        // can shoot again.
        val resultUri = result.data?.let(::extractImageEditOutputUri)
        if (result.resultCode != Activity.RESULT_OK || resultUri == null) {
            pendingEditInputTempFile?.delete()
            deletePendingEditOutput(pendingEditOutputUri)
            cancelOnResetBySinglePicture()
            return@registerForActivityResult
        }

        // Building the media may query the content resolver, so it runs on IO. lifecycleScope
        // resumes on the main thread, where the temp input is deleted and the result is committed.
        lifecycleScope.launch {
            val localMedia = withContext(Dispatchers.IO) {
                buildResultLocalMedia(pendingCaptureFile, resultUri)
            }
            pendingEditInputTempFile?.delete()
            commitPictureSuccess(arrayListOf(localMedia))
        }
    }

    override fun getCameraPictureViewManager(): CameraPictureViewManager {
        return cameraPictureViewManager
    }

    override fun getCameraVideoViewManager(): CameraVideoViewManager {
        return cameraVideoViewManager
    }

    override fun getCameraStateManager(): CameraStateManager {
        return cameraStateManager
    }

    override fun setContentView(inflater: LayoutInflater, container: ViewGroup?): View {
        binding = FragmentCameraZjhBinding.inflate(inflater)
        isLongPressDelayTuned = false
        return binding.root
    }

    override fun initView(view: View, savedInstanceState: Bundle?) {
        hideStatusBar()
        applyCameraWindowDarkBackground()
    }

    override fun getChildClickableLayout(): IChildClickableLayout {
        return binding.rlMain
    }

    override fun getTopView(): View {
        return binding.imgClose
    }

    override fun getPreviewView(): PreviewView {
        return binding.previewView
    }

    override fun getFocusView(): FocusView {
        return binding.focusView
    }

    override fun getRecyclerViewPhoto(): RecyclerView {
        return binding.rlPhoto
    }

    override fun getMultiplePhotoView(): Array<View> {
        return arrayOf(binding.vLine1, binding.vLine2)
    }

    override fun getPhotoVideoLayout(): PhotoVideoLayout {
        return binding.pvLayout
    }

    override fun getSinglePhotoView(): ImageViewTouch {
        return binding.imgPhoto
    }

    override fun getCloseView(): View {
        return binding.imgClose
    }

    override fun getFlashView(): ImageView {
        return binding.imgFlash
    }

    override fun getSwitchView(): ImageView {
        return binding.imgSwitch
    }

    override fun initListener() {
        super.initListener()
        tuneLongPressDelay()
        // Set after super.initListener, so these handlers are the ones the capture button calls.
        getPhotoVideoLayout().setPhotoVideoListener(object : ClickOrLongListener {
            override fun actionDown() {
                getMainActivity()?.showHideTableLayout(false)
            }

            override fun onClick() {
                // Stores the angle before takePhoto, so showSinglePicture can use it when the
                // bitmap comes back.
                pendingPhotoCaptureOrientationDegrees = latestDeviceOrientationDegrees
                getCameraPictureViewManager().takePhoto()
            }

            override fun onLongClick() {
                if (!isDetached) {
                    getCameraVideoViewManager().recordVideo()
                    // The state moves to videoMultipleIn while recording, and the menus are hidden
                    // until the recording ends.
                    getCameraStateManager().setState(getCameraStateManager().videoMultipleIn)
                    setMenuVisibility(View.INVISIBLE)
                }
            }

            override fun onLongClickEnd(time: Long) {
                if (!isDetached) {
                    // The end callback and the finish callback both take the same stop path.
                    stopVideoRecordingAndOpenNext()
                }
            }

            override fun onLongClickFinish() {
                if (!isDetached) {
                    stopVideoRecordingAndOpenNext()
                }
            }

            override fun onLongClickError() {
            }

            override fun onBanClickTips() {
            }

            override fun onClickStopTips() {
            }
        })
    }

    override fun onResume() {
        super.onResume()
        orientationListener.enable()
        // onPause shows the status bar and restores the bar style, so both are applied again here.
        hideStatusBar()
        applyCameraWindowDarkBackground()
        tuneLongPressDelay()
        // Any error while reaching the tip view is swallowed, so the rest of resume is unaffected.
        runCatching {
            getPhotoVideoLayout().photoVideoLayoutViewHolder.tvTip.visibility = View.GONE
        }
    }

    override fun onPause() {
        super.onPause()
        // Once the listener is disabled, latestDeviceOrientationDegrees keeps the last angle seen
        // before the pause.
        orientationListener.disable()
        restoreWindowSystemBarStyle()
        showStatusBar()
    }

    override fun showSinglePicture(
        bitmapData: BitmapData,
        file: File,
        path: String
    ) {
        // Cleared again if no output URI can be reserved, so the launcher never sees a capture
        // without an output target.
        pendingCaptureFile = file
        val outputUri = createImageEditOutputUri()
        if (outputUri == null) {
            pendingCaptureFile = null
            cancelOnResetBySinglePicture()
            return
        }
        pendingEditOutputUri = outputUri
        // The stored angle is consumed here. A photo that arrives without a new tap gets null, and
        // so no sensor-based rotation.
        val captureOrientationDegrees = pendingPhotoCaptureOrientationDegrees
        pendingPhotoCaptureOrientationDegrees = null
        // Decoding and rewriting the image run on IO. The intent is built and launched back on the
        // main thread.
        lifecycleScope.launch {
            val preparedInput = withContext(Dispatchers.IO) {
                prepareImageForEditing(file, captureOrientationDegrees)
            }
            // Stored only once preparation is done. The result callback deletes it whether the
            // edit succeeds or is cancelled.
            pendingEditInputTempFile = preparedInput.tempFile
            val intent = ScopedUndoImageEditActivity.createIntent(
                requireContext(),
                preparedInput.uri,
                outputUri
            )
            imageEditLauncher.launch(intent)
        }
    }

    // Shortens the long-press animation of the capture button via reflection on its private fields.
    private fun tuneLongPressDelay() {
        // Skips the work after a successful write, until setContentView resets the flag.
        if (isLongPressDelayTuned) {
            return
        }
        runCatching {
            val btnClickOrLong = getPhotoVideoLayout().photoVideoLayoutViewHolder.btnClickOrLong
            val clazz = btnClickOrLong.javaClass

            // getDeclaredField searches only the button's runtime class. If the field is not
            // found, runCatching swallows the error and the flag stays false, so onResume tries
            // again.
            val minDurationField = cachedMinDurationField
                ?: clazz.getDeclaredField(FIELD_MIN_DURATION_ANIMATION).also {
                    it.isAccessible = true
                    cachedMinDurationField = it
                }
            val currentDurationField = cachedCurrentDurationField
                ?: clazz.getDeclaredField(FIELD_MIN_DURATION_ANIMATION_CURRENT).also {
                    it.isAccessible = true
                    cachedCurrentDurationField = it
                }

            minDurationField.isAccessible = true
            currentDurationField.isAccessible = true
            // Both the minimum and the current animation duration are set to 600 ms. The flag is
            // set only after both writes succeed.
            minDurationField.setInt(btnClickOrLong, TARGET_LONG_PRESS_ANIMATION_MS)
            currentDurationField.setInt(btnClickOrLong, TARGET_LONG_PRESS_ANIMATION_MS)
            isLongPressDelayTuned = true
        }
    }

    private fun isUsingFrontCamera(): Boolean {
        return runCatching {
            val cameraManageClass = cameraManage.javaClass
            val lensFacingField = cachedLensFacingField ?: cameraManageClass
                .getDeclaredField(FIELD_LENS_FACING)
                .also {
                    it.isAccessible = true
                    cachedLensFacingField = it
                }
            lensFacingField.isAccessible = true
            lensFacingField.getInt(cameraManage) == CameraMetadata.LENS_FACING_FRONT
        }.getOrElse { throwable ->
            Log.w(TAG, "isUsingFrontCamera: 读取真实镜头朝向失败，默认按后置处理", throwable)
            false
        }
    }

    private fun stopVideoRecordingAndOpenNext() {
        // The state returns to videoMultiple before the recording is stopped.
        getCameraStateManager().setState(getCameraStateManager().videoMultiple)
        getCameraManage().stopVideo()
    }

    /**
     * Returns the original file's URI when the photo is already upright. Otherwise it writes an
     * upright copy into the cache directory and returns that copy together with the file, so the
     * caller can delete it later.
     */
    internal fun prepareImageForEditing(
        sourceFile: File,
        captureOrientationDegrees: Int?
    ): PreparedEditInput {
        // The raw EXIF value picks flips and rotations, while rotationDegrees also covers the
        // sensor-based case when EXIF has no rotation.
        val exifOrientation = readExifOrientationValue(sourceFile)
        val rotationDegrees = resolveImageRotationDegrees(sourceFile, captureOrientationDegrees)
        // Fast path: when the EXIF value is NORMAL or UNDEFINED and no rotation is needed, the
        // capture is used as is and there is no temp file.
        if (!needsExifNormalization(exifOrientation) && rotationDegrees == 0) {
            return PreparedEditInput(Uri.fromFile(sourceFile), null)
        }
        return runCatching {
            val normalizedDir = File(requireContext().cacheDir, "album_selector_edit_input")
            if (!normalizedDir.exists()) {
                normalizedDir.mkdirs()
            }
            // The current time in milliseconds keeps each capture's normalized copy under its own
            // name.
            val normalizedFile = File(
                normalizedDir,
                "normalized_${System.currentTimeMillis()}.jpg"
            )
            normalizeImageOrientation(
                sourceFile = sourceFile,
                targetFile = normalizedFile,
                exifOrientation = exifOrientation,
                rotationDegrees = rotationDegrees
            )
            PreparedEditInput(Uri.fromFile(normalizedFile), normalizedFile)
        }.getOrElse { throwable ->
            Log.w(TAG, "prepareImageForEditing: 方向归一化失败，回退原图 uri", throwable)
            PreparedEditInput(Uri.fromFile(sourceFile), null)
        }
    }

    /**
     * Example: a 3000x4000 portrait bitmap with no EXIF rotation, shot at a device angle of 90, is
     * not within 20 degrees of 0 or 180, and 90 lies in 0 until 180, so it gets 270. At an angle
     * of 270 it gets 90, and at 10 it gets 0.
     */
    private fun resolveImageRotationDegrees(sourceFile: File, captureOrientationDegrees: Int?): Int {
        val exifRotation = runCatching {
            val exif = ExifInterface(sourceFile.absolutePath)
            when (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90
                ExifInterface.ORIENTATION_ROTATE_180 -> 180
                ExifInterface.ORIENTATION_ROTATE_270 -> 270
                else -> 0
            }
        }.getOrElse { throwable ->
            Log.w(TAG, "resolveImageRotationDegrees: 读取 EXIF 方向失败，file=${sourceFile.path}", throwable)
            0
        }
        if (exifRotation != 0) {
            return exifRotation
        }
        // Without EXIF rotation, a portrait bitmap taken while the device was held sideways is rotated
        // according to the device orientation recorded at capture time.
        val boundsOptions = BitmapFactory.Options().apply {
            inJustDecodeBounds = true
        }
        BitmapFactory.decodeFile(sourceFile.absolutePath, boundsOptions)
        // A failed bounds decode leaves outWidth at zero or below, which counts as not portrait
        // and yields 0.
        val isPortraitBitmap = boundsOptions.outWidth > 0 && boundsOptions.outHeight > boundsOptions.outWidth
        if (!isPortraitBitmap || captureOrientationDegrees == null) {
            return 0
        }
        if (isPortraitHolding(captureOrientationDegrees)) {
            return 0
        }
        return if (captureOrientationDegrees in 0 until 180) {
            270
        } else {
            90
        }
    }

    private fun isPortraitHolding(orientationDegrees: Int): Boolean {
        // Folds any integer into 0 to 359. For example, -30 gives ((-30 % 360) + 360) % 360 = 330.
        val normalized = ((orientationDegrees % 360) + 360) % 360
        return distanceToTargetDegrees(normalized, 0) <= PORTRAIT_TOLERANCE_DEGREES ||
            distanceToTargetDegrees(normalized, 180) <= PORTRAIT_TOLERANCE_DEGREES
    }

    private fun distanceToTargetDegrees(orientationDegrees: Int, targetDegrees: Int): Int {
        // Takes the shorter way around the circle. For 350 against 0 the raw distance is 350, and
        // min(350, 10) = 10 is within the 20 degree tolerance, so the device counts as held
        // portrait.
        val rawDistance = abs(orientationDegrees - targetDegrees) % 360
        return minOf(rawDistance, 360 - rawDistance)
    }

    private fun readImageRotationDegrees(sourceFile: File): Int {
        return runCatching {
            val exif = ExifInterface(sourceFile.absolutePath)
            when (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90
                ExifInterface.ORIENTATION_ROTATE_180 -> 180
                ExifInterface.ORIENTATION_ROTATE_270 -> 270
                ExifInterface.ORIENTATION_FLIP_HORIZONTAL,
                ExifInterface.ORIENTATION_FLIP_VERTICAL,
                ExifInterface.ORIENTATION_TRANSPOSE,
                ExifInterface.ORIENTATION_TRANSVERSE,
                ExifInterface.ORIENTATION_NORMAL -> 0
                else -> 0
            }
        }.getOrElse { throwable ->
            Log.w(TAG, "readImageRotationDegrees: 读取 EXIF 方向失败，file=${sourceFile.path}", throwable)
            0
        }
    }

    private fun normalizeImageOrientation(
        sourceFile: File,
        targetFile: File,
        exifOrientation: Int,
        rotationDegrees: Int
    ) {
        // The whole image is decoded at full size. A null decode throws, so prepareImageForEditing
        // falls back to the original file.
        val source = BitmapFactory.decodeFile(sourceFile.absolutePath)
            ?: throw IllegalStateException("decode source bitmap failed: ${sourceFile.path}")

        // The source is recycled in finally whether createBitmap succeeds or throws.
        val transformed = try {
            val matrix = buildNormalizationMatrix(exifOrientation, rotationDegrees)
            Bitmap.createBitmap(
                source,
                0,
                0,
                source.width,
                source.height,
                matrix,
                true
            )
        } finally {
            source.recycle()
        }

        try {
            // The copy is written as a JPEG at quality 100, and a false return from compress is
            // turned into an exception.
            targetFile.outputStream().use { outputStream ->
                val compressed = transformed.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
                if (!compressed) {
                    throw IllegalStateException("compress rotated bitmap failed")
                }
            }

            // The pixels now carry the orientation, so the tag is set to NORMAL and readers of the
            // copy do not rotate it a second time.
            val exif = ExifInterface(targetFile.absolutePath)
            exif.setAttribute(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL.toString()
            )
            exif.saveAttributes()
        } finally {
            // The transformed bitmap is released whether the write succeeds or throws.
            if (!transformed.isRecycled) {
                transformed.recycle()
            }
        }
    }

    /**
     * Maps each EXIF value to the transform that undoes it. A positive postRotate turns clockwise
     * in the view's y-down coordinates, so ROTATE_90 is undone by turning 90 degrees.
     */
    private fun buildNormalizationMatrix(exifOrientation: Int, rotationDegrees: Int): Matrix {
        return Matrix().apply {
            when (exifOrientation) {
                ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> postScale(-1f, 1f)
                ExifInterface.ORIENTATION_ROTATE_180 -> postRotate(180f)
                ExifInterface.ORIENTATION_FLIP_VERTICAL -> {
                    postRotate(180f)
                    postScale(-1f, 1f)
                }
                ExifInterface.ORIENTATION_TRANSPOSE -> {
                    postRotate(90f)
                    postScale(-1f, 1f)
                }
                ExifInterface.ORIENTATION_ROTATE_90 -> postRotate(90f)
                ExifInterface.ORIENTATION_TRANSVERSE -> {
                    postRotate(-90f)
                    postScale(-1f, 1f)
                }
                ExifInterface.ORIENTATION_ROTATE_270 -> postRotate(-90f)
                else -> if (rotationDegrees != 0) postRotate(rotationDegrees.toFloat())
            }
        }
    }

    /**
     * A missing tag or a read error gives UNDEFINED, which needsExifNormalization treats as
     * needing no change.
     */
    private fun readExifOrientationValue(file: File): Int {
        return runCatching {
            ExifInterface(file.absolutePath).getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_UNDEFINED
            )
        }.getOrElse { ExifInterface.ORIENTATION_UNDEFINED }
    }

    /**
     * The range from FLIP_HORIZONTAL (2) to ROTATE_270 (8) covers every EXIF value except
     * UNDEFINED (0) and NORMAL (1).
     */
    private fun needsExifNormalization(orientation: Int): Boolean {
        return orientation in ExifInterface.ORIENTATION_FLIP_HORIZONTAL..
            ExifInterface.ORIENTATION_ROTATE_270
    }

    /**
     * On Android Q and later, a pending MediaStore row is inserted under DCIM/Camera, and null is
     * returned when the insert fails. Older versions get a file URI in the public DCIM/Camera
     * folder, and the file itself is not created here.
     */
    private fun createImageEditOutputUri(): Uri? {
        val displayName = "IMAGE_${System.currentTimeMillis()}.jpg"
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val values = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, displayName)
                put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM + "/Camera")
                put(MediaStore.Images.Media.IS_PENDING, 1)
            }
            requireContext().contentResolver.insert(
                MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY),
                values
            )
        } else {
            val outputDir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera")
            if (!outputDir.exists()) {
                outputDir.mkdirs()
            }
            Uri.fromFile(File(outputDir, displayName))
        }
    }

    /**
     * Removes the reserved output after a cancel. Content URIs are deleted through the resolver
     * and file URIs through their path, and any error is ignored.
     */
    private fun deletePendingEditOutput(targetUri: Uri?) {
        if (targetUri == null) {
            return
        }
        runCatching {
            when (targetUri.scheme) {
                "content" -> requireContext().contentResolver.delete(targetUri, null, null)
                else -> targetUri.path?.let { File(it).delete() }
            }
        }
    }

    @Suppress("DEPRECATION")
    private fun extractImageEditOutputUri(data: Intent): Uri? {
        return try {
            data.getParcelableExtra<Uri>("output")
        } catch (e: Exception) {
            null
        }
    }

    /**
     * absolutePath keeps the original capture, while the editor path and uri point at the edited
     * output. The editor path is the URI string for content URIs and the file path otherwise.
     */
    internal fun buildResultLocalMedia(originalFile: File, resultUri: Uri): LocalMedia {
        val editedPath = when (resultUri.scheme) {
            "content" -> resultUri.toString()
            else -> resultUri.path ?: originalFile.path
        }
        val outputFile = resultUri.path?.let(::File)
        // Name fallback order: the MediaStore display name, then the last segment of the URI path,
        // then the original file's name.
        val outputFileName = resolveOutputDisplayName(resultUri)
            ?: outputFile?.name
            ?: originalFile.name
        // Size fallback order: the MediaStore size, then the length of an existing file at the URI
        // path, then 0.
        val outputSize = resolveOutputSize(resultUri)
            ?: outputFile?.takeIf { it.exists() }?.length()
            ?: 0L
        return LocalMedia().apply {
            absolutePath = originalFile.path
            setEditorPath(editedPath)
            uri = resultUri.toString()
            mimeType = "image/jpeg"
            fileName = outputFileName
            size = outputSize
        }
    }

    private fun resolveOutputDisplayName(resultUri: Uri): String? {
        if (resultUri.scheme != "content") {
            return resultUri.path?.let(::File)?.name
        }
        // Reads only the first row. The result is null when the query gives no cursor, the column
        // is absent or there is no row.
        return requireContext().contentResolver.query(
            resultUri,
            arrayOf(MediaStore.MediaColumns.DISPLAY_NAME),
            null,
            null,
            null
        )?.use { cursor ->
            val nameIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME)
            if (nameIndex >= 0 && cursor.moveToFirst()) cursor.getString(nameIndex) else null
        }
    }

    private fun resolveOutputSize(resultUri: Uri): Long? {
        if (resultUri.scheme != "content") {
            return resultUri.path?.let(::File)?.takeIf { it.exists() }?.length()
        }
        // Same lookup as the display name, returning null when no size can be read.
        return requireContext().contentResolver.query(
            resultUri,
            arrayOf(MediaStore.MediaColumns.SIZE),
            null,
            null,
            null
        )?.use { cursor ->
            val sizeIndex = cursor.getColumnIndex(MediaStore.MediaColumns.SIZE)
            if (sizeIndex >= 0 && cursor.moveToFirst()) cursor.getLong(sizeIndex) else null
        }
    }

    @Suppress("DEPRECATION")
    private fun hideStatusBar() {
        requireActivity().window.apply {
            // FLAG_FULLSCREEN hides the status bar. showStatusBar clears the same flag when the
            // screen pauses.
            addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }
    }

    @Suppress("DEPRECATION")
    private fun showStatusBar() {
        requireActivity().window.apply {
            clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }
    }

    @Suppress("DEPRECATION")
    private fun applyCameraWindowDarkBackground() {
        val window = requireActivity().window
        val targetNavigationColor = Color.BLACK

        // Only the first value is saved, so later resumes do not replace the original color with
        // the black set below.
        if (originalNavigationBarColor == null) {
            originalNavigationBarColor = window.navigationBarColor
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Only the first value is saved; restoreWindowSystemBarStyle puts it back on pause, so
            // enforcement is turned off again on every call.
            if (originalNavigationBarContrastEnforced == null) {
                originalNavigationBarContrastEnforced = window.isNavigationBarContrastEnforced
            }
            window.isNavigationBarContrastEnforced = false
        }

        window.navigationBarColor = targetNavigationColor
    }

    @Suppress("DEPRECATION")
    private fun restoreWindowSystemBarStyle() {
        val window = requireActivity().window

        // Only saved values are written back. They are not cleared, so the next resume still keeps
        // the original settings.
        originalNavigationBarColor?.let {
            window.navigationBarColor = it
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            originalNavigationBarContrastEnforced?.let {
                window.isNavigationBarContrastEnforced = it
            }
        }
    }
}
