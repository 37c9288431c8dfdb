package mivotro.shell

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import mivotro.core.call.Calls
import mivotro.runtime.Ui

/**
 * Full-screen call screen for the service's current call. The service pushes each state change
 * through callListener, and every change is redrawn by render. While the call is ACTIVE, the
 * activity runs an Audio pipeline between the microphone, the speaker and the service.
 */
class CallActivity : Activity() {

    private lateinit var status: TextView
    private lateinit var name: TextView
    private lateinit var buttons: LinearLayout
    /**
     * Non-null only while a call is ACTIVE and RECORD_AUDIO has been granted. startAudio creates
     * it and stopAudio clears it.
     */
    private var audio: Audio? = null
    /**
     * The mute and speaker flags live on the activity rather than in Audio, so they survive render
     * rebuilds and are copied into any Audio that startAudio creates later.
     */
    private var muted = false
    private var speaker = false

    /**
     * Read afresh on every access, so it is null whenever the service has no instance. Every use
     * goes through a safe call.
     */
    private val svc: MivotroService? get() = MivotroService.instance

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On API 27 and above, these let an incoming call appear over the lock screen and wake the
        // display.
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        }
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        val dp = { v: Int -> Ui.dp(this, v) }
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setBackgroundColor(Ui.BG)
            setPadding(dp(24), dp(72), dp(24), dp(48))
        }
        // With no current call there is nothing to show. The activity finishes and returns before
        // the lateinit views are assigned, which is why onDestroy checks status before using it.
        val call = svc?.currentCall() ?: run { finish(); return }

        // cleanName keeps only letters, digits, spaces and hyphens, so "Ann (work)" becomes "Ann
        // work" before Ui.avatar receives it.
        val avatar = Ui.avatar(this, svc?.nameFor(call.peer)?.cleanName() ?: "?").apply {
            textSize = 34f
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(Ui.GREEN_SOFT)
                setStroke(dp(3), Ui.ACCENT)
            }
        }
        root.addView(avatar, LinearLayout.LayoutParams(dp(120), dp(120)))
        name = Ui.title(this, Ui.cleanText(svc?.nameFor(call.peer) ?: "?", false), Ui.INK).apply {
            gravity = Gravity.CENTER
            setPadding(0, dp(24), 0, 0)
        }
        root.addView(name)
        status = Ui.body(this, "", Ui.MUTED).apply {
            gravity = Gravity.CENTER
            setPadding(0, dp(8), 0, 0)
        }
        root.addView(status)

        // A zero-height spacer with weight 1 takes up the free vertical space and pushes the
        // button row to the bottom.
        root.addView(View(this), LinearLayout.LayoutParams(1, 0, 1f))

        buttons = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
        }
        root.addView(buttons)

        Ui.fitSystemBars(root)
        root.setBackgroundColor(Ui.BG)
        setContentView(root)
        // Each call update from the service rebuilds the buttons and status through render.
        svc?.callListener = { render(it) }
        render(call)
        // The ticker runs once now and then reposts itself every second until onDestroy removes
        // it. It keeps running even after the call ends.
        ticker.run()
    }

    private val ticker = object : Runnable {
        override fun run() {
            val c = svc?.currentCall()
            // Only an ACTIVE call overwrites the status text. In every other state, the text set
            // by render stays.
            if (c != null && c.state == Calls.State.ACTIVE) status.text = clock(System.currentTimeMillis() - c.answeredAt)
            status.postDelayed(this, 1000)
        }
    }

    private fun render(c: Calls.Call) {
        // The button row is rebuilt from scratch on every call. That is why the mute and speaker
        // toggles call render(c) to redraw their own colour and label.
        buttons.removeAllViews()
        when (c.state) {
            Calls.State.RINGING -> {
                status.setText(R.string.call_incoming)
                // flip rotates the same phone drawable by 135 degrees to make the hang-up glyph.
                buttons.addView(round(R.drawable.ic_call, Ui.DANGER, R.string.call_decline, flip = true) {
                    svc?.declineCall()
                })
                buttons.addView(space())
                buttons.addView(round(R.drawable.ic_call, Ui.GREEN_LIGHT, R.string.call_answer) { answer() })
            }
            Calls.State.CALLING -> {
                status.setText(R.string.call_calling)
                buttons.addView(round(R.drawable.ic_call, Ui.DANGER, R.string.call_hangup, flip = true) {
                    svc?.hangupCall()
                })
            }
            Calls.State.ACTIVE -> {
                status.text = clock(System.currentTimeMillis() - c.answeredAt)
                // startAudio returns early if audio already exists, so repeated ACTIVE renders
                // reuse one pipeline.
                startAudio(c)
                // Toggling mute also pushes the flag into Audio, which makes the microphone thread
                // send silent frames instead of captured ones.
                buttons.addView(round(
                    R.drawable.ic_mic,
                    if (muted) Ui.DANGER else Ui.GREEN_LIGHT,
                    if (muted) R.string.call_unmute else R.string.call_mute,
                ) { muted = !muted; audio?.muted = muted; render(c) })
                buttons.addView(space())
                buttons.addView(round(R.drawable.ic_call, Ui.DANGER, R.string.call_hangup, flip = true) {
                    svc?.hangupCall()
                })
                buttons.addView(space())
                // Toggling speaker switches the audio route through Audio.speaker, then redraws
                // with the matching label.
                buttons.addView(round(
                    R.drawable.ic_network,
                    if (speaker) Ui.YELLOW else Ui.GREEN_LIGHT,
                    if (speaker) R.string.call_earpiece else R.string.call_speaker,
                ) { speaker = !speaker; audio?.speaker(speaker); render(c) })
            }
            Calls.State.ENDED -> {
                // Audio is released as soon as the call ends, not when the activity is destroyed
                // 1.5 seconds later.
                stopAudio()
                status.setText(when (c.reason) {
                    Calls.END_DECLINED -> R.string.call_declined
                    Calls.END_BUSY -> R.string.call_busy
                    Calls.END_NO_ANSWER -> R.string.call_no_answer
                    Calls.END_LOST -> R.string.call_lost
                    else -> R.string.call_ended
                })
                // The delay keeps the end reason on screen briefly before the activity closes.
                status.postDelayed({ finish() }, 1500)
            }
        }
    }

    /**
     * The call is answered only once the microphone permission is held, because startAudio refuses
     * to open the microphone without it. Otherwise the permission is requested and the flow
     * continues in onRequestPermissionsResult.
     */
    private fun answer() {
        when {
            checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED -> svc?.answerCall()
            else -> requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 1)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first grant result is checked, and the request code is ignored. A call still
        // ringing is answered. Any other call is re-rendered so that an ACTIVE call can now start
        // audio.
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            val c = svc?.currentCall()
            if (c?.state == Calls.State.RINGING) svc?.answerCall() else c?.let { render(it) }
        }
    }

    /**
     * A horizontal gap 28dp wide and 1px tall between the round buttons.
     */
    private fun space(): View = View(this).apply { layoutParams = LinearLayout.LayoutParams(Ui.dp(this@CallActivity, 28), 1) }

    /**
     * Builds a 68dp circle with a centred 30dp icon and a caption below it. The label string is
     * also the circle's contentDescription.
     */
    private fun round(icon: Int, color: Int, label: Int, flip: Boolean = false, onClick: () -> Unit): View {
        val dp = { v: Int -> Ui.dp(this, v) }
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
        }
        val circle = FrameLayout(this).apply {
            background = Ui.pressable(this@CallActivity, GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(color) })
            contentDescription = getString(label)
            addView(ImageView(this@CallActivity).apply {
                setImageResource(icon)
                // The icon is tinted ON_ACCENT only when the circle colour equals Ui.ACCENT. Every
                // other colour gets a white icon.
                imageTintList = ColorStateList.valueOf(if (color == Ui.ACCENT) Ui.ON_ACCENT else Ui.WHITE)
                if (flip) rotation = 135f
            }, FrameLayout.LayoutParams(dp(30), dp(30), Gravity.CENTER))
            setOnClickListener { onClick() }
        }
        box.addView(circle, LinearLayout.LayoutParams(dp(68), dp(68)))
        box.addView(Ui.note(this, getString(label), Ui.MUTED).apply { gravity = Gravity.CENTER; setPadding(0, dp(6), 0, 0) })
        return box
    }

    private fun startAudio(c: Calls.Call) {
        // If permission is missing, nothing starts. Audio then begins only on a later ACTIVE
        // render, such as the one triggered after permission is granted.
        if (audio != null || checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) return
        // Captured frames go to the service's sendCallAudio. Frames the service delivers through
        // callAudio are played on the track.
        val a = Audio(this, c.sampleRate) { svc?.sendCallAudio(it) }
        a.muted = muted
        a.speaker(speaker)
        svc?.callAudio = { a.play(it) }
        audio = a
    }

    private fun stopAudio() {
        // The incoming-audio hook is detached first so the service stops feeding frames into a
        // pipeline that is about to be released.
        svc?.callAudio = null
        audio?.stop()
        audio = null
    }

    override fun onDestroy() {
        // onCreate may finish before the views exist when there is no call
        if (::status.isInitialized) status.removeCallbacks(ticker)
        stopAudio()
        // Clears the service's callListener so no updates arrive after this activity is gone.
        if (svc?.callListener != null) svc?.callListener = null
        val c = svc?.currentCall()
        // Leaving a live call by finishing the activity hangs it up. A destroy that is not
        // finishing, or a call that has already ENDED, leaves the service alone.
        if (c != null && c.state != Calls.State.ENDED && isFinishing) svc?.hangupCall()
        super.onDestroy()
    }

    /**
     * For example, 125,400 ms gives 125 s and the text "2:05". A negative duration shows "0:00",
     * and minutes are never rolled into hours.
     */
    private fun clock(ms: Long): String {
        val s = (ms / 1000).coerceAtLeast(0)
        return "${s / 60}:${(s % 60).toString().padStart(2, '0')}"
    }

    private fun String.cleanName(): String = filter { it.isLetterOrDigit() || it == ' ' || it == '-' }

    /**
     * Owns one AudioRecord, one AudioTrack and one microphone thread, all using 16-bit mono PCM at
     * the given sample rate.
     */
    private class Audio(ctx: Context, private val rate: Int, private val out: (ShortArray) -> Unit) {
        private val am = ctx.getSystemService(AudioManager::class.java)
        /**
         * One frame holds 60 ms of samples, so a rate of 16000 Hz gives 960 samples per frame.
         */
        private val frame = rate * 60 / 1000
        @Volatile private var running = true
        @Volatile var muted = false
        private val rec: AudioRecord
        private val track: AudioTrack
        private val mic: Thread
        private val aec: android.media.audiofx.AcousticEchoCanceler?
        private val ns: android.media.audiofx.NoiseSuppressor?
        private val trackLock = Any()

        init {
            // Switches the device to communication mode before the record and track are created.
            am.mode = AudioManager.MODE_IN_COMMUNICATION
            val rbuf = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
            rec = AudioRecord(
                MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, maxOf(rbuf, frame * 4)
            )
            // Echo cancellation and noise suppression on the capture side, where available.
            aec = if (android.media.audiofx.AcousticEchoCanceler.isAvailable())
                android.media.audiofx.AcousticEchoCanceler.create(rec.audioSessionId)?.apply { enabled = true }
            else null
            ns = if (android.media.audiofx.NoiseSuppressor.isAvailable())
                android.media.audiofx.NoiseSuppressor.create(rec.audioSessionId)?.apply { enabled = true }
            else null
            // The playback buffer is the larger of the platform minimum and twelve frames (720
            // ms).
            val tbuf = AudioTrack.getMinBufferSize(rate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
            track = AudioTrack.Builder()
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build()
                )
                .setAudioFormat(
                    AudioFormat.Builder()
                        .setSampleRate(rate)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .build()
                )
                .setBufferSizeInBytes(maxOf(tbuf, frame * 12))
                .setTransferMode(AudioTrack.MODE_STREAM)
                .build()
            track.play()
            rec.startRecording()
            // The daemon thread collects one full frame before sending it. A read that returns
            // zero or an error ends the inner loop. The partial frame is then dropped, and the
            // next pass starts again at offset 0.
            mic = Thread({
                val buf = ShortArray(frame)
                while (running) {
                    var read = 0
                    while (running && read < frame) {
                        val n = rec.read(buf, read, frame - read)
                        if (n <= 0) break
                        read += n
                    }
                    if (!running || read < frame) continue
                    // buf is reused on the next pass, so it is copied before being handed off.
                    // Muted frames are all zeros but keep the full frame length.
                    out(if (muted) ShortArray(frame) else buf.copyOf())
                }
            }, "mivotro-call-mic").apply { isDaemon = true; start() }
        }

        fun play(pcm: ShortArray) {
            // A non-blocking write means callers never wait: samples that do not fit are dropped,
            // and exceptions are swallowed. Checking running under the lock stops any write from
            // reaching a released track.
            synchronized(trackLock) { if (running) runCatching { track.write(pcm, 0, pcm.size, AudioTrack.WRITE_NON_BLOCKING) } }
        }

        @Suppress("DEPRECATION")
        fun speaker(on: Boolean) { am.setSpeakerphoneOn(on) }

        fun stop() {
            // The order matters. Clearing running ends the loop, stopping the recorder unblocks a
            // pending read, and the thread gets up to 500 ms to finish before the recorder is
            // released.
            running = false
            runCatching { rec.stop() }
            runCatching { mic.join(500) }
            rec.release()
            aec?.release()
            ns?.release()
            synchronized(trackLock) {
                runCatching { track.stop() }
                track.release()
            }
            @Suppress("DEPRECATION")
            am.setSpeakerphoneOn(false)
            am.mode = AudioManager.MODE_NORMAL
        }
    }
}
