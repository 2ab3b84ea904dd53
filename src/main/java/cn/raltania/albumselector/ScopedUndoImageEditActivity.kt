/*
 * Runs an image editor screen on top of the base editor activity, adding an undo button whose
 * visibility follows the current mode, a dark window, and a centred canvas. The caller passes
 * input, output and an optional preview URI through createIntent, and onCreate reads them back.
 * Touch and clip callbacks update hasClipChanges and refresh the undo button. onDoneClick renders
 * the bitmap on the main thread, writes it as JPEG on an IO coroutine, then either publishes the
 * file or deletes it. The activity finishes with an Intent carrying the result under several key
 * formats.
 */
package cn.raltania.albumselector

import android.app.Activity
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton

import cn.raltania.uni_plugin_album_selector.R

import com.priromex.imageedit.ImageEditActivity
import com.priromex.imageedit.core.ImageMode

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ScopedUndoImageEditActivity : ImageEditActivity() {
    private val saveScope = MainScope()
    private var undoButton: ImageButton? = null
    private var topActionContainer: View? = null
    private var outputUri: Uri? = null
    /**
     * When set, this URI is returned to the caller instead of outputUri, which is still the one
     * written.
     */
    private var previewResultUri: Uri? = null
    /**
     * Set by any finished gesture, reset or rotate in clip mode; cleared when clip mode is
     * entered, applied, cancelled or undone.
     */
    private var hasClipChanges = false
    /**
     * While true, done and cancel clicks are ignored, so a second save cannot start.
     */
    private var isSaving = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val imageUri = intent.getStringExtra(EXTRA_IMAGE_URI)
        val outputUriValue = intent.getStringExtra(EXTRA_OUTPUT_URI)
        // Missing extras cancel the screen; the base editor has started by then.
        if (imageUri.isNullOrBlank() || outputUriValue.isNullOrBlank()) {
            Log.w(TAG, "onCreate: 编辑参数缺失，无法启动图片编辑页")
            setResult(Activity.RESULT_CANCELED)
            finish()
            return
        }

        outputUri = Uri.parse(outputUriValue)
        previewResultUri = intent.getStringExtra(EXTRA_PREVIEW_RESULT_URI)
            ?.takeIf { it.isNotBlank() }
            ?.let(Uri::parse)
        if (outputUri?.scheme.isNullOrBlank()) {
            Log.w(TAG, "onCreate: 编辑输出路径无效，outputUri=$outputUri")
            setResult(Activity.RESULT_CANCELED)
            finish()
            return
        }

        applyWindowDarkBackground()
        undoButton = findViewById(R.id.btn_undo)
        topActionContainer = findViewById(R.id.layout_top_actions)
        installCanvasWatcher()
        refreshUndoVisibility()
        // If the view already has a valid layout, the viewport is adjusted now; otherwise a
        // one-shot listener removes itself and adjusts after the first layout pass.
        if (mImageViewCustom.isLaidOut && !mImageViewCustom.isLayoutRequested) {
            adjustEditorViewport()
        } else {
            mImageViewCustom.addOnLayoutChangeListener(
                object : View.OnLayoutChangeListener {
                    override fun onLayoutChange(
                        v: View,
                        left: Int,
                        top: Int,
                        right: Int,
                        bottom: Int,
                        oldLeft: Int,
                        oldTop: Int,
                        oldRight: Int,
                        oldBottom: Int,
                    ) {
                        v.removeOnLayoutChangeListener(this)
                        adjustEditorViewport()
                    }
                },
            )
        }
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // The base class handles the event first, so mode and doodle state are already updated
        // when they are checked below.
        val dispatched = super.dispatchTouchEvent(event)
        if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) {
            // Any finished gesture in clip mode counts as a change, even a tap that moved nothing.
            if (mImageViewCustom.mode == ImageMode.CLIP) {
                hasClipChanges = true
            }
            // Posting defers the refresh until the current event handling has finished.
            undoButton?.post(::refreshUndoVisibility)
        }
        return dispatched
    }

    override fun onModeClick(mode: ImageMode?) {
        // The check runs before super changes the mode, so only a switch into clip clears the
        // flag; pressing clip again while in clip keeps pending changes.
        if (mode == ImageMode.CLIP && mImageViewCustom.mode != ImageMode.CLIP) {
            hasClipChanges = false
        }
        super.onModeClick(mode)
        refreshUndoVisibility()
        // Posted because switching modes can change the view size, which is only known after the
        // next layout.
        mImageViewCustom.post(::adjustEditorViewport)
    }

    override fun onUndoClick() {
        when (mImageViewCustom.mode) {
            ImageMode.DOODLE, ImageMode.MOSAIC -> super.onUndoClick()
            // In clip mode, undo discards the pending clip changes
            ImageMode.CLIP -> {
                super.onCancelClipClick()
                hasClipChanges = false
            }

            else -> Unit
        }
        refreshUndoVisibility()
    }

    override fun onDoneClipClick() {
        super.onDoneClipClick()
        hasClipChanges = false
        refreshUndoVisibility()
        mImageViewCustom.post(::adjustEditorViewport)
    }

    override fun onCancelClipClick() {
        super.onCancelClipClick()
        hasClipChanges = false
        refreshUndoVisibility()
        mImageViewCustom.post(::adjustEditorViewport)
    }

    override fun onCancelClick() {
        if (isSaving) return
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    override fun onDoneClick() {
        if (isSaving) return

        // The local copy gives a stable non-null value for the coroutine below.
        val outputUri = outputUri
        if (outputUri == null) {
            Log.w(TAG, "onDoneClick: 输出参数缺失，无法保存编辑结果")
            setResult(Activity.RESULT_CANCELED)
            finish()
            return
        }

        // The bitmap is rendered on the main thread, and its size is read now because the bitmap
        // is recycled before the result Intent is built.
        val resultBitmap = mImageViewCustom.saveBitmap()
        val imageWidth = resultBitmap.width
        val imageHeight = resultBitmap.height
        setSavingState(true)

        saveScope.launch {
            val saved = withContext(Dispatchers.IO) {
                try {
                    val bitmapSaved = saveBitmapToUri(resultBitmap, outputUri)
                    if (bitmapSaved) {
                        publishOutputUri(outputUri)
                    } else {
                        cleanupFailedOutput(outputUri)
                    }
                    bitmapSaved
                } catch (throwable: Throwable) {
                    cleanupFailedOutput(outputUri)
                    false
                }
            }

            // Recycled on both the success and failure paths once the IO work has returned.
            resultBitmap.recycle()

            if (!saved) {
                setSavingState(false)
                setResult(Activity.RESULT_CANCELED)
                finish()
                return@launch
            }

            PictureSelectorHelper.clearSelectorCache(applicationContext)

            // For example, a caller that passes a preview URI gets that URI back, while the JPEG
            // is still written to outputUri.
            val resultUri = previewResultUri ?: outputUri
            // Result extras in the formats expected by the different callers
            val resultData = Intent().apply {
                putExtra(MediaStore.EXTRA_OUTPUT, resultUri)
                putExtra("com.yalantis.ucrop.OutputUri", resultUri)
                putExtra(
                    "outPutPath",
                    if (resultUri.scheme == ContentResolver.SCHEME_CONTENT) resultUri.toString() else resultUri.path,
                )
                putExtra("com.yalantis.ucrop.ImageWidth", imageWidth)
                putExtra("com.yalantis.ucrop.ImageHeight", imageHeight)
                putExtra("imageWidth", imageWidth)
                putExtra("imageHeight", imageHeight)
                putExtra("EXTRA_WIDTH", imageWidth)
                putExtra("EXTRA_HEIGHT", imageHeight)
            }

            // Guards the division; a 1080 by 1920 result gives a ratio of 0.5625.
            if (imageWidth > 0 && imageHeight > 0) {
                resultData.putExtra("com.yalantis.ucrop.CropAspectRatio", imageWidth.toFloat() / imageHeight.toFloat())
            }

            setSavingState(false)
            setResult(Activity.RESULT_OK, resultData)
            finish()
        }
    }


    override fun onResetClipClick() {
        super.onResetClipClick()
        // Resetting or rotating changes the clip without a touch gesture, so the flag is set here
        // as well.
        hasClipChanges = true
        refreshUndoVisibility()
        mImageViewCustom.post(::adjustEditorViewport)
    }

    override fun onRotateClipClick() {
        super.onRotateClipClick()
        hasClipChanges = true
        refreshUndoVisibility()
        mImageViewCustom.post(::adjustEditorViewport)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            // Re-runs the layout correction whenever the window regains focus, for example after
            // returning from another screen.
            adjustEditorViewport()
        }
    }

    private fun installCanvasWatcher() {
        // Returning false leaves the touch to the view's own handling; this listener only
        // schedules a refresh of the undo button.
        mImageViewCustom.setOnTouchListener { _, event ->
            if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) {
                undoButton?.post(::refreshUndoVisibility)
            }
            false
        }
    }

    private fun applyWindowDarkBackground() {
        window.navigationBarColor = Color.BLACK
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // On Android 10 and above, this keeps the system from drawing a translucent scrim over
            // the black navigation bar.
            window.isNavigationBarContrastEnforced = false
        }
        findViewById<View>(android.R.id.content)?.setBackgroundColor(Color.BLACK)
    }

    // Centers the image view vertically and pins the top actions just below its top edge
    private fun adjustEditorViewport() {
        val container = mImageViewCustom.parent as? ViewGroup ?: return
        val topContainer = topActionContainer ?: return
        // Returns early until both views have been measured, since a zero height would give a
        // wrong offset.
        if (container.height <= 0 || mImageViewCustom.height <= 0) return

        // Example: container 2000 px and image 1600 px give desiredTop 200; if the view's top is
        // 0, it is shifted down by 200. An image taller than its container is clamped to a top of
        // 0.
        val desiredTop = ((container.height - mImageViewCustom.height) / 2).coerceAtLeast(0)
        val translationY = desiredTop - mImageViewCustom.top
        mImageViewCustom.translationY = translationY.toFloat()

        // Posted so the window locations read below include the translation just applied.
        topContainer.post {
            val imageLocation = IntArray(2)
            val containerLocation = IntArray(2)
            mImageViewCustom.getLocationInWindow(imageLocation)
            (topContainer.parent as? View)?.getLocationInWindow(containerLocation)
            val gapPx = dpToPx(2)
            // Example: image at window y 300, parent at 100, gap 6 px at density 3, top 50 gives
            // 156, so the actions sit at 206 in the parent, which is 6 px below the image's top.
            val topOffset = imageLocation[1] - containerLocation[1] + gapPx - topContainer.top
            topContainer.translationY = topOffset.toFloat()
        }
    }

    private fun dpToPx(dp: Int): Int {
        // Truncates, so 2 dp at density 2.625 gives 5 px.
        return (dp * resources.displayMetrics.density).toInt()
    }

    private fun refreshUndoVisibility() {
        val visible = when (mImageViewCustom.mode) {
            ImageMode.DOODLE -> !mImageViewCustom.isDoodleEmpty()
            ImageMode.MOSAIC -> !mImageViewCustom.isMosaicEmpty()
            // Clip mode has no undo history, so the flag tracked by this class decides.
            ImageMode.CLIP -> hasClipChanges
            else -> false
        }
        undoButton?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    private fun setSavingState(saving: Boolean) {
        isSaving = saving
        // Only the undo button is disabled; done and cancel are blocked through isSaving instead.
        undoButton?.isEnabled = !saving
    }

    private fun saveBitmapToUri(bitmap: Bitmap, targetUri: Uri): Boolean {
        return try {
            // A content URI is opened through the resolver in write mode; any other scheme is
            // written as a plain file path. A null stream returns false.
            val outputStream = when (targetUri.scheme) {
                ContentResolver.SCHEME_CONTENT -> contentResolver.openOutputStream(targetUri, "w")
                else -> targetUri.path?.let { FileOutputStream(it) }
            } ?: return false

            // A failed write, e.g. on a full disk, makes compress return false.
            outputStream.use { stream ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)
            }
        } catch (throwable: IOException) {
            // Only IOException is caught here; any other exception reaches the catch in
            // onDoneClick, which also deletes the output.
            Log.e(TAG, "saveBitmapToUri: 保存编辑结果失败, uri=$targetUri", throwable)
            false
        }
    }

    private fun publishOutputUri(targetUri: Uri) {
        try {
            // On Android 10 and above, clearing IS_PENDING makes the MediaStore row visible to
            // other apps. Otherwise the file path is handed to the media scanner.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && targetUri.scheme == ContentResolver.SCHEME_CONTENT) {
                val values = ContentValues().apply {
                    put(MediaStore.Images.Media.IS_PENDING, 0)
                }
                contentResolver.update(targetUri, values, null, null)
            } else {
                val path = targetUri.path
                if (path != null) {
                    MediaScannerConnection.scanFile(this, arrayOf(path), arrayOf("image/jpeg"), null)
                }
            }
        } catch (throwable: Throwable) {
            // A failed publish is only logged; the save still counts as successful.
            Log.w(TAG, "publishOutputUri: 发布编辑结果失败, uri=$targetUri", throwable)
        }
    }

    /**
     * Removes a partly written output, either the MediaStore row or the file, so a failed save
     * leaves nothing behind.
     */
    private fun cleanupFailedOutput(targetUri: Uri) {
        try {
            if (targetUri.scheme == ContentResolver.SCHEME_CONTENT) {
                contentResolver.delete(targetUri, null, null)
            } else {
                val path = targetUri.path
                if (path != null) {
                    File(path).delete()
                }
            }
        } catch (throwable: Throwable) {
            Log.w(TAG, "cleanupFailedOutput: 清理编辑结果失败, uri=$targetUri", throwable)
        }
    }

    override fun onDestroy() {
        // Cancelling before super means a save still in progress does not resume its result and
        // finish steps after the activity is destroyed.
        saveScope.cancel()
        super.onDestroy()
    }

    companion object {
        private const val TAG = "ScopedImageEdit"
        private const val EXTRA_IMAGE_URI = "IMAGE_URI"
        private const val EXTRA_IMAGE_SAVE_PATH = "IMAGE_SAVE_PATH"
        private const val EXTRA_OUTPUT_URI = "extra_output_uri"
        private const val EXTRA_PREVIEW_RESULT_URI = "extra_preview_result_uri"

        /**
         * The output goes in twice: as a URI string, and as a save path that is the URI string for
         * content and the file path otherwise. A null preview is stored as an absent value, which
         * onCreate treats as no preview.
         */
        fun createIntent(context: Context, inputUri: Uri, outputUri: Uri, previewResultUri: Uri? = null): Intent {
            return Intent(context, ScopedUndoImageEditActivity::class.java).apply {
                putExtra(EXTRA_IMAGE_URI, inputUri.toString())
                putExtra(
                    EXTRA_IMAGE_SAVE_PATH,
                    if (outputUri.scheme == ContentResolver.SCHEME_CONTENT) outputUri.toString() else outputUri.path,
                )
                putExtra(EXTRA_OUTPUT_URI, outputUri.toString())
                putExtra(EXTRA_PREVIEW_RESULT_URI, previewResultUri?.toString())
            }
        }
    }
}
