/*
 * Covers each way of getting the exported root back: a paper text backup, a password-protected
 * file, and guardian shards sealed to three guardians with a threshold of 2. It also covers shards
 * that need a password as well, and a recovery-code session that guardians answer. Bad input must
 * give null or INVALID, never a different root.
 */
package mivotro.core.recovery

import mivotro.core.crypto.PasswordKdf
import mivotro.core.crypto.SealedBox
import mivotro.core.crypto.SystemRng
import mivotro.core.id.Identity
import mivotro.core.recovery.RecoveryCodes.Added
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class RecoveryTest {
    private val me = Identity.generate()
    private val root = me.exportRoot()
    private val guardians = List(3) { Identity.generate() }
    private val xPubs = guardians.map { it.xPub }

    /** Each guardian opens the box sealed to it. */
    private fun opened(boxes: List<ByteArray>) =
        boxes.mapIndexed { i, b -> GuardianShard.decode(SealedBox.open(guardians[i].xSecretForOpen(), b)!!) }

    @Test fun paperBackupGivesTheRootBack() {
        val text = PaperBackup.encode(root)
        // Upper-casing and turning dashes into spaces still decodes, so the decoder tolerates case
        // and separator changes.
        assertArrayEquals(root, PaperBackup.decode(text.uppercase().replace('-', ' ')))
    }

    @Test fun paperBackupWithATypoGivesNull() {
        val text = PaperBackup.encode(root)
        val i = "mivotro1-".length
        // One character changed just after the prefix must make decode return null rather than a
        // different root.
        assertNull(PaperBackup.decode(text.substring(0, i) + (if (text[i] == 'a') 'b' else 'a') + text.substring(i + 1)))
    }

    /** Argon2id at full cost: one create, two opens. */
    @Test fun identityBackupOpensOnlyWithTheRightPassword() {
        val file = IdentityBackup.create(root, me.pub, "correct horse", SystemRng)
        assertArrayEquals(root, IdentityBackup.open(file, "correct horse"))
        assertNull(IdentityBackup.open(file, "correct hors3"))
    }

    @Test fun guardiansRecoverWithTButNotTMinusOne() {
        val shards = opened(GuardianShard.makeAll(me.pub, root, xPubs, 2, SystemRng, 0))
        // Two of the three shards meet the threshold of 2; one alone gives null.
        assertArrayEquals(root, GuardianShard.recover(me.pub, shards.drop(1)))
        assertNull(GuardianShard.recover(me.pub, shards.take(1)))
    }

    @Test fun passwordGuardiansNeedTheQuorumAndThePassword() {
        val salt = ByteArray(16) { 1 }
        // recoverWithPassword gets only the password, so the salt and cost values given to
        // makeAllWithPassword must be the ones used here for the key to be derived again.
        val pk = PasswordKdf.derive("my pass", salt, 8192, 1)
        val shards = opened(GuardianShard.makeAllWithPassword(me.pub, root, xPubs, 2, SystemRng, 0, pk, salt, 8192, 1))
        assertArrayEquals(root, GuardianShard.recoverWithPassword(me.pub, shards.take(2), "my pass"))
        assertNull(GuardianShard.recoverWithPassword(me.pub, shards.take(1), "my pass"))
        // Two shards with a password one letter off give null, so the quorum alone is not enough.
        assertNull(GuardianShard.recoverWithPassword(me.pub, shards.take(2), "my past"))
    }

    /**
     * Each shard goes through guardDelivery and is opened with its guardian's secret, giving what
     * each guardian holds.
     */
    private fun held() = GuardianShard.makeAll(me.pub, root, xPubs, 2, SystemRng, 0).mapIndexed { i, b ->
        RecoveryCodes.openGuardDelivery(RecoveryCodes.guardDelivery(b), guardians[i].xSecretForOpen())!!
    }

    @Test fun recoveryCodesSessionRecoversTheIdentity() {
        val held = held()
        val s = RecoveryCodes.Session.start(SystemRng)
        // The request is encoded and parsed back, as a guardian receiving it as text would.
        val request = RecoveryCodes.parseRequest(s.request.encode())!!
        held.take(2).forEach { assertEquals(Added.ADDED, s.add(RecoveryCodes.answer(request, it, SystemRng))) }
        // Two answers meet the threshold of 2, and recover yields an identity with the original
        // public key.
        assertEquals(me.pub, s.recover()?.pub)
    }

    @Test fun recoveryCodesRefuseAShardAnsweredForAnotherSession() {
        val s = RecoveryCodes.Session.start(SystemRng)
        val other = RecoveryCodes.Session.start(SystemRng).request
        // An answer made for another session's request is INVALID here, so answers are bound to
        // the request they reply to.
        assertEquals(Added.INVALID, s.add(RecoveryCodes.answer(other, held()[0], SystemRng)))
    }
}
