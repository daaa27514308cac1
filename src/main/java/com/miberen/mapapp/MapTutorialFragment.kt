/*
 * Shows a guided overlay tutorial on top of the map screen. When its view is created, it collects
 * an ordered list of steps, each a message that may be anchored to the on-screen rectangle of a
 * toolbar button or the zoom controls, and hands them to TutorialView. TutorialView calls back
 * onTutorialFinished, which removes the fragment. onCreate locks the screen orientation and
 * records the tutorial version in the default shared preferences, and onDestroy releases the lock.
 * The rectangles are measured once while the steps are built, so they reflect the activity's
 * layout at that moment.
 */
package com.miberen.mapapp

import android.graphics.RectF
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.ActionMenuView
import androidx.core.content.edit
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import app.geo.ScreenUtils
import com.miberen.mapapp.ui.TutorialView
import java.util.ArrayList

class MapTutorialFragment : Fragment(), TutorialView.TutorialListener {

    /**
     * Assigned in onCreateView; any access before that throws because it is lateinit.
     */
    private lateinit var tutorialView: TutorialView
    private lateinit var tvEnd: TextView

    /**
     * A reused buffer for getLocationOnScreen, so measuring several views allocates no new arrays.
     */
    private val screenLocation = IntArray(2)
    /**
     * Filled by buildTutorialSteps in display order; stays empty when the host activity does not
     * qualify.
     */
    private val tutorialSteps = ArrayList<TutorialView.Step>()

    /**
     * Turns a view into absolute screen coordinates: left and top come from getLocationOnScreen,
     * right and bottom add the width and height. For example, a 48x48 view at (100, 50) gives
     * RectF(100, 50, 148, 98); a view not yet laid out gives a zero-size rectangle.
     */
    private fun getScreenRect(v: View): RectF {
        v.getLocationOnScreen(screenLocation)
        return RectF(
            screenLocation[0].toFloat(),
            screenLocation[1].toFloat(),
            screenLocation[0] + v.width.toFloat(),
            screenLocation[1] + v.height.toFloat()
        )
    }

    /**
     * Steps run in this order: start message, navigation button, action icons, overflow button,
     * zoom controls, end message. activity!! throws if the fragment is detached; a finishing or
     * non-BaseMapActivity host leaves the list empty.
     */
    private fun buildTutorialSteps() {
        val mapActivity = activity!!
        if (mapActivity.isFinishing || mapActivity !is BaseMapActivity) {
            return
        }

        tutorialSteps.add(TutorialView.Step(getString(R.string.hint_map_start)))

        val iconSteps = mutableListOf<TutorialView.Step>()
        val toolbarChildCount = mapActivity.toolbar.childCount
        var navStep: TutorialView.Step? = null
        var overflowStep: TutorialView.Step? = null

        // Only the toolbar's direct children are scanned; if several ImageButtons exist, the last
        // one's step wins.
        for (i in 0 until toolbarChildCount) {
            val child = mapActivity.toolbar.getChildAt(i)
            when (child) {
                is ImageButton -> {
                    navStep = TutorialView.Step(
                        getString(R.string.tut_in_app_nav_msg),
                        getScreenRect(child),
                        3
                    )
                }
                is ActionMenuView -> {
                    val menuChildCount = child.childCount
                    for (b in 0 until menuChildCount) {
                        val btn = child.getChildAt(b)
                        when {
                            // The overflow button is recognised by its runtime class name rather
                            // than by type.
                            btn.javaClass.name.contains("Overflow") -> {
                                overflowStep = TutorialView.Step(
                                    getString(R.string.tut_action_more_overflow),
                                    getScreenRect(btn),
                                    3
                                )
                            }
                            else -> {
                                // The message is chosen by the button's position in the
                                // ActionMenuView, e.g. position 2 gives tut_nav_msg. Positions
                                // above 4 hit continue, which skips to the next menu child without
                                // adding a step.
                                val resId = when (b) {
                                    0 -> {
                                        R.string.hint_map_locate_me
                                    }
                                    1 -> {
                                        R.string.hint_map_track_record
                                    }
                                    2 -> {
                                        R.string.tut_nav_msg
                                    }
                                    3 -> {
                                        R.string.hint_map_toggle_layers
                                    }
                                    4 -> {
                                        R.string.hint_map_add_waypoint
                                    }
                                    else -> continue
                                }
                                iconSteps.add(
                                    TutorialView.Step(
                                        getString(resId),
                                        getScreenRect(btn),
                                        3
                                    )
                                )
                            }
                        }
                    }
                }
            }
        }

        // Steps are collected separately and added here, so the navigation step precedes the icons
        // and overflow regardless of the toolbar's child order.
        if (navStep != null) {
            tutorialSteps.add(navStep)
        }
        if (iconSteps.isNotEmpty()) {
            tutorialSteps.addAll(iconSteps)
        }
        if (overflowStep != null) {
            tutorialSteps.add(overflowStep)
        }

        tutorialSteps.add(
            TutorialView.Step(
                getString(R.string.tut_scaling_msg),
                getScreenRect(mapActivity.zoomControls),
                1
            )
        )

        // The closing message depends on the licence check.
        val resId = if (AppUtils.isLicensed(mapActivity.application)) {
            R.string.hint_map_end_licensed
        } else {
            R.string.hint_map_end
        }
        tutorialSteps.add(TutorialView.Step(getString(resId)))
    }

    /**
     * Invoked by TutorialView when the last step is done; the removal is committed asynchronously
     * with enter/exit animations.
     */
    override fun onTutorialFinished() {
        parentFragmentManager.beginTransaction()
            .setCustomAnimations(R.anim.enter, R.anim.exit)
            .remove(this)
            .commit()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The rectangles are in screen coordinates measured once, so a rotation would leave them
        // pointing at old positions; onDestroy releases this lock.
        ScreenUtils.setOrientationLock(activity, true)

        val prefs = PreferenceManager.getDefaultSharedPreferences(requireContext())
        // The edit block writes the current tutorial version under "pres.tut.version".
        prefs.edit {
            val version = TutorialCompanion.getVersion()
            putInt("pres.tut.version", version)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val fl = inflater.inflate(R.layout.frag_map_tutorial, container, false)
        tutorialView = fl.findViewById(R.id.tut_view)
        tvEnd = fl.findViewById(R.id.tv_end)
        tvEnd.setText(R.string.hint_map_end)

        buildTutorialSteps()

        // With no steps, the tutorial is not started and the inflated layout is returned as is.
        if (tutorialSteps.isNotEmpty()) {
            tutorialView.start(
                tutorialSteps,
                TutorialView.Style(requireContext()),
                this
            )
        }

        return fl
    }

    override fun onDestroy() {
        super.onDestroy()
        ScreenUtils.setOrientationLock(activity, false)
    }

    /**
     * getVersion's value is what onCreate stores in preferences.
     */
    companion object TutorialCompanion {
        fun getVersion(): Int {
            return 2
        }
    }
}
