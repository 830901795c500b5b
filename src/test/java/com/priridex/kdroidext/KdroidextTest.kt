/*
 * Robolectric tests for the kdroidext helpers: resource lookups through a Dialog and a Fragment,
 * the animation listener builders, and Uri and file conversions. They also cover Context shortcuts
 * for permissions, toasts, layout inflation and the UI thread, and KPrefHelper. Each test compares
 * a helper with the framework call it wraps, or with a visible effect such as the latest toast.
 */
package com.priridex.kdroidext

import android.Manifest
import android.animation.ValueAnimator
import android.app.Dialog
import android.os.Looper
import android.view.animation.Transformation
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.ixnora.subdb.R
import com.priridex.kdroidext.kex.animListener
import com.priridex.kdroidext.kex.arePermissionsGranted
import com.priridex.kdroidext.kex.color
import com.priridex.kdroidext.kex.copyInputStreamToFile
import com.priridex.kdroidext.kex.dimenInt
import com.priridex.kdroidext.kex.drawable
import com.priridex.kdroidext.kex.inflateLayout
import com.priridex.kdroidext.kex.isPermissionGranted
import com.priridex.kdroidext.kex.loadAnimation
import com.priridex.kdroidext.kex.longToast
import com.priridex.kdroidext.kex.realPath
import com.priridex.kdroidext.kex.runOnUiThread
import com.priridex.kdroidext.kex.string
import com.priridex.kdroidext.kex.stringArray
import com.priridex.kdroidext.kex.toFile
import com.priridex.kdroidext.kex.toUri
import com.priridex.kdroidext.pref.KPrefHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class KdroidextTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun dialogsResolveResources() {
        val dialog = Dialog(context)
        assertEquals("Slett", dialog.string(R.string.slett))
        assertEquals(context.getColor(android.R.color.holo_red_dark), dialog.color(android.R.color.holo_red_dark))
        assertEquals(context.resources.getStringArray(android.R.array.phoneTypes).toList(), dialog.stringArray(android.R.array.phoneTypes).toList())
        assertEquals(context.resources.getDimensionPixelSize(android.R.dimen.app_icon_size), dialog.dimenInt(android.R.dimen.app_icon_size))
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // commitNow attaches the fragment before drawable is called, so the fragment already has a
        // context.
        val fragment = DialogFragment().also { activity.supportFragmentManager.beginTransaction().add(it, null).commitNow() }
        assertEquals(24, fragment.drawable(R.drawable.ic_check_green_24dp).intrinsicWidth)
    }

    @Test
    fun animationListenersRunTheBlocksSet() {
        val events = mutableListOf<String>()
        val animation = context.loadAnimation(android.R.anim.fade_in)
        animation.animListener {
            onStart { events.add("start") }
            onEnd { events.add("end") }
        }
        // A view Animation advances only through getTransformation. The call at time 0 starts it,
        // the call at 10,000 ms is past its length and ends it, and idle runs anything posted on
        // the main looper.
        animation.start()
        animation.getTransformation(0, Transformation())
        animation.getTransformation(10_000, Transformation())
        shadowOf(Looper.getMainLooper()).idle()
        // A started ValueAnimator that is cancelled reports cancel and then end, which fixes the
        // order of the last two events.
        ValueAnimator.ofFloat(0f, 1f).apply {
            animListener {
                onCancel { events.add("cancel") }
                onEnd { events.add("animator end") }
            }
            start()
            cancel()
        }
        // Only the blocks that were set record anything; the repeat blocks keep their no-op
        // default.
        assertEquals(listOf("start", "end", "cancel", "animator end"), events)
    }

    @Test
    fun fileHelpersConvertAndCopy() {
        // The space in the name checks that the round trip through a Uri keeps the name intact.
        val file = File(context.filesDir, "a b.srt")
        assertEquals(file, file.toUri().toFile())
        assertEquals(file.path, file.toUri().realPath(context).path)
        // A string already in URI form keeps its scheme.
        assertEquals("file", "file:///x".toUri().scheme)
        file.copyInputStreamToFile("text".byteInputStream())
        assertEquals("text", file.readText())
    }

    @Test
    fun contextHelpersCheckPermissionsToastAndRunOnTheUiThread() {
        shadowOf(context).grantPermissions(Manifest.permission.INTERNET)
        assertTrue(context.isPermissionGranted(Manifest.permission.INTERNET))
        // Only INTERNET was granted, so asking for both fails because of CAMERA.
        assertFalse(context.arePermissionsGranted(Manifest.permission.INTERNET, Manifest.permission.CAMERA))
        context.longToast("hei")
        assertEquals("hei", ShadowToast.getTextOfLatestToast())
        assertTrue(context.inflateLayout(R.layout.recycler_list_item).findViewById<TextView>(R.id.lblName) != null)
        var thread: Thread? = null
        // The block is sent from a plain thread, so it runs on the main looper only at idle, and
        // there it records the main thread.
        Thread { runOnUiThread { thread = Thread.currentThread() } }.apply { start(); join() }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Looper.getMainLooper().thread, thread)
    }

    @Test
    fun prefHelperSharesTheDefaultPreferences() {
        // A new KPrefHelper is used for each call, so reading the values back shows that instances
        // share one store. An unset string reads as empty, and an unset boolean gives the default
        // passed in.
        assertEquals("", KPrefHelper(context).getString("unset"))
        assertTrue(KPrefHelper(context).getBoolean("unset", true))
        KPrefHelper(context).putString("pref_media_folders", "/a,/b")
        KPrefHelper(context).putBoolean("isDirty", true)
        assertEquals("/a,/b", KPrefHelper(context).getString("pref_media_folders"))
        assertTrue(KPrefHelper(context).getBoolean("isDirty"))
    }
}
