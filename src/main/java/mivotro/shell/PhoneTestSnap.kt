package mivotro.shell

import mivotro.core.id.PubKey

/**
 * friends holds strings only, while others keeps each PubKey with its string.
 */
class PhoneTestSnap(val sessions: Int, val friends: List<String>, val others: List<Pair<PubKey, String>>,
                    val inB: Long, val outB: Long, val framesIn: Long)
