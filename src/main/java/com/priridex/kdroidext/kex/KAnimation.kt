/*
 * Loads animations through the application context and attaches an AnimListener set up by the
 * caller's block; setAnimationListener replaces any earlier listener.
 */
package com.priridex.kdroidext.kex

import android.content.Context
import android.view.animation.Animation
import android.view.animation.AnimationUtils

fun Context.loadAnimation(id : Int) : Animation {
    return AnimationUtils.loadAnimation(this.applicationContext, id)
}

fun Animation.animListener(init : AnimListener.() -> Unit) {
    val animListener = AnimListener()
    animListener.init()
    setAnimationListener(animListener)
}
