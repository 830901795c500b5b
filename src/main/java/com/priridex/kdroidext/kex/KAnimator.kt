/*
 * Sets up an AnimatorListener with the caller's block and adds it alongside any listeners the
 * Animator already has.
 */
package com.priridex.kdroidext.kex

import android.animation.Animator

fun Animator.animListener(init : AnimatorListener.() -> Unit) {
    val animListener = AnimatorListener()
    animListener.init()
    addListener(animListener)
}
