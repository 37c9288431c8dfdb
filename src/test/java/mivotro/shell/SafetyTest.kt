/*
 * Robolectric tests for the safety page and the three ways back after losing the phone: a
 * password-protected backup file, a paper code and guardians' shards. freshInstall deletes the
 * app's files and its three preference files and starts a new AppRun, so whatever comes back must
 * come from outside: the Downloads stream captured in memory, the code text copied by the test, or
 * the shards guardian phones kept. After a restore the app stops its service; hostRestart builds
 * the next one from the intent the app started, and the key is checked there. The last test puts
 * the app in the guardian's place.
 */
package mivotro.shell

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.OutputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import mivotro.AppRun
import mivotro.SecondPhone
import mivotro.core.crypto.SystemRng
import mivotro.core.discovery.ContactCard
import mivotro.core.id.Identity
import mivotro.core.id.PubKey
import mivotro.core.node.Node
import mivotro.core.node.NodeEvents
import mivotro.core.recovery.GuardianShard
import mivotro.core.recovery.RecoveryCodes
import mivotro.eventually
import mivotro.readQr
import mivotro.texts
import mivotro.ticking
import mivotro.viewWithText
import mivotro.viewsOf
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SafetyTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private lateinit var app: AppRun
    /**
     * Services built by hostRestart; tearDown destroys each, in addition to the app's own.
     */
    private val services = ArrayList<ServiceController<MivotroService>>()
    private val phones = ArrayList<SecondPhone>()
    /** Where MediaStore puts the first file saved to Downloads. */
    private val download = Uri.parse("${MediaStore.Downloads.EXTERNAL_CONTENT_URI}/1")

    /**
     * app is lateinit, so every test must call start() before this runs.
     */
    @After fun tearDown() { app.stop(); services.forEach { it.destroy() }; phones.forEach { it.leave() } }

    private fun start() {
        ctx.getSharedPreferences("mivotro", 0).edit().putString("name", "Kofi").commit()
        app = AppRun()
    }

    /** The app removed with its data and installed again: only what left the phone is still there. */
    private fun freshInstall() {
        // call returns its block's result, as call { it.me } shows, so this no-op is a round trip
        // to the service before it is stopped.
        app.svc.call { }
        app.stop()
        // Deletes everything under filesDir and clears all three preference files, leaving only
        // what the test kept outside them.
        ctx.filesDir.listFiles()!!.forEach { it.deleteRecursively() }
        listOf("mivotro", "mivotro-guardians", "mivotro-contacts").forEach { ctx.getSharedPreferences(it, 0).edit().clear().commit() }
        app = AppRun()
    }

    /** Android's part when the app stops its service and starts it again. */
    private fun hostRestart(): MivotroService {
        // The app must have asked to stop its service; reading nextStoppedService also takes that
        // request off Robolectric's queue.
        assertNotNull(shadowOf(ctx).nextStoppedService)
        app.stopService()
        // The next service is created from the intent the app itself started, so it sees the same
        // extras.
        val next = Robolectric.buildService(MivotroService::class.java, shadowOf(ctx).nextStartedService).create()
        services += next
        // One no-op call on the new service before it is returned to the test.
        return next.get().also { it.call(10_000) { } }
    }

    private val main get() = app.activity.get()
    private fun string(res: Int) = ctx.getString(res)
    /**
     * on lets a test click inside another activity's window, such as RecoveryActivity's.
     */
    private fun click(text: String, on: View = app.screen) = assertTrue(viewWithText(on, text)!!.performClick())
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog()!!
    private fun ok() { dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); ShadowLooper.idleMainLooper() }
    private fun safety() { main.backToYou(); click(string(R.string.safe_title)) }

    /** The text of the QR shown with [description] under [v]. */
    private fun qr(v: View, description: Int): String {
        // Exactly one ImageView must carry the description, and its drawable must be a
        // BitmapDrawable, or the test fails.
        val bmp = (viewsOf<ImageView>(v).single { it.contentDescription == string(description) }.drawable as BitmapDrawable).bitmap
        return readQr(bmp)
    }

    /** A friend's phone joined to the app; its app's part is [got], called with each private message. */
    private fun phone(name: String, got: (Node, PubKey, String) -> Unit): SecondPhone = SecondPhone(name).also { p ->
        phones += p
        // Forwards each private message the friend's node receives to got, on that phone's thread.
        p.on { it.events += object : NodeEvents { override fun onMessage(node: Node, from: PubKey, text: String) = got(node, from, text) } }
        app.svc.addFriend(ContactCard(p.node.me, p.discovery, name))
        // Friends both ways: the app adds the phone's card, and the phone joins as a friend.
        p.join(app.svc, friends = true)
    }

    @Test fun aBackupFileSavedOnTheSafetyPageRestoresTheSameKeyOnAFreshInstallWithItsPasswordOnly() {
        start()
        val me = app.svc.call { it.me }
        val file = ByteArrayOutputStream()
        // Whatever the app writes to the first Downloads URI lands in file.
        shadowOf(ctx.contentResolver).registerOutputStream(download, file)
        safety()
        click(string(R.string.safe_set_pw))
        // Every field on the page gets the same password, so entry and any confirmation match.
        viewsOf<EditText>(app.screen).forEach { it.setText("correct horse") }
        click(string(R.string.safe_set_pw))
        eventually { ShadowToast.getTextOfLatestToast() == string(R.string.password_set) }
        click(string(R.string.safe_save_now))
        // The backup is written only once a password is set, so it waits for the password toast
        // first.
        eventually { ShadowToast.getTextOfLatestToast() == string(R.string.safe_saved_text) }

        freshInstall()
        click(string(R.string.already_have_world))
        click(string(R.string.restore_with_file))
        val pick = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.action)
        // The supplier makes a new stream over the saved bytes on each open, so the file can be
        // read more than once.
        shadowOf(ctx.contentResolver).registerInputStreamSupplier(download) { ByteArrayInputStream(file.toByteArray()) }
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, Intent().setData(download))
        viewsOf<EditText>(dialog().window!!.decorView).single().setText("wrong horse")
        ok()
        // A wrong password shows password_wrong; ok() dismisses it and the entry dialog is used
        // again.
        eventually { shadowOf(dialog()).message == string(R.string.password_wrong) }
        ok()
        viewsOf<EditText>(dialog().window!!.decorView).single().setText("correct horse")
        ok()
        eventually { shadowOf(dialog()).message == string(R.string.recover_done) }
        val svc = hostRestart()
        assertEquals(me, svc.call { it.me })
        // Same key restored, but the service does not yet treat its own log as synced.
        assertFalse(svc.call { it.ownSynced })
    }

    @Test fun aBackupThatCannotBeWrittenIsRemovedFromDownloadsAndNotCountedAsSaved() {
        // The recovery password is set before the app starts, so the safety page can save at once.
        RecoveryPassword(ctx).set("correct horse", SystemRng)
        start()
        shadowOf(ctx.contentResolver).registerOutputStream(download, object : OutputStream() {
            // Every byte written throws, so the save must fail.
            override fun write(b: Int) = throw IOException("no space")
        })
        safety()
        click(string(R.string.safe_save_now))
        eventually { ShadowToast.getTextOfLatestToast() == string(R.string.safe_save_failed) }
        assertTrue(download in shadowOf(ctx.contentResolver).deletedUris)
        // A failed save leaves the saved-at time at 0, as if nothing was ever saved.
        assertEquals(0L, BackupFiles.savedAt(ctx))
    }

    @Test fun thePaperCodeRestoresTheSameKeyAndACodeWithATypoIsRefused() {
        start()
        val me = app.svc.call { it.me }
        // Esi's phone keeps a copy of my log.
        val esi = SecondPhone("Esi").also { phones += it }
        // Esi must hold my log before the link closes, so there is a copy out there to come back
        // later.
        esi.join(app.svc).let { link -> eventually { me in esi.on { it.knownAuthors() } }; link.close() }
        safety()
        click(string(R.string.paper_code))
        // The paper code is the only text on the page starting with "mivotro1-".
        val code = texts(app.screen).single { it.startsWith("mivotro1-") }

        freshInstall()
        click(string(R.string.already_have_world))
        click(string(R.string.restore_paper))
        val field = viewsOf<EditText>(app.screen).single()
        val i = code.length - 3
        // Swaps the character three from the end for a different letter, 'b' for 'a' and 'a' for
        // anything else, so exactly one character is wrong.
        field.setText(code.replaceRange(i, i + 1, if (code[i] == 'a') "b" else "a"))
        click(string(R.string.restore))
        assertEquals(string(R.string.paper_bad), field.error)
        field.setText(code)
        click(string(R.string.restore))
        val svc = hostRestart()
        assertEquals(me, svc.call { it.me })
        // A restore from the paper code marks the identity as restored in the service's config.
        assertTrue(svc.call { it.config.restoredIdentity })
        // Named again before my log is back: nothing is authored yet, and the node runs on.
        viewsOf<EditText>(app.screen).single().setText("Kofi")
        click(string(R.string.onb_go))
        // Naming the user again keeps the same key and does not stop the node.
        assertEquals(me, svc.call { it.me })
        // So is a friend added now: the endorsement waits until my log may be written.
        svc.addFriend(ContactCard(esi.node.me, esi.discovery, "Esi"))
        // Trust stays exactly zero, since the endorsement is held back while the log is away.
        assertEquals(0.0, svc.call { it.trust.trust(esi.node.me) }, 0.0)
        // Picking a name is refused while my log is away, and the node runs on; saying this copy is the newest lets it out.
        main.backToYou()
        click(string(R.string.pick_name))
        viewsOf<EditText>(dialog().window!!.decorView).single().setText("kofi")
        ok()
        // The toast shows the restoring status, and the name is not taken.
        assertEquals(string(R.string.status_restoring), ShadowToast.getTextOfLatestToast())
        assertEquals(me, svc.call { it.me })
        click(string(R.string.that_was_me))
        ok()
        // Confirming this copy is the newest removes the restoring heading.
        assertNull(viewWithText(app.screen, string(R.string.restoring_heading)))
        ticking { svc.call { it.profile(me)?.displayName } == "Kofi" }
        click(string(R.string.pick_name))
        viewsOf<EditText>(dialog().window!!.decorView).single().setText("kofi")
        ok()
        // Once the log is released the same name is taken.
        assertEquals("kofi", svc.globalName)
        // The endorsement held back earlier now lifts Esi's trust above zero.
        ticking { svc.call { it.trust.trust(esi.node.me) } > 0.0 }
    }

    @Test fun threeGuardiansKeepTheirShardsAndTwoOfTheirAnswersRestoreTheKeyInRecoveryActivity() {
        start()
        val me = app.svc.call { it.me }
        // Filled from each guardian phone's own thread, hence a concurrent map keyed by the
        // guardian.
        val kept = ConcurrentHashMap<PubKey, GuardianShard>()
        // Each guardian's app keeps the shard sealed to it and says so.
        val guardians = listOf("Esi", "Yaw", "Abena").map { name ->
            phone(name) { node, from, text ->
                val secret = node.identity.xSecretForOpen()
                // openGuardDelivery yields null for any text that does not open with this node's
                // secret, so other messages are ignored; a kept shard is acknowledged with its
                // epoch.
                RecoveryCodes.openGuardDelivery(text, secret)?.let { kept[node.me] = it; node.sendMessage(from, RecoveryCodes.guardAck(it.epoch)) }
            }
        }
        // Every guardian and the app must hold each other's profiles before shards are sent.
        ticking { guardians.all { p -> app.svc.call { it.profile(p.node.me) } != null && p.on { it.profile(me) } != null } }
        safety()
        click(string(R.string.choose_guardians))
        // Every contact listed is ticked, so all three phones become guardians.
        viewsOf<CheckBox>(app.screen).forEach { it.isChecked = true }
        click(string(R.string.guardians_make))
        // Waits until all three guardians have acknowledged.
        ticking { MyGuardians(ctx).confirmed().size == 3 }
        // Each guardian kept exactly one shard, and no other node did.
        assertEquals(guardians.map { it.node.me }.toSet(), kept.keys)

        freshInstall()
        click(string(R.string.already_have_world))
        click(string(R.string.restore_with_friends))
        val started = shadowOf(main).nextStartedActivityForResult.intent
        val rec = Robolectric.buildActivity(RecoveryActivity::class.java, started).setup().get()
        // The recovery request is read back from the QR that RecoveryActivity shows.
        val request = RecoveryCodes.parseRequest(qr(rec.window.decorView, R.string.recover_qr))!!
        // Only two of the three guardians answer; the third shard is never used.
        for (p in guardians.take(2)) {
            click(string(R.string.scan_guardian_code), rec.window.decorView)
            val scan = shadowOf(rec).nextStartedActivityForResult.intent
            val answer = RecoveryCodes.answer(request, kept[p.node.me]!!, SystemRng)
            // Each answer comes back as if scanned, under QrScanActivity.TEXT.
            shadowOf(rec).receiveResult(scan, Activity.RESULT_OK, Intent().putExtra(QrScanActivity.TEXT, answer))
        }
        // The second answer alone completes the restore, with no further step.
        assertEquals(string(R.string.recover_done), shadowOf(dialog()).message)
        ok()
        // RecoveryActivity's result goes back to the main activity, which then lets the service
        // restart.
        shadowOf(main).receiveResult(started, shadowOf(rec).resultCode, null)
        assertEquals(me, hostRestart().call { it.me })
        // After a restore from shards the name step of onboarding is shown.
        assertNotNull(viewWithText(app.screen, string(R.string.onb_name_title)))
    }

    @Test fun aShardIsKeptOnlyFromItsOwnerAndHelpingThemShowsTheAnswerToTheirRequest() {
        start()
        val me = app.svc.call { it.me }
        val acks = CopyOnWriteArrayList<Long>()
        val esi = phone("Esi") { _, _, text -> RecoveryCodes.parseGuardAck(text)?.let(acks::add) }
        ticking { esi.on { it.profile(me) } != null }
        val seal = esi.on { it.profile(me)!!.xPub }
        val other = Identity.generate()
        // Two shards sealed to my key with the same arguments: three copies of my seal key, 2,
        // SystemRng and 5. One is for Esi's identity, the other for a stranger's, and the first
        // shard of each is taken.
        val (mine, forged) = esi.on { n ->
            listOf(n.identity, other).map { GuardianShard.makeAll(it.pub, it.exportRoot(), List(3) { seal }, 2, SystemRng, 5)[0] }
        }
        // The forged delivery is sent first and its id kept, so the test can show it arrived and
        // was still not kept.
        val forgedSent = esi.on { it.sendMessage(me, RecoveryCodes.guardDelivery(forged)) }!!
        esi.on { it.sendMessage(me, RecoveryCodes.guardDelivery(mine)) }
        // Only one acknowledgement, with epoch 5 from makeAll, comes back, and only after the
        // forged bundle is in the app's store.
        ticking { acks == listOf(5L) && app.svc.call { forgedSent.id in it.bundles } }
        // The store holds a single shard, owned by Esi, who sent it.
        assertEquals(listOf(esi.node.me), GuardianStore(ctx).all().map { it.owner })

        safety()
        click(string(R.string.help_recover))
        // The row is clicked through the name's grandparent view.
        assertTrue((viewWithText(app.screen, "Esi")!!.parent.parent as View).performClick())
        ok()
        val scan = shadowOf(main).nextStartedActivityForResult.intent
        val session = RecoveryCodes.Session.start(SystemRng)
        // The owner's request is handed in as a scanned QR text.
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK, Intent().putExtra(QrScanActivity.TEXT, session.request.encode()))
        // The page shows the fingerprint of the friend being helped, so the helper can check who
        // they are helping.
        assertTrue(texts(app.screen).contains(ctx.getString(R.string.recover_fingerprint, RecoveryFingerprint.of(esi.node.me))))
        assertEquals(RecoveryCodes.Added.ADDED, session.add(qr(app.screen, R.string.help_recover)))
        // The answer the app shows is accepted by the owner's session and names Esi as its owner.
        assertEquals(esi.node.me, session.owner)
    }
}
