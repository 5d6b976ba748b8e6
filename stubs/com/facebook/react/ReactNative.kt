// Stand-in for React Native's runtime: the application's host, the packages it is built with, the
// activity delegate that shows the host's surface, and the load that turns the new architecture on.
package com.facebook.react

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint

interface ReactPackage

interface ReactApplication {
  val reactHost: ReactHost
}

class ReactHost(val packages: List<ReactPackage>) {
  fun createSurface(context: Context, moduleName: String): View =
      TextView(context).apply {
        text = moduleName
        tag = this@ReactHost
      }
}

open class ReactActivityDelegate(private val activity: Activity, private val mainComponentName: String?) {
  open fun onCreate(savedInstanceState: Bundle?) {
    val host = (activity.application as ReactApplication).reactHost
    activity.setContentView(host.createSurface(activity, mainComponentName!!))
  }
}

/** Stand-in for what autolinking generates: the JavaScript side's native packages, none here. */
class PackageList(application: Application) {
  val packages: List<ReactPackage> = emptyList()
}

object ReactNativeApplicationEntryPoint {
  fun loadReactNative(context: Context) {
    DefaultNewArchitectureEntryPoint.fabricEnabled = true
  }
}
