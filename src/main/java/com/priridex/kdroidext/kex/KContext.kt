/*
 * Extension properties and functions on Context covering screen size, layout inflation, permission
 * checks, typed system-service lookups, toasts, resource lookups and posting work to the main
 * thread. None of them keep state: each reads from or calls into the receiver Context when it is
 * called, so results follow that context's resources, theme and configuration at that moment. The
 * system-service properties call getSystemService on every read and cast to a nullable type, so a
 * missing service gives null rather than an exception. The resource helpers delegate to
 * ContextCompat, ResourcesCompat or Resources, and two of them force a non-null result with !!.
 */
package com.priridex.kdroidext.kex

import android.accounts.AccountManager
import android.app.ActivityManager
import android.app.AlarmManager
import android.app.AppOpsManager
import android.app.DownloadManager
import android.app.KeyguardManager
import android.app.NotificationManager
import android.app.SearchManager
import android.app.UiModeManager
import android.app.WallpaperManager
import android.app.admin.DevicePolicyManager
import android.app.job.JobScheduler
import android.appwidget.AppWidgetManager
import android.bluetooth.BluetoothManager
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.RestrictionsManager
import android.content.pm.LauncherApps
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.hardware.ConsumerIrManager
import android.hardware.SensorManager
import android.hardware.camera2.CameraManager
import android.hardware.display.DisplayManager
import android.hardware.input.InputManager
import android.hardware.usb.UsbManager
import android.location.LocationManager
import android.media.AudioManager
import android.media.MediaRouter
import android.media.projection.MediaProjectionManager
import android.media.session.MediaSessionManager
import android.media.tv.TvInputManager
import android.net.ConnectivityManager
import android.net.nsd.NsdManager
import android.net.wifi.WifiManager
import android.net.wifi.p2p.WifiP2pManager
import android.nfc.NfcManager
import android.os.BatteryManager
import android.os.DropBoxManager
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.UserManager
import android.os.Vibrator
import android.os.storage.StorageManager
import android.preference.PreferenceManager
import android.print.PrintManager
import android.telecom.TelecomManager
import android.telephony.TelephonyManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.accessibility.AccessibilityManager
import android.view.accessibility.CaptioningManager
import android.view.inputmethod.InputMethodManager
import android.view.textservice.TextServicesManager
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat

/**
 * Provides number of horizontal pixels
 */
val Context.displayWidth : Int
    get() {
        // Read from the receiver's Resources on every access, so the value follows the current
        // configuration; for example, it changes when the device rotates.
        return this.resources.displayMetrics.widthPixels
    }

/**
 * Provides number of vertical pixels
 */
val Context.displayHeight : Int
    get() {
        // Comes from the same DisplayMetrics as displayWidth; on a portrait screen of 1080 by 2400
        // pixels this gives 2400 and displayWidth gives 1080.
        return this.resources.displayMetrics.heightPixels
    }

/**
 * Gets LayoutInflater instance and inflates the layout
 */
fun Context.inflateLayout(layoutResId : Int, parent : ViewGroup? = null, attachToRoot : Boolean = false) : View {
    // With a null parent, the root's layout params in the XML are dropped. A parent with
    // attachToRoot false lets the root take that parent's LayoutParams without adding it. With
    // attachToRoot true, the inflated tree is added and the returned View is the parent itself,
    // not the inflated root.
    return LayoutInflater.from(this).inflate(layoutResId, parent, attachToRoot)
}

/**
 * Checks whether the given permission is granted
 */
fun Context.isPermissionGranted(permission : String) : Boolean {
    // checkSelfPermission returns PERMISSION_GRANTED or PERMISSION_DENIED, so anything other than
    // GRANTED counts as not granted.
    return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED
}

/**
 * Checks whether all the given permissions are granted
 */
fun Context.arePermissionsGranted(vararg permissions : String) : Boolean {
    // Stops at the first permission that is not granted, so later ones are not checked. With no
    // arguments the loop never runs and the result is true.
    permissions.forEach {
        if (ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED) {
            return false
        }
    }
    // Reached only when every listed permission passed the check above.
    return true
}

/**
 * Each service property below calls getSystemService on every read and caches nothing. The as T?
 * cast gives null instead of throwing when the service is unavailable. wifiManager is the only one
 * that goes through applicationContext rather than the receiver itself.
 */
val Context.accessibilityManager
    get() = this.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager?

val Context.accountManager
    get() = this.getSystemService(Context.ACCOUNT_SERVICE) as AccountManager?

val Context.activityManager
    get() = this.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager?

val Context.alarmManager
    get() = this.getSystemService(Context.ALARM_SERVICE) as AlarmManager?

val Context.appWidgetManager
    get() = this.getSystemService(Context.APPWIDGET_SERVICE) as AppWidgetManager?

val Context.appOpsManager
    get() = this.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager?

val Context.audioManager
    get() = this.getSystemService(Context.AUDIO_SERVICE) as AudioManager?

val Context.batteryManager
    get() = this.getSystemService(Context.BATTERY_SERVICE) as BatteryManager?

val Context.bluetoothManager
    get() = this.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?

val Context.cameraManager
    get() = this.getSystemService(Context.CAMERA_SERVICE) as CameraManager?

val Context.captioningManager
    get() = this.getSystemService(Context.CAPTIONING_SERVICE) as CaptioningManager?

val Context.clipboardManager
    get() = this.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?

val Context.connectivityManager
    get() = this.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?

val Context.consumerIrManager
    get() = this.getSystemService(Context.CONSUMER_IR_SERVICE) as ConsumerIrManager?

val Context.devicePolicyManager
    get() = this.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager?

val Context.displayManager
    get() = this.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager?

val Context.downloadManager
    get() = this.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager?

val Context.dropBoxManager
    get() = this.getSystemService(Context.DROPBOX_SERVICE) as DropBoxManager?

val Context.inputMethodManager
    get() = this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?

val Context.inputManager
    get() = this.getSystemService(Context.INPUT_SERVICE) as InputManager?

val Context.jobScheduler
    get() = this.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler?

val Context.keyguardManager
    get() = this.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager?

val Context.launcherApps
    get() = this.getSystemService(Context.LAUNCHER_APPS_SERVICE) as LauncherApps?

val Context.layoutInflater
    get() = this.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater?

val Context.locationManager
    get() = this.getSystemService(Context.LOCATION_SERVICE) as LocationManager?

val Context.mediaProjectionManager
    get() = this.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager?

val Context.mediaRouter
    get() = this.getSystemService(Context.MEDIA_ROUTER_SERVICE) as MediaRouter?

val Context.mediaSessionManager
    get() = this.getSystemService(Context.MEDIA_SESSION_SERVICE) as MediaSessionManager?

val Context.nfcManager
    get() = this.getSystemService(Context.NFC_SERVICE) as NfcManager?

val Context.notificationManager
    get() = this.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?

val Context.nsdManager
    get() = this.getSystemService(Context.NSD_SERVICE) as NsdManager?

val Context.powerManager
    get() = this.getSystemService(Context.POWER_SERVICE) as PowerManager?

val Context.printManager
    get() = this.getSystemService(Context.PRINT_SERVICE) as PrintManager?

val Context.restrictionsManager
    get() = this.getSystemService(Context.RESTRICTIONS_SERVICE) as RestrictionsManager?

val Context.searchManager
    get() = this.getSystemService(Context.SEARCH_SERVICE) as SearchManager?

val Context.sensorManager
    get() = this.getSystemService(Context.SENSOR_SERVICE) as SensorManager?

val Context.storageManager
    get() = this.getSystemService(Context.STORAGE_SERVICE) as StorageManager?

val Context.telecomManager
    get() = this.getSystemService(Context.TELECOM_SERVICE) as TelecomManager?

val Context.telephonyManager
    get() = this.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?

val Context.textServicesManager
    get() = this.getSystemService(Context.TEXT_SERVICES_MANAGER_SERVICE) as TextServicesManager?

val Context.tvInputManager
    get() = this.getSystemService(Context.TV_INPUT_SERVICE) as TvInputManager?

val Context.uiModeManager
    get() = this.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager?

val Context.usbManager
    get() = this.getSystemService(Context.USB_SERVICE) as UsbManager?

val Context.userManager
    get() = this.getSystemService(Context.USER_SERVICE) as UserManager?

val Context.vibrator
    get() = this.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator?

val Context.wallpaperManager
    get() = this.getSystemService(Context.WALLPAPER_SERVICE) as WallpaperManager?

val Context.wifiP2pManager
    get() = this.getSystemService(Context.WIFI_P2P_SERVICE) as WifiP2pManager?

val Context.wifiManager
    get() = this.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager?

val Context.windowManager
    get() = this.getSystemService(Context.WINDOW_SERVICE) as WindowManager?

val Context.defaultSharedPreferences
    get() = PreferenceManager.getDefaultSharedPreferences(this)

/**
 * Builds an explicit Intent for T's class, so T must be an Activity declared in the manifest or
 * startActivity throws ActivityNotFoundException. Being private, it can only be called from this
 * file.
 */
private inline fun <reified T> Context.startActivity() {
    startActivity(Intent(this, T::class.java))
}

/**
 * apply calls show() and then returns the same Toast, so a caller can keep it and cancel it early.
 */
inline fun Context.toast(text : CharSequence) = Toast.makeText(this, text, Toast.LENGTH_SHORT).apply { show() }

/**
 * Same flow as the short version but with LENGTH_LONG; it also returns the Toast that is already
 * showing.
 */
inline fun Context.longToast(text : CharSequence) = Toast.makeText(this, text, Toast.LENGTH_LONG).apply { show() }

/**
 * makeText looks resId up as a string resource, so an id that does not exist throws
 * Resources.NotFoundException before anything is shown.
 */
inline fun Context.toast(resId : Int) = Toast.makeText(this, resId, Toast.LENGTH_SHORT).apply { show() }

/**
 * Resource-id overload with LENGTH_LONG; it fails the same way as above on an unknown id.
 */
inline fun Context.longToast(resId : Int) = Toast.makeText(this, resId, Toast.LENGTH_LONG).apply { show() }

/**
 * Resource lookups by id, resolved against the receiver's theme where that matters.
 */
fun Context.color(clr : Int) : Int = ContextCompat.getColor(this, clr)
/**
 * getString resolves the text using the receiver's current locale configuration.
 */
fun Context.string(str : Int) : String = getString(str)
/**
 * ContextCompat.getDrawable can return null; !! turns that into a NullPointerException here
 * instead of returning a nullable Drawable.
 */
fun Context.drawable(drw : Int) : Drawable = ContextCompat.getDrawable(this, drw)!!
/**
 * getDimension converts the resource to pixels and keeps the fraction; for example, 16dp at a
 * density of 1.5 gives 24.0, and 10.5dp gives 15.75.
 */
fun Context.dimen(dmn : Int) : Float = resources.getDimension(dmn)
/**
 * getDimensionPixelSize rounds to whole pixels and makes any nonzero size at least 1 pixel; for
 * example, 10.5dp at a density of 1.5 gives 16, and 0.3 pixels becomes 1.
 */
fun Context.dimenInt(dmn : Int) : Int = resources.getDimensionPixelSize(dmn)
/**
 * Reads an integer resource; an id that does not exist throws Resources.NotFoundException.
 */
fun Context.int(resId : Int) : Int = resources.getInteger(resId)
/**
 * ResourcesCompat.getFont returns a nullable Typeface; !! makes a failed load throw a
 * NullPointerException at the call site.
 */
fun Context.font(font : Int) : Typeface = ResourcesCompat.getFont(this, font)!!
/**
 * Returns the string-array resource as loaded by Resources; an unknown id throws
 * Resources.NotFoundException.
 */
fun Context.stringArray(array : Int) : Array<String> = resources.getStringArray(array)
/**
 * Same as stringArray but for an integer-array resource, returned as a primitive IntArray.
 */
fun Context.intArray(array : Int) : IntArray = resources.getIntArray(array)

/**
 * Runs the block on the main thread, from whichever thread calls it.
 */
fun runOnUiThread(block : () -> Unit) {
    // A new Handler on the main Looper is made on each call, and post only queues the block. The
    // block therefore never runs inline, even when the caller is already on the main thread, and
    // this function returns before the block runs.
    Handler(Looper.getMainLooper()).post(block)
}
