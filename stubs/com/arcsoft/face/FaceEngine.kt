// Stand-in for ArcSoft's ArcFace Java SDK, which no registry serves. It loads no native library and
// reaches no licence server, so activation always refuses; the other calls do plain pixel work.
package com.arcsoft.face

import com.arcsoft.face.enums.DetectMode
import com.arcsoft.face.enums.DetectOrient
import com.arcsoft.face.enums.ErrorInfo
import com.arcsoft.face.enums.ImageFormat
import kotlin.math.abs

class FaceEngine(libDir: String) {
    // Stands for ArcSoft's licence server: refuses whatever appId and sdkKey it is given.
    fun activeOnline(appId: String?, sdkKey: String?): Int = ErrorInfo.MERR_ASF_ACTIVATION_REFUSED.value

    fun init(conf: EngineConfiguration): Int = ErrorInfo.MOK.value

    // The whole picture is one face when it has pixels.
    fun detectFaces(data: ByteArray, width: Int, height: Int, format: ImageFormat, faces: MutableList<FaceInfo>): Int {
        if (width > 0 && height > 0 && data.isNotEmpty()) faces.add(FaceInfo())
        return ErrorInfo.MOK.value
    }

    // The feature is the mean brightness of each cell of an 8x8 grid over the BGR24 pixels.
    fun extractFaceFeature(
        data: ByteArray, width: Int, height: Int, format: ImageFormat, face: FaceInfo, feature: FaceFeature
    ): Int {
        val sums = LongArray(64)
        val counts = IntArray(64)
        for (y in 0 until height) for (x in 0 until width) {
            val i = (y * width + x) * 3
            val cell = y * 8 / height * 8 + x * 8 / width
            sums[cell] += (0..2).sumOf { data[i + it].toLong() and 0xff }
            counts[cell] += 3
        }
        feature.featureData = ByteArray(64) { if (counts[it] == 0) 0 else (sums[it] / counts[it]).toByte() }
        return ErrorInfo.MOK.value
    }

    // Likeness from 0 to 1: one less the mean difference of the features' bytes; 0 when their sizes differ.
    fun compareFaceFeature(a: FaceFeature, b: FaceFeature, similar: FaceSimilar): Int {
        val n = if (a.featureData.size == b.featureData.size) a.featureData.size else 0
        val diff = (0 until n).sumOf { abs((a.featureData[it].toInt() and 0xff) - (b.featureData[it].toInt() and 0xff)) }
        similar.score = if (n == 0) 0f else 1f - diff / (255f * n)
        return ErrorInfo.MOK.value
    }
}

class EngineConfiguration {
    var detectMode: DetectMode? = null
    var detectFaceOrientPriority: DetectOrient? = null
    var functions: FunctionConfiguration? = null

    fun setFunctionConfiguration(conf: FunctionConfiguration) {
        functions = conf
    }
}

class FunctionConfiguration {
    var isSupportAge = false
    var isSupportFace3dAngle = false
    var isSupportFaceDetect = false
    var isSupportFaceRecognition = false
}

class FaceFeature(var featureData: ByteArray = ByteArray(0))

class FaceInfo

class FaceSimilar {
    var score = 0f
}
