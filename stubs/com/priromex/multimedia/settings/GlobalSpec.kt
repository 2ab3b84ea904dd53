// Stand-in for the camera library's (com.priromex.multimedia) settings of the open camera session.
package com.priromex.multimedia.settings

import com.priromex.common.enums.MimeType
import com.priromex.multimedia.compressor.VideoCompressCoordinator

object GlobalSpec {
    var mimeTypeSet: Set<MimeType> = MimeType.ofAll()
    var cameraSetting: CameraSetting? = null

    /** Null unless the app sets one; then the video preview compresses before it confirms. */
    var videoCompressCoordinator: VideoCompressCoordinator? = null
}
