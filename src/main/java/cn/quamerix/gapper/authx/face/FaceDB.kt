/*
 * Streams rows of users.csv, found under the configured root directory, one row per pop call, each
 * row giving a user id and a feature.
 */
package cn.quamerix.gapper.authx.face

import com.opencsv.CSVReader
import java.io.BufferedReader
import java.io.FileReader

object FaceDB {
    data class User(val id: String? = null, val feature: String? = null)

    class Users {
        private val reader = CSVReader(BufferedReader(FileReader("${rootPath}/users.csv")))

        @Synchronized
        fun pop(): User? {
            // Returns null at end of file and also for a row whose first or second column is
            // blank, so a loop that stops on null stops there.
            reader.readNext()?.let { entry ->
                if (entry[0].isBlank()) return null
                if (entry[1].isBlank()) return null
                return User(entry[0], entry[1])
            }
            return null
        }

        fun close() = reader.close()
    }

    private val rootPath = Config["db.root"].run {
        if(isNullOrBlank()) "/verticles/db" else this
    }
}
