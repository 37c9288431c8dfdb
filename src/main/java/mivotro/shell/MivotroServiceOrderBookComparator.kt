/*
 * Orders PassScreens.OrderRow items by at descending by comparing b to a.
 */
package mivotro.shell

class MivotroServiceOrderBookComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues(
        (b as PassScreens.OrderRow).at, (a as PassScreens.OrderRow).at
    )
}
