/*
 * Two listener adapters that each keep one lambda per animation event and call it when the
 * framework reports that event. AnimListener serves view Animations. AnimatorListener serves
 * Animators, which can also report a cancel. Each block starts as a no-op, so an event without a
 * block does nothing, and setting a block again replaces the earlier one.
 */
package com.priridex.kdroidext.kex

import android.animation.Animator
import android.view.animation.Animation

/**
 * Filled by animListener { }: each block set runs when the animation reports that event.
 */
class AnimListener : Animation.AnimationListener {
    private var start: (Animation) -> Unit = {}
    private var end: (Animation) -> Unit = {}
    private var repeat: (Animation) -> Unit = {}

    fun onStart(block: (Animation) -> Unit) { start = block }
    fun onEnd(block: (Animation) -> Unit) { end = block }
    fun onRepeat(block: (Animation) -> Unit) { repeat = block }

    override fun onAnimationStart(animation: Animation) = start(animation)
    override fun onAnimationEnd(animation: Animation) = end(animation)
    override fun onAnimationRepeat(animation: Animation) = repeat(animation)
}

/**
 * A cancelled Animator reports cancel and then end, so both the onCancel and onEnd blocks run.
 */
class AnimatorListener : Animator.AnimatorListener {
    private var start: (Animator) -> Unit = {}
    private var end: (Animator) -> Unit = {}
    private var cancel: (Animator) -> Unit = {}
    private var repeat: (Animator) -> Unit = {}

    fun onStart(block: (Animator) -> Unit) { start = block }
    fun onEnd(block: (Animator) -> Unit) { end = block }
    fun onCancel(block: (Animator) -> Unit) { cancel = block }
    fun onRepeat(block: (Animator) -> Unit) { repeat = block }

    override fun onAnimationStart(animation: Animator) = start(animation)
    override fun onAnimationEnd(animation: Animator) = end(animation)
    override fun onAnimationCancel(animation: Animator) = cancel(animation)
    override fun onAnimationRepeat(animation: Animator) = repeat(animation)
}
