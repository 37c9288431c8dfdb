/*
 * Edits a page or shop draft held as one JSON object, shows it as a form and turns it into a site
 * to preview or publish. Each build() throws away the old views and makes new ones from the JSON,
 * and each field registers a closure that copies its text back into the JSON. Every rebuild, photo
 * pick and save first runs those closures, so typed text is kept. site() checks the draft and
 * converts it, and both preview() and publish() start from it. A photo pick parks a callback in
 * picked, starts the gallery, and onActivityResult finishes the job.
 */
package mivotro.builder

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.text.InputType
import android.util.Base64
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.webkit.WebView
import java.io.File
import java.io.FileNotFoundException
import mivotro.core.site.Hustle
import mivotro.runtime.MivotroRuntime
import mivotro.runtime.Ui
import mivotro.shell.ChatMedia
import mivotro.shell.Flex
import org.json.JSONArray
import org.json.JSONObject

/**
 * Building my page or shop: its look, words, photos, posts, how to reach me and, for the Shop
 * look, the items and the Mobile Money payment. The draft is kept on this phone (photos as base64
 * JPEG); publishing renders it with [Website] and hands the files to the node.
 */
class BuilderActivity : Activity() {

    /**
     * Lazy, so filesDir is only read once the activity has a context.
     */
    private val draft by lazy { File(filesDir, "page.json") }
    /**
     * The live draft. The nested arrays and objects in it are changed in place by the closures
     * built in build().
     */
    private var page = JSONObject()
    /** Each field's way of writing what is typed into [page], run before the form is built again. */
    private val reads = ArrayList<() -> Unit>()
    /**
     * Maps a JSON key, or "price" plus an item index, to its field, so fail() can put an error on
     * it.
     */
    private val fields = HashMap<String, EditText>()
    private lateinit var status: TextView
    /** Where a picked photo goes. */
    private var picked: ((String) -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A new draft sets only "box". Absent keys read as 0 through optInt, so it starts on the
        // first look, theme and font.
        page = if (draft.exists()) JSONObject(draft.readText()) else JSONObject().put("box", true)
        build()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // picked is cleared before anything else, so a cancelled or failed pick leaves no callback
        // behind. The request code is not checked.
        val set = picked ?: return
        picked = null
        val uri = data?.data?.takeIf { resultCode == RESULT_OK } ?: return
        // Passes a 200 * 1024 limit to ChatMedia. A file that can't be opened drops the pick
        // quietly.
        val b = try { ChatMedia.photoBytes(this, uri, 200 * 1024) } catch (_: FileNotFoundException) { null } ?: return
        set(Base64.encodeToString(b, Base64.NO_WRAP))
        // Rebuilds so the new thumbnail shows. Typed text is already in page, because pick()
        // collected it.
        build()
    }

    /**
     * Look is stored as an index into Website.Layout.
     */
    private fun layout() = Website.Layout.values()[page.optInt("layout")]

    /**
     * A missing array is created and put into o, so later appends stay in the draft.
     */
    private fun arr(o: JSONObject, k: String): JSONArray = o.optJSONArray(k) ?: JSONArray().also { o.put(k, it) }

    /**
     * An empty string means no photo. Otherwise the NO_WRAP base64 that onActivityResult wrote is
     * decoded.
     */
    private fun bytes(s: String): ByteArray? = if (s.isEmpty()) null else Base64.decode(s, Base64.NO_WRAP)

    private fun collect() = reads.forEach { it() }

    /**
     * Collect comes first because build() discards the views. Without it, any text typed since the
     * last collect would be lost.
     */
    private fun redo(change: () -> Unit) { collect(); change(); build() }

    private fun build() {
        // Old closures and fields point at views about to be dropped, so both are reset.
        reads.clear(); fields.clear()
        val shop = layout() == Website.Layout.SHOP
        val root = Ui.column(this, pad = 12, topPad = 28)
        Ui.add(root, Ui.link(this, "‹ ${getString(R.string.cancel)}") { finish() })
        Ui.add(root, Ui.title(this, getString(if (shop) R.string.shop_title else R.string.builder_title)), top = 8)
        Ui.add(root, Ui.tip(this, getString(R.string.publish_warning)), top = 8)

        section(root, R.string.sec_design)
        Ui.add(root, Ui.note(this, getString(R.string.look_tip)), top = 6)
        choice(root, R.string.label_look, Website.Layout.values().map { it.title }, "layout")
        Ui.add(root, Ui.note(this, layout().about), top = 6)
        choice(root, R.string.label_colour, Website.THEMES.map { it.name }, "theme")
        choice(root, R.string.label_font, Website.Font.values().map { it.title }, "font")

        section(root, R.string.sec_page)
        text(root, R.string.label_title, if (shop) R.string.shop_name_hint else R.string.hint_title, page, "name")
        text(root, R.string.label_headline, R.string.hint_headline, page, "tagline")
        Ui.add(root, Ui.label(this, getString(R.string.label_photo)), top = 12)
        photo(root, page, "cover", if (shop) R.string.shop_add_cover else R.string.cover_add, R.string.cover_change)
        photo(root, page, "logo", R.string.logo_add, R.string.logo_change)

        section(root, R.string.sec_about)
        text(root, R.string.label_body, if (shop) R.string.shop_about_hint else R.string.hint_body, page, "about", 4)

        if (shop) {
            section(root, R.string.shop_items)
            Ui.add(root, Ui.tip(this, getString(R.string.hustle_tip)), top = 6)
            // Each item is a JSONArray of [name, price] text. A new empty item reads as "" in
            // both.
            val items = arr(page, "items")
            for (i in 0 until items.length()) {
                val item = items.getJSONArray(i)
                val name = Ui.field(this, getString(R.string.shop_item_name)).apply { setText(item.optString(0)) }
                val price = Ui.field(this, getString(R.string.shop_item_price)).apply {
                    inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
                    setText(item.optString(1))
                }
                // Writes back into the same item array, which lives inside page.
                reads += { item.put(0, name.text.toString()).put(1, price.text.toString()) }
                fields["price$i"] = price
                Ui.add(root, name, top = 10)
                val line = Ui.row(this, 12)
                Ui.add(line, price)
                // Removes by the index captured when the row was built. The rebuild numbers the
                // rows again.
                Ui.add(line, Ui.link(this, getString(R.string.shop_remove_item)) { redo { items.remove(i) } })
                Ui.add(root, line, top = 6)
            }
            Ui.add(root, Ui.secondary(this, getString(R.string.shop_add_item)) { redo { items.put(JSONArray()) } }, top = 8)
            section(root, R.string.shop_payment)
            choice(root, R.string.label_currency, Hustle.CURRENCIES, "currency")
            text(root, R.string.label_momo, R.string.hint_momo, page, "momo").inputType = InputType.TYPE_CLASS_PHONE
            text(root, R.string.label_momo_name, R.string.hint_momo_name, page, "momoName")
            Ui.add(root, Ui.note(this, getString(R.string.momo_name_note)), top = 6)
        }

        section(root, R.string.sec_gallery)
        Ui.add(root, Ui.note(this, getString(R.string.gallery_note)), top = 6)
        val gallery = arr(page, "gallery")
        for (i in 0 until gallery.length())
            // Gallery photos get only a remove action, never change.
            thumb(root, gallery.getString(i), null, getString(R.string.gallery_remove) to { redo { gallery.remove(i) } })
        // pick() appends the new base64 photo to the end of the gallery.
        Ui.add(root, Ui.secondary(this, getString(R.string.gallery_add)) { pick { gallery.put(it) } }, top = 8)

        section(root, R.string.sec_posts)
        Ui.add(root, Ui.note(this, getString(R.string.posts_note)), top = 6)
        val posts = arr(page, "posts")
        Ui.add(root, Ui.secondary(this, getString(R.string.post_add)) {
            // Puts a new empty post first by building a fresh array: [A, B] becomes [{}, A, B]. A
            // and B are the same objects, so text collected into them is kept.
            redo { page.put("posts", JSONArray(listOf(JSONObject()) + (0 until posts.length()).map(posts::get))) }
        }, top = 8)
        for (i in 0 until posts.length()) {
            val post = posts.getJSONObject(i)
            val card = Ui.card(this, pad = 12)
            // Post keys: "t" is the title, "x" the text and "p" the photo.
            text(card, R.string.post_edit, R.string.post_title, post, "t")
            text(card, R.string.label_body, R.string.post_text, post, "x", 3)
            photo(card, post, "p", R.string.post_photo_add, R.string.post_photo_change)
            Ui.add(card, Ui.link(this, getString(R.string.remove)) { redo { posts.remove(i) } }, top = 8)
            Ui.add(root, card, top = 10)
        }

        section(root, R.string.sec_contact)
        text(root, R.string.label_phone, R.string.hint_phone, page, "phone").inputType = InputType.TYPE_CLASS_PHONE
        text(root, R.string.label_location, R.string.hint_location, page, "location")
        text(root, R.string.label_hours, R.string.hint_hours, page, "hours", 2)

        section(root, R.string.sec_extras)
        check(root, R.string.message_box, "box")
        Ui.add(root, Ui.note(this, getString(R.string.message_box_sub)))
        check(root, R.string.show_badges, "badges")

        Ui.add(root, Ui.note(this, getString(R.string.publish_note)), top = 24)
        status = Ui.note(this, "")
        Ui.add(root, status, top = 6)
        val line = Ui.row(this, 8)
        // Save collects first, so the file matches what is on screen.
        Ui.add(line, Ui.secondary(this, getString(R.string.save)) { collect(); save() })
        Ui.add(line, Ui.secondary(this, getString(R.string.preview_full)) { preview() })
        Ui.add(root, line, top = 8)
        Ui.add(root, Ui.primary(this, getString(R.string.publish)) { publish() }, top = 8)

        val scroll = ScrollView(this).apply { isFillViewport = true; addView(root) }
        Ui.fitSystemBars(scroll)
        setContentView(scroll)
    }

    private fun section(col: LinearLayout, res: Int) = Ui.add(col, Ui.section(this, getString(res)), top = 24)

    private fun text(col: LinearLayout, label: Int, hint: Int, o: JSONObject, key: String, lines: Int = 1): EditText {
        Ui.add(col, Ui.label(this, getString(label)), top = 12)
        val f = Ui.field(this, getString(hint), lines).apply { setText(o.optString(key)) }
        Ui.add(col, f, top = 6)
        reads += { o.put(key, f.text.toString()) }
        fields[key] = f
        return f
    }

    private fun choice(col: LinearLayout, label: Int, options: List<String>, key: String) {
        Ui.add(col, Ui.label(this, getString(label)), top = 12)
        // Currency is stored as its name, the others as an index. A stored currency no longer in
        // the list gives -1, and no chip is marked.
        val selected = if (key == "currency") options.indexOf(page.optString(key, options[0])) else page.optInt(key)
        // Only a change of look rebuilds, since the title and the shop sections depend on it. The
        // other picks only store the choice, and the typed text stays in the views.
        Ui.add(col, Ui.chips(this, options, selected) { i ->
            if (key == "currency") page.put(key, options[i]) else if (key == "layout") redo { page.put(key, i) } else page.put(key, i)
        }, top = 6)
    }

    private fun check(col: LinearLayout, label: Int, key: String) {
        val box = CheckBox(this).apply { setText(label); isChecked = page.optBoolean(key) }
        reads += { page.put(key, box.isChecked) }
        Ui.add(col, box, top = 8)
    }

    /** [o]'s photo under [key]: its thumbnail with change and remove, or a button to add one. */
    private fun photo(col: LinearLayout, o: JSONObject, key: String, add: Int, change: Int) {
        // put returns the object, so Unit is returned to fit (String) -> Unit.
        val set = { v: String -> o.put(key, v); Unit }
        // An empty or absent key shows the add button.
        if (o.optString(key).isEmpty()) Ui.add(col, Ui.secondary(this, getString(add)) { pick(set) }, top = 6)
        else thumb(col, o.optString(key), getString(change) to { pick(set) }, getString(R.string.remove) to { redo { o.remove(key) } })
    }

    private fun thumb(col: LinearLayout, photo: String, change: Pair<String, () -> Unit>?, remove: Pair<String, () -> Unit>) {
        // An empty photo string yields no row at all.
        val b = bytes(photo) ?: return
        val row = Ui.row(this, 12)
        // A 56 dp square, cropped to fill.
        row.addView(ImageView(this).apply { setImageBitmap(BitmapFactory.decodeByteArray(b, 0, b.size)); scaleType = ImageView.ScaleType.CENTER_CROP },
            LinearLayout.LayoutParams(Ui.dp(this, 56), Ui.dp(this, 56)))
        change?.let { (t, f) -> Ui.add(row, Ui.link(this, t, f)) }
        Ui.add(row, Ui.link(this, remove.first, remove.second))
        Ui.add(col, row, top = 6)
    }

    private fun pick(set: (String) -> Unit) {
        // Collects now, because the result handler rebuilds the form.
        collect()
        picked = set
        // Request code 1, which onActivityResult ignores.
        @Suppress("DEPRECATION") startActivityForResult(ChatMedia.gallery("image/*"), 1)
    }

    /**
     * Overwrites the whole draft file with page as it is now.
     */
    private fun save() = draft.writeText(page.toString())

    /** The draft as a site, or null when the shop part does not check out (the reason is shown). */
    private fun site(): Website.Site? {
        // Collects so the site reflects the form, and clears any earlier error message.
        collect()
        status.text = ""
        var about = page.optString("about").trim()
        var shop: SiteTemplate.Shop? = null
        if (layout() == Website.Layout.SHOP) {
            val items = arr(page, "items")
            val lines = ArrayList<String>()
            for (i in 0 until items.length()) {
                // An item with a blank name is skipped whatever its price, so it can't fail the
                // check.
                val name = items.getJSONArray(i).optString(0).trim()
                if (name.isEmpty()) continue
                // An unreadable price stops the whole site and flags that item's price field.
                val minor = Hustle.parsePrice(items.getJSONArray(i).optString(1)) ?: return fail(R.string.shop_bad_price, "price$i")
                lines += "$name - ${Hustle.money(minor)}"
            }
            // The key "" matches no field, so only the status line shows this error.
            if (lines.isEmpty()) return fail(R.string.shop_need_item, "")
            val momo = Hustle.cleanMomo(page.optString("momo")) ?: return fail(R.string.momo_bad, "momo")
            val momoName = Hustle.cleanMomoName(page.optString("momoName")) ?: return fail(R.string.momo_name_missing, "momoName")
            shop = SiteTemplate.Shop(momo, momoName, page.optString("currency", Hustle.CURRENCIES[0]))
            // The shop's item list goes into the about text, after a blank line, one "name -
            // price" line per item.
            about = about + "\n\n" + lines.joinToString("\n")
        }
        // Empty gallery strings are dropped.
        val gallery = arr(page, "gallery").let { a -> (0 until a.length()).mapNotNull { bytes(a.getString(it)) } }
        val posts = arr(page, "posts").let { a -> (0 until a.length()).map(a::getJSONObject) }
            .map { Website.Post(it.optString("t").trim(), it.optString("x").trim(), bytes(it.optString("p"))) }
            .filter { it.title.isNotEmpty() || it.text.isNotEmpty() }
        // Only earned badges outside Flex.PRIVATE_BADGES are listed, and they are listed by their
        // titles.
        val badges = if (!page.optBoolean("badges")) emptyList() else Flex(this).badges(false, false)
            .filter { it.earned && it.id !in Flex.PRIVATE_BADGES }.map { getString(it.title) }
        return Website.Site(
            page.optString("name").trim(), page.optString("tagline").trim(), about, bytes(page.optString("cover")),
            bytes(page.optString("logo")), gallery, posts, page.optString("phone").trim(), page.optString("location").trim(),
            page.optString("hours").trim(), layout(), page.optInt("theme"), Website.Font.values()[page.optInt("font")],
            page.optBoolean("box"), badges, shop,
        )
    }

    /**
     * Returns null so callers can write return fail(...). Sets the message both on the status line
     * and as the field's error.
     */
    private fun fail(res: Int, field: String): Website.Site? {
        status.setText(res)
        fields[field]?.error = getString(res)
        return null
    }

    /** The whole page as visitors will see it, in one file, with no scripts run. */
    private fun preview() {
        val s = site() ?: return
        // Renders inline and takes the bytes of index.html, the second half of its pair.
        val html = String(Website.render(s, inline = true).getValue("index.html").second)
        // A null base URL and inline HTML, so the page loads nothing from elsewhere.
        val view = WebView(this).apply { loadDataWithBaseURL(null, html, "text/html", "utf-8", null) }
        AlertDialog.Builder(this).setView(view).setNegativeButton(R.string.cancel, null).show()
    }

    private fun publish() {
        // A draft that fails the check is neither published nor saved here.
        val s = site() ?: return
        save()
        // setText returns Unit, so this both shows the message and leaves.
        val host = MivotroRuntime.host ?: return status.setText(R.string.not_running)
        val files = Website.render(s)
        val done = host.call<Boolean?>(10_000) { n ->
            try { n.publishSite(s.name.take(60), files); true } catch (_: RuntimeException) { false }
        }
        status.setText(when {
            // A null or false result from the call both count as failure.
            done != true -> R.string.publish_failed
            s.shop != null -> R.string.shop_published
            else -> R.string.published
        })
    }
}
