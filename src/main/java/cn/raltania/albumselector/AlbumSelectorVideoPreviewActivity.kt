/*
 * Plays a just-recorded video in a loop and lets the user close it or confirm it. On confirm, the
 * video is either compressed through the global coordinator first or returned at once. Either way,
 * the screen ends with a LocalMedia parcel under "LOCAL_FILE". The isSubmitting flag keeps
 * repeated taps from starting a second submission. Compression callbacks reach the activity only
 * through a weak reference, and onDestroy tears the coordinator down.
 */
package cn.raltania.albumselector

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.widget.MediaController
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isVisible
import androidx.core.view.updatePadding
import cn.raltania.uni_plugin_album_selector.databinding.ActivityAlbumSelectorVideoPreviewBinding
import com.priromex.common.entity.LocalMedia
import com.priromex.common.enums.MimeType
import com.priromex.common.listener.VideoEditListener
import com.priromex.multimedia.settings.GlobalSpec
import com.priromex.multimedia.utils.FileMediaUtil
import java.io.File
import java.lang.ref.WeakReference

class AlbumSelectorVideoPreviewActivity : AppCompatActivity() {

    companion object {
        private const val EXTRA_PATH = "extra_path"
        private const val EXTRA_URI = "extra_uri"
        private const val EXTRA_REQUEST_COMPRESS = "extra_request_compress"

        /**
         * Packs the three values that onCreate reads back; both strings must be non-blank or the
         * screen closes at once.
         */
        fun createIntent(context: Context, path: String, uri: String, requestCompress: Boolean): Intent {
            return Intent(context, AlbumSelectorVideoPreviewActivity::class.java).apply {
                putExtra(EXTRA_PATH, path)
                putExtra(EXTRA_URI, uri)
                putExtra(EXTRA_REQUEST_COMPRESS, requestCompress)
            }
        }
    }

    private lateinit var binding: ActivityAlbumSelectorVideoPreviewBinding

    private val globalSpec = GlobalSpec
    private var topBarBasePaddingTop = 0
    /**
     * Set on the first confirm tap and cleared only by a compression error or cancel. It is
     * internal so the compression listener can reset it through its weak reference.
     */
    internal var isSubmitting = false

    /**
     * Milliseconds taken from the VideoView once prepared; stays 0 if the user confirms before
     * preparation.
     */
    private var videoDuration = 0L
    private var videoUri: Uri? = null
    private var requestCompress = false
    private var isVideoPrepared = false
    private var mediaController: MediaController? = null
    /**
     * Filled in two stages: the paths in onCreate, then the compress path, duration and MIME type
     * in deliverResult.
     */
    private val localMedia = LocalMedia()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityAlbumSelectorVideoPreviewBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val path = intent.getStringExtra(EXTRA_PATH).orEmpty()
        val uri = intent.getStringExtra(EXTRA_URI).orEmpty()
        requestCompress = intent.getBooleanExtra(EXTRA_REQUEST_COMPRESS, false)

        localMedia.absolutePath = path
        localMedia.uri = uri

        videoUri = Uri.parse(uri)
        // Captured once before the insets listener exists, so each inset pass adds the bar height
        // to the layout's own padding instead of stacking; e.g. 8 px base and a 24 px bar always
        // gives 32 px.
        topBarBasePaddingTop = binding.topBar.paddingTop

        // Missing extras become empty strings through orEmpty and end the screen with no result
        // set, so the caller sees RESULT_CANCELED.
        if (path.isBlank() || uri.isBlank()) {
            finish()
            return
        }

        initInsets()
        initListener()
        initVideoView()
    }

    private fun initInsets() {
        ViewCompat.setOnApplyWindowInsetsListener(binding.topBar) { view, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.statusBars())
            view.updatePadding(top = topBarBasePaddingTop + systemBars.top)
            // Insets are returned unconsumed so other views still receive them.
            insets
        }
    }

    private fun initListener() {
        binding.tvClose.setOnClickListener {
            setResult(RESULT_CANCELED)
            finish()
        }

        binding.btnConfirm.setOnClickListener {
            if (isSubmitting) return@setOnClickListener
            isSubmitting = true
            confirmVideo()
        }
    }

    private fun initVideoView() {
        binding.videoView.pause()
        val uri = videoUri ?: return

        mediaController = MediaController(this).apply {
            setAnchorView(binding.videoView)
            setMediaPlayer(binding.videoView)
        }

        binding.videoView.let { videoView ->
            videoView.setMediaController(mediaController)
            videoView.setVideoURI(uri)
            videoView.isVisible = true

            // The flag is set here so onResume restarts playback only on a prepared view.
            videoView.setOnPreparedListener { mediaPlayer ->
                isVideoPrepared = true
                videoDuration = videoView.duration.toLong()
                mediaPlayer.isLooping = true
                if (!videoView.isPlaying) {
                    videoView.start()
                }
            }

            // Restarts playback if it has stopped at completion.
            videoView.setOnCompletionListener {
                if (!videoView.isPlaying) {
                    videoView.start()
                }
            }
        }
    }

    private fun confirmVideo() {
        val compressCoordinator = globalSpec.videoCompressCoordinator
        // Compression runs only when the caller asked for it and a coordinator is set globally;
        // otherwise the original path is returned with a null compress path.
        if (requestCompress && compressCoordinator != null) {
            val originalPath = FileMediaUtil.prepareCompressFile(applicationContext, localMedia.uri, File(localMedia.absolutePath)).absolutePath
            val compressFile = FileMediaUtil.createCompressFile(applicationContext, originalPath)
            val activityRef = WeakReference(this)
            // The listener is keyed by this class, the same key used by compressRxJava and
            // onCompressDestroy.
            compressCoordinator.setVideoCompressListener(javaClass, object : VideoEditListener {
                override fun onFinish() {
                    // A late callback after the activity is gone, finishing or destroyed delivers
                    // nothing.
                    activityRef.get()?.let { activity ->
                        if (!activity.isFinishing && !activity.isDestroyed) {
                            activity.deliverResult(localMedia.absolutePath, compressFile.absolutePath)
                        }
                    }
                }

                override fun onError(message: String) {
                    // Error and cancel clear the guard so confirm can be tapped again.
                    activityRef.get()?.isSubmitting = false
                }

                override fun onProgress(progress: Int, progressTime: Long) = Unit

                override fun onCancel() {
                    activityRef.get()?.isSubmitting = false
                }
            })
            compressCoordinator.compressRxJava(
                javaClass,
                originalPath,
                compressFile.path
            )
        } else {
            deliverResult(localMedia.absolutePath, null)
        }
    }

    /**
     * The path only decides the MIME type; the caller's launcher receives RESULT_OK and the
     * parcel.
     */
    internal fun deliverResult(path: String, compressPath: String?) {
        localMedia.compressPath = compressPath
        localMedia.duration = videoDuration
        localMedia.mimeType = resolveMimeType(path)
        val data = Intent().putExtra("LOCAL_FILE", localMedia as Parcelable)
        setResult(RESULT_OK, data)
        finish()
    }

    private fun resolveMimeType(path: String): String {
        // Takes the text after the last dot, or mp4 when there is no dot: "/v/clip.mov" gives
        // ".mov" and "/v/clip" gives ".mp4".
        val suffix = ".${path.substringAfterLast('.', "mp4")}"
        return MimeType.getMimeType(suffix)
    }

    override fun onResume() {
        super.onResume()
        if (isVideoPrepared && !binding.videoView.isPlaying) {
            binding.videoView.start()
        }
    }

    override fun onPause() {
        if (binding.videoView.isPlaying) {
            binding.videoView.pause()
        }
        super.onPause()
    }

    @Suppress("DEPRECATION")
    override fun finish() {
        // Suppresses the close animation: the newer call on API 34 and above, the deprecated one
        // below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            overrideActivityTransition(
                OVERRIDE_TRANSITION_CLOSE,
                0,
                0,
            )
        } else {
            overridePendingTransition(0, 0)
        }
        super.finish()
    }

    override fun onDestroy() {
        globalSpec.videoCompressCoordinator?.apply {
            onCompressDestroy(this@AlbumSelectorVideoPreviewActivity.javaClass)
            // Clears the global coordinator, so a later confirm skips compression unless a
            // coordinator is set again.
            globalSpec.videoCompressCoordinator = null
        }
        // Stopping playback and dropping the listeners and the controller releases references that
        // point back to this activity.
        binding.videoView.stopPlayback()
        binding.videoView.setOnPreparedListener(null)
        binding.videoView.setOnCompletionListener(null)
        binding.videoView.setMediaController(null)
        mediaController = null
        super.onDestroy()
    }
}
