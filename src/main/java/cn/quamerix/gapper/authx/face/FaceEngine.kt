/*
 * Holds one native face engine, activated and initialised once when the object first loads, and
 * uses it to turn an image into a face feature and to rank stored users by similarity to a
 * feature. Extraction runs detection and then extraction on BGR24 pixels. Matching starts a
 * configured number of threads that share one FaceDB.Users reader, collects scores above a
 * threshold in a locked list, and completes a future with the hits sorted by score. A failed
 * activation or init throws ExceptionInInitializerError when the object is first used.
 */
package cn.quamerix.gapper.authx.face

import com.arcsoft.face.EngineConfiguration
import com.arcsoft.face.FaceFeature
import com.arcsoft.face.FaceInfo
import com.arcsoft.face.FaceSimilar
import com.arcsoft.face.FunctionConfiguration
import com.arcsoft.face.enums.DetectMode
import com.arcsoft.face.enums.DetectOrient
import com.arcsoft.face.enums.ErrorInfo
import com.arcsoft.face.enums.ImageFormat
import com.arcsoft.face.toolkit.ImageFactory
import com.arcsoft.face.toolkit.ImageInfo
import io.vertx.core.CompositeFuture
import io.vertx.core.Future
import java.io.File
import java.util.Base64
import kotlin.concurrent.thread

object FaceEngine {
    data class UserHit(val uid: String?, val sim: Float)

    private val backend: com.arcsoft.face.FaceEngine

    init {
        val libDir = Config["arcsoft.face.lib"]?:"/usr/local/lib"

        backend = com.arcsoft.face.FaceEngine(libDir) // create backend

        // activate

        val appId = Config["arcsoft.face.appId"]
        val sdkKey = Config["arcsoft.face.sdkKey"]
        var retCode = backend.activeOnline(appId, sdkKey)

        // An engine that was activated earlier counts as success, so only other codes stop
        // startup.
        if (retCode != ErrorInfo.MOK.value && retCode != ErrorInfo.MERR_ASF_ALREADY_ACTIVATED.value) {
            throw ExceptionInInitializerError("FaceEngine.activeOnline failed! ErrorCode=$retCode")
        }

        // init

        val engineConf = EngineConfiguration()
        engineConf.detectMode = DetectMode.ASF_DETECT_MODE_IMAGE
        engineConf.detectFaceOrientPriority = DetectOrient.ASF_OP_0_ONLY

        val funcConf = FunctionConfiguration()
        funcConf.isSupportAge = true
        funcConf.isSupportFace3dAngle = true
        funcConf.isSupportFaceDetect = true
        funcConf.isSupportFaceRecognition = true

        engineConf.setFunctionConfiguration(funcConf)

        // Init runs only after activation has succeeded, and any result other than MOK stops
        // startup.
        retCode = backend.init(engineConf)

        if (retCode != ErrorInfo.MOK.value) {
            throw ExceptionInInitializerError("FaceEngine.init failed! ErrorCode=$retCode")
        }
    }

    fun featureFromImage(info: ImageInfo): Future<ByteArray> {
        return Future.future { featurePromise ->
            val faceInfoList: MutableList<FaceInfo> = ArrayList()

            var retCode =
                backend.detectFaces(
                    info.imageData,
                    info.width,
                    info.height,
                    ImageFormat.CP_PAF_BGR24,
                    faceInfoList
                )

            // A detection that succeeds but finds zero faces also fails the future.
            if (retCode == ErrorInfo.MOK.value && faceInfoList.size != 0) {
                val feature = FaceFeature()

                // Only the first detected face is used; any other faces in the image are ignored.
                retCode = backend.extractFaceFeature(
                    info.imageData,
                    info.width,
                    info.height,
                    ImageFormat.CP_PAF_BGR24,
                    faceInfoList[0],
                    feature
                )

                if (retCode == ErrorInfo.MOK.value) {
                    featurePromise.complete(feature.featureData)
                } else {
                    featurePromise.fail("Failed to extract face feature")
                }
            } else {
                featurePromise.fail("Failed to detect any faces!")
            }
        }
    }

    fun featureFromImage(imageFile: File): Future<ByteArray> = featureFromImage(ImageFactory.getRGBData(imageFile))

    /**
     * The threshold is strict: with the default 0.5, a score of exactly 0.5 is dropped and 0.51 is
     * kept.
     */
    fun usersFromFeature(featureData: ByteArray, threshold: Float = .5f): Future<List<UserHit>> {
        val feature = FaceFeature(featureData)
        val userHits = mutableListOf<UserHit>()
        // All workers share this one reader, and pop is synchronized, so each row is handed to
        // exactly one worker.
        val users = FaceDB.Users()

        val threadFutures = mutableListOf<Future<Unit>>()
        // The worker count comes from the db.workers setting, and one thread is started per
        // worker.
        val workers = Config["db.workers"].toInt()
        repeat(workers) {
            val future = Future.future<Unit> { threadPromise ->
                thread {
                    try {
                        var user = users.pop()

                        while (user != null) {
                            val uid = user.id
                            // stored features are base64-encoded
                            val featureCandidate = FaceFeature(
                                Base64.getDecoder().decode(user.feature)
                            )

                            val similarity = FaceSimilar()
                            backend.compareFaceFeature(feature, featureCandidate, similarity)

                            val s = similarity.score
                            if (s > threshold) {
                                synchronized(userHits) {
                                    userHits.add(UserHit(uid, s))
                                }
                            }
                            user = users.pop()
                        }
                    } finally {
                        // The promise completes even when decoding or comparing a row throws, so
                        // the combined future can still finish; that worker stops, and the
                        // remaining rows go to the other workers.
                        threadPromise.complete()
                    }
                }
            }
            threadFutures.add(future)
        }

        return Future.future { hitPromise ->
            CompositeFuture.all(threadFutures.toList()).onComplete {
                users.close()
                // Highest score first: hits scored 0.6 and 0.9 come back as 0.9 then 0.6.
                hitPromise.complete(userHits.sortedByDescending { it.sim })
            }
        }
    }
}
