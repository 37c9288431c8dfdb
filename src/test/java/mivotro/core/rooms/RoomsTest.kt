package mivotro.core.rooms

import mivotro.core.crypto.SystemRng
import mivotro.core.id.Identity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class RoomsTest {
    private val code = Rooms.newCode(SystemRng)
    private val post = Rooms.post(Identity.generate(), Rooms.Room("Osu Football", code), 1_000, "Kofi", "Match at 5", SystemRng)

    @Test fun privateRoomOpensWithItsCode() {
        // Sloppy reading of name and code still finds the room.
        val m = Rooms.open(post, Rooms.Room("osu  football ", code.uppercase().replace("-", "")))!!
        assertEquals("Match at 5", m.text)
        assertEquals("Kofi", m.nick)
        assertNull(Rooms.peek(post))       // a private room does not show its name
    }

    @Test fun privateRoomDoesNotOpenWithAWrongCode() {
        assertNull(Rooms.open(post, Rooms.Room("Osu Football", Rooms.newCode(SystemRng))))
    }
}
