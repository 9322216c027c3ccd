/*
 * Serves three JSON endpoints on a Vert.x router for face lookup. A client POSTs an image to
 * /api/v1/feature and gets back a Base64 feature, which it then sends as the feature query
 * parameter to /api/v1/user (first match) or /api/v1/users (all matches). Both lookups go through
 * FaceEngine.usersFromFeature with a threshold, and each handler ends the response inside the
 * composed future.
 */
package cn.quamerix.gapper.authx.face

import io.vertx.core.Future
import io.vertx.core.json.JsonObject
import io.vertx.ext.web.Router
import io.vertx.ext.web.handler.BodyHandler
import io.vertx.kotlin.core.json.array
import io.vertx.kotlin.core.json.json
import io.vertx.kotlin.core.json.obj
import java.io.File
import java.util.Base64

object PublicRoutes {
    private val Base64Decoder = Base64.getDecoder()
    private val Base64Encoder = Base64.getEncoder()

    fun installTo(router: Router) {
        router.get("/api/v1/user").handler { rc ->
            val response = rc.response().putHeader("Content-Type", "application/json")
            val feature = Base64Decoder.decode(rc.queryParam("feature").ifEmpty { listOf("") }[0])
            // A missing threshold defaults to 0.5 here but to .8 on /users. A non-numeric value
            // makes toFloat throw.
            val threshold = rc.queryParam("threshold").ifEmpty { listOf("0.5") }[0].toFloat()
            FaceEngine.usersFromFeature(feature, threshold).compose { users ->
                if (users.isEmpty()) {
                    response.statusCode = 404
                    response.end(json { obj("code" to 404, "message" to "User not found") }.toString())
                } else response.end(JsonObject.mapFrom(users[0]).toString())
                Future.succeededFuture<Void>()
            }
        }
        router.get("/api/v1/users").handler { rc ->
            val response = rc.response().putHeader("Content-Type", "application/json")
            val feature = Base64Decoder.decode(rc.queryParam("feature").ifEmpty { listOf("") }[0])
            // A limit of zero or below returns every match. For example, limit=3 with five matches
            // returns three items and a total of 3, so total counts returned items, not all
            // matches.
            val limit = rc.queryParam("limit").ifEmpty { listOf("0") }[0].toInt()
            val threshold = rc.queryParam("threshold").ifEmpty { listOf(".8") }[0].toFloat()
            FaceEngine.usersFromFeature(feature, threshold).compose { users ->
                val res = if (limit > 0) users.take(limit) else users
                response.end(json { obj("total" to res.size, "items" to array(res)) }.toString())
                Future.succeededFuture<Void>()
            }
        }

        // Falls back to /tmp/face-uploads when the config entry is missing or blank.
        val uploadDir = (Config["upload_dir"] ?: "").ifBlank { "/tmp/face-uploads" }
        // BodyHandler has to run before the next handler so that fileUploads() is populated.
        router.post("/api/v1/feature").handler(BodyHandler.create().setUploadsDirectory(uploadDir))
            .handler { rc ->
                val response = rc.response().putHeader("Content-Type", "application/json")
                // Only the first uploaded file is used.
                val fu = rc.fileUploads().firstOrNull()
                if (fu == null) {
                    response.statusCode = 400
                    response.end(json { obj("code" to 400, "message" to "Bad Request") }.toString())
                    return@handler
                }
                val f = File(fu.uploadedFileName())
                FaceEngine.featureFromImage(f).compose { feature ->
                    val featureStr = Base64Encoder.encodeToString(feature)
                    // The temporary upload is deleted on both the success path and the recover
                    // path.
                    f.delete()
                    response.end(json { obj("feature" to featureStr) }.toString())
                    Future.succeededFuture<Void>()
                }.recover {
                    f.delete()
                    response.statusCode = 400
                    // The engine's exception message is passed straight back to the client.
                    response.end(json { obj("code" to 400, "message" to it.message) }.toString())
                    Future.succeededFuture<Void>()
                }
            }
    }
}
