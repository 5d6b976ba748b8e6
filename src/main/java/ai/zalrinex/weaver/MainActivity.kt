/*
 * Hosts the React Native root component in an Android activity, wrapping the default delegate for
 * Expo and changing back handling on older Android.
 */
package ai.zalrinex.weaver

import android.os.Build
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ReactActivityDelegateWrapper

class MainActivity : ReactActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    setTheme(R.style.AppTheme)
    // Null is passed instead of savedInstanceState, so the superclass never restores saved state.
    super.onCreate(null)
  }

  override fun getMainComponentName(): String = "main"

  override fun createReactActivityDelegate(): ReactActivityDelegate =
      ReactActivityDelegateWrapper(
          this,
          true,
          object : DefaultReactActivityDelegate(
              this,
              mainComponentName,
              DefaultNewArchitectureEntryPoint.fabricEnabled
          ){})

  override fun invokeDefaultOnBackPressed() {
      // On API 30 and below the task is sent to the background instead of finishing; default
      // handling runs only if that move fails.
      if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
          if (!moveTaskToBack(false)) {
              super.invokeDefaultOnBackPressed()
          }
          return
      }
      super.invokeDefaultOnBackPressed()
  }
}
