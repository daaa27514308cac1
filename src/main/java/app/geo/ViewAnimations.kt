/*
 * Shows and hides Android views with two kinds of animation. animateShow and animateHide use
 * circular-reveal Animators centred on the view. The other methods load view Animations from
 * R.anim resources: show, hide and the directional slide animations. Showing sets the view VISIBLE
 * right after the animation starts. Hiding waits for a listener at the animation's end, which sets
 * INVISIBLE after a circular hide and GONE after the resource-based ones. The listener may also
 * detach the view from its parent or invoke a callback. Several public methods are aliases that
 * delegate to showWithAnimation or fadeOut.
 */
package app.geo

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.view.View
import android.view.ViewAnimationUtils
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import com.miberen.mapapp.R
import kotlin.math.max

object ViewAnimations {

    private fun hideCircular(view: View) {
        // The radius shrinks from the view's width to 0 about its centre. The view becomes
        // INVISIBLE only when the animator ends.
        val animator = ViewAnimationUtils
                .createCircularReveal(view, view.width / 2, view.height / 2, view.width.toFloat(), 0f)
        animator.addListener(HideOnAnimationEnd(view))
        animator.start()
    }

    private fun showCircular(view: View) {
        // createCircularReveal throws on a detached view, so a detached view is left unchanged.
        // Any other failure is passed to logErrorTag.
        if (!view.isAttachedToWindow) return
        try {
            val animator = ViewAnimationUtils
                    .createCircularReveal(view, view.width / 2, view.height / 2, 0f, max(view.width, view.height).toFloat())
            view.visibility = View.VISIBLE
            animator.start()
        } catch (e: Exception) {
            logErrorTag(e)
        }
    }

    fun animateHide(v: View) {
        // The visibility guards here and in animateShow make a repeated call a no-op instead of
        // restarting the reveal.
        if (v.visibility != View.VISIBLE) return
        hideCircular(v)
    }

    fun animateShow(v: View) {
        if (v.visibility == View.VISIBLE) return
        showCircular(v)
    }

    /*
     * Other names callers use for showing and hiding with the show/hide animations.
     */
    fun fadeIn(context: Context?, v: View) = showWithAnimation(context, v)

    fun showAnimated(context: Context?, v: View) = showWithAnimation(context, v)

    fun showWithSlide(context: Context?, v: View) = showWithAnimation(context, v)

    /**
     * Returns whatever fadeOut returns and passes no callback.
     */
    fun hideWithAnimation(context: Context?, v: View?): Boolean = fadeOut(context, v)

    fun showWithAnimation(context: Context?, v: View) {
        if (context == null) {
            return
        }
        // An already visible view returns before any animation is loaded.
        if (v.visibility == View.VISIBLE) {
            v.visibility = View.VISIBLE
            return
        }
        v.startAnimation(AnimationUtils.loadAnimation(context, R.anim.show))
        v.visibility = View.VISIBLE
    }

    private class HideOnAnimationEnd(private val view: View) : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator) {
            super.onAnimationEnd(animation)
            view.visibility = View.INVISIBLE
        }
    }

    fun removeWithSlide(context: Context?, parent: ViewGroup, v: View) {
        if (context == null) {
            return
        }
        // There is no visibility check, so the hide animation always plays. The view is then set
        // GONE and removed from parent when it ends.
        val out = AnimationUtils.loadAnimation(context, R.anim.hide)
        out.setAnimationListener(RemoveOnAnimationEnd(v, parent))
        v.startAnimation(out)
    }

    /**
     * Returns true only when the hide animation was started. The callback runs with true at its
     * end and is never called on the false paths.
     */
    fun fadeOut(context: Context?, view: View?, callback: ((Boolean) -> Unit)? = null): Boolean {
        if (context == null || view == null) return false
        // isShown is also false when an ancestor is hidden. In that case the view is set GONE at
        // once without animating.
        if (!view.isShown) {
            view.visibility = View.GONE
            return false
        }
        val animation = AnimationUtils.loadAnimation(
            context, R.anim.hide
        )
        animation.setAnimationListener(CallbackOnAnimationEnd(view, callback))
        view.startAnimation(animation)
        return true
    }

    fun loadAnimation(ctx: Context, animationID: Int): Animation = AnimationUtils.loadAnimation(ctx, animationID)

    fun slideIn(ctx: Context, v: View, direction: Direction) {
        if (v.visibility == View.VISIBLE) {
            v.visibility = View.VISIBLE
            return
        }
        // Each Direction maps to its own slide-in resource.
        val id: Int = when (direction) {
            Direction.Left -> R.anim.slideInLeft
            Direction.Right -> R.anim.slideInRight
            Direction.Top -> R.anim.slideInTop
            Direction.Bottom -> R.anim.slideInBottom
        }
        v.startAnimation(AnimationUtils.loadAnimation(ctx, id))
        v.visibility = View.VISIBLE
    }

    fun slideOut(ctx: Context, v: View, direction: Direction) {
        // A view that is not shown is set GONE directly. Otherwise it stays visible until
        // HideOnAnimationEnd2 fires.
        if (!v.isShown) {
            v.visibility = View.GONE
            return
        }
        val id: Int = when (direction) {
            Direction.Left -> R.anim.slideOutLeft
            Direction.Right -> R.anim.slideOutRight
            Direction.Top -> R.anim.slideOutTop
            Direction.Bottom -> R.anim.slideOutBottom
        }

        val out = AnimationUtils.loadAnimation(ctx, id)
        out.setAnimationListener(HideOnAnimationEnd2(v))
        v.startAnimation(out)
    }

    /**
     * Used only by slideOut.
     */
    private class HideOnAnimationEnd2(private val view: View) : Animation.AnimationListener {
        override fun onAnimationRepeat(animation: Animation) {}

        override fun onAnimationEnd(animation: Animation) {
            view.visibility = View.GONE
        }

        override fun onAnimationStart(animation: Animation) {}
    }

    private class RemoveOnAnimationEnd(private val view: View, private val parent: ViewGroup) : Animation.AnimationListener {
        override fun onAnimationRepeat(animation: Animation) {}

        override fun onAnimationEnd(animation: Animation) {
            view.visibility = View.GONE
            parent.removeView(view)
        }

        override fun onAnimationStart(animation: Animation) {}
    }

    private class CallbackOnAnimationEnd(private val view: View, private val callback: ((Boolean) -> Unit)?) : Animation.AnimationListener {
        override fun onAnimationRepeat(animation: Animation) {}

        override fun onAnimationEnd(animation: Animation) {
            view.visibility = View.GONE
            callback?.invoke(true)
        }

        override fun onAnimationStart(animation: Animation) {}
    }

    enum class Direction {
        Top, Bottom, Left, Right
    }
}
