/*
 * Chains a primary card order with a case-insensitive petname comparison for cards that the
 * primary order ranks equal.
 */
package mivotro.shell

import java.util.Comparator

import mivotro.core.discovery.ContactCard

import kotlin.comparisons.compareValues

// Falls back to the lower-cased petname when [first] ties.
class MainActivityFriendsScreenPetnameTieBreak(private val first: Comparator<ContactCard>) : Comparator<ContactCard> {
    override fun compare(a: ContactCard, b: ContactCard): Int {
        val byFirst = first.compare(a, b)
        if (byFirst != 0) return byFirst
        // Lower-casing makes names that differ only in case compare as 0.
        return compareValues(a.petname.lowercase(), b.petname.lowercase())
    }
}
