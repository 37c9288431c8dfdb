/*
 * Callback interface a Node uses to report entries, bundles, messages, direct data, blobs and peer
 * up/down changes; every method has an empty default, so implementers override only what they
 * need.
 */
package mivotro.core.node

import java.io.IOException

import mivotro.core.bundle.Bundle
import mivotro.core.id.Hash
import mivotro.core.id.PubKey
import mivotro.core.log.Entry

interface NodeEvents {
    fun onEntry(node: Node, e: Entry) {}
    fun onBundle(node: Node, b: Bundle) {}
    fun onMessage(node: Node, from: PubKey, text: String) {}
    /**
     * Only onDirect declares IOException, so Java implementers may throw it.
     */
    @Throws(IOException::class)
    fun onDirect(node: Node, from: PubKey, channel: Int, data: ByteArray) {}
    fun onBlob(node: Node, h: Hash) {}
    fun onPeer(node: Node, peer: PubKey, up: Boolean) {}
}
