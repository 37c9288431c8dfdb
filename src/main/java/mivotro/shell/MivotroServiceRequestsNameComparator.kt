/*
 * Orders TicketRequest items by name ascending, ignoring case by lowercasing both names before
 * comparing.
 */
package mivotro.shell

class MivotroServiceRequestsNameComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues(
        (a as MivotroService.TicketRequest).name.lowercase(),
        (b as MivotroService.TicketRequest).name.lowercase()
    )
}
