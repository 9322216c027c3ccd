/*
 * Serves HTTP on port 8888 through a router filled by PublicRoutes, and completes the start
 * promise only after the server is listening.
 */
package cn.quamerix.gapper.authx.face

import io.vertx.core.AbstractVerticle
import io.vertx.core.Promise
import io.vertx.ext.web.Router

class MainVerticle : AbstractVerticle() {
    override fun start(startPromise: Promise<Void>) {
        val router = Router.router(vertx)

        PublicRoutes.installTo(router)

        vertx.createHttpServer()
            .requestHandler(router)
            .listen(8888) { http ->
                if (http.succeeded()) {
                    startPromise.complete()
                    println("HTTP server started on port 8888")
                } else {
                    // A failed listen passes its cause to the start promise, so the verticle does
                    // not start.
                    startPromise.fail(http.cause())
                }
            }
    }
}
