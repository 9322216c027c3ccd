// Stand-in for ArcSoft's ArcFace Java SDK enums: only the values the service names.
package com.arcsoft.face.enums

enum class DetectMode { ASF_DETECT_MODE_IMAGE }

enum class DetectOrient { ASF_OP_0_ONLY }

enum class ImageFormat { CP_PAF_BGR24 }

enum class ErrorInfo(val value: Int) {
    MOK(0),
    MERR_ASF_ALREADY_ACTIVATED(1),
    MERR_ASF_ACTIVATION_REFUSED(2)
}
