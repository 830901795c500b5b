/*
 * Resource lookups for dialogs, each forwarding the id to the same-named Context extension. Dialog
 * versions always have a context, while DialogFragment versions depend on the fragment being
 * attached.
 */
package com.priridex.kdroidext.kex

import android.app.Dialog
import android.graphics.Typeface
import android.graphics.drawable.Drawable

import androidx.fragment.app.DialogFragment

/**
 * The dialog's own context is used, so each lookup returns the same result as calling it on that
 * context directly.
 */
fun Dialog.color(clr: Int): Int = context.color(clr)
fun Dialog.string(str: Int): String = context.string(str)
fun Dialog.drawable(drw: Int): Drawable = context.drawable(drw)
fun Dialog.dimen(dmn: Int): Float = context.dimen(dmn)
fun Dialog.dimenInt(dmn: Int): Int = context.dimenInt(dmn)
fun Dialog.int(resId: Int): Int = context.int(resId)
fun Dialog.font(font: Int): Typeface = context.font(font)
fun Dialog.stringArray(array: Int): Array<String> = context.stringArray(array)
fun Dialog.intArray(array: Int): IntArray = context.intArray(array)

/**
 * context!! throws NullPointerException when the fragment has no context, such as before attach or
 * after detach, so call these only while attached.
 */
fun DialogFragment.color(clr: Int): Int = context!!.color(clr)
fun DialogFragment.string(str: Int): String = context!!.string(str)
fun DialogFragment.drawable(drw: Int): Drawable = context!!.drawable(drw)
fun DialogFragment.dimen(dmn: Int): Float = context!!.dimen(dmn)
fun DialogFragment.dimenInt(dmn: Int): Int = context!!.dimenInt(dmn)
fun DialogFragment.int(resId: Int): Int = context!!.int(resId)
fun DialogFragment.font(font: Int): Typeface = context!!.font(font)
fun DialogFragment.stringArray(array: Int): Array<String> = context!!.stringArray(array)
fun DialogFragment.intArray(array: Int): IntArray = context!!.intArray(array)
