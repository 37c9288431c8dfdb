/*
 * Publishes sites built by Website.render and SiteTemplate.render on one node, fetches them from a
 * second node over a linked Pump, and checks every file arrives byte for byte. It also tests that
 * publishing refuses a disallowed file type, and that order text parses back only when its total
 * adds up.
 */
package mivotro.core.site

import mivotro.Pump
import mivotro.builder.SiteTemplate
import mivotro.builder.Website
import mivotro.link
import mivotro.node
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class SiteTest {
    /** Publishes [files] on one phone; a second phone fetches them over a SIM link and returns index.html. */
    private fun servedIndex(files: Map<String, Pair<String, ByteArray>>): String {
        val owner = node(); val visitor = node(); val pump = Pump()
        owner.publishSite("Ama", files)
        link(owner, visitor, pump)
        // fetchSite must return true before the ticks; the three rounds of tick and drain carry
        // the files, and siteComplete checks that all of them arrived.
        assertTrue(visitor.fetchSite(owner.me))
        repeat(3) { owner.tick(); visitor.tick(); pump.drain() }
        assertTrue(visitor.siteComplete(owner.me))
        // The path is the assertion message, so a mismatch names the file.
        for ((path, f) in files) assertArrayEquals(path, f.second, visitor.readFile(owner.me, path))
        return String(visitor.readFile(owner.me, "index.html")!!)
    }

    @Test fun websiteIsReadByASecondPhone() {
        val site = Website.Site(
            "Ama's Kitchen", "Fresh every day", "Home cooking in Osu.", byteArrayOf(1, 2, 3), null,
            listOf(byteArrayOf(4, 5)), listOf(Website.Post("We open", "From seven.", null)),
            "024 123 4567", "Osu, Accra", "7-19", Website.Layout.SPOTLIGHT, 1, Website.Font.MODERN,
            messageBox = true, badges = emptyList(), shop = null,
        )
        val files = Website.render(site)
        // One gallery entry and one post in the site give g0.jpg and post0.html alongside the
        // page, stylesheet and cover.
        assertEquals(setOf("index.html", "style.css", "cover.jpg", "g0.jpg", "post0.html"), files.keys)
        val index = servedIndex(files)
        assertTrue(index.contains("<h1>Ama's Kitchen</h1>"))
        // The message box talks to the bridge the browser installs as window.mivotro.
        assertTrue(index.contains("mivotro.message(t)"))
    }

    @Test fun shopPageIsReadByASecondPhone() {
        val files = SiteTemplate.render(
            "Ama", "Ama's Kitchen", "Jollof - 45\nWaakye - 20.50", byteArrayOf(7),
            style = SiteTemplate.Style.HUSTLE, shop = SiteTemplate.Shop("024 123 4567", "Ama Mensah", "GHS"),
        )
        val index = servedIndex(files)
        // Menu prices become data-p values in hundredths: 45 becomes 4500 and 20.50 becomes 2050.
        assertTrue(index.contains("data-p=\"4500\"") && index.contains("data-p=\"2050\""))
        assertTrue(index.contains("mivotro.message(t)"))
    }

    @Test fun publishRefusesAFileItMayNotServe() {
        assertThrows(IllegalArgumentException::class.java) {
            // A .exe file with a download type makes publishSite throw IllegalArgumentException.
            node().publishSite("Ama", mapOf("run.exe" to ("application/x-msdownload" to byteArrayOf(1))))
        }
    }

    private val items = listOf(Hustle.Item("Jollof", 1, 4500), Hustle.Item("Waakye", 2, 4100))
    /**
     * The item amounts 4,500 and 4,100 sum to 8,600, which the order text shows as 86.00.
     */
    private fun order() = Hustle.orderText("KIL-0A1B2C", "GHS", items, "024 123 4567", "Ama Mensah")

    @Test fun orderIsReadBack() {
        val o = Hustle.parseOrder(order())!!
        assertEquals(8600L, o.total)
        assertEquals(listOf("Jollof", "Waakye"), o.items.map { it.name })
        assertEquals("024 123 4567", o.momo)
    }

    @Test fun orderWhoseTotalDoesNotAddUpIsRefused() {
        // Only the stated total is changed, to 68.00, and parseOrder returns null, so the total is
        // checked against the items.
        assertNull(Hustle.parseOrder(order().replace("Total: GHS 86.00", "Total: GHS 68.00")))
    }
}
