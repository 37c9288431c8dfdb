package mivotro.runtime

import mivotro.core.id.PubKey

/** Content-Quelle der Laufzeit: Aufloesung, Lesen, Nachrichten und Speicher je Seite. */
interface ContentSource {
    /**
     * Returns null when no key is known for [host]. Callers need a key before they can read or
     * request content.
     */
    fun resolve(host: String): PubKey?
    /** Liest [path] aus dem Inhalt von [author]. */
    fun read(author: PubKey, path: String): Pair<String, ByteArray>?
    /** Sendet [text] an den Besitzer von [site]. */
    fun messageOwner(site: PubKey, text: String)
    /** Hinweis zu einer Bestellung; standardmaessig keiner (null). */
    fun orderAdvice(site: PubKey, order: String): String? = null
    /** Fordert Inhalt von [author] an. */
    fun request(author: PubKey)
    /** Liest einen Wert aus dem Speicher der Seite. */
    fun storageGet(site: PubKey, key: String): String?
    /** Schreibt einen Wert in den Speicher der Seite. */
    fun storageSet(site: PubKey, key: String, value: String): Boolean
}
