/*
 * Checks under Robolectric how the launcher activity starts and how it handles back. The first
 * test confirms that the application's host stays unbuilt until the activity is created, and that
 * the content view is then the host's surface for the "main" component. The second test pins
 * SDK_INT to each case in turn and puts it back afterwards, because the field is static and later
 * tests read it too.
 */
package ai.zalrinex.weaver

import android.os.Build
import android.widget.TextView
import com.facebook.react.PackageList
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  @Test
  fun showsTheMainComponentFromTheApplicationsHost() {
    val app = RuntimeEnvironment.getApplication() as MainApplication
    // Kotlin keeps a by-lazy property in a hidden field named "reactHost$delegate". Reading that
    // field by reflection lets the test check initialization without calling reactHost, which
    // would build the host.
    val host = MainApplication::class.java.getDeclaredField("reactHost\$delegate").apply { isAccessible = true }
    assertFalse((host.get(app) as Lazy<*>).isInitialized())
    val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    assertEquals(MainActivity::class.java.name, launch.component!!.className)
    val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
    assertEquals(R.style.AppTheme, activity.themeResId)
    val surface = shadowOf(activity).contentView as TextView
    assertEquals("main", surface.text)
    // createSurface stores its host in the view's tag, so this proves the surface came from the
    // application's own host.
    assertSame(app.reactHost, surface.tag)
    assertEquals(PackageList(app).packages, app.reactHost.packages)
  }

  @Test
  fun backAtTheRootMovesTheTaskBackUpToApi30() {
    val sdk = Build.VERSION.SDK_INT
    try {
      // Each triple is the API level, whether the activity is task root, and whether back should
      // finish it. On R at the root, the task moves back instead of finishing. Off the root, or on
      // a later level, back finishes.
      for ((level, isTaskRoot, finishes) in listOf(Triple(Build.VERSION_CODES.R, true, false), Triple(Build.VERSION_CODES.R, false, true), Triple(Build.VERSION_CODES.VANILLA_ICE_CREAM, true, true))) {
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", level)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(activity).setIsTaskRoot(isTaskRoot)
        activity.onBackPressed()
        assertEquals(finishes, activity.isFinishing)
        assertEquals(!finishes, shadowOf(activity).isTaskMovedToBack)
      }
    } finally {
      // Puts back the runner's real level so later tests do not see the last pinned value.
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
    }
  }
}
