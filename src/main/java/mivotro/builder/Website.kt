/*
 * Turns a Site description into a small static website: render builds index.html, choosing header
 * markup and section order by Layout, and css sets colours and font from a Theme in THEMES and a
 * Font. Normally it returns a map from file name to MIME type and bytes: the page, style.css, each
 * photo under a fixed name and one article page per post, and the HTML links to those same names.
 * With inline set, photos become base64 data URIs, the stylesheet sits in a style tag and only
 * index.html comes back.
 */
package mivotro.builder

import android.util.Base64
import mivotro.core.site.Hustle

/**
 * Renders a site into its files: index.html and, unless inlined, style.css,
 * the images and one page per post. Inline output keeps everything in index.html.
 */
object Website {

    /**
     * title and about are display text for picking a layout; the constant's name, lowercased, also
     * becomes the body class, so the CSS can target it, for example ".gallery .grid".
     */
    enum class Layout(val title: String, val about: String) {
        SPOTLIGHT("Spotlight", "Big cover photo, your name, then everything in order"),
        MAGAZINE("Magazine", "Your articles first, like a news site"),
        GALLERY("Gallery", "Photos first: portfolio, salon, fashion, events"),
        SHOP("Shop", "Price list and orders up front"),
        BUSINESS("Business", "Services, opening hours, where to find you"),
        BIO("Link in bio", "Round photo and big buttons, like a profile")
    }

    /**
     * When photo is set, it is written as p<i>.jpg, where i is the post's position in Site.posts,
     * and it appears on both the card and the article page.
     */
    class Post(val title: String, val text: String, val photo: ByteArray?)

    /**
     * theme is an index into THEMES, and render falls back to the first theme when the index is
     * out of range. Blank phone, location and hours each drop their own line, and all three blank
     * drop the Contact section.
     */
    class Site(
        val name: String,
        val tagline: String,
        val about: String,
        val cover: ByteArray?,        // wide banner photo, optional
        val logo: ByteArray?,         // small round mark, optional
        val gallery: List<ByteArray>,
        val posts: List<Post>,
        val phone: String,
        val location: String,
        val hours: String,
        val layout: Layout,
        val theme: Int,
        val font: Font,
        val messageBox: Boolean,
        val badges: List<String>,
        val shop: SiteTemplate.Shop?  // only for the Shop layout
    )

    /**
     * Every colour is a CSS colour string that css pastes verbatim into the rules; onAccent is the
     * text colour used on top of accent backgrounds such as buttons and badges.
     */
    class Theme(
        val name: String,
        val bg: String,
        val card: String,
        val ink: String,
        val muted: String,
        val accent: String,
        val onAccent: String
    )

    /**
     * Returns an insertion-ordered map from file name to (MIME type, bytes), with index.html
     * always first. Blocks are built as strings, one per section, and each comes out empty when
     * its data is missing. The per-layout when blocks then decide which of them appear and in what
     * order.
     */
    fun render(s: Site, inline: Boolean = false): Map<String, Pair<String, ByteArray>> {
        /**
         * getOrElse covers both ends: theme 9 or theme -1 both give THEMES[0].
         */
        val t = THEMES.getOrElse(s.theme) { THEMES[0] }
        val siteName = esc(s.name.ifBlank { "My page" })
        val shop = s.shop
        /**
         * shopLayout alone only renames the About heading to "Menu". shopMode, which also needs a
         * Shop object, enables priced rows, body data attributes and the cart.
         */
        val shopLayout = s.layout == Layout.SHOP
        val shopMode = shopLayout && shop != null

        // About parts that hold "name - price" lines become a price list or a menu.
        val listsHtml = StringBuilder()
        /**
         * Paragraphs and lists collect in separate builders, so the About block shows every
         * paragraph first and then every list, whatever their order in the text.
         */
        val paraHtml = StringBuilder()
        /**
         * Parts are separated by blank lines, including lines holding only whitespace.
         */
        for (part in s.about.split(Regex("\n\\s*\n")).filter { it.isNotBlank() }) {
            val lines = part.trim().lines()
            // A part becomes a list when every line holds " - " and it has at least two lines, or
            // any number in shopMode. For example, "Tea - 5" alone is a paragraph outside shop
            // mode and a one-row list inside it.
            if ((lines.size >= 2 || shopMode) && lines.all { " - " in it }) {
                listsHtml.append("<ul class=\"list\">")
                for (row in lines) {
                    // limit = 2 splits only at the first " - ", so "Rice - large - 20" gives the
                    // name "Rice" and the price "large - 20". bits[1] always exists because the
                    // line was checked to contain the separator.
                    val bits = row.split(" - ", limit = 2)
                    val name = bits[0]
                    val price = bits[1]
                    // Price parsing is tried only in shopMode; a null result, or any row outside
                    // shop mode, falls through to a plain name and price row.
                    val cents = if (shopMode) Hustle.parsePrice(price) else null
                    if (cents != null) {
                        // shopMode already required shop to be non-null, which the !! below relies
                        // on. data-n carries the name cut to 60 characters and data-p the price in
                        // cents, beside minus and plus buttons with a count that starts at 0.
                        listsHtml.append(
                            "<li data-n=\"${esc(name.trim().take(60))}\" data-p=\"$cents\">" +
                                "<span>${esc(name.trim())}" +
                                "<br><b>${esc("${shop!!.currency} ${Hustle.money(cents)}")}</b></span>" +
                                "<span class=\"qty\"><button type=\"button\" class=\"minus\" " +
                                "aria-label=\"Less\">-</button><i class=\"q\">0</i>" +
                                "<button type=\"button\" class=\"plus\" aria-label=\"More\">+" +
                                "</button></span></li>"
                        )
                    } else {
                        listsHtml.append("<li><span>${esc(name.trim())}</span><b>" +
                            "${esc(price.trim())}</b></li>")
                    }
                }
                listsHtml.append("</ul>")
            } else {
                paraHtml.append("<p>${esc(part.trim()).replace("\n", "<br>")}</p>")
            }
        }

        /**
         * Inline output embeds the bytes as a base64 data URI without line breaks and always
         * labels them JPEG. Otherwise the src is the bare file name, which must match a key added
         * to the files map further down.
         */
        fun imgTag(image: ByteArray, file: String, cls: String): String {
            val src = if (inline) {
                "data:image/jpeg;base64," + Base64.encodeToString(image, Base64.NO_WRAP)
            } else file
            return "<img${if (cls.isEmpty()) "" else " class=\"$cls\""} src=\"$src\" alt=\"\">"
        }

        /**
         * Without a logo, a round monogram shows the first character of the trimmed raw name,
         * uppercased, for example "  ama" → "A", or "K" when the name is empty.
         */
        val logoHtml = s.logo?.let { imgTag(it, "logo.jpg", "logo") }
            ?: "<div class=\"logo mono\">${esc(s.name.trim().take(1).uppercase().ifEmpty { "K" })}</div>"
        val coverHtml = s.cover?.let { imgTag(it, "cover.jpg", "cover") } ?: ""

        // Section navigation.
        val sections = mutableListOf<Pair<String, String>>()
        /**
         * Only sections that will actually render are listed, so every nav link has a matching id.
         */
        if (paraHtml.isNotEmpty() || listsHtml.isNotEmpty())
            sections += "about" to (if (shopLayout) "Menu" else "About")
        if (s.gallery.isNotEmpty()) sections += "gallery" to "Gallery"
        if (s.posts.isNotEmpty()) sections += "posts" to "Articles"
        if (s.phone.isNotBlank() || s.location.isNotBlank() || s.hours.isNotBlank())
            sections += "contact" to "Contact"
        if (s.messageBox) sections += "message" to "Message"
        val nav = sections.joinToString("") { "<a href=\"#${it.first}\">${it.second}</a>" }
        /**
         * A single section gets no nav bar, since one link would only point at the only section.
         */
        val navBar = if (sections.size < 2) "" else "<nav>$nav</nav>"

        val aboutBlock = if (paraHtml.isEmpty() && listsHtml.isEmpty()) "" else
            "<section id=\"about\" class=\"block\"><h2>${if (shopLayout) "Menu" else "About"}" +
                "</h2>$paraHtml$listsHtml</section>"

        val galleryBlock = if (s.gallery.isEmpty()) "" else {
            // Each gallery image is emitted twice: a grid tile linking to #g<i>, and a hidden
            // full-screen copy with id g<i>. The CSS :target rule shows the copy, and clicking it
            // goes back to #gallery. In inline mode this embeds the base64 data twice per image.
            val tiles = s.gallery.indices.joinToString("") { i ->
                "<a href=\"#g$i\">${imgTag(s.gallery[i], "g$i.jpg", "")}</a>"
            }
            val lightbox = s.gallery.indices.joinToString("") { i ->
                "<a class=\"lightbox\" id=\"g$i\" href=\"#gallery\">" +
                    "${imgTag(s.gallery[i], "g$i.jpg", "")}</a>"
            }
            "<section id=\"gallery\" class=\"block\"><h2>Gallery" +
                "</h2><div class=\"grid\">$tiles</div>$lightbox</section>"
        }

        val postsBlock = if (s.posts.isEmpty()) "" else {
            val cards = s.posts.mapIndexed { i, p ->
                val href = if (inline) "#posts" else "post$i.html"
                val photo = p.photo?.let { imgTag(it, "p$i.jpg", "") } ?: ""
                "<a class=\"card\" href=\"$href\">$photo<div>" +
                    "<h3>${esc(p.title)}</h3><p>${esc(p.text.take(140))}" +
                    "${if (p.text.length > 140) "…" else ""}</p>" +
                    "<span class=\"more\">" +
                    "Read more →</span></div></a>"
            }.joinToString("")
            "<section id=\"posts\" class=\"block\"><h2>Articles" +
                "</h2><div class=\"cards\">$cards</div></section>"
        }

        /**
         * The facts always come in the order Where, Open, then Call or text; only hours keep their
         * line breaks, turned into br tags.
         */
        val contactBlock = if (s.phone.isBlank() && s.location.isBlank() && s.hours.isBlank()) ""
        else {
            val where = if (s.location.isBlank()) "" else
                "<div><span>📍</span><p><b>Where</b><br>${esc(s.location)}</p></div>"
            val hours = if (s.hours.isBlank()) "" else
                "<div><span>🕒</span><p><b>Open</b><br>${esc(s.hours).replace("\n", "<br>")}</p></div>"
            val phone = if (s.phone.isBlank()) "" else
                "<div><span>📞</span><p><b>Call or text</b><br>${esc(s.phone)}</p></div>"
            "<section id=\"contact\" class=\"block\"><h2>Contact" +
                "</h2><div class=\"facts\">$where$hours$phone</div></section>"
        }

        /**
         * At most 20 badges are shown, each cut to 30 characters before escaping.
         */
        val badgeRow = if (s.badges.isEmpty()) "" else {
            "<p class=\"badges\">" + s.badges.take(20).joinToString("") {
                "<span>★ ${esc(it.take(30))}</span>"
            } + "</p>"
        }

        // Message box; the page hands the text to the app through window.mivotro.
        val messageBlock = if (!s.messageBox) "" else
            "<section id=\"message\" class=\"block msg\"><h2>Send me a message" +
                "</h2>\n" +
                "<textarea id=\"m\" rows=\"3\" maxlength=\"900\" placeholder=\"Write here. " +
                "It reaches my phone, phone to phone.\"></textarea>\n" +
                "<button id=\"b\" type=\"button\">Send</button><p id=\"s\" class=\"note\">" +
                "</p></section>\n" +
                "<script>document.getElementById('b').onclick=function(){" +
                "var t=document.getElementById('m').value.trim();\n" +
                "if(!t){return}if(window.mivotro){mivotro.message(t);" +
                "document.getElementById('m').value='';\n" +
                "document.getElementById('s').textContent='Confirm on your screen. It is " +
                "delivered when our phones are in reach.'}};</script>"

        val tagline = if (s.tagline.isEmpty()) "" else "<p class=\"tag\">${esc(s.tagline)}</p>"

        /**
         * SPOTLIGHT and SHOP share the hero header, where the logo band overlaps the bottom of the
         * cover. BIO places the section links inside the header as stacked buttons, even when
         * there is only one.
         */
        val header = when (s.layout) {
            Layout.SPOTLIGHT, Layout.SHOP ->
                "<header class=\"hero\">$coverHtml<div class=\"band\">$logoHtml<div>" +
                    "<h1>$siteName</h1>$tagline</div></div></header>"
            Layout.MAGAZINE ->
                "<header class=\"mast\"><div class=\"row\">$logoHtml<div>" +
                    "<h1>$siteName</h1>$tagline</div></div></header>" +
                    (if (coverHtml.isEmpty()) "" else "<div class=\"wide\">$coverHtml</div>")
            Layout.GALLERY ->
                "<header class=\"mast center\">$logoHtml<h1>$siteName</h1>" +
                    "$tagline</header>"
            Layout.BUSINESS ->
                "<header class=\"biz\">${if (coverHtml.isEmpty()) "" else "<div class=\"wide\">" +
                    coverHtml + "</div>"}<div class=\"bizcard\">$logoHtml<h1>$siteName" +
                    "</h1>$tagline${if (s.messageBox)
                    "<a class=\"cta\" href=\"#message\">Message us</a>" else ""}" +
                    "</div></header>"
            Layout.BIO ->
                "<header class=\"bio\">$logoHtml<h1>$siteName</h1>$tagline" +
                    "<div class=\"links\">$nav</div></header>"
        }
        /**
         * Badges and the message box always come last, and only the order of the four content
         * blocks changes per layout.
         */
        val order = when (s.layout) {
            Layout.SPOTLIGHT -> aboutBlock + galleryBlock + postsBlock + contactBlock +
                badgeRow + messageBlock
            Layout.SHOP -> aboutBlock + galleryBlock + contactBlock + postsBlock +
                badgeRow + messageBlock
            Layout.MAGAZINE -> postsBlock + aboutBlock + galleryBlock + contactBlock +
                badgeRow + messageBlock
            Layout.GALLERY -> galleryBlock + aboutBlock + postsBlock + contactBlock +
                badgeRow + messageBlock
            Layout.BUSINESS -> aboutBlock + contactBlock + galleryBlock + postsBlock +
                badgeRow + messageBlock
            Layout.BIO -> aboutBlock + postsBlock + galleryBlock + contactBlock +
                badgeRow + messageBlock
        }
        /**
         * The shop == null check lets Kotlin treat shop as non-null inside the else branch, though
         * shopMode already implies it.
         */
        val shopData = if (shop == null || !shopMode) {
            ""
        } else {
            " data-cur=\"${esc(shop.currency)}\" data-momo=\"${esc(shop.momo)}\" " +
                "data-name=\"${esc(shop.name)}\""
        }
        val cart = if (shopMode) SiteTemplate.cartBlock() else ""
        val style = css(t, s.font)
        /**
         * Shared by index.html and every post page, so each article's title is the site name. In
         * inline mode the whole stylesheet is embedded here.
         */
        val head = "<!doctype html><html lang=\"en\"><head><meta charset=\"utf-8\">" +
            "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">" +
            "<title>$siteName</title>" +
            (if (inline) "<style>$style</style>"
             else "<link rel=\"stylesheet\" href=\"style.css\">") +
            "</head>"
        /**
         * BIO already shows its links in the header, so the sticky nav bar is left out.
         */
        val linksBar = if (s.layout == Layout.BIO) "" else navBar
        val page = head +
            "<body class=\"${s.layout.name.lowercase()}\"$shopData>" + header + linksBar +
            "<main>" + order + cart + "</main><footer>$siteName · " +
            "made on MIVOTRO, served from a phone with no internet.</footer></body></html>"

        val files = linkedMapOf<String, Pair<String, ByteArray>>()
        /**
         * toByteArray encodes as UTF-8, matching the charset declared in the head.
         */
        val html = "text/html" to page.toByteArray()
        /**
         * Inline output stops here: no stylesheet, image or post files are produced.
         */
        if (inline) return linkedMapOf("index.html" to html)
        files["index.html"] = html
        files["style.css"] = "text/css" to style.toByteArray()
        /**
         * These names must match the src values imgTag wrote into the page: cover.jpg, logo.jpg,
         * g<i>.jpg and p<i>.jpg.
         */
        s.cover?.let { files["cover.jpg"] = "image/jpeg" to it }
        s.logo?.let { files["logo.jpg"] = "image/jpeg" to it }
        s.gallery.forEachIndexed { i, b -> files["g$i.jpg"] = "image/jpeg" to b }
        s.posts.forEachIndexed { i, p ->
            p.photo?.let { files["p$i.jpg"] = "image/jpeg" to it }
            val photo = p.photo?.let { "<img class=\"hero-img\" src=\"p$i.jpg\" alt=\"\">" } ?: ""
            // Post pages reuse head and logoHtml, which refer to style.css and logo.jpg by
            // relative name, so all files must be served from one folder. The full text is split
            // into paragraphs by paras.
            val article = head +
                "<body class=\"article\"><header class=\"mast\"><div class=\"row\">$logoHtml" +
                "<div><a class=\"back\" href=\"index.html\">← $siteName</a></div></div>" +
                "</header><main><article>$photo<h1>${esc(p.title)}</h1>" + paras(p.text) +
                "</article><p><a class=\"cta\" href=\"index.html\">Back to $siteName" +
                "</a></p></main><footer>$siteName · made on MIVOTRO.</footer></body></html>"
            files["post$i.html"] = "text/html" to article.toByteArray()
        }
        return files
    }

    private fun esc(v: String) = SiteTemplate.esc(v)

    /**
     * Uses the same blank-line split as the About text, and keeps single line breaks inside a
     * paragraph as br tags.
     */
    private fun paras(text: String) = text.split(Regex("\n\\s*\n"))
        .filter { it.isNotBlank() }
        .joinToString("") { "<p>${esc(it.trim()).replace("\n", "<br>")}</p>" }

    /**
     * css is pasted into the body font shorthand as the family list, so it must stay valid CSS,
     * with quotes around names containing spaces.
     */
    enum class Font(val title: String, val css: String) {
        MODERN("Modern", "system-ui,-apple-system,'Segoe UI',Roboto,sans-serif"),
        ELEGANT("Elegant", "Georgia,'Times New Roman',serif"),
        BOLD("Bold", "'Arial Black','Helvetica Neue',Arial,sans-serif")
    }

    /**
     * Site.theme is a position in this list. Each Theme's arguments follow the constructor order:
     * name, bg, card, ink, muted, accent, onAccent.
     */
    val THEMES = listOf(
        Theme("MIVOTRO", "#101112", "#1B1C1F", "#F3F3F1", "#A3A6AD", "#B9F227", "#101112"),
        Theme("Forest", "#F7F5EE", "#FFFFFF", "#1C2A1F", "#5C6B60", "#1F6B3A", "#FFFFFF"),
        Theme("Kente", "#15120B", "#211C11", "#F7EFDC", "#C9B98F", "#E8B10E", "#15120B"),
        Theme("Ocean", "#F2F7FB", "#FFFFFF", "#0E2233", "#4B6273", "#1667B5", "#FFFFFF"),
        Theme("Royal", "#130F1E", "#1E1830", "#F1ECFA", "#B3A8CC", "#A879F2", "#130F1E"),
        Theme("Sunset", "#FFF6EF", "#FFFFFF", "#2B1408", "#7A5A47", "#D2541A", "#FFFFFF"),
        Theme("Clean", "#FFFFFF", "#F5F5F4", "#111111", "#666666", "#111111", "#FFFFFF")
    )

    /**
     * Builds one minified stylesheet from the theme and font. It serves both the style.css file
     * and the inline style tag, and covers the layouts and blocks that render emits.
     */
    private fun css(t: Theme, font: Font): String = buildString {
        append("*{box-sizing:border-box}html{scroll-behavior:smooth}")
        append("body{margin:0;font:17px/1.6 ${font.css};color:${t.ink};background:${t.bg}}")
        append("a{color:${t.accent}}main{max-width:44em;margin:0 auto;padding:8px 18px 24px}")
        append("h1{margin:0;line-height:1.1;letter-spacing:-.01em}h2{font-size:1.35em;margin:0 0 14px;")
        append("display:flex;align-items:center;gap:10px}h2::before{content:'';width:6px;height:1.1em;")
        append("border-radius:3px;background:${t.accent}}p{margin:0 0 1em}")
        append(".tag{color:${t.muted};margin:6px 0 0;font-size:1.02em}")
        append(".block{background:${t.card};border-radius:20px;padding:20px;margin:16px 0}")
        append(".logo{width:64px;height:64px;border-radius:50%;object-fit:cover;flex:none;")
        append("border:3px solid ${t.accent}}.logo.mono{display:flex;align-items:center;")
        append("justify-content:center;background:${t.accent};color:${t.onAccent};")
        append("font-weight:800;font-size:28px}.cover{display:block;width:100%;height:260px;")
        // The negative top margin pulls the band up over the cover photo, and position:relative
        // keeps it drawn above the photo.
        append("object-fit:cover}.hero .band{display:flex;gap:14px;align-items:center;padding:18px;")
        append("background:${t.card};margin:-34px 14px 0;position:relative;border-radius:20px;")
        append("box-shadow:0 8px 24px rgba(0,0,0,.25)}.hero h1{font-size:1.8em}")
        append(".mast{padding:22px 18px 10px;max-width:44em;margin:0 auto}")
        append(".mast .row{display:flex;gap:14px;align-items:center}.mast h1{font-size:1.9em}")
        append(".mast.center{text-align:center}.mast.center .logo{margin:0 auto 12px;width:84px;height:84px}")
        append(".wide .cover{border-radius:0}.back{text-decoration:none;font-weight:700}")
        // The nav sticks to the top while scrolling, and overflow-x lets a long row of links
        // scroll sideways instead of wrapping.
        append("nav{position:sticky;top:0;z-index:2;display:flex;gap:8px;overflow-x:auto;padding:12px 18px;")
        append("background:${t.bg};max-width:44em;margin:0 auto}nav a{flex:none;text-decoration:none;")
        append("color:${t.ink};background:${t.card};padding:8px 16px;border-radius:999px;")
        append("font-weight:600;font-size:.92em}")
        // Link-in-bio: big centered profile and stacked buttons.
        append(".bio{text-align:center;padding:34px 18px 4px;max-width:30em;margin:0 auto}")
        append(".bio .logo{width:112px;height:112px;margin:0 auto 14px}.bio .logo.mono{font-size:48px}")
        append(".bio h1{font-size:1.8em}.links{display:flex;flex-direction:column;gap:10px;margin:22px 0 4px}")
        append(".links a{display:block;padding:15px;border-radius:16px;background:${t.accent};")
        append("color:${t.onAccent};text-decoration:none;font-weight:700}")
        // Business card.
        append(".biz .bizcard{text-align:center;padding:18px;margin:-40px 18px 0;position:relative;")
        append("background:${t.card};border-radius:20px}.biz .logo{margin:0 auto 10px;width:80px;height:80px}")
        // With no cover image, the card's negative margin would have nothing to overlap, so it
        // gets a positive top margin instead.
        append(".biz:not(:has(.wide)) .bizcard{margin-top:18px}")
        append(".cta{display:inline-block;margin-top:14px;padding:12px 22px;border-radius:999px;")
        append("background:${t.accent};color:${t.onAccent};text-decoration:none;font-weight:700}")
        append(".grid{display:grid;grid-template-columns:repeat(2,1fr);gap:8px}")
        append(".gallery .grid{grid-template-columns:repeat(2,1fr)}")
        append(".grid img{width:100%;aspect-ratio:1;object-fit:cover;border-radius:14px;display:block}")
        // A lightbox stays hidden until the URL fragment names its id, then covers the whole
        // screen.
        append(".lightbox{display:none}.lightbox:target{display:flex;position:fixed;inset:0;z-index:9;")
        append("background:rgba(0,0,0,.92);align-items:center;justify-content:center}")
        append(".lightbox img{max-width:100%;max-height:100%}")
        append(".cards{display:grid;gap:14px}.card{display:block;text-decoration:none;color:${t.ink};")
        append("background:${t.bg};border-radius:16px;overflow:hidden}")
        append(".card img{width:100%;height:180px;object-fit:cover;display:block}")
        append(".card div{padding:14px}.card h3{margin:0 0 6px;font-size:1.15em}")
        append(".card p{color:${t.muted};margin:0 0 8px}.more{color:${t.accent};font-weight:700;font-size:.92em}")
        append(".facts{display:grid;gap:12px}.facts div{display:flex;gap:12px;align-items:flex-start}")
        append(".facts span{font-size:1.4em}.facts p{margin:0}")
        append("article .hero-img{width:100%;border-radius:16px;margin:8px 0 16px}")
        append("article h1{font-size:1.9em;margin-bottom:14px}")
        append(".list{list-style:none;padding:0;margin:0}.list li{display:flex;justify-content:space-between;gap:12px;")
        append("padding:12px 0;border-bottom:1px solid rgba(127,127,127,.25)}.list li:last-child{border:0}")
        append(".list b{color:${t.accent};white-space:nowrap}.qty{display:flex;align-items:center;gap:8px}")
        append(".qty button{width:40px;height:40px;border-radius:50%;border:2px solid ${t.accent};")
        append("background:transparent;color:${t.accent};font:inherit;font-weight:700}")
        append(".qty i{font-style:normal;min-width:1.5em;text-align:center;font-weight:700}")
        // The cart sticks to the bottom of the screen while the list scrolls above it.
        append(".cart{position:sticky;bottom:0;background:${t.card};border-radius:18px;padding:14px;")
        append("margin:12px 0;box-shadow:0 -6px 20px rgba(0,0,0,.2)}.cart p{margin:0 0 8px}")
        append(".cart button{width:100%;min-height:50px;border:0;border-radius:14px;background:${t.accent};")
        append("color:${t.onAccent};font:inherit;font-weight:700}.cart button:disabled{opacity:.45}")
        append(".pay{background:rgba(232,177,14,.15);border-radius:10px;padding:10px;margin-top:10px}")
        append(".safe{color:${t.muted};font-size:.85em;margin-top:10px}")
        append(".msg textarea{width:100%;font:inherit;padding:12px;border:2px solid rgba(127,127,127,.35);")
        append("border-radius:14px;background:${t.bg};color:${t.ink}}")
        append(".msg button{margin-top:10px;width:100%;min-height:50px;border:0;border-radius:14px;")
        append("background:${t.accent};color:${t.onAccent};font:inherit;font-weight:700}")
        append(".note{color:${t.accent};font-size:.9em;margin:8px 0 0}")
        append(".badges{display:flex;flex-wrap:wrap;gap:6px}.badges span{background:${t.accent};")
        append("color:${t.onAccent};border-radius:999px;padding:4px 10px;font-size:.85em;font-weight:700}")
        append("footer{text-align:center;color:${t.muted};font-size:.85em;padding:20px 18px 34px}")
        // On screens at least 700px wide, the photo grid grows to three columns and post cards sit
        // two per row.
        append("@media(min-width:700px){.grid{grid-template-columns:repeat(3,1fr)}")
        append(".cards{grid-template-columns:repeat(2,1fr)}}")
    }
}
