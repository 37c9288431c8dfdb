/*
 * Runs the guardian recovery screen from start to rebuilt identity. onCreate either leaves at once
 * because an account already exists, or reopens the sealed session, or starts and seals a new one,
 * then builds the screen around it. Each scan goes out to QrScanActivity and comes back through
 * onActivityResult into session.add. Every accepted code is sealed again and redrawn by refresh.
 * Once the session has enough codes, recovery runs either directly or through askPassword, and
 * finishWith stores the rebuilt root, deletes the session and closes. The count, bar and who views
 * are shared by onCreate and refresh, and refresh only works after onCreate has created them.
 */
package mivotro.shell

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import mivotro.core.crypto.SystemRng
import mivotro.core.id.Identity
import mivotro.core.recovery.RecoveryCodes
import mivotro.runtime.Ui

/**
 * Restoring an account from the guardians. This device shows the request as a
 * QR and scans the guardians' codes back. Each code is checked before it
 * counts: it must be valid, for the same owner as the others, and not a
 * duplicate. The fingerprint of the account being recovered is shown for the
 * owner to compare.
 *
 * The session is sealed in the vault as codes come in, and deleted once an
 * identity has been rebuilt or the recovery is cancelled.
 */
class RecoveryActivity : Activity() {

    /**
     * Lazy, so the vault is only built on first use inside onCreate, after the Activity has a
     * Context.
     */
    private val vault by lazy { KeyVault(this) }

    /**
     * Assigned only when no account exists. In the early-exit path it stays unset and nothing
     * reads it.
     */
    private lateinit var session: RecoveryCodes.Session
    private lateinit var bar: FrameLayout
    private lateinit var count: TextView
    private lateinit var who: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_SECURE keeps the request QR and the fingerprint out of screenshots and the recents
        // thumbnail.
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)

        // An account already exists here: drop any session and leave.
        if (vault.exists()) {
            vault.deleteFile(SESSION)
            // RESULT_OK is also returned here, so the caller sees an existing account the same as
            // a finished recovery.
            setResult(RESULT_OK)
            finish()
            return
        }
        // A new session is started either when no sealed file exists or when restore gives null.
        // The new session is sealed at once, so a relaunch finds it and shows the same request
        // instead of making a fresh one.
        session = vault.openFile(SESSION)?.let { RecoveryCodes.Session.restore(it) }
            ?: RecoveryCodes.Session.start(SystemRng).also(::save)

        val root = Ui.column(this, gap = 12, padV = 28)

        root.addView(Ui.row(this, gap = 6).apply {
            minimumHeight = Ui.dp(this@RecoveryActivity, 44)
            addView(ImageView(this@RecoveryActivity).apply {
                setImageResource(R.drawable.ic_back)
                imageTintList = ColorStateList.valueOf(Ui.GREEN)
            }, LinearLayout.LayoutParams(Ui.dp(this@RecoveryActivity, 22), Ui.dp(this@RecoveryActivity, 22)))
            addView(Ui.link(this@RecoveryActivity, getString(R.string.back)) { finish() })
        })
        Ui.add(root, Ui.title(this, getString(R.string.recover_title)), top = 8)

        // The request, for the guardians' phones to scan.
        val qrCard = Ui.card(this).apply { gravity = Gravity.CENTER_HORIZONTAL }
        qrCard.addView(ImageView(this).apply {
            // The 720-pixel bitmap is drawn into a 200dp square, so it is scaled down on most
            // screens rather than up.
            setImageBitmap(Qr.bitmap(session.request.encode(), size = 720))
            contentDescription = getString(R.string.recover_qr)
        }, LinearLayout.LayoutParams(Ui.dp(this, 200), Ui.dp(this, 200)))
        Ui.add(qrCard, Ui.note(this, getString(R.string.recover_qr)).apply {
            gravity = Gravity.CENTER
        }, top = 6)
        Ui.add(root, qrCard, top = 16)

        // Each step row shows its index plus one as the badge number (1, 2, 3). The first row sits
        // 16dp below the card and the rest sit 10dp apart.
        for ((i, step) in listOf(R.string.recover_step1, R.string.recover_step2, R.string.recover_step3).withIndex()) {
            Ui.add(root, Ui.row(this, gap = 12).apply {
                gravity = Gravity.TOP
                addView(TextView(this@RecoveryActivity).apply {
                    text = (i + 1).toString()
                    setTextColor(Ui.ON_ACCENT)
                    textSize = 13f
                    gravity = Gravity.CENTER
                    setTypeface(typeface, Typeface.BOLD)
                    background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(Ui.GREEN) }
                }, LinearLayout.LayoutParams(Ui.dp(this@RecoveryActivity, 26), Ui.dp(this@RecoveryActivity, 26)))
                addView(Ui.body(this@RecoveryActivity, getString(step), Ui.INK).apply { setPadding(Ui.dp(this@RecoveryActivity, 12), 0, 0, 0) },
                    LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            }, top = if (i == 0) 16 else 10)
        }

        val progCard = Ui.card(this, padding = 14)
        progCard.addView(Ui.row(this, gap = 8).apply {
            addView(Ui.label(this@RecoveryActivity, getString(R.string.recover_pieces)),
                LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            count = Ui.heading(this@RecoveryActivity, "", Ui.GREEN)
            addView(count)
        })
        // An empty holder. refresh swaps in a new progress view on each call instead of updating
        // one in place.
        bar = FrameLayout(this)
        Ui.add(progCard, bar, top = 10)
        who = Ui.note(this, "")
        Ui.add(progCard, who, top = 10)
        Ui.add(root, progCard, top = 18)

        // The weight-1 spacer and isFillViewport push the scan button and cancel link to the
        // bottom when the content is shorter than the screen.
        root.addView(View(this), LinearLayout.LayoutParams(1, 0, 1f))

        Ui.add(root, Ui.primary(this, getString(R.string.scan_guardian_code)) { scan() }.apply {
            setCompoundDrawablesRelative(getDrawable(R.drawable.ic_scan)?.mutate()?.apply {
                setTint(Ui.ON_ACCENT); setBounds(0, 0, Ui.dp(this@RecoveryActivity, 20), Ui.dp(this@RecoveryActivity, 20))
            }, null, null, null)
            compoundDrawablePadding = Ui.dp(this@RecoveryActivity, 8)
        }, top = 20)

        Ui.add(root, Ui.link(this, getString(R.string.recover_cancel)) {
            AlertDialog.Builder(this)
                .setMessage(R.string.recover_cancel_confirm)
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    vault.deleteFile(SESSION)
                    finish()
                }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
        }.apply { gravity = Gravity.CENTER; setTextColor(Ui.MUTED) }, top = 8)

        setContentView(ScrollView(this).apply { isFillViewport = true; addView(root) }.also(Ui::fitSystemBars))
        // This must run after count, bar and who are assigned, or the lateinit reads would throw.
        refresh()

        // If enough codes were already collected, ask for the password now.
        if (session.enough && session.needsPassword) askPassword()
    }

    private fun refresh() {
        // needed is null until a first code is accepted, and the bar then shows 0. For example, 2
        // of 3 collected gives a fraction of about 0.67.
        val needed = session.needed
        val owner = session.owner
        count.text = if (needed == null) getString(R.string.recover_none_short)
                     else getString(R.string.recover_progress, session.collected, needed)
        bar.removeAllViews()
        bar.addView(Ui.progress(this, if (needed == null) 0f else session.collected.toFloat() / needed),
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, Ui.dp(this, 8)))
        who.text = if (owner == null) getString(R.string.recover_none_yet)
                   else getString(R.string.recover_fingerprint, RecoveryCodes.fingerprint(owner))
    }

    /**
     * REQ_SCAN is how onActivityResult tells this scan result apart from any other.
     */
    private fun scan() = startActivityForResult(Intent(this, QrScanActivity::class.java), REQ_SCAN)

    @Deprecated("framework Activity result API")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled scan, another request code or a missing intent is ignored silently. So is a
        // missing text extra on the next line.
        if (requestCode != REQ_SCAN || resultCode != RESULT_OK || data == null) return
        val raw = data.getStringExtra(QrScanActivity.TEXT) ?: return
        // This is read before add, because the ADDED branch below relies on owner being set
        // afterwards. The fingerprint check dialog then shows only for the first accepted code.
        val first = session.owner == null
        when (session.add(raw)) {
            RecoveryCodes.Added.INVALID ->
                AlertDialog.Builder(this).setMessage(R.string.recover_bad_code).show()
            RecoveryCodes.Added.DUPLICATE ->
                AlertDialog.Builder(this).setMessage(R.string.recover_duplicate).show()
            RecoveryCodes.Added.OTHER_OWNER ->
                AlertDialog.Builder(this).setMessage(R.string.recover_other_owner).show()
            RecoveryCodes.Added.ADDED -> {
                // Sealing happens before any recovery attempt, so an accepted code survives even
                // if the process dies during the password prompt.
                save(session)
                refresh()
                if (first) AlertDialog.Builder(this)
                    .setMessage(getString(R.string.recover_check_first, RecoveryCodes.fingerprint(session.owner!!)))
                    .setPositiveButton(android.R.string.ok, null).show()
                if (!session.enough) return
                // If recover() gives null, the handler simply returns. The sealed session stays,
                // and the screen stays open for more scans or another launch.
                if (session.needsPassword) askPassword() else finishWith(session.recover() ?: return, null)
            }
        }
    }

    /**
     * Each wrong password reopens this dialog through the try-again button. The session is not
     * touched between attempts.
     */
    private fun askPassword() {
        val input = Ui.field(this, getString(R.string.password_hint)).apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.recover_password_title)
            .setMessage(R.string.recover_password_sub)
            .setView(Ui.column(this, gap = 8, padV = 0).apply { addView(input) })
            .setPositiveButton(R.string.restore) { _, _ ->
                val password = input.text.toString()
                // Non-cancellable, so a second restore cannot be started while the derivation is
                // still running.
                val busy = AlertDialog.Builder(this).setMessage(R.string.checking_password).setCancelable(false).show()
                // The key derivation is slow, so it runs off the UI thread.
                Thread {
                    // The session is read here off the UI thread. The UI views are only touched
                    // back inside runOnUiThread.
                    val id = session.recover(password)
                    runOnUiThread {
                        busy.dismiss()
                        if (id == null) AlertDialog.Builder(this).setMessage(R.string.password_wrong)
                            .setPositiveButton(R.string.try_again) { _, _ -> askPassword() }
                            .setNegativeButton(android.R.string.cancel, null).show()
                        else finishWith(id, password)
                    }
                }.start()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /** Only called once an identity has actually been rebuilt. */
    private fun finishWith(id: Identity, password: String?) {
        // The exported root is written with 32 fresh random bytes and softwareBacked set. The
        // local copy is then zeroed so the plaintext does not linger in memory.
        val root = id.exportRoot()
        vault.save(KeyVault.Record(root, SystemRng.nextBytes(32), softwareBacked = true))
        root.fill(0)
        // The session is deleted only after the new record is saved, so a failed save still leaves
        // the collected codes.
        vault.deleteFile(SESSION)
        // Store the recovery password off the UI thread.
        if (password != null) Thread { RecoveryPassword(this).set(password, SystemRng) }.start()
        // Non-cancellable, so RESULT_OK is set and the screen closed only through the OK button.
        AlertDialog.Builder(this)
            .setMessage(R.string.recover_done)
            .setCancelable(false)
            .setPositiveButton(android.R.string.ok) { _, _ -> setResult(RESULT_OK); finish() }
            .show()
    }

    /** Sealed in the vault before it is stored. */
    private fun save(s: RecoveryCodes.Session) { vault.sealFile(SESSION, s.export()) }

    companion object {
        /**
         * One file name is shared by save, openFile and both deleteFile calls in this screen.
         */
        private const val SESSION = "recovery-session"
        /**
         * Any value would do, as long as scan() and onActivityResult use the same one.
         */
        private const val REQ_SCAN = 21
    }
}
