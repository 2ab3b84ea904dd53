/*
 * Exposes the upload engine to uni-app JavaScript and holds no task state of its own. Every JS
 * method first calls initializeShared, then delegates to the process-wide singletons in
 * NativeUploadEngineShared: the repository, scheduler, downloader and use cases. Each method
 * answers through its UniJSCallback with a successPayload or errorPayload map. Picking registers a
 * result listener, then launches a picker activity. The listener turns the picked URIs into tasks
 * asynchronously and posts the answer on the main looper. Progress and state events do not come
 * back through these callbacks; they go through the shared dispatcher, which is re-bound to
 * whichever module instance was called last.
 */
package cn.raltania.nativeuploadengine

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log

import cn.raltania.albumselector.MediaActionActivity
import cn.raltania.albumselector.MediaActionResultStore
import cn.raltania.albumselector.MediaUri

import io.dcloud.feature.uniapp.annotation.UniJSMethod
import io.dcloud.feature.uniapp.bridge.UniJSCallback
import io.dcloud.feature.uniapp.common.UniModule

import org.json.JSONObject

/**
 * Several instances can exist, but they all act on the same shared engine objects, so a task
 * created through one instance can be cancelled or cleared through another.
 */
class NativeUploadEngineModule : UniModule() {

    companion object {
        private const val TAG = "NativeUploadEngineModule"
        private const val LOG_PREFIX = "[NativeUploadEngine]"
    }

    /**
     * These are references to the singletons, not copies, so the task records and the queue are
     * shared by every module instance in the process.
     */
    private val repository = NativeUploadEngineShared.repository
    private val dispatcher = NativeUploadEngineShared.dispatcher
    private val scheduler = NativeUploadEngineShared.scheduler
    private val downloader = NativeUploadEngineShared.downloader

    private val createTasksUseCase = NativeUploadEngineShared.createTasksUseCase
    private val startTasksUseCase = NativeUploadEngineShared.startTasksUseCase
    private val downloadFilesUseCase = NativeUploadEngineShared.downloadFilesUseCase
    /**
     * Used only by invokeCallbackOnMain, which posts asynchronous task-creation results onto the
     * main looper.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Binding here, as well as in every JS call, means events reach this instance from the moment
     * its activity exists, even before JS calls any method.
     */
    override fun onActivityCreate() {
        super.onActivityCreate()
        logModuleCall("onActivityCreate")
        initializeShared()
        dispatcher.bind(this)
    }

    /**
     * The flags are constants; nothing checks the device or configuration, so the reported
     * capabilities change only when this map changes.
     */
    @UniJSMethod(uiThread = false)
    fun getCapabilities(callback: UniJSCallback?) {
        initializeShared()
        logModuleCall("getCapabilities")
        callback?.invoke(
            successPayload(
                "version" to 1,
                "vault" to true,
                "pickMedia" to true,
                "pickCamera" to true,
                "pickFile" to true,
                "tosUpload" to true,
                "tosDownload" to true,
                "openPreview" to true,
                "snapshot" to true
            )
        )
    }

    /**
     * Declared to run on the UI thread because it starts an activity from the instance context.
     */
    @UniJSMethod(uiThread = true)
    fun pickAndCreateTasks(optionsJson: String?, callback: UniJSCallback?) {
        initializeShared()
        logModuleCall("pickAndCreateTasks", "optionsLength=${optionsJson?.length ?: 0}")
        // The instance context may be an Activity, and the intent builders use that to decide
        // whether FLAG_ACTIVITY_NEW_TASK is needed. The listeners get the application context
        // instead.
        val context = mUniSDKInstance?.context
        if (context == null) {
            callback?.invoke(errorPayload("无法获取上下文", "CONTEXT_UNAVAILABLE"))
            return
        }

        // The return inside getOrElse leaves pickAndCreateTasks itself, so a parse failure
        // produces exactly one INVALID_OPTIONS answer and nothing is launched.
        val options = runCatching { NativeUploadPickOptions.parse(optionsJson) }.getOrElse { error ->
            callback?.invoke(errorPayload(error.message ?: "参数解析失败", "INVALID_OPTIONS"))
            return
        }
        // The album and camera pickers only handle image/video; anything else goes to the system picker
        val supportsAlbumPicker = options.mediaTypes.all { it == "image" || it == "video" }

        // A camera source is honoured only when the types are image or video. With "file" in the
        // set, the request falls through to the system picker and the source type is ignored.
        if (options.sourceType == "camera" && supportsAlbumPicker) {
            // The listener is registered before the activity starts, so it is already in place
            // when the picker delivers its result.
            registerAlbumPickerListener(context.applicationContext, options, callback)
            val intent = resolveCameraPickerIntent(context, options)
            runCatching { context.startActivity(intent) }
                .onFailure { error ->
                    callback?.invoke(
                        errorPayload(error.message ?: "文件选择器启动失败", "PICKER_START_FAILED")
                    )
                }
            return
        }

        // The album picker is used for any image/video request that is not a camera request,
        // including an unrecognised sourceType.
        if (supportsAlbumPicker) {
            registerAlbumPickerListener(context.applicationContext, options, callback)
            val intent = resolveAlbumPickerIntent(context, options)
            runCatching { context.startActivity(intent) }
                .onFailure { error ->
                    callback?.invoke(
                        errorPayload(error.message ?: "文件选择器启动失败", "PICKER_START_FAILED")
                    )
                }
            return
        }

        // Reached only when mediaTypes holds something other than "image" or "video".
        registerSystemPickerListener(context.applicationContext, options, callback)
        val intent = resolveSystemPickerIntent(context, options)
        runCatching { context.startActivity(intent) }
            .onFailure { error ->
                callback?.invoke(
                    errorPayload(error.message ?: "文件选择器启动失败", "PICKER_START_FAILED")
                )
            }
    }

    /**
     * The listener captures this call's options and callback, so its result is answered with the
     * settings from the request that launched the picker. Task creation receives the application
     * context passed in here.
     */
    private fun registerAlbumPickerListener(
        context: Context,
        options: NativeUploadPickOptions,
        callback: UniJSCallback?
    ) {
        MediaActionResultStore.registerListener(object : MediaActionResultStore.Listener {
            override fun onMediaPicked(uris: List<MediaUri>) {
                Log.d(
                    TAG,
                    "$LOG_PREFIX picker album result count=${uris.size} moduleHash=${System.identityHashCode(this@NativeUploadEngineModule)} instanceHash=${mUniSDKInstance?.let(System::identityHashCode)} thread=${Thread.currentThread().name}"
                )
                handlePickedMediaUris(context, options, callback, uris)
            }
        })
    }

    /**
     * Wraps each platform Uri in MediaUri so that both picker paths share handlePickedMediaUris. A
     * picker error becomes PICKER_ERROR with the picker's own message.
     */
    private fun registerSystemPickerListener(
        context: Context,
        options: NativeUploadPickOptions,
        callback: UniJSCallback?
    ) {
        NativeUploadPickerStore.register(object : NativeUploadPickerStore.Listener {
            override fun onPicked(uris: List<Uri>) {
                Log.d(
                    TAG,
                    "$LOG_PREFIX picker system result count=${uris.size} moduleHash=${System.identityHashCode(this@NativeUploadEngineModule)} instanceHash=${mUniSDKInstance?.let(System::identityHashCode)} thread=${Thread.currentThread().name}"
                )
                handlePickedMediaUris(
                    context = context,
                    options = options,
                    callback = callback,
                    mediaUris = uris.map { MediaUri(it) }
                )
            }

            override fun onPickError(message: String) {
                Log.w(
                    TAG,
                    "$LOG_PREFIX picker system error message=$message moduleHash=${System.identityHashCode(this@NativeUploadEngineModule)} instanceHash=${mUniSDKInstance?.let(System::identityHashCode)} thread=${Thread.currentThread().name}"
                )
                callback?.invoke(errorPayload(message, "PICKER_ERROR"))
            }
        })
    }

    /**
     * An empty list is treated as a cancelled pick. In that case the callback fires synchronously
     * on the current thread with cancelled=true, while the non-empty path answers later through
     * the main looper.
     */
    private fun handlePickedMediaUris(
        context: Context,
        options: NativeUploadPickOptions,
        callback: UniJSCallback?,
        mediaUris: List<MediaUri>
    ) {
        if (mediaUris.isEmpty()) {
            Log.d(
                TAG,
                "$LOG_PREFIX picked media empty moduleHash=${System.identityHashCode(this)} instanceHash=${mUniSDKInstance?.let(System::identityHashCode)} thread=${Thread.currentThread().name}"
            )
            callback?.invoke(
                successPayload(
                    "tasks" to emptyList<Any>(),
                    "cancelled" to true
                )
            )
            return
        }
        Log.d(
            TAG,
            "$LOG_PREFIX create picked tasks start count=${mediaUris.size} scene=${options.scene} moduleHash=${System.identityHashCode(this)} instanceHash=${mUniSDKInstance?.let(System::identityHashCode)} thread=${Thread.currentThread().name}"
        )
        // Task creation is asynchronous and reports the created tasks together with the number of
        // files dropped for size. pickedCount is the number of URIs handed in, so five picks with
        // two over the limit report pickedCount 5, skippedBySize 2 and the warning fields.
        createTasksUseCase.createFromPickedMedia(context, options, mediaUris) { tasks, skippedBySize ->
            Log.d(
                TAG,
                "$LOG_PREFIX create picked tasks callback count=${tasks.size} skippedBySize=$skippedBySize moduleHash=${System.identityHashCode(this@NativeUploadEngineModule)} instanceHash=${mUniSDKInstance?.let(System::identityHashCode)} thread=${Thread.currentThread().name}"
            )
            val payload = successPayload(
                "tasks" to tasks,
                "pickedCount" to mediaUris.size,
                "skippedBySize" to skippedBySize
            ).toMutableMap()
            if (skippedBySize > 0) {
                payload["warningCode"] = "FILE_TOO_LARGE"
                payload["warningMessage"] = "已过滤超过大小限制的文件"
            }
            // The answer is posted to the main looper whatever thread the creation callback runs
            // on.
            invokeCallbackOnMain("pickAndCreateTasks", callback, payload)
        }
    }

    /**
     * Passes every limit from the options to the album activity: total count, video count, mixed
     * selection, size and media type.
     */
    private fun resolveAlbumPickerIntent(
        context: Context,
        options: NativeUploadPickOptions
    ): Intent {
        return Intent(context, MediaActionActivity::class.java).apply {
            // The video limit falls back to maxCount and is then clamped to 1..maxCount. With
            // maxCount 9, a maxVideoCount of 20 becomes 9, 0 becomes 1, and a missing value
            // becomes 9. coerceIn needs maxCount to be at least 1.
            val videoCount = options.maxVideoCount ?: options.maxCount
            putExtra(
                MediaActionActivity.EXTRA_ACTION_TYPE,
                MediaActionActivity.ACTION_PICK_MEDIA
            )
            putExtra(MediaActionActivity.EXTRA_MAX_ITEMS, options.maxCount)
            putExtra(MediaActionActivity.EXTRA_MAX_VIDEO_ITEMS, videoCount.coerceIn(1, options.maxCount))
            putExtra(MediaActionActivity.EXTRA_ALLOW_MIXED_SELECTION, options.allowMixedSelection)
            putExtra(MediaActionActivity.EXTRA_MAX_SIZE, options.maxSize)
            putExtra(MediaActionActivity.EXTRA_MEDIA_TYPE, resolveAlbumMediaType(options.mediaTypes))
            // Android requires FLAG_ACTIVITY_NEW_TASK to start an activity from a non-Activity
            // context such as the application context.
            if (context !is Activity) {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
        }
    }

    /**
     * Maps the type set to a single album filter. Both types, neither type, or only unrelated
     * entries all give "all"; for example {"video"} gives "video" and {"image", "video"} gives
     * "all".
     */
    private fun resolveAlbumMediaType(mediaTypes: Set<String>): String {
        val hasImage = mediaTypes.contains("image")
        val hasVideo = mediaTypes.contains("video")
        return when {
            hasImage && !hasVideo -> "image"
            hasVideo && !hasImage -> "video"
            else -> "all"
        }
    }

    private fun resolveMimeTypes(mediaTypes: Set<String>): Array<String> {
        val mimeTypes = mutableListOf<String>()
        if (mediaTypes.contains("image")) {
            mimeTypes.add("image/*")
        }
        if (mediaTypes.contains("video")) {
            mimeTypes.add("video/*")
        }
        if (mediaTypes.contains("file")) {
            mimeTypes.add("*/*")
        }
        if (mimeTypes.isEmpty()) {
            mimeTypes.add("*/*")
        }
        return mimeTypes.toTypedArray()
    }

    /**
     * Builds the camera intent, which, unlike the album intent, carries no count, size or
     * mixed-selection extras.
     */
    private fun resolveCameraPickerIntent(
        context: Context,
        options: NativeUploadPickOptions
    ): Intent {
        // ACTION_OPEN_CAMERA_IMAGE only when the set is exactly {"image"}; any set containing video,
        // or a set with other entries, gets ACTION_OPEN_CAMERA_MEDIA.
        return Intent(context, MediaActionActivity::class.java).apply {
            putExtra(
                MediaActionActivity.EXTRA_ACTION_TYPE,
                if (options.mediaTypes.size == 1 && options.mediaTypes.contains("image")) {
                    MediaActionActivity.ACTION_OPEN_CAMERA_IMAGE
                } else {
                    MediaActionActivity.ACTION_OPEN_CAMERA_MEDIA
                }
            )
            if (context !is Activity) {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
        }
    }

    /**
     * Only the count and the MIME types reach the system picker. maxSize is not sent, so oversized
     * files can only show up later as skippedBySize from task creation.
     */
    private fun resolveSystemPickerIntent(
        context: Context,
        options: NativeUploadPickOptions
    ): Intent {
        return Intent(context, NativeUploadPickerActivity::class.java).apply {
            putExtra(NativeUploadPickerActivity.EXTRA_MAX_COUNT, options.maxCount)
            putExtra(NativeUploadPickerActivity.EXTRA_MIME_TYPES, resolveMimeTypes(options.mediaTypes))
            if (context !is Activity) {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
        }
    }

    /**
     * Runs off the UI thread and works only with the application context. The context is checked
     * before the options are parsed, so a missing context is reported even when the JSON is also
     * invalid.
     */
    @UniJSMethod(uiThread = false)
    fun createTasksFromUris(optionsJson: String?, callback: UniJSCallback?) {
        initializeShared()
        logModuleCall("createTasksFromUris", "optionsLength=${optionsJson?.length ?: 0}")
        val applicationContext = mUniSDKInstance?.context?.applicationContext
        if (applicationContext == null) {
            callback?.invoke(errorPayload("无法获取上下文", "CONTEXT_UNAVAILABLE"))
            return
        }

        val options = runCatching { NativeUploadUriTaskOptions.parse(optionsJson) }.getOrElse { error ->
            callback?.invoke(errorPayload(error.message ?: "参数解析失败", "INVALID_OPTIONS"))
            return
        }
        // An empty option list answers at once with no tasks and, unlike the picker path, without
        // a cancelled flag.
        if (options.isEmpty()) {
            Log.d(
                TAG,
                "$LOG_PREFIX create uri tasks empty moduleHash=${System.identityHashCode(this)} instanceHash=${mUniSDKInstance?.let(System::identityHashCode)} thread=${Thread.currentThread().name}"
            )
            callback?.invoke(successPayload("tasks" to emptyList<Any>()))
            return
        }

        Log.d(
            TAG,
            "$LOG_PREFIX create uri tasks start count=${options.size} moduleHash=${System.identityHashCode(this)} instanceHash=${mUniSDKInstance?.let(System::identityHashCode)} thread=${Thread.currentThread().name}"
        )
        // The answer has the same shape as the picker path. Here pickedCount is the number of
        // parsed URI options, not the number of tasks created.
        createTasksUseCase.createFromUriOptions(applicationContext, options) { tasks, skippedBySize ->
            Log.d(
                TAG,
                "$LOG_PREFIX create uri tasks callback count=${tasks.size} skippedBySize=$skippedBySize moduleHash=${System.identityHashCode(this@NativeUploadEngineModule)} instanceHash=${mUniSDKInstance?.let(System::identityHashCode)} thread=${Thread.currentThread().name}"
            )
            val payload = successPayload(
                "tasks" to tasks,
                "pickedCount" to options.size,
                "skippedBySize" to skippedBySize
            ).toMutableMap()
            if (skippedBySize > 0) {
                payload["warningCode"] = "FILE_TOO_LARGE"
                payload["warningMessage"] = "已过滤超过大小限制的文件"
            }
            invokeCallbackOnMain("createTasksFromUris", callback, payload)
        }
    }

    /**
     * Unlike task creation, the start result comes back synchronously from the use case and the
     * callback fires on the calling thread. An Error result passes its own code and message
     * straight through to JS.
     */
    @UniJSMethod(uiThread = false)
    fun startTasks(taskIdsJson: String?, callback: UniJSCallback?) {
        initializeShared()
        logModuleCall("startTasks", "optionsLength=${taskIdsJson?.length ?: 0}")
        val applicationContext = mUniSDKInstance?.context?.applicationContext
        if (applicationContext == null) {
            callback?.invoke(errorPayload("无法获取上下文", "CONTEXT_UNAVAILABLE"))
            return
        }

        val options = runCatching { NativeUploadStartOptions.parse(taskIdsJson) }.getOrElse { error ->
            callback?.invoke(errorPayload(error.message ?: "参数解析失败", "INVALID_OPTIONS"))
            return
        }

        when (val result = startTasksUseCase.start(applicationContext, options)) {
            is NativeUploadStartResult.Accepted -> {
                Log.d(
                    TAG,
                    "$LOG_PREFIX startTasks callback accepted count=${result.taskIds.size} queueSummary=${result.queue} moduleHash=${System.identityHashCode(this)} instanceHash=${mUniSDKInstance?.let(System::identityHashCode)} thread=${Thread.currentThread().name}"
                )
                callback?.invoke(
                    successPayload(
                        "accepted" to true,
                        "taskIds" to result.taskIds,
                        "queue" to result.queue
                    )
                )
            }

            is NativeUploadStartResult.Error -> {
                Log.w(
                    TAG,
                    "$LOG_PREFIX startTasks callback error code=${result.code} message=${result.message} moduleHash=${System.identityHashCode(this)} instanceHash=${mUniSDKInstance?.let(System::identityHashCode)} thread=${Thread.currentThread().name}"
                )
                callback?.invoke(errorPayload(result.message, result.code))
            }
        }
    }

    /**
     * A blank id is an INVALID_TASK_ID error, but an unknown id is a success with cancelled=false,
     * so JS can cancel the same id twice without getting an error. For a known task the flag is
     * whatever scheduler.cancel reports.
     */
    @UniJSMethod(uiThread = false)
    fun cancelTask(taskId: String?, callback: UniJSCallback?) {
        initializeShared()
        val normalizedTaskId = taskId.orEmpty().trim()
        if (normalizedTaskId.isEmpty()) {
            callback?.invoke(errorPayload("taskId 不能为空", "INVALID_TASK_ID"))
            return
        }
        val exists = repository.get(normalizedTaskId) != null
        if (!exists) {
            callback?.invoke(
                successPayload(
                    "taskId" to normalizedTaskId,
                    "cancelled" to false
                )
            )
            return
        }
        val cancelled = scheduler.cancel(normalizedTaskId)
        callback?.invoke(
            successPayload(
                "taskId" to normalizedTaskId,
                "cancelled" to cancelled
            )
        )
    }

    /**
     * Always answers RETRY_REQUIRES_START_OPTIONS and never looks at the task; a retry has to go
     * through startTasks with fresh options.
     */
    @UniJSMethod(uiThread = false)
    fun retryTask(taskId: String?, callback: UniJSCallback?) {
        initializeShared()
        callback?.invoke(
            errorPayload(
                "请通过 startTasks 重新传入刷新后的 TOS 凭证和 objectKey 后重试",
                "RETRY_REQUIRES_START_OPTIONS"
            )
        )
    }

    /**
     * Needs no context check. Parsing and the start decision happen synchronously, and the
     * accepted task list is returned as it is.
     */
    @UniJSMethod(uiThread = false)
    fun downloadFiles(optionsJson: String?, callback: UniJSCallback?) {
        initializeShared()
        val options = runCatching { NativeDownloadStartOptions.parseList(optionsJson) }.getOrElse { error ->
            callback?.invoke(errorPayload(error.message ?: "参数解析失败", "INVALID_OPTIONS"))
            return
        }

        when (val result = downloadFilesUseCase.start(options)) {
            is NativeDownloadStartResult.Accepted -> {
                callback?.invoke(successPayload("tasks" to result.tasks))
            }

            is NativeDownloadStartResult.Error -> {
                callback?.invoke(errorPayload(result.message, result.code))
            }
        }
    }

    /**
     * There is no repository lookup; download ids go straight to the downloader, and the callback
     * reports its boolean as is.
     */
    @UniJSMethod(uiThread = false)
    fun cancelDownload(taskId: String?, callback: UniJSCallback?) {
        initializeShared()
        val normalizedTaskId = taskId.orEmpty().trim()
        if (normalizedTaskId.isEmpty()) {
            callback?.invoke(errorPayload("taskId 不能为空", "INVALID_TASK_ID"))
            return
        }
        val cancelled = downloader.cancel(normalizedTaskId)
        callback?.invoke(
            successPayload(
                "taskId" to normalizedTaskId,
                "cancelled" to cancelled
            )
        )
    }

    /**
     * The task list is serialised from the repository's JSON form into native collections. The
     * queue summary comes from the scheduler in a separate call.
     */
    @UniJSMethod(uiThread = false)
    fun getTaskSnapshot(callback: UniJSCallback?) {
        initializeShared()
        logModuleCall("getTaskSnapshot")
        callback?.invoke(
            successPayload(
                "tasks" to repository.toJsonArray().toNativeList(),
                "queue" to scheduler.snapshot()
            )
        )
    }

    /**
     * Does not open anything itself; it only resolves a URI for JS. A non-blank previewUri is
     * preferred over thumbPath. An unknown id, or a record where both are blank, gives
     * PREVIEW_UNAVAILABLE.
     */
    @UniJSMethod(uiThread = true)
    fun openPreview(taskId: String?, callback: UniJSCallback?) {
        initializeShared()
        val record = repository.get(taskId.orEmpty().trim())
        val previewUri = record?.previewUri?.takeIf { it.isNotBlank() }
            ?: record?.thumbPath?.takeIf { it.isNotBlank() }
        if (previewUri.isNullOrBlank()) {
            callback?.invoke(errorPayload("预览资源不存在", "PREVIEW_UNAVAILABLE"))
            return
        }
        // record cannot be null here, because a null record leaves previewUri null and the method
        // has already returned.
        callback?.invoke(
            successPayload(
                "taskId" to record?.taskId,
                "previewUri" to previewUri
            )
        )
    }

    @UniJSMethod(uiThread = false)
    fun clearTask(taskId: String?, callback: UniJSCallback?) {
        initializeShared()
        val normalizedTaskId = taskId.orEmpty().trim()
        if (normalizedTaskId.isEmpty()) {
            callback?.invoke(errorPayload("taskId 不能为空", "INVALID_TASK_ID"))
            return
        }
        // The record is read before it is removed so that its staged files can still be found and
        // deleted afterwards.
        val record = repository.get(normalizedTaskId)
        val removed = repository.remove(normalizedTaskId)
        if (record != null) {
            // File deletion is skipped silently when no context is available, while the repository
            // entry is still removed.
            mUniSDKInstance?.context?.applicationContext?.let { applicationContext ->
                NativeUploadStagingManager(applicationContext).deleteTaskFiles(record)
            }
        }
        // Drops this task's progress-throttle marks, so a later task with the same id starts with
        // no throttling history.
        dispatcher.clear(normalizedTaskId)
        callback?.invoke(
            successPayload(
                "taskId" to normalizedTaskId,
                "removed" to removed
            )
        )
    }

    /**
     * Deletes source files for the listed tasks but keeps their records. Each id gets its own
     * result entry, and the totals are counted from those entries.
     */
    @UniJSMethod(uiThread = false)
    fun cleanupSourceFiles(optionsJson: String?, callback: UniJSCallback?) {
        initializeShared()
        logModuleCall("cleanupSourceFiles", "optionsLength=${optionsJson?.length ?: 0}")
        val options = runCatching { NativeUploadCleanupSourceOptions.parse(optionsJson) }.getOrElse { error ->
            callback?.invoke(errorPayload(error.message ?: "参数解析失败", "INVALID_OPTIONS"))
            return
        }

        // An empty id list returns zero counts before the context is needed, so it succeeds even
        // with no context.
        if (options.taskIds.isEmpty()) {
            callback?.invoke(
                successPayload(
                    "tasks" to emptyList<Any>(),
                    "deletedCount" to 0,
                    "skippedCount" to 0
                )
            )
            return
        }

        val applicationContext = mUniSDKInstance?.context?.applicationContext
        if (applicationContext == null) {
            callback?.invoke(errorPayload("无法获取上下文", "CONTEXT_UNAVAILABLE"))
            return
        }

        val stagingManager = NativeUploadStagingManager(applicationContext)
        val results = mutableListOf<Map<String, Any?>>()
        for (taskId in options.taskIds) {
            val record = repository.get(taskId)
            if (record == null) {
                results.add(
                    mapOf(
                        "taskId" to taskId,
                        "removed" to false,
                        "skipped" to true,
                        "reason" to "task_not_found"
                    )
                )
                continue
            }
            // The staging manager can return any number of entries per record, so deletedCount and
            // skippedCount count result entries rather than tasks.
            results.addAll(stagingManager.cleanupSourceFiles(listOf(record)))
        }
        val deletedCount = results.count { it["removed"] == true }
        val skippedCount = results.count { it["skipped"] == true }
        Log.d(
            TAG,
            "$LOG_PREFIX cleanupSourceFiles summary taskCount=${options.taskIds.size}, deletedCount=$deletedCount, skippedCount=$skippedCount, results=$results"
        )
        callback?.invoke(
            successPayload(
                "tasks" to results,
                "deletedCount" to deletedCount,
                "skippedCount" to skippedCount
            )
        )
    }

    /**
     * For each task, the steps run in a fixed order: cancel if still active, delete staged task
     * files, optionally clean source files, then optionally remove the record and its throttle
     * marks. Unknown ids get a skipped entry with reason task_not_found and do not stop the loop.
     */
    @UniJSMethod(uiThread = false)
    fun disposeTaskArtifacts(optionsJson: String?, callback: UniJSCallback?) {
        initializeShared()
        logModuleCall("disposeTaskArtifacts", "optionsLength=${optionsJson?.length ?: 0}")
        val options = runCatching { NativeUploadDisposeTaskOptions.parse(optionsJson) }.getOrElse { error ->
            callback?.invoke(errorPayload(error.message ?: "参数解析失败", "INVALID_OPTIONS"))
            return
        }

        if (options.taskIds.isEmpty()) {
            callback?.invoke(
                successPayload(
                    "tasks" to emptyList<Any>(),
                    "cancelledCount" to 0,
                    "deletedTaskFileCount" to 0,
                    "deletedSourceFileCount" to 0,
                    "removedRecordCount" to 0,
                    "skippedCount" to 0
                )
            )
            return
        }

        val applicationContext = mUniSDKInstance?.context?.applicationContext
        if (applicationContext == null) {
            callback?.invoke(errorPayload("无法获取上下文", "CONTEXT_UNAVAILABLE"))
            return
        }

        val stagingManager = NativeUploadStagingManager(applicationContext)
        val results = mutableListOf<Map<String, Any?>>()

        for (taskId in options.taskIds) {
            val record = repository.get(taskId)
            if (record == null) {
                results.add(
                    mapOf(
                        "taskId" to taskId,
                        "cancelled" to false,
                        "deletedTaskFileCount" to 0,
                        "deletedSourceFileCount" to 0,
                        "removedRecord" to false,
                        "skipped" to true,
                        "reason" to "task_not_found"
                    )
                )
                continue
            }

            // Terminal tasks are never sent to the scheduler and report cancelled=false even when
            // cancelActive is set.
            val cancelled = if (options.cancelActive && !record.isTerminal) {
                scheduler.cancel(taskId)
            } else {
                false
            }
            val deletedTaskFileCount = stagingManager.deleteTaskFiles(record)
            val sourceCleanup = if (options.cleanupSource) {
                stagingManager.cleanupSourceFiles(listOf(record))
            } else {
                emptyList()
            }
            val deletedSourceFileCount = sourceCleanup.count { it["removed"] == true }
            // Only the first skipped entry's reason is kept for the task. When nothing was
            // skipped, the reason is an empty string.
            val sourceSkipReason = sourceCleanup.firstOrNull { it["skipped"] == true }?.get("reason")
            val removedRecord = if (options.removeRecord) {
                // dispatcher.clear runs whether or not the repository actually removed anything.
                repository.remove(taskId).also {
                    dispatcher.clear(taskId)
                }
            } else {
                false
            }

            results.add(
                mapOf(
                    "taskId" to taskId,
                    "cancelled" to cancelled,
                    "deletedTaskFileCount" to deletedTaskFileCount,
                    "deletedSourceFileCount" to deletedSourceFileCount,
                    "removedRecord" to removedRecord,
                    "skipped" to (deletedTaskFileCount == 0 && deletedSourceFileCount == 0 && !removedRecord && !cancelled),
                    "reason" to (sourceSkipReason ?: "")
                )
            )
        }

        val cancelledCount = results.count { it["cancelled"] == true }
        // Totals are read back from the result maps; a count value that is not an Int adds 0.
        val deletedTaskFileCount = results.sumOf { (it["deletedTaskFileCount"] as? Int) ?: 0 }
        val deletedSourceFileCount = results.sumOf { (it["deletedSourceFileCount"] as? Int) ?: 0 }
        val removedRecordCount = results.count { it["removedRecord"] == true }
        val skippedCount = results.count { it["skipped"] == true }
        Log.d(
            TAG,
            "$LOG_PREFIX disposeTaskArtifacts summary taskCount=${options.taskIds.size}, cancelledCount=$cancelledCount, deletedTaskFileCount=$deletedTaskFileCount, deletedSourceFileCount=$deletedSourceFileCount, removedRecordCount=$removedRecordCount, skippedCount=$skippedCount, results=$results"
        )
        callback?.invoke(
            successPayload(
                "tasks" to results,
                "cancelledCount" to cancelledCount,
                "deletedTaskFileCount" to deletedTaskFileCount,
                "deletedSourceFileCount" to deletedSourceFileCount,
                "removedRecordCount" to removedRecordCount,
                "skippedCount" to skippedCount
            )
        )
    }

    /**
     * Called at the start of every JS method. It always re-binds the dispatcher, so events go to
     * the module instance that was called most recently. The context-dependent steps run only when
     * the instance has a context: they publish it for the downloader, initialise the repository on
     * every call, and request the once-per-process orphan cleanup.
     */
    private fun initializeShared() {
        dispatcher.bind(this)
        mUniSDKInstance?.context?.applicationContext?.let { applicationContext ->
            Log.d(
                TAG,
                "$LOG_PREFIX initializeShared contextHash=${System.identityHashCode(applicationContext)} thread=${Thread.currentThread().name}"
            )
            NativeUploadEngineShared.appContext = applicationContext
            repository.initialize(applicationContext)
            NativeUploadEngineShared.triggerOrphanCleanupIfNeeded(applicationContext)
        }
    }

    /**
     * Logs only; extra is appended as given, for example "optionsLength=42".
     */
    private fun logModuleCall(methodName: String, extra: String = "") {
        val moduleHash = System.identityHashCode(this)
        val instanceHash = mUniSDKInstance?.let(System::identityHashCode)
        val contextHash = mUniSDKInstance?.context?.let(System::identityHashCode)
        Log.d(
            TAG,
            "$LOG_PREFIX module call method=$methodName moduleHash=$moduleHash instance=$mUniSDKInstance instanceHash=$instanceHash contextHash=$contextHash thread=${Thread.currentThread().name} isMainThread=${Looper.myLooper() == Looper.getMainLooper()} $extra"
        )
    }

    /**
     * A null callback is logged and dropped. Otherwise the payload is posted to the main looper
     * and delivered there, so the answer never runs on the thread that produced it.
     */
    private fun invokeCallbackOnMain(
        methodName: String,
        callback: UniJSCallback?,
        payload: Map<String, Any?>
    ) {
        if (callback == null) {
            Log.d(
                TAG,
                "$LOG_PREFIX callback skipped method=$methodName reason=nullCallback moduleHash=${System.identityHashCode(this)} instanceHash=${mUniSDKInstance?.let(System::identityHashCode)} thread=${Thread.currentThread().name}"
            )
            return
        }
        mainHandler.post {
            Log.d(
                TAG,
                "$LOG_PREFIX callback invoke on main method=$methodName moduleHash=${System.identityHashCode(this)} instanceHash=${mUniSDKInstance?.let(System::identityHashCode)} thread=${Thread.currentThread().name} isMainThread=${Looper.myLooper() == Looper.getMainLooper()}"
            )
            callback.invoke(payload)
        }
    }
}

/**
 * Copies the top-level entries in key order and drops null and JSONObject.NULL values. Nested
 * JSONObject and JSONArray values are kept as they are, not converted.
 */
fun JSONObject.toMap(): Map<String, Any> {
    val map = linkedMapOf<String, Any>()
    val iterator = keys()
    while (iterator.hasNext()) {
        val key = iterator.next()
        val value = opt(key)
        if (value != null && value != JSONObject.NULL) {
            map[key] = value
        }
    }
    return map
}
