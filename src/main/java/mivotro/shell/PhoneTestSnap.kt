/*
 * Read-only bundle of counts, names, keyed names, and byte and frame totals.
 */
package mivotro.shell

import mivotro.core.id.PubKey

class PhoneTestSnap(val sessions: Int, val friends: List<String>, val others: List<Pair<PubKey, String>>,
                    val bytesIn: Long, val bytesOut: Long, val framesIn: Long)
