package cn.quamerix.gapper.authx.face

import io.vertx.core.Future
import io.vertx.core.Vertx
import io.vertx.ext.web.client.WebClient
import io.vertx.ext.web.client.WebClientOptions
import io.vertx.ext.web.multipart.MultipartForm
import io.vertx.kotlin.core.json.json
import io.vertx.kotlin.core.json.obj
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import java.awt.image.BufferedImage
import java.io.File
import java.util.Base64
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class MainVerticleTest {
    private val vertx = Vertx.vertx()
    private val client = WebClient.create(vertx, WebClientOptions().setDefaultPort(8888))

    private fun <T> Future<T>.block(): T = toCompletionStage().toCompletableFuture().get(10, TimeUnit.SECONDS)

    @BeforeAll
    fun deploy() {
        vertx.deployVerticle(MainVerticle::class.java.name).block()
    }

    @AfterAll
    fun close() {
        vertx.close().block()
    }

    @Test
    fun `starts without upload_dir`() {
        val uploadDir = System.clearProperty("upload_dir")
        try {
            vertx.undeploy(vertx.deployVerticle(MainVerticle::class.java.name).block()).block()
        } finally {
            System.setProperty("upload_dir", uploadDir)
        }
    }

    @Test
    fun `feature without a file is a bad request`() {
        val res = client.post("/api/v1/feature").send().block()
        assertEquals(400, res.statusCode())
        assertEquals(json { obj("code" to 400, "message" to "Bad Request") }, res.bodyAsJsonObject())
    }

    @Test
    fun `face routes answer 500 while activation is refused`() {
        val picture = File.createTempFile("face", ".png")
        ImageIO.write(BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "png", picture)
        val form = MultipartForm.create().binaryFileUpload("file", picture.name, picture.path, "image/png")
        assertEquals(500, client.post("/api/v1/feature").sendMultipartForm(form).block().statusCode())

        val feature = Base64.getEncoder().encodeToString(ByteArray(64) { it.toByte() })
        assertEquals(500, client.get("/api/v1/user").addQueryParam("feature", feature).send().block().statusCode())
        assertEquals(
            500,
            client.get("/api/v1/users").addQueryParam("feature", feature).addQueryParam("limit", "1").send().block()
                .statusCode()
        )
    }
}
