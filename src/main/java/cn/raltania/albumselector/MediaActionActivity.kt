/*
 * Runs one media action chosen by an int extra and then finishes. The action can be a camera
 * capture, a gallery pick through PictureSelectorHelper, the unified camera of MultiMediaSetting,
 * or the system document picker. Every route ends in dispatchPickedMedia, which hands a list of
 * MediaUri to MediaActionResultStore and finishes; cancels and failures hand an empty list. Picked
 * or captured URIs are turned into MediaUri on a background coroutine in the process scope,
 * tracked by the companion's resolvingJob, so recreating the activity does not cancel the work.
 * markAwaitingExternalPickerResult must run before each picker is launched, so the process
 * observer can report the app going to the background meanwhile.
 */
package cn.raltania.albumselector

import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Parcelable
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.interfaces.OnResultCallbackListener
import com.priromex.common.enums.MimeType
import com.priromex.multimedia.settings.CameraSetting
import com.priromex.multimedia.settings.MultiMediaSetting
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MediaActionActivity : FragmentActivity() {

    /**
     * Set just before the system camera is launched; TakePicture and CaptureVideo return only a
     * success flag, so their callbacks read the target URI from here.
     */
    private var currentCameraUri: Uri? = null
    /**
     * True from markAwaitingExternalPickerResult until dispatchPickedMedia clears it; the process
     * observer reports backgrounding only while it is set.
     */
    private var isAwaitingExternalPickerResult = false

    // Records when the app goes to the background while an external picker is open.
    private val processLifecycleObserver = object : DefaultLifecycleObserver {
        // ProcessLifecycleOwner calls this when the whole app leaves the foreground, not when this
        // one activity stops.
        override fun onStop(owner: LifecycleOwner) {
            if (!isAwaitingExternalPickerResult) {
                return
            }
            MediaActionResultStore.markAppBackgroundedDuringPicker()
        }
    }

    /**
     * The action codes are read from EXTRA_ACTION_TYPE; a missing or unreadable extra gives 0,
     * which matches no code and makes onCreate reply with an empty list.
     */
    companion object {
        const val EXTRA_ACTION_TYPE = "action_type"
        const val ACTION_TAKE_PHOTO = 1
        const val ACTION_RECORD_VIDEO = 2
        const val ACTION_PICK_MEDIA = 3
        const val ACTION_PICK_SINGLE_MEDIA = 4
        const val ACTION_PICK_MULTIPLE_MEDIA = 5
        const val ACTION_PICK_FILES = 6
        const val ACTION_OPEN_CAMERA_MEDIA = 7
        const val ACTION_OPEN_CAMERA_IMAGE = 8
        const val EXTRA_URI = "uri"
        const val EXTRA_MAX_ITEMS = "max_items"
        const val EXTRA_MAX_VIDEO_ITEMS = "max_video_items"
        const val EXTRA_ALLOW_MIXED_SELECTION = "allow_mixed_selection"
        const val EXTRA_MEDIA_TYPE = "media_type"
        const val EXTRA_MAX_SIZE = "max_size"
        const val EXTRA_MAX_DURATION = "max_duration"
        const val EXTRA_FILE_CATEGORY = "file_category"
        /**
         * Default camera limit in seconds, used when EXTRA_MAX_DURATION is absent;
         * readUnifiedCameraMaxDurationMillis turns 60 into 60000 milliseconds.
         */
        private const val DEFAULT_UNIFIED_CAMERA_MAX_DURATION_SECONDS = 60
        /** The copy of the latest result; it runs in the process's scope, so recreation cannot cancel it. */
        private var resolvingJob: Job? = null
    }

    /**
     * Reads the action type and URI from the intent again rather than keeping them. A grant opens
     * the camera that matches the action; a denial, a missing URI or any other action dispatches
     * an empty list, so the caller still gets a reply.
     */
    private val requestCameraPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (isGranted) {
            val actionType = readActionTypeFromIntent()
            val cameraUri = readUriFromIntent()
            if (actionType == ACTION_TAKE_PHOTO && cameraUri != null) {
                launchCameraForImage(cameraUri)
            } else if (actionType == ACTION_RECORD_VIDEO && cameraUri != null) {
                launchCameraForVideo(cameraUri)
            } else {
                dispatchPickedMedia(emptyList())
            }
        } else {
            dispatchPickedMedia(emptyList())
        }
    }

    /**
     * TakePicture writes into the URI given at launch. On success the selector cache is cleared
     * first, and ensureGalleryVisible true copies the photo into DCIM/Camera unless it already
     * sits in a public gallery folder.
     */
    private val takePhotoLauncher = registerForActivityResult(ActivityResultContracts.TakePicture()) { success ->
        if (success) {
            clearAlbumSelectorCache()
            val sourceUri = currentCameraUri
            if (sourceUri != null) {
                processCapturedMediaAsync(listOf(sourceUri), true)
            } else {
                dispatchPickedMedia(emptyList())
            }
        } else {
            dispatchPickedMedia(emptyList())
        }
    }

    /**
     * On success the video takes the same route as a photo, but buildCapturedMediaResults also
     * copies it into app storage after the gallery step.
     */
    private val recordVideoLauncher = registerForActivityResult(ActivityResultContracts.CaptureVideo()) { success ->
        if (success) {
            clearAlbumSelectorCache()
            val sourceUri = currentCameraUri
            if (sourceUri != null) {
                processCapturedMediaAsync(listOf(sourceUri), true)
            } else {
                dispatchPickedMedia(emptyList())
            }
        } else {
            dispatchPickedMedia(emptyList())
        }
    }

    /**
     * Any result other than RESULT_OK with data counts as a cancel; otherwise
     * obtainLocalMediaResult turns the data into the list that handleUnifiedCameraResult reads.
     */
    private val unifiedCameraLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val resultCode = result.resultCode
        val data = result.data
        if (resultCode == Activity.RESULT_OK && data != null) {
            handleUnifiedCameraResult(MultiMediaSetting.obtainLocalMediaResult(data))
        } else {
            dispatchPickedMedia(emptyList())
        }
    }

    /**
     * The system document picker answers multiple picks in clipData and a single one in data. At
     * most max_items files are kept, each copied into app storage so the reply carries a real path.
     */
    private val pickFilesLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val data = result.data
        val uris = if (result.resultCode == Activity.RESULT_OK && data != null) {
            data.clipData?.let { clip -> (0 until clip.itemCount).mapNotNull { clip.getItemAt(it)?.uri } }
                ?: listOfNotNull(data.data)
        } else {
            emptyList()
        }
        // For example, three files picked with max_items 2 keep only the first two; a max_items of
        // 0 or below is raised to 1, so one file is still kept.
        processCopyToAppStorageAsync(uris.take(intent.getIntExtra(EXTRA_MAX_ITEMS, PictureSelectorHelper.DEFAULT_MAX_SELECT_NUM).coerceAtLeast(1)))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The observer is added on every creation and removed in onDestroy, so a recreated
        // instance does not leave the old one registered.
        ProcessLifecycleOwner.get().lifecycle.addObserver(processLifecycleObserver)

        // Pickers are launched only on first creation. After recreation, results from the
        // registered launchers are delivered to this instance's callbacks instead of opening a
        // second picker, and a copy still running hands its result itself, so this one just ends.
        if (savedInstanceState == null) {
            when (readActionTypeFromIntent()) {
                ACTION_TAKE_PHOTO -> {
                    val cameraUri = readUriFromIntent()
                    if (cameraUri != null) {
                        // Marked before both the permission request and the camera launch, so
                        // either way counts as an open picker session.
                        markAwaitingExternalPickerResult()
                        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
                            PackageManager.PERMISSION_GRANTED
                        ) {
                            launchCameraForImage(cameraUri)
                        } else {
                            requestCameraPermissionLauncher.launch(Manifest.permission.CAMERA)
                        }
                    } else {
                        dispatchPickedMedia(emptyList())
                    }
                }
                ACTION_RECORD_VIDEO -> {
                    // Video recording goes through the unified camera with a video-only MIME set,
                    // not through recordVideoLauncher, so EXTRA_URI is not read here.
                    val maxDurationMillis = readUnifiedCameraMaxDurationMillis()
                    markAwaitingExternalPickerResult()
                    openUnifiedCamera(
                        mimeType = resolveUnifiedCameraMimeType(videoOnly = true),
                        maxDurationMillis = maxDurationMillis,
                    )
                }
                ACTION_OPEN_CAMERA_MEDIA,
                ACTION_OPEN_CAMERA_IMAGE -> {
                    // Reads the action again to tell apart the two merged branches: IMAGE forces
                    // images only, while MEDIA follows EXTRA_MEDIA_TYPE.
                    val mimeType = if (readActionTypeFromIntent() == ACTION_OPEN_CAMERA_IMAGE) {
                        MimeType.ofImage()
                    } else {
                        resolveUnifiedCameraMimeType()
                    }
                    val maxDurationMillis = readUnifiedCameraMaxDurationMillis()
                    markAwaitingExternalPickerResult()
                    openUnifiedCamera(mimeType = mimeType, maxDurationMillis = maxDurationMillis)
                }
                ACTION_PICK_MEDIA -> {
                    // Example: max_items 9 with max_video_items 20 gives coerceIn(1, 9) = 9, and
                    // an absent video limit defaults to maxItems. With max_items 0 the upper bound
                    // is raised to 1, so coerceIn never gets a minimum above its maximum, which
                    // would throw.
                    val maxItems = intent.getIntExtra(EXTRA_MAX_ITEMS, PictureSelectorHelper.DEFAULT_MAX_SELECT_NUM)
                    val maxVideoItems = safeGetIntExtra(EXTRA_MAX_VIDEO_ITEMS, maxItems)
                        .coerceIn(1, maxItems.coerceAtLeast(1))
                    val allowMixedSelection = intent.getBooleanExtra(EXTRA_ALLOW_MIXED_SELECTION, false)
                    // A maxSize of 0 means resolvePickedMediaBeforeCopy copies nothing, since its
                    // copy rule needs maxSize above 0.
                    val maxSize = intent.getLongExtra(EXTRA_MAX_SIZE, 0)
                    val mediaType = intent.getStringExtra(EXTRA_MEDIA_TYPE) ?: "all"
                    markAwaitingExternalPickerResult()
                    PictureSelectorHelper.selectImageAndVideo(
                        this,
                        maxItems,
                        maxVideoItems,
                        allowMixedSelection,
                        mediaType,
                        object : OnResultCallbackListener<LocalMedia> {
                            override fun onResult(result: ArrayList<LocalMedia>?) {
                                val uris = result?.mapNotNull {
                                    it.availablePath
                                        ?: it.realPath
                                        ?: it.path
                                }?.mapNotNull { pathOrUri ->
                                    if (pathOrUri.startsWith("content://") || pathOrUri.startsWith("file://")) {
                                        Uri.parse(pathOrUri)
                                    } else {
                                        Uri.fromFile(File(pathOrUri))
                                    }
                                } ?: emptyList()
                                // Passes the size limit so that non-image items within it are
                                // copied into app storage before the reply.
                                processResolvedMediaAsync(uris, maxSize)
                            }

                            override fun onCancel() {
                                dispatchPickedMedia(emptyList())
                            }
                        }
                    )
                }
                ACTION_PICK_SINGLE_MEDIA -> {
                    markAwaitingExternalPickerResult()
                    // handleResult uses a size limit of 0, so single picks are replied with their
                    // original URIs and metadata.
                    PictureSelectorHelper.selectSingleImage(
                        this,
                        onResult = object : OnResultCallbackListener<LocalMedia> {
                        override fun onResult(result: ArrayList<LocalMedia>?) {
                            handleResult(result)
                        }
                            override fun onCancel() {
                                dispatchPickedMedia(emptyList())
                            }
                        }
                    )
                }
                ACTION_PICK_MULTIPLE_MEDIA -> {
                    val maxItems = intent.getIntExtra(EXTRA_MAX_ITEMS, PictureSelectorHelper.DEFAULT_MAX_SELECT_NUM)
                    markAwaitingExternalPickerResult()
                    // Handled like single picks: handleResult keeps the originals and does not
                    // copy them.
                    PictureSelectorHelper.selectMultiImage(
                        this,
                        maxItems,
                        object : OnResultCallbackListener<LocalMedia> {
                            override fun onResult(result: ArrayList<LocalMedia>?) {
                                handleResult(result)
                            }
                            override fun onCancel() {
                                dispatchPickedMedia(emptyList())
                            }
                        }
                    )
                }
                ACTION_PICK_FILES -> {
                    val maxItems = intent.getIntExtra(EXTRA_MAX_ITEMS, PictureSelectorHelper.DEFAULT_MAX_SELECT_NUM)
                    markAwaitingExternalPickerResult()
                    // launch throws ActivityNotFoundException when no app handles
                    // ACTION_OPEN_DOCUMENT; the failure handler then replies empty instead of
                    // leaving the activity open.
                    runCatching {
                        pickFilesLauncher.launch(Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                            addCategory(Intent.CATEGORY_OPENABLE)
                            type = "*/*"
                            // Multiple selection is asked for only when more than one item is
                            // allowed; the picker sets no count limit, so pickFilesLauncher trims
                            // the list itself.
                            putExtra(Intent.EXTRA_ALLOW_MULTIPLE, maxItems > 1)
                        })
                    }.onFailure { dispatchPickedMedia(emptyList()) }
                }
                else -> {
                    dispatchPickedMedia(emptyList())
                }
            }
        } else if (resolvingJob?.isActive == true) {
            finish()
        }
    }

    private fun launchCameraForImage(uri: Uri) {
        currentCameraUri = uri
        takePhotoLauncher.launch(uri)
    }

    private fun launchCameraForVideo(uri: Uri) {
        currentCameraUri = uri
        recordVideoLauncher.launch(uri)
    }

    /**
     * The exit point of every branch in this class. The flag is cleared before dispatching, so a
     * later move to the background is not reported against a session that has already ended.
     */
    private fun dispatchPickedMedia(uris: List<MediaUri>) {
        isAwaitingExternalPickerResult = false
        MediaActionResultStore.dispatch(uris)
        finish()
    }

    /**
     * File work runs on Dispatchers.IO, in the process's scope, so a recreated activity does not
     * cancel it. Any exception escaping the batch discards the whole batch, not just the failing
     * item.
     */
    private fun processCapturedMediaAsync(sourceUris: List<Uri>, ensureGalleryVisible: Boolean) {
        // Empty input replies at once, without starting a coroutine.
        if (sourceUris.isEmpty()) {
            dispatchPickedMedia(emptyList())
            return
        }
        // The lambda captures this instance, so dispatchPickedMedia and finish run on the activity
        // that started the job even after a recreation. The lifecycleScope resumes on the main
        // thread after withContext returns.
        resolvingJob = ProcessLifecycleOwner.get().lifecycleScope.launch {
            val resolved = withContext(Dispatchers.IO) {
                runCatching {
                    buildCapturedMediaResults(sourceUris, ensureGalleryVisible)
                }.getOrDefault(emptyList())
            }
            dispatchPickedMedia(resolved)
        }
    }

    /**
     * Videos keep the capture URI when no gallery copy is needed or it is already public.
     * Otherwise they are copied into the gallery, falling back to the capture URI if that fails,
     * and are then copied into app storage, with the original metadata as a fallback. Images
     * needing a gallery copy return that copy directly, and a failed copy drops the item. Other
     * images return their original metadata.
     */
    private fun buildCapturedMediaResults(
        sourceUris: List<Uri>,
        ensureGalleryVisible: Boolean,
    ): List<MediaUri> {
        // The index goes into the generated file names, so items of one batch made in the same
        // millisecond still get different names.
        return sourceUris.mapIndexedNotNull { index, capturedUri ->
            if (resolveCameraMimeType(capturedUri).startsWith("video/")) {
                val publicUri = capturedUri
                    .takeIf { !ensureGalleryVisible || isAlreadyInPublicGallery(it) }
                    ?: copyUriToGallery(capturedUri, index)?.uri
                    ?: capturedUri
                copyPickedMediaToAppStorage(listOf(publicUri)).firstOrNull()
                    ?: toOriginalMediaUris(listOf(publicUri)).firstOrNull()
            } else {
                if (ensureGalleryVisible && !isAlreadyInPublicGallery(capturedUri)) {
                    copyUriToGallery(capturedUri, index)
                } else {
                    toOriginalMediaUris(listOf(capturedUri)).firstOrNull()
                }
            }
        }
    }

    /**
     * Same job pattern as processCapturedMediaAsync, but the items pass through the size rule of
     * resolvePickedMediaBeforeCopy.
     */
    private fun processResolvedMediaAsync(sourceUris: List<Uri>, maxSize: Long) {
        if (sourceUris.isEmpty()) {
            dispatchPickedMedia(emptyList())
            return
        }
        resolvingJob = ProcessLifecycleOwner.get().lifecycleScope.launch {
            val resolved = withContext(Dispatchers.IO) {
                runCatching {
                    resolvePickedMediaBeforeCopy(sourceUris, maxSize)
                }.getOrDefault(emptyList())
            }
            dispatchPickedMedia(resolved)
        }
    }

    /**
     * Used by the document picker: every file is copied into app storage so the reply carries a
     * file path; an exception from the batch gives an empty reply.
     */
    private fun processCopyToAppStorageAsync(sourceUris: List<Uri>) {
        if (sourceUris.isEmpty()) {
            dispatchPickedMedia(emptyList())
            return
        }
        resolvingJob = ProcessLifecycleOwner.get().lifecycleScope.launch {
            val copied = withContext(Dispatchers.IO) {
                runCatching {
                    copyPickedMediaToAppStorage(sourceUris)
                }.getOrDefault(emptyList())
            }
            dispatchPickedMedia(copied)
        }
    }

    /**
     * Must run before a picker is launched: it sets the local flag and tells the store that a
     * session began.
     */
    private fun markAwaitingExternalPickerResult() {
        isAwaitingExternalPickerResult = true
        MediaActionResultStore.markPickerSessionStarted()
    }

    /**
     * Returns 0 when the extra is missing or cannot be read, which onCreate treats as an unknown
     * action.
     */
    private fun readActionTypeFromIntent(): Int = safeGetIntExtra(EXTRA_ACTION_TYPE, 0)

    private fun readUriFromIntent(): Uri? = safeGetParcelableExtra(EXTRA_URI)

    /**
     * Returns the default when the extra is missing or when reading the intent's extras throws, so
     * a damaged intent cannot crash onCreate.
     */
    private fun safeGetIntExtra(name: String, defaultValue: Int): Int {
        return try {
            intent.getIntExtra(name, defaultValue)
        } catch (_: Exception) {
            defaultValue
        }
    }

    private fun safeGetBooleanExtra(name: String, defaultValue: Boolean): Boolean {
        return try {
            intent.getBooleanExtra(name, defaultValue)
        } catch (_: Exception) {
            defaultValue
        }
    }

    /**
     * Uses the untyped, deprecated overload, which is available on every API level; any exception
     * while reading gives null.
     */
    @Suppress("UNCHECKED_CAST", "DEPRECATION")
    private fun <T : Any> safeGetParcelableExtra(name: String): T? {
        return try {
            intent.getParcelableExtra<Parcelable>(name) as? T
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Builds a camera setting from the MIME set and the duration limit, then opens the selector
     * through unifiedCameraLauncher. Any Throwable while building or launching replies empty. The
     * default limit is 60 * 1000 = 60000 milliseconds.
     */
    private fun openUnifiedCamera(
        mimeType: Set<MimeType>,
        maxDurationMillis: Int = DEFAULT_UNIFIED_CAMERA_MAX_DURATION_SECONDS * 1000,
    ) {
        try {
            val cameraSetting = CameraSetting()
                .mimeTypeSet(mimeType)
                .enableFlashMemoryModel(true)
                .maxDuration(maxDurationMillis)
                .cameraFragment(DirectStopCameraFragment())

            MultiMediaSetting.from(this)
                .choose(mimeType)
                .maxSelectablePerMediaType(1, 1, 1, 0, 0, 0, 0)
                .cameraSetting(cameraSetting)
                .forResult(unifiedCameraLauncher)
        } catch (_: Throwable) {
            dispatchPickedMedia(emptyList())
        }
    }

    /**
     * Example: 120 seconds gives 120000. Zero or negative becomes 1, which gives 1000. The cap of
     * Int.MAX_VALUE / 1000 = 2147483 keeps the product at 2147483000, below the Int limit, so the
     * multiplication cannot overflow.
     */
    private fun readUnifiedCameraMaxDurationMillis(): Int {
        val maxDurationSeconds = safeGetIntExtra(
            EXTRA_MAX_DURATION,
            DEFAULT_UNIFIED_CAMERA_MAX_DURATION_SECONDS,
        ).coerceIn(1, Int.MAX_VALUE / 1_000)
        return maxDurationSeconds * 1_000
    }

    /**
     * The media type is compared in lowercase with Locale.ROOT, so "Image" selects images; a
     * missing or unknown value selects all types.
     */
    private fun resolveUnifiedCameraMimeType(videoOnly: Boolean = false): Set<MimeType> {
        return if (videoOnly) {
            MimeType.ofVideo()
        } else {
            when (intent.getStringExtra(EXTRA_MEDIA_TYPE)?.lowercase(Locale.ROOT) ?: "all") {
                "image" -> MimeType.ofImage()
                "video" -> MimeType.ofVideo()
                else -> MimeType.ofAll()
            }
        }
    }

    /**
     * True below Android 11, which has no all-files permission; from Android 11 on it asks
     * Environment.isExternalStorageManager.
     */
    private fun hasManageAllFilesAccess(): Boolean {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.R || Environment.isExternalStorageManager()
    }

    /**
     * For each item, picks Movies or Pictures in the app's external files folder, or filesDir when
     * that folder is unavailable. An empty MIME type counts as an image, giving Pictures and
     * "jpg". The file name holds the time and the index. Any exception, including FileProvider
     * rejecting the file or authority, drops only that item.
     */
    private fun copyPickedMediaToAppStorage(sourceUris: List<Uri>): List<MediaUri> {
        return sourceUris.mapIndexedNotNull { index, uri ->
            try {
                val mimeType = resolveMimeType(uri)
                val isVideo = mimeType.startsWith("video/")
                val baseDir = getExternalFilesDir(if (isVideo) Environment.DIRECTORY_MOVIES else Environment.DIRECTORY_PICTURES)
                    ?: filesDir
                if (!baseDir.exists()) {
                    baseDir.mkdirs()
                }
                val extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType)
                    ?: if (isVideo) "mp4" else "jpg"
                val outFile = File(
                    baseDir,
                    "picked_${System.currentTimeMillis()}_${index}.$extension"
                )

                contentResolver.openInputStream(uri)?.use { input ->
                    FileOutputStream(outFile).use { output ->
                        input.copyTo(output)
                    }
                }

                val outUri = FileProvider.getUriForFile(this, "$packageName.dc.fileprovider", outFile)
                MediaUri(
                    uri = outUri,
                    path = outFile.absolutePath,
                    name = outFile.name,
                    size = outFile.length(),
                    mimeType = mimeType
                )
            } catch (_: Exception) {
                null
            }
        }
    }

    /**
     * Items already in a public gallery keep their original metadata and the rest are copied into
     * DCIM/Camera; a failure drops only that one item.
     */
    private fun persistCapturedMediaToGallery(sourceUris: List<Uri>): List<MediaUri> {
        if (sourceUris.isEmpty()) {
            return emptyList()
        }
        return sourceUris.mapIndexedNotNull { index, uri ->
            runCatching {
                if (isAlreadyInPublicGallery(uri)) {
                    toOriginalMediaUris(listOf(uri)).firstOrNull()
                } else {
                    copyUriToGallery(uri, index)
                }
            }.getOrNull()
        }
    }

    /**
     * Any URI from the MediaStore authority counts as public. The path check rules out
     * /Android/data/ first, so ".../Android/data/pkg/files/Pictures/a.jpg" is false while
     * "/storage/emulated/0/DCIM/Camera/a.jpg" is true. Backslashes are made forward slashes before
     * the match.
     */
    private fun isAlreadyInPublicGallery(sourceUri: Uri): Boolean {
        if (sourceUri.authority == MediaStore.AUTHORITY) {
            return true
        }

        val path = sourceUri.path ?: return false
        val normalizedPath = path.replace('\\', '/')
        if (normalizedPath.contains("/Android/data/")) {
            return false
        }

        return normalizedPath.contains("/DCIM/") ||
            normalizedPath.contains("/Pictures/") ||
            normalizedPath.contains("/Movies/")
    }

    /**
     * From Android 10 on, the copy goes through a MediaStore insert; on older versions the file is
     * written directly into the public folder and then scanned.
     */
    private fun copyUriToGallery(sourceUri: Uri, index: Int): MediaUri? {
        val mimeType = resolveCameraMimeType(sourceUri)
        val isVideo = mimeType.startsWith("video/")
        val fileName = buildGalleryFileName(
            sourceUri = sourceUri,
            mimeType = mimeType,
            isVideo = isVideo,
            index = index
        )

        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            copyUriToGalleryByMediaStore(sourceUri, fileName, mimeType, isVideo)
        } else {
            copyUriToGalleryByFile(sourceUri, fileName, mimeType, isVideo)
        }
    }

    /**
     * Never returns empty. When the resolver and MimeTypeMap give nothing, the URI path's
     * extension decides: "clip.mov" gives "video/mp4", "a.png" gives "image/png", and anything
     * unknown gives "image/jpeg".
     */
    private fun resolveCameraMimeType(sourceUri: Uri): String {
        val mimeType = resolveMimeType(sourceUri)
        if (mimeType.isNotEmpty()) {
            return mimeType
        }

        return when (sourceUri.path?.substringAfterLast('.', "")?.lowercase(Locale.getDefault()).orEmpty()) {
            "mp4", "m4v", "3gp", "3gpp", "mov", "mkv", "webm" -> "video/mp4"
            "png" -> "image/png"
            "webp" -> "image/webp"
            else -> "image/jpeg"
        }
    }

    /**
     * The display name is used as it stands when it has a dot. resolveDisplayName's own fallback
     * always has one, so the generated name is used only when a provider returns a name without a
     * dot. For example, "IMG_1" with image/jpeg becomes "IMAGE_<millis>_0.jpg".
     */
    private fun buildGalleryFileName(
        sourceUri: Uri,
        mimeType: String,
        isVideo: Boolean,
        index: Int,
    ): String {
        val displayName = resolveDisplayName(sourceUri, mimeType).trim()
        if (displayName.contains('.')) {
            return displayName
        }

        val extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType)
            .orEmpty()
            .ifEmpty {
                if (isVideo) "mp4" else "jpg"
            }
        val prefix = if (isVideo) "VIDEO" else "IMAGE"
        return "${prefix}_${System.currentTimeMillis()}_$index.$extension"
    }

    /**
     * Inserts a pending row under DCIM/Camera, copies the bytes, and then sets IS_PENDING to 0.
     * While pending, the row stays hidden from other apps. An insert returning null gives null
     * before any copying.
     */
    private fun copyUriToGalleryByMediaStore(
        sourceUri: Uri,
        fileName: String,
        mimeType: String,
        isVideo: Boolean,
    ): MediaUri? {
        val collection = if (isVideo) {
            MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        } else {
            MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        }
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
            put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
            put(MediaStore.MediaColumns.RELATIVE_PATH, "${Environment.DIRECTORY_DCIM}/Camera")
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }

        val outputUri = contentResolver.insert(collection, values) ?: return null

        return try {
            // A stream that cannot be opened throws, so the catch below removes the pending row.
            val inputStream = contentResolver.openInputStream(sourceUri) ?: throw IOException("no input $sourceUri")
            // The use block yields null only when no output stream opens, since copyTo returns a
            // byte count; the elvis then throws, so the catch deletes the row.
            inputStream.use { input ->
                contentResolver.openOutputStream(outputUri)?.use { output ->
                    input.copyTo(output)
                }
            } ?: throw IOException("no output $outputUri")

            val updateValues = ContentValues().apply {
                put(MediaStore.MediaColumns.IS_PENDING, 0)
            }
            contentResolver.update(outputUri, updateValues, null, null)

            MediaUri(
                uri = outputUri,
                path = resolvePublicPath(outputUri) ?: outputUri.toString(),
                name = resolveDisplayName(outputUri, mimeType),
                size = resolveSize(outputUri),
                mimeType = mimeType
            )
        } catch (_: Exception) {
            contentResolver.delete(outputUri, null, null)
            null
        }
    }

    /**
     * Writes into the public DCIM/Camera folder on versions before Android 10. When no input
     * stream opens, it returns null before any output file is created.
     */
    private fun copyUriToGalleryByFile(
        sourceUri: Uri,
        fileName: String,
        mimeType: String,
        isVideo: Boolean,
    ): MediaUri? {
        val directory = File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
            "Camera"
        )
        if (!directory.exists()) {
            directory.mkdirs()
        }

        // A file of that name already there, e.g. an earlier capture from a reused temp name, is kept.
        val outputFile = File(directory, fileName).takeIf { !it.exists() }
            ?: File(directory, "${System.currentTimeMillis()}_$fileName")
        return try {
            val inputStream = contentResolver.openInputStream(sourceUri) ?: return null
            inputStream.use { input ->
                FileOutputStream(outputFile).use { output ->
                    input.copyTo(output)
                }
            }

            // Registers the new file with the media scanner without waiting for it; the callback
            // is null, so the reply does not depend on the scan finishing.
            MediaScannerConnection.scanFile(
                this,
                arrayOf(outputFile.absolutePath),
                arrayOf(mimeType),
                null
            )

            MediaUri(
                uri = Uri.fromFile(outputFile),
                path = outputFile.absolutePath,
                name = outputFile.name,
                size = outputFile.length(),
                mimeType = mimeType.ifEmpty { if (isVideo) "video/mp4" else "image/jpeg" }
            )
        } catch (_: Exception) {
            // Removes a partly written file, so a failed copy leaves nothing in the public folder.
            if (outputFile.exists()) {
                outputFile.delete()
            }
            null
        }
    }

    /**
     * Returns null from Android 10 on; before that it reads the DATA column and treats a blank
     * value as missing.
     */
    @Suppress("DEPRECATION")
    private fun resolvePublicPath(sourceUri: Uri): String? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return null
        }

        return contentResolver.query(sourceUri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)
            ?.use { cursor ->
                val columnIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA)
                if (columnIndex >= 0 && cursor.moveToFirst()) {
                    cursor.getString(columnIndex)?.trim()?.takeIf { it.isNotEmpty() }
                } else {
                    null
                }
            }
    }

    /**
     * Example with maxSize 50 MB: a 20 MB video is copied, an 80 MB video keeps its original URI,
     * and an image of any size is kept. An unknown size counts as 0, so it is copied whenever
     * maxSize is above 0. A failed copy drops the item.
     */
    private fun resolvePickedMediaBeforeCopy(sourceUris: List<Uri>, maxSize: Long): List<MediaUri> {
        if (sourceUris.isEmpty()) {
            return emptyList()
        }

        val originalResults = toOriginalMediaUris(sourceUris)
        return originalResults.mapNotNull { media ->
            val mimeType = media.mimeType.orEmpty()
            val mediaSize = media.size ?: 0L
            // Non-image media within the size limit are copied into app storage; everything else is kept as is.
            val shouldCopyToAppStorage = !mimeType.startsWith("image/") &&
                (maxSize > 0L && mediaSize <= maxSize)

            if (shouldCopyToAppStorage) {
                copyPickedMediaToAppStorage(listOf(media.uri)).firstOrNull()
            } else {
                media
            }
        }
    }

    /**
     * Builds metadata without copying anything. The path depends on the scheme: for content it is
     * the DATA column before Android 10, otherwise the URI text; for file it is the file system
     * path; with no scheme it is the whole string. An exception drops only that item.
     */
    private fun toOriginalMediaUris(sourceUris: List<Uri>): List<MediaUri> {
        return sourceUris.mapNotNull { sourceUri ->
            try {
                val mimeType = resolveMimeType(sourceUri)
                val displayName = resolveDisplayName(sourceUri, mimeType)
                val size = resolveSize(sourceUri)
                val path = when (sourceUri.scheme) {
                    null -> sourceUri.toString()
                    "content" -> resolvePublicPath(sourceUri) ?: sourceUri.toString()
                    "file" -> sourceUri.path
                    else -> sourceUri.toString()
                }
                MediaUri(
                    uri = sourceUri,
                    path = path,
                    name = displayName,
                    size = size,
                    mimeType = mimeType
                )
            } catch (_: Exception) {
                null
            }
        }
    }

    /**
     * The resolver's type comes first. Otherwise the extension is taken from the URL form for
     * content and file URIs, and from File for plain paths, so "/sdcard/a.mp4" gives "mp4" and
     * then "video/mp4". An empty result means unknown, and callers treat that as neither image nor
     * video.
     */
    private fun resolveMimeType(sourceUri: Uri): String {
        val mimeType = (contentResolver.getType(sourceUri).orEmpty()).trim()
        if (mimeType.isNotEmpty()) {
            return mimeType
        }

        val uriText = sourceUri.toString()
        val extension = if (uriText.startsWith("content://") || uriText.startsWith("file://")) {
            MimeTypeMap.getFileExtensionFromUrl(uriText).orEmpty()
        } else {
            File(uriText).extension
        }.trim().trimStart('.').lowercase(Locale.getDefault())

        if (extension.isEmpty()) {
            return ""
        }

        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension).orEmpty()
    }

    /**
     * Queries all columns and takes DISPLAY_NAME. With no cursor, no column, no row or a blank
     * name, it falls back to "picked_<millis>.<ext>", and an empty or unknown MIME type gives
     * "picked_<millis>.bin".
     */
    private fun resolveDisplayName(sourceUri: Uri, mimeType: String): String {
        return contentResolver.query(sourceUri, null, null, null, null)?.use { cursor ->
            val columnIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            if (columnIndex >= 0 && cursor.moveToFirst()) {
                cursor.getString(columnIndex)?.trim()?.takeIf { it.isNotEmpty() }
            } else {
                null
            }
        } ?: run {
            val extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType)
                .orEmpty()
                .ifEmpty { "bin" }
            "picked_${System.currentTimeMillis()}.$extension"
        }
    }

    /**
     * Takes the SIZE column, with negatives clamped to 0. With no usable cursor it stats a
     * read-only file descriptor, and any failure there gives 0. An exception from the query itself
     * goes to the caller.
     */
    private fun resolveSize(sourceUri: Uri): Long {
        return contentResolver.query(sourceUri, null, null, null, null)?.use { cursor ->
            val columnIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
            if (columnIndex >= 0 && cursor.moveToFirst()) {
                cursor.getLong(columnIndex).coerceAtLeast(0L)
            } else {
                null
            }
        } ?: runCatching {
            contentResolver.openFileDescriptor(sourceUri, "r")?.use { fd ->
                fd.statSize.coerceAtLeast(0L)
            } ?: 0L
        }.getOrDefault(0L)
    }

    /**
     * Path resolution is the same as for ACTION_PICK_MEDIA, but items with no path are skipped.
     * The size limit of 0 keeps every item as its original, and an empty list replies at once.
     */
    private fun handleResult(result: ArrayList<LocalMedia>?) {
        val uris = result?.mapNotNull { localMedia ->
            val resolvedPath = localMedia.availablePath
                ?: localMedia.realPath
                ?: localMedia.path

            when {
                resolvedPath == null -> null
                resolvedPath.startsWith("content://") || resolvedPath.startsWith("file://") -> {
                    Uri.parse(resolvedPath)
                }
                else -> Uri.fromFile(File(resolvedPath))
            }
        } ?: emptyList()
        if (uris.isNotEmpty()) {
            processResolvedMediaAsync(uris, 0L)
        } else {
            dispatchPickedMedia(emptyList())
        }
    }

    /**
     * availablePath is non-null here, so a blank value is what marks a missing item. With
     * ensureGalleryVisible false, images keep their own URI while videos are still copied into app
     * storage.
     */
    private fun handleUnifiedCameraResult(result: List<com.priromex.common.entity.LocalMedia>) {
        val uris = result.mapNotNull { localMedia ->
            val resolvedPath = localMedia.availablePath.trim()
            when {
                resolvedPath.isEmpty() -> null
                resolvedPath.startsWith("content://") || resolvedPath.startsWith("file://") -> {
                    Uri.parse(resolvedPath)
                }
                else -> Uri.fromFile(File(resolvedPath))
            }
        }

        if (uris.isNotEmpty()) {
            clearAlbumSelectorCache()
            processCapturedMediaAsync(
                sourceUris = uris,
                ensureGalleryVisible = false
            )
        } else {
            dispatchPickedMedia(emptyList())
        }
    }

    /**
     * Called after each successful capture, before the captured items are processed.
     */
    private fun clearAlbumSelectorCache() {
        PictureSelectorHelper.clearSelectorCache(applicationContext)
    }

    override fun onDestroy() {
        // Removed before super.onDestroy, so the process-wide owner does not keep this instance or
        // its callbacks.
        ProcessLifecycleOwner.get().lifecycle.removeObserver(processLifecycleObserver)
        super.onDestroy()
    }

}
