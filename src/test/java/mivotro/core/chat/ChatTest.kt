/*
 * Runs two chat engines on a shared clock and delivers each Outbox's items straight to the engine
 * whose key they name. It checks receipt states, that receipts count only from the right peer,
 * disappearing messages, and the per-conversation cap. The other side sees a sent message only
 * after the test delivers the Outbox it returned.
 */
package mivotro.core.chat

import mivotro.core.chat.ChatEngine.Outbox
import mivotro.core.chat.ChatEngine.Status
import mivotro.core.crypto.SystemRng
import mivotro.core.id.Identity
import mivotro.core.id.PubKey
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ChatTest {
    private var now = 1_000L
    private val ka = Identity.generate().pub
    private val kb = Identity.generate().pub
    private val a = ChatEngine(ka, SystemRng) { now }
    private val b = ChatEngine(kb, SystemRng) { now }

    /** Hands each outbox item to its recipient. */
    private fun deliver(from: PubKey, out: Outbox) =
        out.items.forEach { (to, text) -> (if (to == ka) a else b).receive(from, text) }

    @Test fun receiptsMoveAMessageToDeliveredThenRead() {
        val (msg, out) = a.sendText(a.openDirect(kb), "Akwaaba")
        deliver(ka, out)
        assertEquals(1, b.totalUnread())
        deliver(kb, b.flushReceipts())
        assertEquals(Status.DELIVERED, msg.status)
        deliver(kb, b.markRead(ChatEngine.directConv(ka)))
        assertEquals(Status.READ, msg.status)
    }

    @Test fun receiptFromSomeoneElseIsIgnored() {
        val (msg, out) = a.sendText(a.openDirect(kb), "Akwaaba")
        deliver(ka, out)
        // A third phone replays kofi's receipt as its own.
        val receipt = b.flushReceipts().items.single().second
        // The receipt bytes are genuine, but they arrive under a fresh key as sender, and the
        // message stays at SENDING. So a receipt counts only from the peer the message went to.
        a.receive(Identity.generate().pub, receipt)
        assertEquals(Status.SENDING, msg.status)
    }

    @Test fun disappearingMessageVanishesAndStaysGone() {
        val conv = a.openDirect(kb)
        a.setTimer(conv, 3_600_000)
        val (_, out) = a.sendText(conv, "See this once")
        deliver(ka, out)
        val inbox = b.conversation(ChatEngine.directConv(ka))!!
        assertEquals(1, inbox.messages.size)
        now += 3_600_000
        // Moving the clock forward by exactly the timer length is enough for sweep to remove the
        // message; sweep returns one entry for it.
        assertEquals(1, b.sweep().size)
        assertTrue(inbox.messages.isEmpty())
        deliver(ka, out)                   // a late re-delivery does not bring it back
        assertEquals(0, inbox.messages.size)
    }

    @Test fun unreadStaysWithinTheKeptMessagesSoTheStateRestores() {
        // This is one message over the cap. Unread is held to MAX_MESSAGES_PER_CONV, the number of
        // messages kept, and a fresh engine must restore the exported state without throwing.
        repeat(ChatEngine.MAX_MESSAGES_PER_CONV + 1) { b.receivePlain(ka, "Message $it") }
        assertEquals(ChatEngine.MAX_MESSAGES_PER_CONV, b.totalUnread())
        ChatEngine(kb, SystemRng) { now }.restore(b.export())
    }
}
