// Stand-in for React Native's defaults: the new architecture's entry point and the default delegate.
package com.facebook.react.defaults

import android.app.Activity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.common.ReleaseLevel

object DefaultNewArchitectureEntryPoint {
  var releaseLevel = ReleaseLevel.STABLE
  var fabricEnabled = false
}

open class DefaultReactActivityDelegate(
    activity: Activity,
    mainComponentName: String,
    fabricEnabled: Boolean,
) : ReactActivityDelegate(activity, mainComponentName)
