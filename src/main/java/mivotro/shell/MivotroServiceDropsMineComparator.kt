/*
 * Puts DropView items with mine true before false by comparing b to a.
 */
package mivotro.shell

class MivotroServiceDropsMineComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues(
        (b as MivotroService.DropView).mine, (a as MivotroService.DropView).mine
    )
}
