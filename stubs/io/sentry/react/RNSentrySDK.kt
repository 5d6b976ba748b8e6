// Stand-in for Sentry's React Native SDK: it reads the dsn from assets/sentry.options.json and
// hands on to the real SentryAndroid with the app's configuration.
package io.sentry.react

import android.content.Context
import io.sentry.Sentry
import io.sentry.android.core.SentryAndroid
import io.sentry.android.core.SentryAndroidOptions
import org.json.JSONObject

object RNSentrySDK {
  fun init(context: Context, configuration: Sentry.OptionsConfiguration<SentryAndroidOptions>) {
    val json = context.assets.open("sentry.options.json").bufferedReader().use { it.readText() }
    SentryAndroid.init(context) { options ->
      options.dsn = JSONObject(json).getString("dsn")
      configuration.configure(options)
    }
  }
}
