// Stand-in for ArcSoft's ArcFace Java SDK toolkit: reads pictures with javax.imageio.
package com.arcsoft.face.toolkit

import java.io.File
import javax.imageio.ImageIO

class ImageInfo(val imageData: ByteArray, val width: Int, val height: Int)

object ImageFactory {
    // BGR24 bytes, row by row; a file javax.imageio can't read gives a picture with no pixels.
    fun getRGBData(file: File): ImageInfo {
        val image = ImageIO.read(file) ?: return ImageInfo(ByteArray(0), 0, 0)
        val data = ByteArray(image.width * image.height * 3)
        for (y in 0 until image.height) for (x in 0 until image.width) {
            val rgb = image.getRGB(x, y)
            val i = (y * image.width + x) * 3
            data[i] = rgb.toByte()
            data[i + 1] = (rgb shr 8).toByte()
            data[i + 2] = (rgb shr 16).toByte()
        }
        return ImageInfo(data, image.width, image.height)
    }
}
