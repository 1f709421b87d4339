package io.briravel.app

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.test.core.app.ApplicationProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app as its host does: the launcher activity that the manifest names, with the start URL
 * pointing at this machine (-Dbriravel.startUrl). Prints what the screen shows. Run with
 * `mvn -B test -Dtest=AppLauncher`.
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    @Test
    fun start() {
        System.setProperty("briravel.startUrl", System.getProperty("briravel.startUrl", "http://127.0.0.1:8080/"))
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        val activity = Robolectric.buildActivity(Class.forName(launch.component!!.className).asSubclass(android.app.Activity::class.java), launch).setup().get()
        // The window manager's part: the app's window is shown; its tasks run until the splash animates.
        (activity.window.decorView.parent as android.view.ViewRootImpl).dispatchAppVisibility(true)
        val animation = activity.findViewById<com.airbnb.lottie.LottieAnimationView>(R.id.splash_animation)
        val looper = shadowOf(android.os.Looper.getMainLooper())
        while (!animation.isAnimating && !looper.isIdle) looper.runOneTask()
        println("Started ${launch.component!!.className}")
        show(activity.window.decorView.findViewById(android.R.id.content), "  ")
    }

    private fun show(view: View, indent: String) {
        if (view.visibility != View.VISIBLE) return
        val name = if (view.id > 0) view.resources.getResourceEntryName(view.id) else view.javaClass.simpleName
        val detail = when (view) {
            is WebView -> " alpha=${view.alpha} url=${shadowOf(view).lastLoadedUrl}"
            is com.airbnb.lottie.LottieAnimationView -> " animating=${view.isAnimating}"
            is android.widget.TextView -> " \"${view.text}\""
            else -> ""
        }
        println("$indent$name$detail")
        if (view is ViewGroup) for (i in 0 until view.childCount) show(view.getChildAt(i), "$indent  ")
    }
}
