/*
 * When prev returns nonzero its result is returned unchanged; only ties fall through to ordering
 * DropView items by drop.created, largest first.
 */
package mivotro.shell

class MivotroServiceDropsCreatedThenComparator<T>(
    private val prev: Comparator<T>
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val p = prev.compare(a, b)
        if (p != 0) return p
        return compareValues(
            (b as MivotroService.DropView).drop.created,
            (a as MivotroService.DropView).drop.created
        )
    }
}
