/*
 * A thin wrapper over the default SharedPreferences of the given Context. Separate instances in
 * one app read and write the same store.
 */
package com.priridex.kdroidext.pref

import android.content.Context
import com.priridex.kdroidext.kex.defaultSharedPreferences

/**
 * Reads and writes the app's default SharedPreferences.
 */
class KPrefHelper(context: Context) {
    private val prefs = context.defaultSharedPreferences

    fun getBoolean(key: String, default: Boolean = false): Boolean = prefs.getBoolean(key, default)

    /**
     * apply updates the in-memory values at once and writes to disk in the background, so a read
     * that follows sees the new value.
     */
    fun putBoolean(key: String, value: Boolean) = prefs.edit().putBoolean(key, value).apply()

    /**
     * A missing key and a stored null both give default, so callers always get a non-null String.
     */
    fun getString(key: String, default: String = ""): String = prefs.getString(key, default) ?: default

    fun putString(key: String, value: String?) = prefs.edit().putString(key, value).apply()
}
