package cn.quamerix.gapper.authx.face

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class FaceDBTest {
    @Test
    fun `pop reads rows in order, null for a blank id or feature and at the end`() {
        val users = FaceDB.Users()
        assertEquals(FaceDB.User("a", "AAAA"), users.pop())
        assertNull(users.pop())
        assertNull(users.pop())
        assertEquals(FaceDB.User("d", "DDDD"), users.pop())
        assertNull(users.pop())
    }
}
