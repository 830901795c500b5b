/*
 * Shared helpers for the app's Robolectric tests. They write the service URLs and the media folder
 * into preferences, and start MainActivity with its permission request already answered. They also
 * run the main looper until a condition holds, and read rows and the bottom sheet. prefs builds a
 * new KPrefHelper on every use, all over the same default preferences.
 */
package com.ixnora.subdb

import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.priridex.kdroidext.pref.KPrefHelper
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import subtitleservices.SubtitleServer
import java.io.File

/**
 * A getter, so each use builds a new helper over the same store.
 */
val prefs get() = KPrefHelper(RuntimeEnvironment.getApplication())

/** Points the app at the stand-in services and at the media folder. */
fun useServices(subDb: SubtitleServer, rest: SubtitleServer = subDb, mediaFolder: File? = null) {
    prefs.putString("pref_subdb_url", subDb.subDbUrl)
    prefs.putString("pref_opensubtitles_url", rest.restUrl)
    // With no folder given, pref_media_folders keeps whatever value it has.
    mediaFolder?.let { prefs.putString("pref_media_folders", it.absolutePath) }
}

/** Starts MainActivity as Android does, answering its permission request (the host's part). */
fun launch(granted: Boolean = true): MainActivity = launchController(granted).get()

fun launchController(granted: Boolean = true): ActivityController<MainActivity> {
    // setup takes the activity through create, start and resume. After that, the activity's
    // request is answered.
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity = controller.get()
    // Every permission in the last request gets the same answer, and idle lets whatever the answer
    // starts run.
    val request = shadowOf(activity).lastRequestedPermission
    val answer = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
        IntArray(request.requestedPermissions.size) { answer })
    idle()
    return controller
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the main looper until the condition holds: Ion answers there. */
fun waitFor(condition: () -> Boolean) {
    // The deadline is 15 seconds of wall time, after which the check fails with "timed out".
    val deadline = System.currentTimeMillis() + 15000
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        idle()
        // The sleep gives Ion's background work time to post its answer before the next idle.
        Thread.sleep(20)
    }
    // A final idle runs anything posted by the callback that satisfied the condition.
    idle()
}

fun MainActivity.row(index: Int): View {
    // findViewHolderForAdapterPosition gives null for a row that is not laid out, and !! then
    // throws, so only on-screen rows can be read.
    return findViewById<RecyclerView>(R.id.recyclerView).findViewHolderForAdapterPosition(index)!!.itemView
}

/**
 * Each row becomes "name | subtitle text", the form the tests compare against.
 */
fun MainActivity.rowTexts(): List<String> = (0 until filmerAdapter.itemCount).map {
    row(it).findViewById<TextView>(R.id.lblName).text.toString() + " | " + row(it).findViewById<TextView>(R.id.lblHasSub).text
}

/** Taps the row and returns the bottom sheet menu it opens. */
fun MainActivity.sheet(index: Int): View {
    row(index).performClick()
    idle()
    // The sheet is taken from the last fragment, so this relies on the tap adding the
    // BottomSheetMenu after every other fragment.
    return (supportFragmentManager.fragments.last() as BottomSheetMenu).requireView()
}
