/*
 * Robolectric tests of the first start and of emergency alerts. start builds an AppRun and adds it
 * to runs; tearDown stops every run still listed and leaves the SecondPhone if one was made. The
 * first test starts twice to check that identity and name survive a restart and that naming and
 * the permission request are not repeated. The alert tests store a name, start the app and drive
 * an AlertActivity built apart from it.
 */
package mivotro.shell

import android.Manifest
import android.app.AlertDialog
import android.widget.EditText
import mivotro.AppRun
import mivotro.SecondPhone
import mivotro.emergency.AlertActivity
import mivotro.eventually
import mivotro.texts
import mivotro.viewWithText
import mivotro.viewsOf
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val runs = ArrayList<AppRun>()
    private var phone: SecondPhone? = null

    @After fun tearDown() { runs.forEach { it.stop() }; phone?.leave() }

    private fun start() = AppRun().also { runs += it }

    @Test fun firstStartMakesAnIdentityAsksANameAndASecondStartKeepsBoth() {
        val first = start()
        assertTrue(texts(first.screen).contains(ctx.getString(R.string.onb_name_title)))
        viewsOf<EditText>(first.screen).single().setText("Ama")
        viewWithText(first.screen, ctx.getString(R.string.onb_go))!!.performClick()
        val tabs = listOf(R.string.tab_feed, R.string.tab_explore, R.string.tab_chats, R.string.tab_me).map(ctx::getString)
        assertTrue(texts(first.screen).containsAll(tabs))
        // After onboarding, a dialog explains the notification permission; its positive button
        // leads to the request for POST_NOTIFICATIONS.
        val ask = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(ctx.getString(R.string.onb_perm_notify_sub), shadowOf(ask).message)
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(first.activity.get()).lastRequestedPermission.requestedPermissions.toList())
        val me = first.svc.call { it.me }
        // The name reaches the profile only after a while, so this polls the service's profile for
        // its own key.
        eventually { first.svc.call { it.profile(it.me)?.displayName } == "Ama" }
        // runs is cleared so that tearDown does not stop the first run a second time.
        first.stop(); runs.clear()

        val second = start()
        // The second run must come up with the same key, go straight to the tabs and not ask for
        // the permission again.
        assertEquals(me, second.svc.call { it.me })
        assertTrue(texts(second.screen).containsAll(tabs))
        assertFalse(texts(second.screen).contains(ctx.getString(R.string.onb_name_title)))
        assertNull(shadowOf(second.activity.get()).lastRequestedPermission)
        assertEquals("Ama", second.svc.call { it.profile(it.me)?.displayName })
    }

    private fun alertScreen(): AlertActivity {
        ctx.getSharedPreferences("mivotro", 0).edit().putString("name", "Kofi").commit()
        start()
        return Robolectric.buildActivity(AlertActivity::class.java).setup().get()
    }

    @Test fun anAlertReachesASecondPhone() {
        val screen = alertScreen()
        val phone = SecondPhone("Esi").also { this.phone = it }
        phone.join(runs[0].svc)
        // The first two EditTexts on the screen are taken as the alert text and the area, in that
        // order.
        val (what, where) = viewsOf<EditText>(screen.window.decorView)
        what.setText("Flood on the main road"); where.setText("Madina")
        viewWithText(screen.window.decorView, ctx.getString(R.string.alert_send_now))!!.performClick()
        // Sending asks for confirmation; the positive button sends.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(texts(screen.window.decorView).contains(ctx.getString(R.string.alert_sent)))
        eventually { phone.on { it.alerts.views() }.isNotEmpty() }
        val alert = phone.on { it.alerts.views() }.single()
        assertEquals("Flood on the main road", alert.alert.text)
        assertEquals("Madina", alert.alert.area)
    }

    @Test fun anAlertWithNoTextAsksForTextAndSendsNothing() {
        val screen = alertScreen()
        viewWithText(screen.window.decorView, ctx.getString(R.string.alert_send_now))!!.performClick()
        // With empty text, the first field shows the need-text error, no confirmation dialog opens
        // and no alert is stored.
        assertEquals(ctx.getString(R.string.alert_need_text), viewsOf<EditText>(screen.window.decorView)[0].error)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        assertTrue(runs[0].svc.call { it.alerts.views() }.isEmpty())
    }
}
