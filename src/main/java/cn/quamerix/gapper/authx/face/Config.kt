package cn.quamerix.gapper.authx.face

import java.io.File
import java.io.FileInputStream
import java.util.Properties

object Config {
    private val props = Properties()

    init {
        // The file is optional; when it is absent every lookup falls back to system properties
        // alone.
        val f = File("/opt/face/config.properties")
        if (f.exists())
            FileInputStream(f).use { props.load(it) }
    }

    // System properties take precedence over the config file; null when neither has the key
    operator fun get(key: String) = System.getProperty(key) ?: props.getProperty(key)

}
