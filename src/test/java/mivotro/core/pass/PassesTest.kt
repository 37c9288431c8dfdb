package mivotro.core.pass

import mivotro.core.id.Identity
import org.junit.Assert.assertNull
import org.junit.Test

class PassesTest {
    /** The purchase check: only the pinned issuer's key makes a pass. */
    @Test fun codeSignedByAnotherKeyIsRefused() {
        val me = Identity.generate().pub
        val code = Passes.issue(ByteArray(32) { 9 }, Passes.ORGANISER, me, 30_000, ByteArray(6))
        assertNull(Passes.read(code, me))
    }
}
