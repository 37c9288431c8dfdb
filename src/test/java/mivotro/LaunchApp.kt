/*
 * Drives the app as the launcher would: it resolves the launcher activity and builds it, then
 * builds the service from the intent that activity started. After the main looper runs, the
 * screen's texts are printed through texts() and the same view is drawn into a fixed-size bitmap.
 */
package mivotro

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

/**
 * The start: launches the launcher activity under Robolectric, creates the service from the
 * intent it started the way Android would, prints the texts on screen and writes a screenshot to
 * target/screen.png. Run with `mvn -B test -Dtest=LaunchApp`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchApp {
    @Test fun launch() {
        val app = RuntimeEnvironment.getApplication()
        val main = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // single() throws unless exactly one activity answers the launcher intent.
        val info = app.packageManager.queryIntentActivities(main, 0).single().activityInfo
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(info.name) as Class<android.app.Activity>
        val activity = Robolectric.buildActivity(cls, main.setClassName(app, info.name)).setup().get()
        // The intent the activity's setup passed to startService; if none was started, the next
        // line throws.
        val started = shadowOf(app).nextStartedService
        val service = Robolectric.buildService(Class.forName(started.component!!.className) as Class<android.app.Service>, started).create().startCommand(0, 1)
        // Runs work the service and activity posted to the main thread, so the screen shows its
        // result.
        ShadowLooper.idleMainLooper()
        val screen = activity.window.decorView
        println("Screen of ${info.name}:")
        texts(screen).filter { it.isNotBlank() }.forEach { println("  $it") }
        val shot = Bitmap.createBitmap(1080, 2160, Bitmap.Config.ARGB_8888)
        // Exact specs force the view to the bitmap's 1080 by 2160 size before draw.
        screen.measure(android.view.View.MeasureSpec.makeMeasureSpec(1080, android.view.View.MeasureSpec.EXACTLY),
            android.view.View.MeasureSpec.makeMeasureSpec(2160, android.view.View.MeasureSpec.EXACTLY))
        screen.layout(0, 0, 1080, 2160)
        screen.draw(Canvas(shot))
        File("target/screen.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/screen.png")
        service.destroy()
    }
}
