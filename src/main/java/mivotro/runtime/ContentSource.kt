package mivotro.runtime

import mivotro.core.id.PubKey

/** The runtime's content source: resolving, reading, messages and storage per site. */
interface ContentSource {
    /**
     * Returns null when no key is known for [host]. Callers need a key before they can read or
     * request content.
     */
    fun resolve(host: String): PubKey?
    /** Reads [path] from the content of [author]. */
    fun read(author: PubKey, path: String): Pair<String, ByteArray>?
    /** Sends [text] to the owner of [site]. */
    fun messageOwner(site: PubKey, text: String)
    /** Advice on an order; none (null) by default. */
    fun orderAdvice(site: PubKey, order: String): String? = null
    /** Requests content from [author]. */
    fun request(author: PubKey)
    /** Reads a value from the site's storage. */
    fun storageGet(site: PubKey, key: String): String?
    /** Writes a value to the site's storage. */
    fun storageSet(site: PubKey, key: String, value: String): Boolean
}
