/*
 * Builds a small static website in memory, as a map from file name to a pair of content type and
 * bytes. render() splits the body into blocks and turns each into a paragraph or a list. It then
 * picks a header layout for the Style and assembles index.html, style.css and optional JPEG
 * entries whose keys match the src names used in the markup. In the HUSTLE look with a Shop,
 * priced rows carry data-n and data-p attributes, and the body carries data-cur, data-momo and
 * data-name. The CART script reads these, totals the order in minor units and passes the order
 * text to window.mivotro.message.
 */
package mivotro.builder

import mivotro.core.site.Hustle

/**
 * A mini-site from one message: pick a LOOK, write the words, optionally add a photo,
 * and the body chooses its shape on its own (a plain paragraph reads as prose, a
 * "Name - price" list reads as a product list).
 *
 * Brand accents are a fixed palette, never free colour; anything outside it falls back
 * to the first accent.
 */
object SiteTemplate {

    /**
     * The accent is interpolated into the stylesheet unescaped, so render() accepts only these
     * exact strings and substitutes ACCENTS[0] for anything else.
     */
    val ACCENTS = listOf("#1F4D2B", "#7A2E16", "#185FA5", "#5B3A8C", "#1B1B1B")

    // The cart section and its ordering script, shared by render() and cartBlock().
    private const val CART = """
<section class="cart"><p>Total <b id="tot"></b></p><button id="order" type="button" disabled>Order</button>
<div id="pay" class="pay" hidden></div>
<p class="safe">Pay only people you trust. MIVOTRO never holds money: you pay with your own Mobile Money, and check the name MoMo shows you before you confirm.</p></section>
<script>
(function(){var B=document.body.dataset,C=B.cur,q={},L=document.querySelectorAll('.list li[data-p]');
function f(v){return C+' '+Math.floor(v/100)+'.'+('0'+v%100).slice(-2)}
function d(){var t=0;L.forEach(function(li,i){var n=q[i]||0;li.querySelector('.q').textContent=n;t+=n*(+li.dataset.p)});
document.getElementById('tot').textContent=f(t);document.getElementById('order').disabled=t==0;return t}
L.forEach(function(li,i){li.querySelector('.plus').onclick=function(){q[i]=Math.min(99,(q[i]||0)+1);d()};
li.querySelector('.minus').onclick=function(){q[i]=Math.max(0,(q[i]||0)-1);d()}});
document.getElementById('order').onclick=function(){var t=d();if(!t||!window.mivotro)return;
var a=new Uint8Array(3);crypto.getRandomValues(a);var r='KIL-';a.forEach(function(b){r+=('0'+b.toString(16)).slice(-2)});r=r.toUpperCase();
var s='ORDER '+r+'\n';L.forEach(function(li,i){var n=q[i]||0;if(n)s+=n+' x '+li.dataset.n+' - '+f(n*(+li.dataset.p))+'\n'});
s+='Total: '+f(t)+'\nPay by MoMo to '+B.momo+' ('+B.name+'), reference '+r;
if(s.length>990){document.getElementById('pay').hidden=false;document.getElementById('pay').textContent='Too many items in one order. Please split it.';return}
mivotro.message(s);var p=document.getElementById('pay');p.hidden=false;
p.textContent='After you confirm, send '+f(t)+' by MoMo to '+B.momo+' ('+B.name+') with reference '+r+'. Then send the MoMo transaction ID in your chat with me.'};
d()})();
</script>"""

    /**
     * The constant's lowercased name becomes the body class, so ".personal main" in the CSS
     * applies only to PERSONAL; of all the looks, only HUSTLE can enable ordering.
     */
    enum class Style { CLASSIC, SHOP, NOTICE, PERSONAL, HUSTLE }

    /** A product: its name, its price in minor units and an optional photo. */
    class ShopItem(val name: String, val minor: Long, val photo: ByteArray?)
    /**
     * Payment details for the cart: currency prefixes every shown price, and momo and name appear
     * in the payment instruction, all escaped into body data attributes.
     */
    class Shop(val momo: String, val name: String, val currency: String)

    /**
     * Returns the same cart markup and script that render() embeds. The script expects ".list
     * li[data-p]" rows with .q, .plus and .minus, plus body data-cur, data-momo and data-name.
     * Prices are minor units: 1250 prints as "cur 12.50". Quantities stay within 0 to 99, and
     * order text over 990 characters is refused.
     */
    fun cartBlock(): String = CART

    /**
     * Returns an insertion-ordered map: index.html, style.css, then photo.jpg if there is a photo,
     * then item{i}.jpg for items with photos in the HUSTLE look.
     */
    fun render(
        title: String,
        headline: String,
        body: String,
        photo: ByteArray?,
        accent: String = ACCENTS[0],
        style: Style = Style.CLASSIC,
        messageBox: Boolean = true,
        badges: List<String> = emptyList(),
        shop: Shop? = null,
        items: List<ShopItem>? = null,
    ): Map<String, Pair<String, ByteArray>> {
        // The shop features of the HUSTLE look only exist when there is a shop to carry them.
        val hustle = shop != null && style == Style.HUSTLE

        // The match is exact and case-sensitive, so both "#ff0000" and "#1f4d2b" become "#1F4D2B".
        val accentClean = if (accent in ACCENTS) accent else ACCENTS[0]
        // A blank headline falls back to the title; this escaped value is reused in the h1 and in
        // both image alt attributes.
        val h1 = esc(headline.ifBlank { title })
        // Blocks are separated by two newlines with optional whitespace between them: "Hi\n  \nTea
        // - 5" gives two blocks. Blank blocks are dropped, so an empty body adds nothing.
        val blocks = body.split(Regex("\n\\s*\n")).filter { it.isNotBlank() }

        val bodyHtml = blocks.joinToString("\n") { block ->
            val lines = block.trim().lines()
            // A block becomes a list only if every line contains " - " with spaces, and either it
            // has two or more lines or this is the hustle case. So a single "Tea - 5" line in
            // CLASSIC stays a paragraph, and "Tea-5" never matches.
            if ((lines.size >= 2 || hustle) && lines.all { it.contains(" - ") }) {
                // A list. In the HUSTLE look every line with a readable price becomes
                // orderable: a name, a price, a + and a -.
                val rows = lines.joinToString("") { line ->
                    val parts = line.split(" - ", limit = 2)
                    // parts always has two entries because every line contains " - ". With limit
                    // 2, "Jam - Mango - 3" gives name "Jam" and value "Mango - 3".
                    val name = parts[0]
                    // Outside hustle, or when parsePrice returns null, the row is rendered without
                    // data-p, so the cart script's li[data-p] selector skips it.
                    val priceMinor = if (hustle) Hustle.parsePrice(parts[1]) else null
                    // data-n is the name written into the order text and is cut to 60 characters;
                    // the visible name is not cut.
                    if (priceMinor != null) {
                        "<li data-n=\"${esc(name.trim().take(60))}\" data-p=\"$priceMinor\">" +
                            "<span>${esc(name.trim())}<br><b>${esc(shop!!.currency + " " + Hustle.money(priceMinor))}</b></span>" +
                            "<span class=\"qty\"><button type=\"button\" class=\"minus\" aria-label=\"Less\">-</button>" +
                            "<i class=\"q\">0</i><button type=\"button\" class=\"plus\" aria-label=\"More\">+</button></span>" +
                            "</li>"
                    } else {
                        "<li><span>${esc(name.trim())}</span><b>${esc(parts[1].trim())}</b></li>"
                    }
                }
                "<ul class=\"list\">$rows</ul>"
            } else {
                "<p>" + esc(block.trim()).replace("\n", "<br>") + "</p>"
            }
        }

        // Item rows follow the body lists. Index i links each row's thumbnail src to the
        // item{i}.jpg entry added at the end, so items without photos leave gaps in that
        // numbering.
        val itemsHtml = if (hustle && items != null) {
            "<ul class=\"list\">" + items.mapIndexed { i, it ->
                "<li data-n=\"${esc(it.name.take(60))}\" data-p=\"${it.minor}\">" +
                    (if (it.photo != null) "<img class=\"thumb\" src=\"item$i.jpg\" alt=\"\">" else "") +
                    "<span class=\"it\">${esc(it.name)}<br><b>${esc(shop!!.currency + " " + Hustle.money(it.minor))}</b></span>" +
                    "<span class=\"qty\"><button type=\"button\" class=\"minus\" aria-label=\"Less\">-</button>" +
                    "<i class=\"q\">0</i><button type=\"button\" class=\"plus\" aria-label=\"More\">+</button></span>" +
                    "</li>"
            }.joinToString("") + "</ul>"
        } else ""

        // Each look's own opening and photo placement.
        val photoTag = if (photo != null) """<img class="photo" src="photo.jpg" alt="$h1">""" else ""
        // Each header opens <main>, which the footer closes. CLASSIC and NOTICE put the photo at
        // the top of main, SHOP and HUSTLE put it inside the header under the overlay, and
        // PERSONAL uses it as a round avatar.
        val header = when (style) {
            Style.CLASSIC -> """<header class="band"><h1>$h1</h1></header><main>$photoTag"""
            Style.SHOP, Style.HUSTLE -> """<header class="shop">$photoTag<div class="over"><h1>$h1</h1></div></header><main>"""
            Style.NOTICE -> """<header class="notice"><p class="tag">NOTICE</p><h1>$h1</h1></header><main>$photoTag"""
            Style.PERSONAL -> {
                // Without a photo, the circle shows the first character of the headline or title,
                // uppercased; if both are empty, the circle is empty.
                val avatar = if (photo != null)
                    """<img class="round" src="photo.jpg" alt="$h1">"""
                else
                    """<div class="round empty">${esc(headline.ifBlank { title }.take(1).uppercase())}</div>"""
                """<header class="me">$avatar<h1>$h1</h1></header><main>"""
            }
        }

        // Badges: at most 20, each cut to 30 characters.
        val badgesHtml = if (badges.isEmpty()) "" else
            """<p class="badges">""" +
                badges.take(20).joinToString("") { """<span>★ ${esc(it.take(30))}</span>""" } +
            "</p>"

        // The message box hands the typed text to the page's mivotro bridge.
        val messageBoxHtml = if (!messageBox) "" else """
<section class="msg"><h2>Send me a message</h2>
<textarea id="m" rows="3" maxlength="900" placeholder="Write here. It reaches my phone, phone to phone."></textarea>
<button id="b" type="button">Send</button><p id="s" class="note"></p></section>
<script>
document.getElementById('b').onclick=function(){var t=document.getElementById('m').value.trim();
if(!t){return}if(window.mivotro){mivotro.message(t);document.getElementById('m').value='';
document.getElementById('s').textContent='Confirm on your screen. It is delivered when our phones are in reach.'}};
</script>"""

        // Only in the HUSTLE look with a shop: the buyer fills a cart and the page composes
        // a MoMo payment instruction with a random reference. No money moves here.
        val shopAttrs = if (!hustle) "" else
            " data-cur=\"${esc(shop!!.currency)}\" data-momo=\"${esc(shop.momo)}\" data-name=\"${esc(shop.name)}\""

        // The cart script needs the body data attributes from shopAttrs, so both depend on the
        // same hustle flag.
        val cartHtml = if (!hustle) "" else CART

        // Sections appear in a fixed order: header, body blocks, items, cart, badges, message box,
        // footer.
        val html = """<!doctype html>
<html lang="en"><head><meta charset="utf-8"><meta name="viewport" content="width=device-width,initial-scale=1">
<title>${esc(title)}</title><link rel="stylesheet" href="style.css"></head>
<body class="${style.name.lowercase()}"$shopAttrs>$header
$bodyHtml
$itemsHtml
$cartHtml
$badgesHtml
$messageBoxHtml
<footer>Served from a phone, with no internet.</footer></main></body></html>""".trim()

        // The stylesheet is rebuilt on every call because the cleaned accent is interpolated into
        // many rules. Its .band, .shop, .notice and .me rules correspond to the header variants
        // above.
        val css = "*{box-sizing:border-box}body{margin:0;font:17px/1.55 system-ui,sans-serif;color:#1b1b1b;background:#fdfaf3}" +
            "main{max-width:40em;margin:0 auto;padding:18px}h1{margin:0;line-height:1.15}p{margin:0 0 1em}" +
            ".photo{display:block;width:100%;height:auto;border-radius:14px;margin:0 0 18px}" +
            ".band{background:$accentClean;color:#fff;padding:44px 18px 22px}.band h1{max-width:20em;margin:0 auto;font-size:1.9em}" +
            // SHOP: the photo is the page, the name floats over it.
            ".shop{position:relative;background:$accentClean;min-height:150px}" +
            ".shop .photo{border-radius:0;margin:0;max-height:300px;object-fit:cover}" +
            ".shop .over{position:absolute;left:0;right:0;bottom:0;padding:18px;background:linear-gradient(transparent,rgba(0,0,0,.65))}" +
            ".shop h1{color:#fff;font-size:1.9em}" +
            // NOTICE: a labelled heading in the accent colour.
            ".notice{background:#fff;border-top:10px solid $accentClean;padding:28px 18px 18px;border-bottom:1px solid #e6e0d2}" +
            ".notice h1{font-size:2.1em;color:$accentClean;max-width:20em;margin:0 auto}.notice .tag{max-width:20em;margin:0 auto 6px;font-weight:700;letter-spacing:.12em;color:$accentClean;font-size:.8em}" +
            // PERSONAL: a round "me".
            ".me{text-align:center;padding:34px 18px 8px}.me h1{font-size:1.7em;color:$accentClean;margin-top:14px}" +
            ".round{width:120px;height:120px;border-radius:50%;object-fit:cover;border:4px solid $accentClean;display:block;margin:0 auto}" +
            ".round.empty{background:$accentClean;color:#fff;font-size:52px;font-weight:700;line-height:112px}" +
            ".personal main{text-align:center}" +
            // Products: readable and tappable.
            ".list{list-style:none;padding:0;margin:0 0 1em;background:#fff;border:1px solid #e6e0d2;border-radius:14px}" +
            ".list li{display:flex;justify-content:space-between;gap:12px;padding:12px 14px;border-bottom:1px solid #eee8db}" +
            ".list li:last-child{border:0}.list b{color:$accentClean;white-space:nowrap}" +
            ".list .thumb{width:64px;height:64px;border-radius:10px;object-fit:cover;flex:none}.list .it{flex:1}" +
            ".msg{background:#fff;border:1px solid #e6e0d2;border-radius:14px;padding:16px;margin:8px 0 0;text-align:left}" +
            ".msg h2{margin:0 0 10px;font-size:1.1em}.msg textarea{width:100%;font:inherit;padding:10px;border:1.5px solid #b9af9b;border-radius:10px;background:#fdfaf3}" +
            ".msg button{margin-top:10px;width:100%;min-height:48px;border:0;border-radius:12px;background:$accentClean;color:#fff;font:inherit;font-weight:700}" +
            // The ordering surface: large tap targets.
            ".qty{display:flex;align-items:center;gap:8px}" +
            ".qty button{width:40px;height:40px;border-radius:50%;border:1.5px solid $accentClean;background:#fff;color:$accentClean;font:inherit;font-weight:700}" +
            ".qty i{font-style:normal;min-width:1.5em;text-align:center;font-weight:700}" +
            ".cart{position:sticky;bottom:0;background:#fff;border:1px solid #e6e0d2;border-radius:14px;padding:14px;margin:8px 0}" +
            ".cart p{margin:0 0 8px}.cart button{width:100%;min-height:48px;border:0;border-radius:12px;background:$accentClean;color:#fff;font:inherit;font-weight:700}" +
            ".cart button:disabled{opacity:.45}" +
            ".pay{background:#fff4d6;border-radius:10px;padding:10px;margin-top:10px}.safe{color:#666;font-size:.85em;margin-top:10px}" +
            ".badges{display:flex;flex-wrap:wrap;gap:6px}.badges span{background:#ffe58a;color:#5c3b00;border-radius:999px;padding:4px 10px;font-size:.85em;font-weight:600}" +
            ".note{color:#2e7d46;font-size:.9em;margin:8px 0 0}footer{margin-top:2em;color:#666;font-size:.85em}"

        // Kotlin's toByteArray() encodes as UTF-8, which matches the page's meta charset.
        // linkedMapOf keeps index.html and style.css first.
        val out = linkedMapOf(
            "index.html" to ("text/html" to html.toByteArray()),
            "style.css" to ("text/css" to css.toByteArray()),
        )
        // "photo.jpg" is the src used by both photoTag and the PERSONAL avatar.
        if (photo != null) out["photo.jpg"] = "image/jpeg" to photo
        // The condition mirrors the one for itemsHtml, so an item{i}.jpg entry exists exactly
        // where a row refers to one.
        if (hustle && items != null) items.forEachIndexed { i, it ->
            if (it.photo != null) out["item$i.jpg"] = "image/jpeg" to it.photo
        }
        return out
    }

    /**
     * "&" is replaced first so the entities produced by the later replacements are not escaped
     * again: "<" becomes "&lt;", not "&amp;lt;". Single quotes are left as they are, and the
     * generated attributes all use double quotes.
     */
    fun esc(s: String) = s
        .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
}
