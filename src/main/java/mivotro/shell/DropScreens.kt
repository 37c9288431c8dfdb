/*
 * Builds the Drops screens on top of the host activity: an avatar strip, a feed of cards, a
 * full-screen viewer that steps through posts, and a composer for text, photo, video or voice
 * drops. Data comes from MivotroService.instance, which may be null, so every read falls back to
 * an empty list or false. The strip, feed and profile list group DropView items by author into a
 * list of lists, and the viewer walks that same structure with an author index and a post index.
 * Composer state lives in fields so that compose() can throw away and rebuild the whole screen
 * after each change without losing the mode, media, audience or caption. Media-choosing flows
 * leave through the host and come back through onPhoto and onVideo.
 */
package mivotro.shell

import android.app.AlertDialog
import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Outline
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import java.io.File
import mivotro.core.chat.ChatEngine
import mivotro.core.drops.Drops
import mivotro.core.id.Hash
import mivotro.core.id.PubKey
import mivotro.runtime.Ui

/**
 * Drops screens: the story strip, the feed cards, the post viewer and the composer.
 */
class DropScreens(private val host: MainActivity) {

    private fun dp(v: Int) = Ui.dp(host, v)
    /**
     * Read on every call rather than cached, so each action sees the current service instance or
     * null.
     */
    private fun service() = MivotroService.instance

    // --- story strip (one avatar row across the top) -----------------------------------

    fun strip(onChange: () -> Unit): View {
        val svc = service()
        // Kept in the order the service returns, with no sort, so the avatar order follows drops()
        // and not creation time.
        val views = svc?.drops() ?: emptyList()
        // The listener is what makes the strip and feed redraw when the service reports drop
        // changes.
        svc?.setDropListener(onChange)
        val row = LinearLayout(host).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(0, dp(4), 0, dp(4))
        }
        row.addView(circle(host.getString(R.string.drop_yours), "+", Ui.GREEN, plus = true, photo = null) { compose() })
        // groupBy keeps authors in order of first appearance, and within a group keeps each
        // author's posts in list order; the viewer relies on this shape.
        val people = views.groupBy { it.drop.author }.values.toList()
        people.forEach { group ->
            val top = group.first()
            // The avatar shows a photo only when one of the author's photo drops already has its
            // file on disk; video and voice drops never supply the picture.
            val photo = group.firstOrNull { it.file != null && it.drop.media?.kind == ChatEngine.MediaRef.PHOTO }?.file
            val label = if (top.mine) host.getString(R.string.you) else top.name
            // Friends and you get the accent ring, everyone else a plain one.
            val ringColor = if (top.friend || top.mine) Ui.ACCENT else Ui.FIELD_LINE
            row.addView(
                circle(label, Ui.initials(host.cleanName(top.name)), ringColor, plus = false, photo = photo) {
                    // Open this author's posts in order, left-to-right.
                    val idx = people.indexOf(group)
                    // Opens the viewer at this author's first post; later authors can follow from
                    // there.
                    view(people, idx, 0)
                },
            )
        }
        return LinearLayout(host).apply {
            orientation = LinearLayout.VERTICAL
            // Truly one row no matter how many avatars: share it, slide when it overflows.
            addView(HorizontalScrollView(host).apply {
                isHorizontalScrollBarEnabled = false
                addView(row)
            })
            // Link that flips the friends-only feed preference.
            val p = host.getSharedPreferences("mivotro", Context.MODE_PRIVATE)
            // This code only stores the flag and calls onChange, leaving the caller to rebuild the
            // screens with the new preference.
            val friendsOnly = p.getBoolean("dropsFriendsOnly", false)
            addView(Ui.link(host, host.getString(
                if (friendsOnly) R.string.drops_show_everyone else R.string.drops_friends_only)) {
                // Writes the opposite of the value read when the strip was built, so a second tap
                // before a rebuild writes the same value again.
                p.edit().putBoolean("dropsFriendsOnly", !friendsOnly).apply()
                onChange()
            }.apply { textSize = 13f; setTextColor(Ui.MUTED) })
        }
    }

    /**
     * Draws one round avatar, either a photo clipped to an oval or text initials on a filled oval,
     * with a label underneath; plus switches to the larger, filled "new drop" style.
     */
    private fun circle(label: String, initials: String, ring: Int, plus: Boolean, photo: File?, onClick: () -> Unit): View =
        LinearLayout(host).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(4), 0, dp(10), 0)
            if (photo != null) {
                // Photo drop: show the picture itself inside the ring — recognizing who's
                // posting matters more than the colored initials.
                val frame = FrameLayout(host).apply {
                    background = GradientDrawable().apply {
                        shape = GradientDrawable.OVAL; setColor(Ui.GREEN_SOFT); setStroke(dp(3), ring)
                    }
                    setPadding(dp(3), dp(3), dp(3), dp(3))
                }
                val img = ImageView(host).apply {
                    scaleType = ImageView.ScaleType.CENTER_CROP
                    // The oval outline together with clipToOutline crops the square bitmap to a
                    // circle matching the ring around it.
                    outlineProvider = object : ViewOutlineProvider() {
                        override fun getOutline(view: View, outline: Outline) =
                            outline.setOval(0, 0, view.width, view.height)
                    }
                    clipToOutline = true
                }
                frame.addView(img, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
                // Decoding runs on a worker thread; img.post hands the bitmap back to the UI
                // thread, which is the only thread allowed to touch the view.
                Thread {
                    val bmp = ChatMedia.thumbnail(photo, dp(64))
                    img.post { img.setImageBitmap(bmp) }
                }.start()
                addView(frame, LinearLayout.LayoutParams(dp(64), dp(64)))
            } else {
                addView(TextView(host).apply {
                    text = initials; gravity = Gravity.CENTER
                    textSize = if (plus) 26f else 18f
                    setTextColor(if (plus) Ui.ON_ACCENT else Ui.GREEN)
                    setTypeface(typeface, Typeface.BOLD)
                    background = GradientDrawable().apply {
                        shape = GradientDrawable.OVAL; setColor(if (plus) Ui.GREEN else Ui.GREEN_SOFT); setStroke(dp(3), ring)
                    }
                }, LinearLayout.LayoutParams(dp(64), dp(64)))
            }
            // maxWidth stops a long name from widening the avatar column; the full label is still
            // set as the content description.
            addView(Ui.note(host, host.clean(label, false)).apply { textSize = 12f; maxLines = 1; maxWidth = dp(72); gravity = Gravity.CENTER })
            contentDescription = label
            setOnClickListener { onClick() }
        }

    // --- the feed itself: a stack of cards, newest first --------------------------------

    fun posts(col: LinearLayout) {
        val svc = service()
        // Sorted newest first, so each author group below also lists that author's posts newest
        // first, and group order follows each author's newest post.
        val all = (svc?.drops() ?: emptyList()).sortedByDescending { it.drop.created }
        // Group posters in feed order so a tap starts in the user's expected place.
        val people = all.groupBy { it.drop.author }.values.toList()
        // Peer keys are collected once into a set, so every card's "nearby" check is a plain
        // membership test.
        val nearby = svc?.call { it.peers().toSet() } ?: emptySet()

        // With no drops at all, an empty state offering to create a drop replaces the feed.
        if (all.isEmpty()) {
            Ui.add(col, Ui.empty(host, host.getString(R.string.feed_empty_title), host.getString(R.string.feed_empty_sub),
                Ui.primary(host, host.getString(R.string.feed_create_drop)) { compose() }), 16)
            return
        }
        // At most 60 cards are built, though the viewer's groups still contain every drop.
        all.take(60).forEach { dv ->
            Ui.add(col, postCard(dv, dv.drop.author in nearby) {
                // dv always belongs to one of the groups, so the lookup finds an index; indexOf
                // gives the card's position inside that author's posts, coerced to 0 if missing.
                val idx = people.indexOfFirst { it.first().drop.author == dv.drop.author }
                view(people, idx, people[idx].indexOf(dv).coerceAtLeast(0))
            }, 16)
        }
    }

    /** Every live post by one person, in order — for the profile page ("what they posted"). */
    fun postsBy(col: LinearLayout, k: PubKey): Boolean {
        val svc = service()
        // Only this author's drops, newest first; the feed's friends and nearby rules play no part
        // in the filter.
        val mine = (svc?.drops() ?: emptyList()).filter { it.drop.author == k }
            .sortedByDescending { it.drop.created }
        // Returning false lets the caller leave out the section when the person has no live posts.
        if (mine.isEmpty()) return false
        // One nearby check covers every card here, because all of them share the same author.
        val nearby = svc?.call { it.peers().contains(k) } == true
        // The viewer gets a one-author list, so stepping past the last post finds no next author
        // and returns to the feed.
        mine.take(30).forEachIndexed { i, dv ->
            Ui.add(col, postCard(dv, nearby) { view(listOf(mine), 0, i) }, 12)
        }
        return true
    }

    /** One post card in the feed. */
    private fun postCard(dv: MivotroService.DropView, near: Boolean, open: () -> Unit): View {
        // Builds one card from a header, a body that depends on the media kind and whether its
        // file has arrived, and an action bar; open() is how the card hands off to the viewer.
        val dr = dv.drop
        val card = LinearLayout(host).apply {
            orientation = LinearLayout.VERTICAL
            background = Ui.rounded(host, Ui.SURFACE, 18)
            clipToOutline = true
        }

        // Header: face, name (tap → profile), "3 hours ago · Nearby", quiet ⋮ menu.
        val head = Ui.row(host, gap = 10).apply { setPadding(dp(12), dp(10), dp(4), dp(10)) }
        val stage = FrameLayout(host)
        stage.addView(
            Ui.face(host, host.cleanName(dv.name), host.faceOf(dr.author), dv.friend || dv.mine, 40),
            FrameLayout.LayoutParams(dp(40), dp(40)),
        )
        // The small accent dot on the face marks authors currently in range; your own posts always
        // get it.
        if (near || dv.mine)
            stage.addView(Ui.dot(host, Ui.ACCENT, 12, Ui.SURFACE), FrameLayout.LayoutParams(dp(12), dp(12), Gravity.END or Gravity.BOTTOM))
        head.addView(stage, LinearLayout.LayoutParams(dp(42), dp(42)))
        // Only other people's headers lead to a profile; your own header stays inert.
        if (!dv.mine) {
            head.isClickable = true
            head.setOnClickListener { host.profile(dr.author) }
        }
        val who = LinearLayout(host).apply { orientation = LinearLayout.VERTICAL }
        who.addView(Ui.label(host, if (dv.mine) host.getString(R.string.you) else host.clean(dv.name, false)).apply { maxLines = 1 })
        // Example: for someone else's post, in range, made 5 minutes ago for friends only, the
        // line reads "5 min ago · in range · friends", with the wording taken from the string
        // resources.
        val where =
            if (dv.mine) host.getString(R.string.drop_yours_badge)
            else host.getString(if (near) R.string.nearby_in_range else R.string.feed_passed_on)
        who.addView(Ui.note(host, "${ago(dr.created)} · $where" +
            if (dr.audience == Drops.FRIENDS) " · ${host.getString(R.string.drop_friends_badge)}" else "")
            .apply { textSize = 12f; maxLines = 1 })
        head.addView(who, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        // Your own cards get no overflow menu, matching menu(), which also returns early for your
        // own drops.
        if (!dv.mine) head.addView(host.roundIcon(R.drawable.ic_more, null) { menu(dv) }.apply {
            contentDescription = host.getString(R.string.feed_more)
        }, LinearLayout.LayoutParams(dp(44), dp(44)))
        card.addView(head)

        // The post body: video tile, voice row, photo, or a placeholder until the photo arrives.
        // Media kinds: 3 video, 1 voice, otherwise a photo.
        if (dr.media != null) {
            // dv.file is null until the media has been downloaded, and a null file falls through
            // to the placeholder branch.
            val photo = dv.file; val m = dr.media
            if (photo != null && m.kind == ChatEngine.MediaRef.VIDEO) {
                card.addView(host.videoTile(photo, m.durationMs, dp(360)) {
                    host.playVideo(photo) { host.backToFeed() }
                }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(360)))
            } else if (photo != null && m.kind == ChatEngine.MediaRef.VOICE) {
                card.addView(voiceRow(photo, m.durationMs, dr.id.hex()), LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(72)))
            } else if (photo != null) {
                val img = ImageView(host).apply {
                    scaleType = ImageView.ScaleType.CENTER_CROP
                    contentDescription = host.getString(R.string.chat_photo)
                    setBackgroundColor(Ui.ELEVATED)
                    // Decoded at a 1080 bound off the UI thread; post() sets the bitmap once it is
                    // ready.
                    Thread { val b = ChatMedia.thumbnail(photo, 1080); post { setImageBitmap(b) } }.start()
                    setOnClickListener { open() }
                }
                card.addView(img, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(360)))
            } else {
                // Text only arrived so far — the photo is pulled on demand, not by scrolling.
                val sub = if (dv.friend || dv.mine) R.string.drop_loading else R.string.drop_show_photo
                // Friends and your own drops say "loading" because the viewer fetches them on
                // open; others say "show photo" because the viewer waits for an explicit tap.
                card.addView(Ui.note(host, host.getString(sub)).apply {
                    gravity = Gravity.CENTER; setBackgroundColor(Ui.ELEVATED)
                    setOnClickListener { open() }
                }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(200)))
            }
            // Caption below the media, up to four lines.
            if (dr.caption.isNotBlank()) card.addView(Ui.body(host, host.clean(dr.caption, true), Ui.INK).apply {
                setPadding(dp(14), dp(12), dp(14), 0); maxLines = 4
            })
        } else {
            // Text post: caption as the whole story, on a colored field.
            card.addView(Ui.title(host, host.clean(dr.caption, true), Ui.ON_ACCENT).apply {
                textSize = 22f; gravity = Gravity.CENTER
                setPadding(dp(24), dp(40), dp(24), dp(40))
                setBackgroundColor(Ui.ACCENT)
                setOnClickListener { open() }
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        }

        // Action bar: like, re-drop (others' drops shared with everyone), open, message.
        val bar = Ui.row(host, 4).apply { setPadding(dp(4), dp(4), dp(8), dp(4)) }
        // Example: a liked drop with 3 likes shows "♥  3"; an unliked drop with no likes shows
        // only "♡".
        bar.addView(Ui.label(host, (if (dv.liked) "♥" else "♡") + (if (dv.likes > 0) "  ${dv.likes}" else ""))
            .apply {
                textSize = 18f
                setTextColor(if (dv.liked) Ui.ACCENT else Ui.INK)
                gravity = Gravity.CENTER
                minWidth = dp(56); setPadding(dp(10), 0, dp(10), 0)
                background = Ui.pressable(host, Ui.rounded(host, 0, 22))
                contentDescription = host.getString(if (dv.liked) R.string.drop_unlike else R.string.drop_like)
                // Sends the toggled like state, then rebuilds through backToFeed so the heart and
                // the count are redrawn from fresh service data.
                setOnClickListener { service()?.like(dr, !dv.liked); host.backToFeed() }
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(44)))
        // Re-drop is offered only for other people's drops whose audience is everyone, and never
        // for friends-only ones.
        if (!dv.mine && dr.audience == Drops.EVERYONE) bar.addView(
            Ui.label(host, "↻").apply {
                textSize = 20f; setTextColor(Ui.INK); gravity = Gravity.CENTER
                background = Ui.pressable(host, Ui.rounded(host, 0, 22))
                contentDescription = host.getString(R.string.drop_redrop)
                setOnClickListener {
                    // A confirmation dialog stands between the tap and reDrop; the toast reports
                    // the Boolean result, and a null service counts as failure.
                    AlertDialog.Builder(host)
                        .setMessage(host.getString(R.string.drop_redrop_q, host.clean(dv.name, false)))
                        .setPositiveButton(R.string.drop_redrop) { _, _ ->
                            val ok = service()?.reDrop(dr) == true
                            Toast.makeText(host,
                                if (ok) R.string.drop_redropped else R.string.drop_failed,
                                Toast.LENGTH_SHORT).show()
                            host.backToFeed()
                        }
                        .setNegativeButton(android.R.string.cancel, null)
                        .show()
                }
            }, LinearLayout.LayoutParams(dp(48), dp(44)),
        )
        // The eye icon opens the viewer on this post, the same as tapping the media or the
        // placeholder.
        bar.addView(host.roundIcon(R.drawable.ic_eye, null) { open() }.apply {
            contentDescription = host.getString(R.string.feed_open)
        }, LinearLayout.LayoutParams(dp(44), dp(44)))
        // Message the author.
        if (!dv.mine) bar.addView(host.roundIcon(R.drawable.ic_chat, null) { host.messagePerson(dr.author) }.apply {
            contentDescription = host.getString(R.string.drop_message, host.clean(dv.name, false))
        }, LinearLayout.LayoutParams(dp(44), dp(44)))
        card.addView(bar)
        return card
    }

    // --- opening one post — the vertical feed stepping through one person's posts -----

    /** [authors] is the feed-ordered list of posters; [ai] picks the author, [di] the post. */
    private fun view(authors: List<List<MivotroService.DropView>>, ai: Int, di: Int) {
        // An author index outside the list sends the user back to the feed, for example after
        // tapping back from the first author.
        val group = authors.getOrNull(ai) ?: return host.backToFeed()
        val dv = group.getOrNull(di) ?: run {
            // Out of this author's posts: move on to the next author only when both this and
            // the next author are friends (or you); otherwise land back on the feed.
            val next = authors.getOrNull(ai + 1)?.firstOrNull()
            // Example: the last post of friend A, followed by friend B, moves on to B's post 0; if
            // either author is not a friend and not you, the viewer closes.
            if (next != null && (next.friend || next.mine) && dvFriend(group)) view(authors, ai + 1, 0)
            else host.backToFeed()
            return
        }
        val dr = dv.drop
        // Opening a post fetches its photo when the author is trusted or the user asked for it.
        if (dv.file == null && dr.media != null && (dv.friend || dv.mine || dr.id in dropAllowed))
            // Asks the service to fetch missing media only for friends, your own drops or drops
            // the user unlocked; other drops stay unfetched.
            service()?.wantDropPhoto(dr)
        // Each call builds a brand-new root on black and installs it with setTab, so stepping
        // between posts always re-renders the whole screen.
        val root = FrameLayout(host).apply { setBackgroundColor(Color.BLACK) }

        when {
            dr.media != null -> {
                // Reads the file from disk rather than dv.file, so a photo that finished
                // downloading after this DropView was built still shows.
                val file = DropFiles.file(host, dr.id); val m = dr.media
                // The file's existence on disk decides between showing media and showing a
                // placeholder.
                if (file.exists() && m.kind == ChatEngine.MediaRef.VIDEO) {
                    root.addView(host.videoTile(file, m.durationMs, dp(320)) { host.playVideo(file) { view(authors, ai, di) } },
                        FrameLayout.LayoutParams(dp(320), dp(426), Gravity.CENTER))
                } else if (file.exists() && m.kind == ChatEngine.MediaRef.VOICE) {
                    root.addView(voiceRow(file, m.durationMs, dr.id.hex()),
                        FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dp(88), Gravity.CENTER))
                } else if (file.exists()) {
                    val img = ImageView(host).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
                    img.contentDescription = host.getString(R.string.chat_photo)
                    // The viewer decodes at a larger 1600 bound than the feed's 1080, off the UI
                    // thread.
                    Thread { val b = ChatMedia.thumbnail(file, 1600); img.post { img.setImageBitmap(b) } }.start()
                    root.addView(img, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
                } else if (dv.friend || dv.mine || dr.id in dropAllowed) {
                    root.addView(Ui.body(host, host.getString(R.string.drop_loading), Color.WHITE).apply {
                        gravity = Gravity.CENTER
                    }, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
                    // Re-renders this post when the service reports a change; the attachment check
                    // stops a viewer that has already been replaced from drawing itself again.
                    service()?.setDropListener { if (root.isAttachedToWindow) view(authors, ai, di) }
                } else {
                    // Untrusted author: fetch the photo only when the user asks.
                    root.addView(Ui.secondary(host, host.getString(R.string.drop_show_photo)) {
                        // Unlocks the drop for the rest of this screen object's life, then
                        // re-renders so the fetch branch above asks for the photo.
                        dropAllowed += dr.id; view(authors, ai, di)
                    }, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
                }
            }
            else -> root.addView(Ui.title(host, host.clean(dr.caption, true), Ui.ON_ACCENT).apply {
                gravity = Gravity.CENTER; setPadding(dp(28), 0, dp(28), 0); setBackgroundColor(Ui.GREEN)
            }, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        }

        // Top overlay: position ticks across this author's posts, name + time, close.
        val head = LinearLayout(host).apply {
            orientation = LinearLayout.VERTICAL; setPadding(dp(12), dp(10), dp(12), dp(10))
            setBackgroundColor(Color.argb(90, 0, 0, 0))
        }
        val ticks = LinearLayout(host).apply { orientation = LinearLayout.HORIZONTAL }
        // One tick per post by this author; ticks up to and including the current index are solid
        // white, the rest faded.
        group.indices.forEach { i ->
            ticks.addView(View(host).apply { background = Ui.rounded(host, if (i <= di) Color.WHITE else Color.argb(90, 255, 255, 255), 2) },
                LinearLayout.LayoutParams(0, dp(3), 1f).apply { marginEnd = dp(4) })
        }
        head.addView(ticks)
        val who = Ui.row(host, 10).apply { setPadding(0, dp(10), 0, 0) }
        who.addView(Ui.label(host, host.clean(dv.name, false)).apply { setTextColor(Color.WHITE) })
        who.addView(Ui.note(host, ago(dr.created) +
            if (dr.audience == Drops.FRIENDS) " · ${host.getString(R.string.drop_friends_badge)}" else "",
            Color.argb(200, 255, 255, 255)), LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        // The ⋮ menu here does nothing for your own drops, because menu() returns early for them.
        who.addView(Ui.link(host, "⋮") { menu(dv) }.apply { setTextColor(Color.WHITE); textSize = 22f })
        who.addView(Ui.link(host, "✕") { host.backToFeed() }.apply { setTextColor(Color.WHITE); textSize = 20f })
        head.addView(who)
        root.addView(head, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP))

        // Caption over photos; over text posts the caption IS the content (shown above).
        if (dr.media != null && dr.caption.isNotBlank()) {
            root.addView(Ui.body(host, host.clean(dr.caption, true), Color.WHITE).apply {
                setPadding(dp(16), dp(14), dp(16), dp(24)); setBackgroundColor(Color.argb(120, 0, 0, 0))
            }, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        }

        // Tap zones: the left third goes back, the rest goes to the next post.
        root.addView(LinearLayout(host).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(View(host).apply {
                // Back stops at the very first post: with di and ai both 0 the tap does nothing.
                setOnClickListener {
                    when {
                        // Going back across authors lands on the previous author's first post, not
                        // their last.
                        di > 0 -> view(authors, ai, di - 1)
                        ai > 0 -> view(authors, ai - 1, 0)
                    }
                }
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f))
            // Forward always asks for di + 1; running past the end is handled by the out-of-range
            // branch at the top of view().
            addView(View(host).apply { setOnClickListener { view(authors, ai, di + 1) } }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 2f))
        }, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT).apply { topMargin = dp(90); bottomMargin = dp(90) })

        // System back leaves the viewer for the feed instead of walking back through the posts
        // already viewed.
        host.setBack { host.backToFeed() }
        host.setTab(root)
    }

    /**
     * True when the group's first drop is from a friend or is yours; an empty group gives false.
     */
    private fun dvFriend(group: List<MivotroService.DropView>) = group.firstOrNull()?.let { it.friend || it.mine } == true

    /** A play/pause row for a voice clip. */
    private fun voiceRow(f: File, ms: Long, key: String): View {
        // Builds a play/pause control whose icon follows the shared ChatMedia.Player; key decides
        // whether this row is the clip now playing.
        val row = Ui.row(host, gap = 12).apply {
            setPadding(dp(16), dp(8), dp(16), dp(8)); setBackgroundColor(Ui.ELEVATED)
        }
        // Declared before paint() so the local function can refer to it; paint() is called only
        // after the button is assigned.
        var button: View? = null
        fun paint() {
            // The button's icon is the first child of its FrameLayout.
            (button as? FrameLayout)?.getChildAt(0)?.let {
                (it as? ImageView)?.setImageResource(
                    if (ChatMedia.Player.playing == key) R.drawable.ic_pause else R.drawable.ic_play)
            }
        }
        // toggle receives paint as a callback so the icon also changes when playback stops by
        // itself, and paint() runs at once to show the tap.
        button = host.roundIcon(R.drawable.ic_play, Ui.ACCENT) {
            ChatMedia.Player.toggle(f, key) { paint() }
            paint()
        }.apply { contentDescription = host.getString(R.string.chat_play) }
        row.addView(button, LinearLayout.LayoutParams(dp(52), dp(52)))
        // Painting once when the row is built shows pause if this clip (for example the feed key,
        // the drop id in hex) is already playing.
        paint()
        row.addView(Ui.label(host, host.getString(R.string.drop_voice_clip,
            clock(ms))), LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        return row
    }

    /** Quiet menu — actions only on others' drops, none on your own. */
    private fun menu(dv: MivotroService.DropView) {
        // Your own drops get no menu at all.
        if (dv.mine) return
        val items = arrayOf(
            host.getString(R.string.drop_message, host.clean(dv.name, false)),
            host.getString(R.string.drop_hide, host.clean(dv.name, false)),
        )
        // Item 0 messages the author; the only other item hides all of this author's drops, then
        // rebuilds the feed without them.
        AlertDialog.Builder(host).setItems(items) { _, which ->
            if (which == 0) host.messagePerson(dv.drop.author)
            else {
                service()?.hideDropsFrom(dv.drop.author)
                host.backToFeed()
            }
        }.show()
    }

    private fun ago(t: Long): String {
        // Coerced to zero so a timestamp in the future reads "just now" instead of a negative
        // count.
        val mins = ((System.currentTimeMillis() - t) / 60_000).coerceAtLeast(0)
        return when {
            mins < 1 -> host.getString(R.string.just_now)
            // Example: 150 minutes gives the hours string with 2, because of integer division;
            // there is no larger unit, so 3000 minutes reads as 50 hours.
            mins < 60 -> host.getString(R.string.minutes_ago, mins)
            else -> host.getString(R.string.hours_ago, mins / 60)
        }
    }

    // --- composer -----------------------------------------------------------------------

    private var mode = 0 // 0 text, 1 photo, 2 video, 3 voice
    /**
     * These fields outlive each compose() rebuild: media holds the encoded bytes, mediaMs its
     * duration, and voiceRec the recorder while one is running.
     */
    private var media: ByteArray? = null
    private var mediaMs = 0L
    private var friendsOnly = false
    private var captionDraft = ""
    private var voiceRec: ChatMedia.Recorder? = null

    // Drops whose photo the user asked to see although the author isn't a friend.
    private val dropAllowed = HashSet<Hash>()
    /**
     * Drops the chosen media and cancels any recording in progress; mode, audience and the caption
     * draft are left alone.
     */
    private fun clear() { media = null; mediaMs = 0; voiceRec?.cancel(); voiceRec = null }

    /**
     * Rebuilds the whole composer from the fields above and installs it as the current tab; every
     * choice made on the screen ends by calling compose() again.
     */
    fun compose() {
        val col = Ui.column(host, 0)
        // Leaving through the top bar discards the media and any recording, but keeps the caption
        // draft for next time.
        col.addView(host.subBar(host.getString(R.string.drop_new)) { clear(); host.backToFeed() })

        val types = listOf(R.string.drop_type_text, R.string.drop_type_photo, R.string.drop_type_video, R.string.drop_type_voice)
        // Changing mode clears media from the old mode before the rebuild; choosing photo with
        // nothing picked opens the picker straight away.
        Ui.add(col, Ui.chips(host, types.map { host.getString(it) }, mode) {
            if (it != mode) { clear(); mode = it; compose() }
            // Picking a mode that needs media acts immediately — fewer taps, same meaning.
            if (it == 1 && media == null) pickPhoto()
        }, top = 4)

        // The preview/capture well for photo/video/voice modes.
        if (mode != 0) {
            // Read once, so the branches below all draw from the same value.
            val well = media // snapshot of the current media
            val frame = FrameLayout(host).apply {
                background = Ui.pressable(host, Ui.rounded(host, Ui.SURFACE, 18))
                clipToOutline = true
            }
            val lp = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
            if (well != null && mode == 1) frame.addView(ImageView(host).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                setImageBitmap(BitmapFactory.decodeByteArray(well, 0, well.size))
            }, lp)
            else if (well != null && mode == 2) {
                // Video bytes are written to a fixed cache file so the video tile has a File to
                // play; each rebuild overwrites it.
                val f = File(host.cacheDir, "drop-preview.mp4").apply { writeBytes(well) }
                frame.addView(host.videoTile(f, mediaMs, dp(320)) {
                    host.playVideo(f) { compose() }
                }, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            }
            else if (well != null) {
                // Voice previews use their own fixed key, so the play icon here tracks only this
                // preview.
                val f = File(host.cacheDir, "drop-preview.m4a").apply { writeBytes(well) }
                frame.addView(voiceRow(f, mediaMs, "drop-preview"), lp)
            }
            else when (mode) {
                1 -> { frame.addView(empty(R.drawable.ic_photo, R.string.drop_pick_photo), lp); frame.setOnClickListener { pickPhoto() } }
                2 -> frame.addView(LinearLayout(host).apply {
                    orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
                    addView(host.icon(R.drawable.ic_play, Ui.MUTED, 36))
                    val ways = Ui.row(host, 10).apply { setPadding(dp(16), dp(12), dp(16), 0) }
                    Ui.add(ways, Ui.primary(host, host.getString(R.string.drop_record_video)) { host.recordVideo(front = true) })
                    Ui.add(ways, Ui.secondary(host, host.getString(R.string.drop_choose_video)) {
                        host.startActivityForResult(ChatMedia.gallery("video/*"), 21)
                    })
                    addView(ways)
                }, lp)
                else -> frame.addView(voiceRecorder(), lp)
            }
            // "X" on a filled well lets you re-shoot without hunting.
            if (well != null) frame.addView(host.roundIcon(R.drawable.ic_plus, Ui.ELEVATED) { clear(); compose() }.apply {
                (this as FrameLayout).getChildAt(0).rotation = 45f; contentDescription = host.getString(R.string.drop_remove_photo)
            }, FrameLayout.LayoutParams(dp(40), dp(40), Gravity.END or Gravity.TOP).apply { topMargin = dp(10); marginEnd = dp(10) })
            // A filled photo or video well gets 340 dp; a voice clip or an empty well gets 200 dp.
            col.addView(frame, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(if (well != null && mode != 3) 340 else 200)).apply { topMargin = dp(12) })
        }

        // Caption: shown with the media, and the post itself when there's no media.
        val captionField = Ui.field(host, host.getString(R.string.drop_caption_hint), maxLines = 3)
        // Restores the text typed before the last rebuild, so switching mode or audience does not
        // lose the caption.
        captionField.setText(captionDraft)
        // The length limit comes from Drops.MAX_CAPTION, while the counter text shows a fixed 500.
        captionField.filters = arrayOf(InputFilter.LengthFilter(Drops.MAX_CAPTION))
        val counter = Ui.note(host, captionDraft.length.toString() + "/500").apply { gravity = Gravity.END; textSize = 12f }
        captionField.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(e: Editable?) {
                // Every edit is copied into captionDraft at once, because the next rebuild makes a
                // new field.
                captionDraft = e?.toString() ?: ""; counter.text = ((e?.length ?: 0).toString() + "/500")
            }
            override fun beforeTextChanged(s: CharSequence?, st: Int, c: Int, af: Int) {}
            override fun onTextChanged(s: CharSequence?, st: Int, b: Int, c: Int) {}
        })
        Ui.add(col, captionField, top = 12)
        Ui.add(col, counter, top = 4)

        // Audience: everyone or friends only.
        Ui.add(col, Ui.chips(host, listOf(host.getString(R.string.drop_everyone),
            host.getString(R.string.drop_friends)), if (friendsOnly) 1 else 0) { friendsOnly = it == 1; compose() }, top = 12)
        if (friendsOnly) {
            val n = service()?.dropFriendCount() ?: 0
            // The warning shows only when the friend count exceeds Drops.MAX_FRIENDS; posting is
            // not blocked.
            if (n > Drops.MAX_FRIENDS) Ui.add(col, Ui.note(host, host.getString(R.string.drop_friends_limit, Drops.MAX_FRIENDS), Ui.WARN_INK), top = 4)
        }
        Ui.add(col, Ui.note(host, host.getString(R.string.drop_expires)).apply { gravity = Gravity.CENTER }, top = 10)

        // Double-tap guard: posting runs off-thread, so ignore taps while one is in flight.
        var posted = false
        // The posted flag is local to this build of the screen, so a rebuild starts with a fresh
        // flag.
        Ui.add(col, Ui.primary(host, host.getString(R.string.drop_post)) {
            if (posted) return@primary
            val text = captionField.text.toString()
            // A drop needs either non-blank text or media; otherwise the field shows an error and
            // nothing is sent.
            if (text.isBlank() && media == null) { captionField.error = host.getString(R.string.drop_need_something); return@primary }
            // Media, kind and duration are captured before the thread starts, so later changes to
            // the fields cannot alter the post being sent.
            val m = media; val kind = kindOf(mode); val dur = mediaMs; posted = true
            Thread {
                // A missing service counts as a failed post.
                val ok = service()?.postDrop(text, m, friendsOnly, kind, dur) == true
                host.runOnUiThread {
                    posted = false
                    // On failure a friends-only post shows the no-friends message and any other
                    // post the generic one, and the draft is kept; on success the composer state
                    // resets to text mode.
                    if (!ok) AlertDialog.Builder(host).setMessage(
                        if (friendsOnly) R.string.drop_no_friends else R.string.drop_failed).show()
                    else { clear(); mode = 0; captionDraft = ""; host.backToFeed() }
                }
            }.start()
        }, top = 12)

        // System back discards media and recording the same way the top bar does.
        host.setBack { clear(); host.backToFeed() }
        host.setTab(host.scroll(col))
    }

    private fun empty(icon: Int, label: Int) = LinearLayout(host).apply {
        orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
        addView(host.icon(icon, Ui.MUTED, 36))
        addView(Ui.note(host, host.getString(label)).apply { setPadding(0, dp(8), 0, 0); gravity = Gravity.CENTER })
    }

    /**
     * Camera or gallery; either way the picture comes back through onPhoto.
     */
    private fun pickPhoto() = AlertDialog.Builder(host).setItems(arrayOf(
        host.getString(R.string.take_photo), host.getString(R.string.choose_from_gallery),
    )) { _, which ->
        if (which == 0) host.takePhoto(front = true)
        else host.startActivityForResult(ChatMedia.gallery("image/*"), 17)
    }.show()

    /** Record a voice note in-compose: tap to record, tap to stop. */
    private fun voiceRecorder(): View {
        // The screen's look comes from voiceRec alone: null draws the mic button, non-null the
        // stop state.
        val box = LinearLayout(host).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER }
        val timer = Ui.heading(host, "0:00")
        timer.gravity = Gravity.CENTER
        box.addView(timer)
        val rec = voiceRec != null
        val btn = host.roundIcon(if (rec) R.drawable.ic_pause else R.drawable.ic_mic,
            if (rec) Ui.DANGER else Ui.ACCENT) {
            val r = voiceRec
            if (r == null) {
                // Without microphone permission the tap only asks for it and returns, so the user
                // taps again once it is granted.
                if (host.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    host.requestPermissions(arrayOf(android.Manifest.permission.RECORD_AUDIO), 16); return@roundIcon
                }
                val rc = ChatMedia.Recorder(host)
                // If the recorder fails to start, an error dialog is shown and voiceRec stays
                // null.
                if (!rc.start()) { AlertDialog.Builder(host).setMessage(R.string.chat_mic_failed).show(); return@roundIcon }
                voiceRec = rc; compose()
            } else {
                // stop() returns the bytes with their duration, or null for a clip too short to
                // keep, in which case no media is set.
                val out = r.stop(); voiceRec = null
                if (out == null) AlertDialog.Builder(host).setMessage(R.string.chat_voice_short).show()
                else { media = out.first; mediaMs = out.second; }
                compose()
            }
        }.apply { contentDescription = host.getString(if (rec) R.string.drop_stop else R.string.drop_record_voice) }
        box.addView(btn, LinearLayout.LayoutParams(dp(64), dp(64)).apply { topMargin = dp(12) })
        box.addView(Ui.note(host, host.getString(if (rec) R.string.drop_tap_stop else R.string.drop_tap_record)).apply {
            gravity = Gravity.CENTER; setPadding(0, dp(8), 0, 0)
        })
        // While recording, tick the timer and stop by itself at five minutes.
        if (rec) timer.post(object : Runnable {
            override fun run() {
                // The loop ends by itself once voiceRec is null, after a manual stop, clear() or
                // the automatic stop below.
                val r = voiceRec ?: return
                timer.text = clock(r.elapsedMs)
                // Example: with elapsedMs at 61000 the check compares 61 seconds against
                // ChatMedia.MAX_SECONDS.
                if (r.elapsedMs / 1000 >= ChatMedia.MAX_SECONDS) {
                    val out = r.stop(); voiceRec = null
                    if (out != null) { media = out.first; mediaMs = out.second }
                    compose(); return
                }
                // Polls every 250 ms, so the displayed time can lag real time by up to a quarter
                // second.
                timer.postDelayed(this, 250)
            }
        })
        return box
    }

    /**
     * Receives the picked or captured photo; a null uri just redraws the composer unchanged.
     */
    fun onPhoto(uri: Uri?) {
        if (uri == null) { compose(); return }
        Thread {
            // Reading and shrinking run off the UI thread; any exception turns into null media.
            val bytes = try { ChatMedia.photoBytes(host, uri, 460_800) } catch (e: Exception) { null }
            // Forces photo mode; with null bytes the well shows the empty picker again.
            host.runOnUiThread { media = bytes; mediaMs = 0; mode = 1; compose() }
        }.start()
    }

    /**
     * Receives a picked or recorded video; a null uri just redraws the composer.
     */
    fun onVideo(uri: Uri?) {
        if (uri == null) { compose(); return }
        // The dialog cannot be cancelled, so the user waits while the video is prepared.
        val pd = AlertDialog.Builder(host).setMessage(R.string.video_preparing).setCancelable(false).show()
        Thread {
            val v = try { ChatMedia.videoBytes(host, uri) } catch (e: Exception) { null }
            host.runOnUiThread {
                pd.dismiss()
                // Any failure, including an exception while reading, is reported with the
                // video-too-big message.
                if (v == null) AlertDialog.Builder(host).setMessage(R.string.chat_video_too_big)
                    .setPositiveButton(android.R.string.ok, null).show()
                else { media = v.first; mediaMs = v.second; mode = 2 }
                compose()
            }
        }.start()
    }

    /**
     * Formats minutes and zero-padded seconds; for example 65000 ms becomes "1:05".
     */
    private fun clock(ms: Long) = "${ms / 1000 / 60}:${(ms / 1000 % 60).toString().padStart(2, '0')}"

    // Composer mode to media kind: video 3, voice 1, anything else 2 (photo).
    private fun kindOf(m: Int) = when (m) { 2 -> ChatEngine.MediaRef.VIDEO; 3 -> ChatEngine.MediaRef.VOICE; else -> ChatEngine.MediaRef.PHOTO }

}
