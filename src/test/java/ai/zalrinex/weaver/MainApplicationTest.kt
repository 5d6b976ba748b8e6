/*
 * Tests application startup under Robolectric with lazy application loading. Each test can
 * therefore set sentry.options.json through ShadowAssets, or register Expo lifecycle listeners,
 * before start() first fetches the application and so runs its onCreate. The checks cover font
 * registration, the new architecture load and release level, forwarding of lifecycle calls to
 * Expo's dispatcher, Sentry starting only with a usable dsn, and the scrubbing beforeSend applies
 * to events. Sentry is closed after every test because its state is global.
 */
package ai.zalrinex.weaver

import android.app.Application
import android.content.res.AssetManager
import android.content.res.Configuration
import android.graphics.Typeface
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.common.assets.ReactFontManager
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ApplicationLifecycleListener
import io.sentry.*
import io.sentry.android.core.SentryAndroidOptions
import io.sentry.protocol.*
import java.io.FileNotFoundException
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.*
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import org.robolectric.shadows.ShadowArscAssetManager14

/** Serves sentry.options.json from [options], so that a test sets it before the app starts. */
@Implements(AssetManager::class)
class ShadowAssets : ShadowArscAssetManager14() {
  /**
   * Returns the JSON as a stream only for that exact name while options is non-null. Any other
   * name, or null options, throws FileNotFoundException, as a missing asset would.
   */
  @Implementation
  fun open(fileName: String) = options?.takeIf { fileName == "sentry.options.json" }?.byteInputStream()
      ?: throw FileNotFoundException(fileName)

  companion object {
    // Static and shared by every test. start overwrites it each time, so a value from one test
    // does not carry into the next.
    var options: String? = null
  }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowAssets::class])
@LazyApplication(LazyLoad.ON)
class MainApplicationTest {
  /**
   * A minimal options file whose dsn has the key, host and project parts Sentry needs in order to
   * parse it.
   */
  private val dsn = """{"dsn": "http://key@127.0.0.1:9/1"}"""

  /**
   * With LazyApplication on, the first getApplication call creates the app and runs onCreate.
   * options must therefore be set before this call, and later calls in the same test return the
   * same instance.
   */
  private fun start(options: String? = null): Application {
    ShadowAssets.options = options
    return RuntimeEnvironment.getApplication()
  }

  /**
   * Closing Sentry after each test keeps one test's init from leaving Sentry.isEnabled true in the
   * next.
   */
  @After
  fun closeSentry() = Sentry.close()

  @Test
  fun registersTheCustomFont() {
    val typeface = ReactFontManager.getInstance().getTypeface("WeaverJetBrainsMono", Typeface.NORMAL, start().assets)
    // The shadow records where the typeface was loaded from. A family name ending in the xml font
    // resource shows it came from addCustomFont with that resource.
    assertTrue(shadowOf(typeface).fontDescription.familyName.endsWith("/xml_weaver_jet_brains_mono.xml"))
  }

  @Test
  fun setsTheReleaseLevelLoadsReactNativeAndTellsExpo() {
    // Cleared first, so the later assertTrue proves that startup set the flag rather than an
    // earlier test.
    DefaultNewArchitectureEntryPoint.fabricEnabled = false
    val created = mutableListOf<Application>()
    ApplicationLifecycleDispatcher.listeners += object : ApplicationLifecycleListener {
      override fun onCreate(application: Application) { created += application }
    }
    // Exactly one onCreate call, carrying this application.
    assertEquals(listOf(start()), created)
    assertEquals(ReleaseLevel.STABLE, DefaultNewArchitectureEntryPoint.releaseLevel)
    assertTrue(DefaultNewArchitectureEntryPoint.fabricEnabled)
  }

  @Test
  fun forwardsConfigurationChangesToExpo() {
    val received = mutableListOf<Configuration>()
    ApplicationLifecycleDispatcher.listeners += object : ApplicationLifecycleListener {
      override fun onConfigurationChanged(newConfig: Configuration) { received += newConfig }
    }
    val newConfig = Configuration()
    start().onConfigurationChanged(newConfig)
    assertEquals(listOf(newConfig), received)
  }

  @Test
  fun startsSentryOnlyWithADsn() {
    val app = start(dsn)
    val options = Sentry.getCurrentScopes().options as SentryAndroidOptions
    assertTrue(Sentry.isEnabled() && options.isEnableUncaughtExceptionHandler)
    // Breadcrumbs, automatic session tracking and screenshot attachment must all be off.
    assertFalse(options.maxBreadcrumbs > 0 || options.isEnableAutoSessionTracking || options.isAttachScreenshot)
    // A null options file makes ShadowAssets throw FileNotFoundException, and a blank dsn is the
    // second case. Sentry is closed before each rerun of onCreate so the earlier init cannot make
    // isEnabled true.
    for (skipped in listOf(null, """{"dsn": " "}""")) {
      Sentry.close()
      ShadowAssets.options = skipped
      app.onCreate()
      assertFalse(Sentry.isEnabled())
    }
  }

  @Test
  fun scrubsEveryOutgoingEvent() {
    start(dsn)
    // A local function gives the exception and the thread separate frame objects. If they shared
    // one, scrubbing the first would hide a missed scrub of the second.
    fun frames() = SentryStackTrace(listOf(SentryStackFrame().apply {
      function = "load"; lineno = 7; filename = "A.kt"; absPath = "/A.kt"; contextLine = "x"; vars = mapOf("k" to 1)
    }))
    val event = SentryEvent(RuntimeException("secret")).apply {
      user = User()
      request = Request()
      breadcrumbs = listOf(Breadcrumb("crumb"))
      setExtra("extra", 1)
      contexts.setDevice(Device())
      setTag("user", "secret")
      message = Message()
      exceptions = listOf(SentryException().apply {
        value = "secret"; mechanism = Mechanism().apply { description = "secret" }; stacktrace = frames()
      })
      threads = listOf(SentryThread().apply { name = "main"; state = "RUNNABLE"; stacktrace = frames() })
    }
    // Calls beforeSend directly instead of sending. It must return the same event, not null, which
    // would drop it, and not a copy.
    assertSame(event, Sentry.getCurrentScopes().options.beforeSend!!.execute(event, Hint()))
    // The elvis chain yields null only if all five fields are null.
    assertNull(event.user ?: event.request ?: event.extras ?: event.message ?: event.throwable)
    assertTrue(event.breadcrumbs!!.isEmpty() && event.contexts.isEmpty)
    // The user tag is gone and only the runtime tag remains.
    assertEquals(mapOf("weaver.runtime" to "mobile-native"), event.tags)
    val exception = event.exceptions!![0]
    val thread = event.threads!![0]
    assertEquals("[redacted]", exception.value)
    assertNull(exception.mechanism!!.description ?: thread.name ?: thread.state)
    for (frame in listOf(exception.stacktrace, thread.stacktrace).map { it!!.frames!![0] }) {
      assertNull(frame.filename ?: frame.absPath ?: frame.contextLine ?: frame.vars)
      // The function name and line number survive, so traces stay usable after scrubbing.
      assertEquals("load" to 7, frame.function to frame.lineno)
    }
  }
}
