// Stand-in for Expo's module runtime: the host factory, the delegate wrapper and the dispatcher
// that hands the application's lifecycle on to the listeners that Expo modules register.
package expo.modules

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage

object ExpoReactHostFactory {
  fun getDefaultReactHost(context: Context, packageList: List<ReactPackage>) = ReactHost(packageList)
}

class ReactActivityDelegateWrapper(
    activity: Activity,
    isNewArchitectureEnabled: Boolean,
    private val delegate: ReactActivityDelegate,
) : ReactActivityDelegate(activity, null) {
  override fun onCreate(savedInstanceState: Bundle?) = delegate.onCreate(savedInstanceState)
}

interface ApplicationLifecycleListener {
  fun onCreate(application: Application) {}

  fun onConfigurationChanged(newConfig: Configuration) {}
}

object ApplicationLifecycleDispatcher {
  val listeners = mutableListOf<ApplicationLifecycleListener>()

  fun onApplicationCreate(application: Application) = listeners.forEach { it.onCreate(application) }

  fun onConfigurationChanged(application: Application, newConfig: Configuration) =
      listeners.forEach { it.onConfigurationChanged(newConfig) }
}
