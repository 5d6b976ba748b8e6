/*
 * Sets up process-wide state at app start: it registers a custom font, may start Sentry crash
 * reporting, sets the React Native release level, then loads React Native and notifies Expo
 * lifecycle listeners. Sentry starts only when a non-empty DSN is read from a bundled asset. Its
 * options and a beforeSend hook strip user, request, context and source details from events. The
 * React host is built lazily from the autolinked package list. Configuration changes reach Expo
 * listeners after the platform handler runs.
 */
package ai.zalrinex.weaver

import android.app.Application
import android.content.res.Configuration
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.common.assets.ReactFontManager
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ExpoReactHostFactory
import io.sentry.react.RNSentrySDK
import org.json.JSONObject

class MainApplication : Application(), ReactApplication {

  /**
   * Built on first access, not at construction, from the application context and the packages
   * collected by PackageList.
   */
  override val reactHost: ReactHost by lazy {
    ExpoReactHostFactory.getDefaultReactHost(
      context = applicationContext,
      packageList = PackageList(this).packages,
    )
  }

  override fun onCreate() {
    super.onCreate()

    // Registers the font under the family name "WeaverJetBrainsMono", so styles can refer to it by
    // that name.
    ReactFontManager.getInstance().addCustomFont(this, "WeaverJetBrainsMono", R.font.xml_weaver_jet_brains_mono)
    // A missing asset, read error or malformed JSON gives an empty DSN, so Sentry stays off
    // instead of startup failing. optString also returns an empty string when "dsn" is absent.
    val sentryDsn = try {
      assets.open("sentry.options.json").bufferedReader().use { reader ->
        val config = JSONObject(reader.readText())
        config.optString("dsn").trim()
      }
    } catch (_: Throwable) {
      ""
    }

    if (sentryDsn.isNotEmpty()) {
      // Nearly every automatic collection feature is switched off here; the NDK integration is
      // left on.
      RNSentrySDK.init(this) { options ->
        options.isSendDefaultPii = false
        options.isSendClientReports = false
        options.maxBreadcrumbs = 0
        // A callback that returns null drops every breadcrumb, on top of the zero limit.
        options.setBeforeBreadcrumb { _, _ -> null }
        options.isEnableAutoSessionTracking = false
        options.isAttachStacktrace = false
        options.isAttachThreads = false
        // With no sample rate and no sampler, no performance transactions are sampled.
        options.setTracesSampleRate(null)
        options.setTracesSampler(null)
        options.isAnrEnabled = false
        options.isEnableNdkAppHangTracking = false
        @Suppress("DEPRECATION")
        options.isReportHistoricalAnrs = false
        options.isReportHistoricalTombstones = false
        options.isAttachAnrThreadDump = false
        options.isAttachRawTombstone = false
        options.enableAllAutoBreadcrumbs(false)
        options.isEnableActivityLifecycleBreadcrumbs = false
        options.isEnableAppLifecycleBreadcrumbs = false
        options.isEnableSystemEventBreadcrumbs = false
        options.isEnableSystemEventBreadcrumbsExtras = false
        options.isEnableAppComponentBreadcrumbs = false
        options.isEnableNetworkEventBreadcrumbs = false
        options.isEnableAutoActivityLifecycleTracing = false
        options.isEnableActivityLifecycleTracingAutoFinish = false
        options.isAttachScreenshot = false
        options.isAttachViewHierarchy = false
        options.isCollectAdditionalContext = false
        options.isCollectExternalStorageContext = false
        options.isEnableFramesTracking = false
        options.isEnableNdk = true
        options.isEnableScopeSync = false
        options.isEnableUserInteractionTracing = false
        options.isEnableUserInteractionBreadcrumbs = false
        options.isEnableScreenTracking = false
        options.isEnableScopePersistence = false
        options.isSendModules = false
        options.isEnableTimeToFullDisplayTracing = false
        options.isEnableStandaloneAppStartTracing = false
        @Suppress("DEPRECATION")
        options.isEnableAutoTraceIdGeneration = false
        options.setTracePropagationTargets(emptyList())
        @Suppress("DEPRECATION")
        options.setPropagateTraceparent(false)
        options.isEnableRootCheck = false
        options.logs.isEnabled = false
        // Runs on each event before it is sent. It clears top-level fields, replaces all tags with
        // one runtime tag, and scrubs exception and thread details. Function names, modules and
        // line numbers in frames are left as they are.
        options.setBeforeSend { event, _ ->
          event.user = null
          event.request = null
          event.breadcrumbs = emptyList()
          event.extras = null
          // Keys are copied into a list first, so removing entries does not change the map while
          // it is being iterated.
          for (context in event.contexts.entrySet().map { it.key }) {
            event.contexts.remove(context)
          }
          event.tags = mapOf("weaver.runtime" to "mobile-native")
          event.message = null
          @Suppress("DEPRECATION")
          event.throwable = null
          @Suppress("DEPRECATION")
          event.logger = null
          @Suppress("DEPRECATION")
          event.transaction = null
          event.fingerprints = null
          @Suppress("DEPRECATION")
          event.serverName = null
          event.setModules(null)
          event.unknown = null
          // Exceptions may be null. The type is kept, and the value becomes a fixed placeholder.
          event.exceptions?.forEach { exception ->
            @Suppress("DEPRECATION")
            exception.value = "[redacted]"
            exception.unknown = null
            exception.mechanism?.apply {
              description = null
              helpLink = null
              meta = null
              data = null
              unknown = null
            }
            exception.stacktrace?.frames?.forEach { frame ->
              @Suppress("DEPRECATION")
              frame.filename = null
              @Suppress("DEPRECATION")
              frame.absPath = null
              @Suppress("DEPRECATION")
              frame.contextLine = null
              @Suppress("DEPRECATION")
              frame.preContext = null
              @Suppress("DEPRECATION")
              frame.postContext = null
              @Suppress("DEPRECATION")
              frame.vars = null
              frame.rawFunction = null
              frame.unknown = null
            }
          }
          // Thread names, states and locks are removed, and frames get the same scrub as exception
          // frames.
          event.threads?.forEach { thread ->
            thread.name = null
            thread.state = null
            thread.heldLocks = null
            thread.unknown = null
            thread.stacktrace?.frames?.forEach { frame ->
              @Suppress("DEPRECATION")
              frame.filename = null
              @Suppress("DEPRECATION")
              frame.absPath = null
              @Suppress("DEPRECATION")
              frame.contextLine = null
              @Suppress("DEPRECATION")
              frame.preContext = null
              @Suppress("DEPRECATION")
              frame.postContext = null
              @Suppress("DEPRECATION")
              frame.vars = null
              frame.rawFunction = null
              frame.unknown = null
            }
          }
          // Returning the event rather than null means it is still sent, in its scrubbed form.
          event
        }
      }
    }

    // The name is uppercased and matched against the ReleaseLevel constants. An unknown name falls
    // back to STABLE, so "stable" ends as STABLE either way.
    val releaseLevelName = "stable"

    DefaultNewArchitectureEntryPoint.releaseLevel =
      try {
        ReleaseLevel.valueOf(releaseLevelName.uppercase())
      } catch (_: IllegalArgumentException) {
        ReleaseLevel.STABLE
      }

    // Runs after the release level is assigned; Expo lifecycle listeners are notified last.
    ReactNativeApplicationEntryPoint.loadReactNative(this)
    ApplicationLifecycleDispatcher.onApplicationCreate(this)
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    ApplicationLifecycleDispatcher.onConfigurationChanged(this, newConfig)
  }
}
