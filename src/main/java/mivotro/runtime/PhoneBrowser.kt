package mivotro.runtime

import android.content.Context
import android.util.Base64
import android.webkit.JavascriptInterface
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import mivotro.core.id.PubKey
import java.io.ByteArrayInputStream

/**
 * The only browser MIVOTRO has. It is a WebView locked in a room with no doors:
 *
 *   • no network of any kind — shouldInterceptRequest answers every request
 *     from the local store, and refuses anything not in it
 *   • JavaScript allowed (apps need it) but nothing it can do leaves the phone
 *   • WebRTC — the classic way pages reach around a proxy — is removed outright
 *   • JS can read/write only its own site's storage, and only through a bridge
 *     that knows which site is asking
 *   • the bridge's "message the owner" function asks the user to confirm
 *     before anything is sent
 */
class PhoneBrowser(ctx: Context, private val source: ContentSource,
                   private val confirm: (String, () -> Unit) -> Unit) : WebView(ctx) {

    /**
     * Volatile because shouldInterceptRequest reads this on a WebView background thread while
     * open() writes it on the UI thread.
     */
    @Volatile var currentSite: PubKey? = null
        private set

    init {
        settings.apply {
            javaScriptEnabled = true                     // needed for apps; it has nowhere to go
            blockNetworkLoads = true                     // belt…
            blockNetworkImage = true
            allowFileAccess = false
            allowContentAccess = false
            domStorageEnabled = false                    // no web storage at all — the bridge's get/set is the only store, keyed to the running site
            databaseEnabled = false
            setGeolocationEnabled(false)
            mediaPlaybackRequiresUserGesture = true
            saveFormData = false
            javaScriptCanOpenWindowsAutomatically = false
            setSupportMultipleWindows(false)
            cacheMode = WebSettings.LOAD_NO_CACHE
            safeBrowsingEnabled = false
        }
        webViewClient = object : WebViewClient() {
            override fun shouldInterceptRequest(v: WebView, req: WebResourceRequest): WebResourceResponse? {
                val url = req.url.toString()
                // A null return hands data: and about:blank back to the WebView. Every other URL,
                // including malformed ones, gets a stored answer or a 404.
                if (url.startsWith("data:") || url == "about:blank") return null   // let data: and blank pages load
                return serve(url)                                                // suspenders: absolute navigations are answered from the store too
            }
            override fun onReceivedHttpError(v: WebView, req: WebResourceRequest, resp: WebResourceResponse) {
                if (req.isForMainFrame)
                    mainFrameFailed("HTTP ${resp.statusCode} ${resp.reasonPhrase}", req.url.toString())
            }
            override fun shouldOverrideUrlLoading(v: WebView, req: WebResourceRequest): Boolean {
                val u = req.url.toString()
                if (u.startsWith(SCHEME)) open(u, userInitiated = req.hasGesture())
                return true   // https:, mailto:, intent: — none of it leaves the phone
            }
            override fun onReceivedError(v: WebView, req: WebResourceRequest, err: WebResourceError) {
                if (req.isForMainFrame)
                    mainFrameFailed("${err.description} (code ${err.errorCode})", req.url.toString())
            }
        }
    }

    // The page never silently blank-screens. If the live view fails, MIVOTRO
    // reopens the page once in a safe view: a stricter CSP, no bridge, and
    // a visible reason. If that fails too, only the reason is shown as text.
    private fun mainFrameFailed(reason: String, url: String) {
        val key = lastKey
        // The safe view is tried once per open(). safeView sets inSafeView first, so a failure
        // inside it falls through to plain text, and open() clears the flag again.
        if (key != null && !inSafeView) { safeView(key, lastPath, reason); return }
        showText("MIVOTRO could not show this page.\n\nReason: $reason\nAddress: ${url.take(60)}")
    }

    /** Address of what we're on, for the URL bar. */
    var onAddressChanged: (String) -> Unit = {}

    fun open(address: String, userInitiated: Boolean = true) {
        val addr = if (address.startsWith(SCHEME)) address else SCHEME + address.trim().trimEnd('/') + "/"
        val (name, rawPath) = split(addr) ?: return showText("Not a phone:// address")
        val site = source.resolve(name)
            ?: return showText("No phone called \"$name\" is known yet. Names resolve from phones you have met.")
        val path = rawPath.ifEmpty { "index.html" }
        val found = source.read(site, path)

        // The old bridge is removed before anything else loads, and currentSite is set before the
        // page loads, so serve() accepts requests only for the site now being opened.
        lastKey = site; lastPath = path; inSafeView = false
        removeJavascriptInterface("mivotro")
        currentSite = site
        onAddressChanged(addr)

        if (found == null) {
            // Script-driven navigations arrive with userInitiated false, so they show the waiting
            // text without asking nearby phones.
            if (userInitiated) source.request(site)   // only a user-initiated open asks nearby phones for content
            showText("Looking for $name nearby… The page appears when a phone that has it comes into range.")
            return
        }
        // The interface is added before loadDataWithBaseURL because an added interface only
        // becomes visible to the next page load.
        addJavascriptInterface(Bridge(site), "mivotro")   // JS may persist; only through get/set below
        // page arrives with an enforced CSP and its subresources inlined (data: URIs)
        loadDataWithBaseURL("$SCHEME$name/", CSP_META + NO_RTC + inlineAssets(site, path, String(found.second)), "text/html", "utf-8", null)
    }

    private fun serve(url: String): WebResourceResponse? {
        val (name, rawPath) = split(url) ?: return notFound()
        val site = source.resolve(name) ?: return notFound()
        // Only the currently-open site may be served — a page cannot pull content
        // for a site it wasn't asked for.
        if (site != currentSite) return notFound()
        val found = source.read(site, rawPath.ifEmpty { "index.html" }) ?: return notFound()
        return WebResourceResponse(found.first, "utf-8", 200, "OK", HEADERS, ByteArrayInputStream(found.second))
    }

    // ── live view failed: reopen the current page in fallback mode ────────────
    private var lastKey: PubKey? = null
    private var lastPath = "index.html"
    private var inSafeView = false

    private fun safeView(site: PubKey, path: String, reason: String) {
        inSafeView = true
        val found = source.read(site, path)
            ?: return showText("MIVOTRO could not show this page.\n\nReason: $reason")
        val html = inlineAssets(site, path, String(found.second))
        // Stricter CSP and no bridge: only inline content and data: assets,
        // with no base address, so links between pages do not work.
        val note = "<div style='font:13px sans-serif;background:#fff3cd;color:#5c4400;padding:8px;border-bottom:1px solid #e0c060'>"+
                   "Safe view: links between pages are off. Reason: ${reason.replace("&","&amp;").replace("<","&lt;")}</div>"
        // A null base address means relative links have nothing to resolve against.
        loadDataWithBaseURL(null, SAFE_CSP_META + NO_RTC + note + html, "text/html", "utf-8", null)
    }

    // Pull same-directory assets into the page as data: URIs. The WebView
    // may never reach for anything over a network, so a site with a local logo
    // would otherwise show a broken-image box. Only inlines things that exist
    // locally, that aren't HTML, and under a total size ceiling.
    private fun inlineAssets(site: PubKey, path: String, html: String): String {
        val dir = path.substringBeforeLast('/', "")
        // Example: with 2_097_152 bytes, a 1.5 MiB image is inlined, leaving 0.5 MiB. A later 1
        // MiB image then keeps its original reference.
        var budget = MAX_INLINE_BYTES                // total inline budget per page
        return ATTR.replace(html) { m ->
            val ref = m.groupValues[3]
            // A ':' covers every scheme, including data: already inlined. A leading '/' or any
            // ".." could leave the page's directory.
            if (ref.isEmpty() || ref.contains(':') || ref.startsWith("#") || ref.startsWith("/") || ref.contains(".."))
                return@replace m.value               // external / anchor / escape → leave (stays dark by CSP)
            // Example: in page "blog/post.html", "img/a.png?v=2" reads "blog/img/a.png".
            val p = if (dir.isEmpty()) ref.substringBefore('?') else "$dir/${ref.substringBefore('?')}"
            val got = source.read(site, p) ?: return@replace m.value
            if (got.first == "text/html" || got.second.size > budget) return@replace m.value
            budget -= got.second.size
            // Reuses the matched quote character so the rewritten attribute closes with the same
            // quote it opened with.
            val q = m.groupValues[2]
            "${m.groupValues[1]}=$q" + "data:${got.first};base64," +
                Base64.encodeToString(got.second, Base64.NO_WRAP) + q
        }
    }

    /**
     * '&' is escaped before '<', otherwise "&lt;" would become "&amp;lt;". Newlines become <br>.
     */
    private fun showText(t: String) =
        loadDataWithBaseURL(null, "<html><body style='font-family:sans-serif;padding:16px;color:#1b1b1b;background:#fdfaf3'><p>${t.replace("&", "&amp;").replace("<", "&lt;").replace("\n", "<br>")}</p></body></html>", "text/html", "utf-8", null)

    private fun notFound() = WebResourceResponse("text/plain", "utf-8", 404, "Not Found", HEADERS, ByteArrayInputStream(ByteArray(0)))

    /** phone://<name>/<path> → (name, path); query and fragment are dropped */
    private fun split(url: String): Pair<String, String>? {
        if (!url.startsWith(SCHEME)) return null
        val rest = url.removePrefix(SCHEME).substringBefore('?').substringBefore('#')
        // The name is lowercased so lookups ignore case. The path keeps its case.
        val name = rest.substringBefore('/').lowercase()
        val path = rest.substringAfter('/', "")
        return if (name.isEmpty() || path.contains("..")) null else name to path
    }

    /** What a page may do besides render: read and write its own corner, and ask to message its owner. */
    inner class Bridge(private val site: PubKey) {
        /**
         * Keys are cut to 64 characters, so two keys sharing their first 64 characters address the
         * same entry.
         */
        @JavascriptInterface fun get(key: String): String? = source.storageGet(site, key.take(64))
        /**
         * Values longer than 4096 characters are silently truncated.
         */
        @JavascriptInterface fun set(key: String, value: String): Boolean = source.storageSet(site, key.take(64), value.take(4096))
        @JavascriptInterface fun site(): String = site.encode()
        /** Message to the site owner. Never auto-sends; user confirms. ORDER messages come with advice from the source. */
        @JavascriptInterface fun message(text: String) {
            // Bridge methods run on a WebView background thread. post() moves the confirmation
            // onto the UI thread.
            val clean = text.take(MAX_MESSAGE)
            val advice = if (clean.startsWith("ORDER ")) source.orderAdvice(site, clean) else null
            // messageOwner runs only if confirm invokes the callback. The advice is computed
            // before the user sees the prompt.
            post { confirm((advice?.let { "$it\n\n" } ?: "") + "Send this message to the site owner?\n\n$clean") { source.messageOwner(site, clean) } }
        }
    }

    companion object {
        const val SCHEME = "phone://"
        const val MAX_MESSAGE = 1000
        /**
         * Attaches the live-view CSP to every response served from the store, not only to the main
         * page.
         */
        private val HEADERS = mapOf("Content-Security-Policy" to CSP, "Cache-Control" to "no-store", "X-Content-Type-Options" to "nosniff")
        // Removes the WebRTC and media-device APIs from the page before any of its own scripts run.
        const val NO_RTC = """<script>(function(){['RTCPeerConnection','webkitRTCPeerConnection','RTCDataChannel','RTCSessionDescription','RTCIceCandidate','RTCRtpSender','RTCRtpReceiver'].forEach(function(k){try{Object.defineProperty(window,k,{value:undefined,writable:false,configurable:false})}catch(e){}});try{if(navigator.mediaDevices){Object.defineProperty(navigator,'mediaDevices',{value:undefined,configurable:false})}}catch(e){}})();</script>"""
        // Live view: local content, inline scripts and styles, and data: assets; no connections anywhere.
        private const val CSP = "default-src 'self' 'unsafe-inline' data:; connect-src 'none'; frame-src 'none'; object-src 'none'; form-action 'none'; base-uri 'self'; webrtc 'block'"
        /**
         * This meta tag and NO_RTC are prepended so they take effect before any of the page's own
         * markup or scripts.
         */
        private const val CSP_META = "<meta http-equiv=\"Content-Security-Policy\" content=\"$CSP\">"
        // Stricter fallback: inline content and data: assets only. This is what
        // a page gets in the safe view after the live view failed.
        private const val SAFE_CSP = "default-src 'none'; img-src data:; style-src 'unsafe-inline' data:; script-src 'unsafe-inline' data:; font-src data:; media-src data:; webrtc 'block'"
        private const val SAFE_CSP_META = "<meta http-equiv=\"Content-Security-Policy\" content=\"$SAFE_CSP\">"
        private const val MAX_INLINE_BYTES = 2_097_152
        /**
         * Groups are 1 attribute name, 2 quote, 3 value. The \2 back-reference requires a matching
         * closing quote, so unquoted attributes are never rewritten.
         */
        private val ATTR = Regex("""(src|href)\s*=\s*(["'])([^"']*)\2""", RegexOption.IGNORE_CASE)
    }
}
