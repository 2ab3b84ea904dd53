/*
 * Loads the device's images and videos from the MediaStore files table and hands them to the
 * picture-selector library as albums and pages of media. Every public entry point goes through
 * runAsync, which runs the query on the IO dispatcher and delivers the result on the main thread.
 * Album listing builds a camera-roll folder, an optional all-videos folder and one folder per
 * bucket, and caches them for a short time in state shared by all instances. Paging turns a bucket
 * id, including the two synthetic ids, into a selection and fetches one extra row to decide
 * whether more pages follow.
 */
package cn.raltania.albumselector

import android.content.ContentResolver
import android.content.Context
import android.database.Cursor
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.config.SelectMimeType
import com.luck.picture.lib.engine.ExtendLoaderEngine
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.entity.LocalMediaFolder
import com.luck.picture.lib.interfaces.OnQueryAlbumListener
import com.luck.picture.lib.interfaces.OnQueryAllAlbumListener
import com.luck.picture.lib.interfaces.OnQueryDataResultListener
import com.luck.picture.lib.utils.MediaUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MixedMediaFolderLoaderEngine : ExtendLoaderEngine {
    /**
     * SupervisorJob keeps one failed query from cancelling the other launches in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun loadAllAlbumData(context: Context, query: OnQueryAllAlbumListener<LocalMediaFolder>) {
        runAsync(
            action = {
                getAlbumFolders(context.applicationContext)
            },
            callback = { folders -> query.onComplete(folders) }
        )
    }

    override fun loadOnlyInAppDirAllMediaData(
        context: Context,
        query: OnQueryAlbumListener<LocalMediaFolder>
    ) {
        // This engine has no app-private folder, so the listener always receives a new empty
        // folder.
        runAsync(
            action = { LocalMediaFolder() },
            callback = { folder -> query.onComplete(folder) }
        )
    }

    override fun loadFirstPageMediaData(
        context: Context,
        bucketId: Long,
        page: Int,
        pageSize: Int,
        query: OnQueryDataResultListener<LocalMedia>
    ) {
        runAsync(
            action = { queryMediaPage(context, bucketId, page, pageSize) },
            callback = { pair ->
                query.onComplete(ArrayList(pair.first), pair.second)
            }
        )
    }

    override fun loadMoreMediaData(
        context: Context,
        bucketId: Long,
        page: Int,
        limit: Int,
        pageSize: Int,
        query: OnQueryDataResultListener<LocalMedia>
    ) {
        // Follows the same paging path as the first page, using page and pageSize to compute the
        // offset; limit is not read.
        runAsync(
            action = { queryMediaPage(context, bucketId, page, pageSize) },
            callback = { pair ->
                query.onComplete(ArrayList(pair.first), pair.second)
            }
        )
    }

    private fun getAlbumFolders(context: Context): List<LocalMediaFolder> {
        // A fresh cached list returns early and skips the MediaStore query. Otherwise the result
        // is cached and a separate copy is returned, so callers never hold the cached objects.
        getCachedAlbumFolders()?.let { return it }
        val folders = queryAlbumFolders(context)
        cacheAlbumFolders(folders)
        return cloneFolders(folders)
    }

    private fun queryAlbumFolders(context: Context): List<LocalMediaFolder> {
        var totalCount = 0
        var videoCount = 0
        var cameraCover: LocalMedia? = null
        var videoCover: LocalMedia? = null
        // A linked map keeps buckets in the order their first row appears. Rows are sorted newest
        // first, so buckets end up ordered by their newest item.
        val folderMap = linkedMapOf<Long, LocalMediaFolder>()
        val selection = buildSelection(bucketId = null, onlyVideo = false)
        val selectionArgs = buildSelectionArgs(bucketId = null, onlyVideo = false)

        queryCursor(
            context = context,
            selection = selection,
            selectionArgs = selectionArgs
        ) { cursor ->
            while (cursor.moveToNext()) {
                val media = parseLocalMedia(cursor) ?: continue
                // Because of the DATE_MODIFIED DESC order, the first parsed row is the newest item
                // and becomes the camera-roll cover.
                if (cameraCover == null) {
                    cameraCover = media
                }
                totalCount++
                if (PictureMimeType.isHasVideo(media.mimeType)) {
                    videoCount++
                    if (videoCover == null) {
                        videoCover = media
                    }
                }
                // The first row seen in a bucket creates its folder and supplies its cover. Later
                // rows only raise the count.
                val current = folderMap.getOrPut(media.bucketId) {
                    LocalMediaFolder().apply {
                        bucketId = media.bucketId
                        folderName = media.parentFolderName
                        firstImagePath = media.path
                        firstMimeType = media.mimeType
                        folderTotalNum = 0
                    }
                }
                current.folderTotalNum += 1
            }
        }

        // With no parsed rows there is no camera-roll folder either, so the caller receives an
        // empty list.
        if (totalCount == 0) {
            return emptyList()
        }

        val folders = mutableListOf<LocalMediaFolder>()
        // Example: an image in bucket A, then a video in B, then an image in A gives camera roll
        // 3, videos 1, A 2, B 1, in that order.
        folders += LocalMediaFolder().apply {
            // Bucket id -1 means no bucket filter in buildSelection, so paging this folder returns
            // all media.
            bucketId = -1L
            folderName = CAMERA_ROLL_NAME
            folderTotalNum = totalCount
            firstImagePath = cameraCover?.path
            firstMimeType = cameraCover?.mimeType
        }
        if (videoCount > 0 && videoCover != null) {
            folders += LocalMediaFolder().apply {
                bucketId = VIDEO_BUCKET_ID
                folderName = VIDEO_FOLDER_NAME
                folderTotalNum = videoCount
                firstImagePath = videoCover?.path
                firstMimeType = videoCover?.mimeType
            }
        }
        folders.addAll(folderMap.values)
        return folders
    }

    private fun getCachedAlbumFolders(): List<LocalMediaFolder>? {
        // Only the reference read happens under the lock. An expired snapshot is cleared so the
        // next call queries again.
        val snapshot = synchronized(cacheLock) { cachedAlbumSnapshot } ?: return null
        val now = System.currentTimeMillis()
        // The snapshot counts as fresh for up to 15 seconds after caching, inclusive.
        return if (now - snapshot.cachedAtMs <= ALBUM_CACHE_TTL_MS) {
            cloneFolders(snapshot.folders)
        } else {
            clearCache()
            null
        }
    }

    private fun cacheAlbumFolders(folders: List<LocalMediaFolder>) {
        synchronized(cacheLock) {
            cachedAlbumSnapshot = AlbumCacheSnapshot(
                cachedAtMs = System.currentTimeMillis(),
                folders = cloneFolders(folders)
            )
        }
    }

    /**
     * Each copy resets the paging state to page 0 with no more data, so every caller starts paging
     * a folder from scratch.
     */
    private fun cloneFolders(source: List<LocalMediaFolder>): List<LocalMediaFolder> {
        return source.map { folder ->
            LocalMediaFolder().apply {
                bucketId = folder.bucketId
                folderName = folder.folderName
                firstImagePath = folder.firstImagePath
                firstMimeType = folder.firstMimeType
                folderTotalNum = folder.folderTotalNum
                currentDataPage = 0
                setHasMore(false)
            }
        }
    }

    private fun queryMediaPage(
        context: Context,
        bucketId: Long,
        page: Int,
        pageSize: Int
    ): Pair<List<LocalMedia>, Boolean> {
        // Values below 1 are raised to 1. Example: page 3 with pageSize 20 gives offset 40 and a
        // query limit of 21.
        val safePageSize = pageSize.coerceAtLeast(1)
        val safePage = page.coerceAtLeast(1)
        val offset = (safePage - 1) * safePageSize
        val isVideoFolder = bucketId == VIDEO_BUCKET_ID
        // The synthetic video id maps to no bucket filter plus a video-only media clause.
        val actualBucketId = if (isVideoFolder) null else bucketId
        val result = mutableListOf<LocalMedia>()
        val selection = buildSelection(actualBucketId, isVideoFolder)
        val selectionArgs = buildSelectionArgs(actualBucketId, isVideoFolder)
        // One extra row tells whether another page follows.
        val queryLimit = safePageSize + 1

        queryCursor(
            context = context,
            selection = selection,
            selectionArgs = selectionArgs,
            limit = queryLimit,
            offset = offset
        ) { cursor ->
            while (cursor.moveToNext()) {
                val media = parseLocalMedia(cursor) ?: continue
                result += media
            }
        }

        // If all 21 rows arrive, the first 20 are returned with true. Fewer rows mean this is the
        // last page.
        return if (result.size > safePageSize) {
            result.subList(0, safePageSize) to true
        } else {
            result to false
        }
    }

    /**
     * Inline, so the block runs inside the caller, which lets it update the caller's local
     * variables.
     */
    private inline fun queryCursor(
        context: Context,
        selection: String,
        selectionArgs: Array<String>,
        limit: Int? = null,
        offset: Int? = null,
        block: (Cursor) -> Unit
    ) {
        // From API 30, which is the first to honour the SQL limit key, the limit goes in the
        // query-args bundle. Older versions append it to the sort order string instead.
        val cursor = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val bundle = Bundle().apply {
                putString(ContentResolver.QUERY_ARG_SQL_SELECTION, selection)
                putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, selectionArgs)
                putString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER, SORT_ORDER)
                if (limit != null) {
                    // On this path the OFFSET is added only when it is positive, so the first page
                    // sends just the limit.
                    val limitClause = if (offset != null && offset > 0) {
                        "$limit OFFSET $offset"
                    } else {
                        limit.toString()
                    }
                    putString(ContentResolver.QUERY_ARG_SQL_LIMIT, limitClause)
                }
            }
            context.contentResolver.query(QUERY_URI, PROJECTION, bundle, null)
        } else {
            // On this path the offset is always written, as 0 when none is given.
            val sortOrder = if (limit != null) {
                "$SORT_ORDER limit $limit offset ${offset ?: 0}"
            } else {
                SORT_ORDER
            }
            context.contentResolver.query(QUERY_URI, PROJECTION, selection, selectionArgs, sortOrder)
        }

        // use closes the cursor after the block. A null cursor skips the block, leaving the
        // caller's results empty.
        cursor?.use {
            block(it)
        }
    }

    /**
     * The placeholders must stay in the same order as the values from buildSelectionArgs, which
     * are the media type or types first and the bucket id last.
     */
    private fun buildSelection(bucketId: Long?, onlyVideo: Boolean): String {
        val mediaClause = if (onlyVideo) {
            "media_type=?"
        } else {
            "(media_type=? OR media_type=?)"
        }
        val bucketClause = if (bucketId == null || bucketId == -1L) {
            null
        } else {
            "bucket_id=?"
        }
        // Example: bucket 42 and not video-only gives "(media_type=? OR media_type=?) AND _size>0
        // AND mime_type!='image/webp' AND bucket_id=?". Zero-size files and webp images are always
        // excluded.
        return buildList {
            add(mediaClause)
            add("_size>0")
            add("mime_type!='image/webp'")
            bucketClause?.let(::add)
        }.joinToString(" AND ")
    }

    private fun buildSelectionArgs(bucketId: Long?, onlyVideo: Boolean): Array<String> {
        return buildList {
            if (onlyVideo) {
                add(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO.toString())
            } else {
                add(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE.toString())
                add(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO.toString())
            }
            // This uses the same -1 and null test as buildSelection, so the number of values
            // always matches the number of placeholders.
            if (bucketId != null && bucketId != -1L) {
                add(bucketId.toString())
            }
        }.toTypedArray()
    }

    /**
     * Column positions come from PROJECTION by index, so reordering that array changes which
     * column each field reads. getColumnIndexOrThrow throws if a column is absent.
     */
    private fun parseLocalMedia(cursor: Cursor): LocalMedia? {
        val id = cursor.getLong(cursor.getColumnIndexOrThrow(PROJECTION[0]))
        val realPath = cursor.getString(cursor.getColumnIndexOrThrow(PROJECTION[1]))
        val mimeType = cursor.getString(cursor.getColumnIndexOrThrow(PROJECTION[2]))
            .let { if (it.isNullOrBlank()) PictureMimeType.ofJPEG() else it }
        // Rows whose type is a wildcard image type are dropped, and callers skip them with
        // continue.
        if (mimeType.endsWith("image/*")) {
            return null
        }

        var width = cursor.getInt(cursor.getColumnIndexOrThrow(PROJECTION[3]))
        var height = cursor.getInt(cursor.getColumnIndexOrThrow(PROJECTION[4]))
        val duration = cursor.getLong(cursor.getColumnIndexOrThrow(PROJECTION[5]))
        val size = cursor.getLong(cursor.getColumnIndexOrThrow(PROJECTION[6]))
        val folderName = cursor.getString(cursor.getColumnIndexOrThrow(PROJECTION[7])) ?: "unknown"
        val fileName = cursor.getString(cursor.getColumnIndexOrThrow(PROJECTION[8]))
        val bucketId = cursor.getLong(cursor.getColumnIndexOrThrow(PROJECTION[9]))
        val dateAdded = cursor.getLong(cursor.getColumnIndexOrThrow(PROJECTION[10]))
        val orientation = cursor.getInt(cursor.getColumnIndexOrThrow(PROJECTION[11]))
        // Width and height are swapped for rotated media. Example: a stored 4000x3000 with
        // orientation 90 becomes 3000 wide by 4000 high.
        if (orientation == 90 || orientation == 270) {
            val temp = width
            width = height
            height = temp
        }
        // From API 29 the path is the library-built URI from the id and MIME type, while realPath
        // still keeps the raw DATA column.
        val finalPath = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            MediaUtils.getRealPathUri(id, mimeType)
        } else {
            realPath
        }
        // When there is no display name, the part of the path after the last slash is used
        // instead.
        val finalFileName = if (fileName.isNullOrBlank()) finalPath.substringAfterLast('/') else fileName
        return LocalMedia().apply {
            this.id = id
            this.bucketId = bucketId
            this.path = finalPath
            this.realPath = realPath
            this.fileName = finalFileName
            this.parentFolderName = folderName
            this.duration = duration
            this.chooseModel = SelectMimeType.ofAll()
            this.mimeType = mimeType
            this.width = width
            this.height = height
            this.size = size
            this.dateAddedTime = dateAdded
        }
    }

    private fun <T> runAsync(
        action: () -> T,
        callback: (T) -> Unit
    ) {
        // The action runs on IO. The callback runs on the main thread, immediately if the
        // coroutine is already there.
        scope.launch {
            val result = action()
            withContext(Dispatchers.Main.immediate) {
                callback(result)
            }
        }
    }

    private data class AlbumCacheSnapshot(
        val cachedAtMs: Long,
        val folders: List<LocalMediaFolder>
    )

    companion object {
        /**
         * The external files table holds images and videos together, which is why the selection
         * filters by media_type.
         */
        private val QUERY_URI = MediaStore.Files.getContentUri("external")
        /**
         * On versions before API 30, queryCursor appends the limit and offset to this string.
         */
        private const val SORT_ORDER = MediaStore.MediaColumns.DATE_MODIFIED + " DESC"
        private const val CAMERA_ROLL_NAME = "相机胶卷"

        // Synthetic bucket id for the folder holding all videos.
        private const val VIDEO_BUCKET_ID = -2026062401L
        private const val VIDEO_FOLDER_NAME = "视频"
        private const val ALBUM_CACHE_TTL_MS = 15_000L

        private val cacheLock = Any()
        /**
         * Volatile plus the lock: all writes and cached reads go through cacheLock, and the value
         * is shared by every engine instance.
         */
        @Volatile
        private var cachedAlbumSnapshot: AlbumCacheSnapshot? = null

        /**
         * The order of this array fixes the indices used in parseLocalMedia.
         */
        private val PROJECTION = arrayOf(
            MediaStore.Files.FileColumns._ID,
            MediaStore.MediaColumns.DATA,
            MediaStore.MediaColumns.MIME_TYPE,
            MediaStore.MediaColumns.WIDTH,
            MediaStore.MediaColumns.HEIGHT,
            MediaStore.MediaColumns.DURATION,
            MediaStore.MediaColumns.SIZE,
            MediaStore.MediaColumns.BUCKET_DISPLAY_NAME,
            MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.BUCKET_ID,
            MediaStore.MediaColumns.DATE_ADDED,
            MediaStore.MediaColumns.ORIENTATION
        )

        /**
         * Callers can force the next album load to query the MediaStore again instead of using the
         * cache.
         */
        fun clearCache() {
            synchronized(cacheLock) {
                cachedAlbumSnapshot = null
            }
        }
    }
}
