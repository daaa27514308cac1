/*
 * Shows one track's details in a swipeable pager: page 0 covers the whole track, and when the
 * track has more than one segment each further page covers one segment, with a header naming it.
 * On first open, a fake swipe hint is played by feeding synthetic touch events to the pager. It is
 * gated by an instance-state flag and by a timestamp in the activity's preferences. The
 * delete-confirmation dialog reports back through onPositive, which deletes the track off the main
 * thread and closes the screen.
 */
package com.miberen.mapapp

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.snackbar.Snackbar
import app.dialog.AlertDialogFragment
import app.geo.AppLog
import app.geo.DeviceUtils
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.layers.TrackRepository
import app.track.Route2

class TrackDetailsFragmentActivity : BaseActivity(), AlertDialogFragment.Callback {

    private lateinit var rootView: View
    private lateinit var viewPager: ViewPager
    private lateinit var adapter: SegmentPagerAdapter
    private lateinit var segmentHeader: TextView
    private var segmentHintShown = false
    private var trackId = -1L

    companion object {
        private const val SAVED_BTN_SEGMENTS_HINT_SHOWN = "segments_hint_shown"
        private const val LAST_HINT_SHOW_TIMESTAMP = "last_hint_show_ts"
        private const val DELETE_TRACK_CONFIRM = 4
        private const val MENU_ID_BTN_HINT = 1234
    }

    /**
     * Builds an event whose event time is 100 ms after its down time, with no meta state; the
     * caller must pass the result to a view.
     */
    private fun createTouchEvent(action: Int, x: Float, y: Float): MotionEvent {
        val downTime = System.currentTimeMillis()
        val eventTime = downTime.plus(100)
        return MotionEvent.obtain(downTime, eventTime, action, x, y, 0)
    }

    private fun runHintDelayed() {
        showHint()
    }

    /**
     * Drags from near the right edge leftward by a third of the pager width, at half its height.
     * For example, a 1080 px wide pager with a 40 px margin gives start 1040 and end 680.
     */
    private fun showHint() {
        val w = viewPager.width
        val h = viewPager.height

        val start = w.toFloat() - resources.getDimension(R.dimen.hint_swipe_margin)
        val y = h / 2f
        val end = start - (w / 3f)

        val animation = ValueAnimator.ofFloat(0f, 1f).apply {
            repeatCount = 0
            duration = 650
            interpolator = DecelerateInterpolator()
        }

        // The drag is pressed at animation start and released at end or cancel, so the pager is
        // never left mid-drag. Only a completed run shows the snackbar, whose OK jumps to page 1,
        // the first segment, and marks the hint as shown.
        animation
            .addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    val evD = createTouchEvent(MotionEvent.ACTION_UP, start, y)
                    viewPager.dispatchTouchEvent(evD)

                    Snackbar.make(rootView, R.string.hint_track_segments, Snackbar.LENGTH_LONG)
                        .setAction(android.R.string.ok) { viewPager.currentItem = 1 }
                        .show()

                    segmentHintShown = true
                }

                override fun onAnimationCancel(animation: Animator) {
                    val evD = createTouchEvent(MotionEvent.ACTION_UP, start, y)
                    viewPager.dispatchTouchEvent(evD)
                }

                override fun onAnimationStart(animation: Animator) {
                    val ev = createTouchEvent(MotionEvent.ACTION_DOWN, start, y)
                    viewPager.dispatchTouchEvent(ev)
                }
            })
        animation
            .addUpdateListener {
                // Skips frames once the activity is gone, so no events reach a dead view.
                if (DeviceUtils.isActivityAlive(this)) {
                    try {
                        // x moves linearly from start toward end; with the numbers above, frac 0.5
                        // gives 860.
                        val frac = it.animatedValue as Float
                        val ev = createTouchEvent(MotionEvent.ACTION_MOVE, start - ((start - end) * frac), y)
                        viewPager.dispatchTouchEvent(ev)
                    } catch (e: Exception) {
                        AppLog.e(e)
                    }
                }
            }

        animation.start()

        // The timestamp is written when the hint starts, not when it ends, so a cancelled hint
        // still counts toward the one-hour wait.
        getPreferences(MODE_PRIVATE).edit().putLong(LAST_HINT_SHOW_TIMESTAMP, System.currentTimeMillis()).apply()
    }

    /**
     * True only if no hint was shown in this instance, the track has more than one segment, and
     * over an hour has passed since the last hint; with no stored timestamp the default 0 always
     * passes.
     */
    private fun shouldShowHint(trackInfo: Route2): Boolean {
        if (!segmentHintShown) {
            if (trackInfo.segmentCount > 1) {
                val lastHintTs = getPreferences(MODE_PRIVATE).getLong(LAST_HINT_SHOW_TIMESTAMP, 0)
                return System.currentTimeMillis() - lastHintTs > (1000 * 60 * 60) // 1 hour
            }
        }
        return false;
    }

    override fun onPositive(tag: Int, data: Intent?) {
        when (tag) {
            DELETE_TRACK_CONFIRM -> {
                // With no valid id there is nothing to delete.
                if (trackId == -1L) return

                val repo = TrackRepository.factory.get(this)
                // The delete runs on the IO dispatcher; the reload flag and finish() run back on
                // Main only after it completes.
                CoroutineScope(Dispatchers.Main)
                    .launch {
                        withContext(Dispatchers.IO) {
                            repo.deleteTrack(trackId)
                        }
                        TrackListFragment.setReloadOnResume(true)
                        finish()
                    }
            }
        }
    }

    override fun onNegative(tag: Int, data: Intent?) {}

    override fun onNeutral(tag: Int) {}

    override fun onDismissed(tag: Int) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_track_details)

        rootView = findViewById(R.id.root)
        viewPager = findViewById(R.id.pager)
        segmentHeader = findViewById(R.id.tv_segment_header)

        // A missing key and a saved false both restore as false.
        segmentHintShown = savedInstanceState?.let {
            it.containsKey(SAVED_BTN_SEGMENTS_HINT_SHOWN) && it.getBoolean(SAVED_BTN_SEGMENTS_HINT_SHOWN)
        } ?: false

        trackId = intent?.getLongExtra("trackId", -1L) ?: -1L

        // Without an id the screen shows only the header text and never builds the pager.
        if (trackId == -1L) {
            segmentHeader.text = "no id given"
            return
        }

        // An unknown track leaves the pager with no adapter.
        val trackInfo = TrackRepository.factory.get(this).findTrackInfo(trackId) ?: return

        adapter = SegmentPagerAdapter(supportFragmentManager, trackInfo)
        viewPager.adapter = adapter
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            // Page n shows segment n-1, so the header reads "n of segmentCount"; page 0 is the
            // whole track and hides the header.
            override fun onPageSelected(position: Int) {
                if (position == 0) {
                    segmentHeader.visibility = View.GONE
                } else {
                    segmentHeader.text = getString(R.string.segment_x_of_y, position, trackInfo.segmentCount)
                    segmentHeader.visibility = View.VISIBLE
                }
            }

            override fun onPageScrollStateChanged(state: Int) {}
        })

        if (shouldShowHint(trackInfo)) {
            // Posted on the pager so the hint runs 1250 ms later, from the pager's current width
            // and height.
            viewPager.postDelayed({ runHintDelayed() }, 1250)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The menu path replays the hint without the shouldShowHint checks.
        if (item.itemId == MENU_ID_BTN_HINT) {
            showHint()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only true is written; onCreate reads the absent key as false.
        if (segmentHintShown)
            outState.putBoolean(SAVED_BTN_SEGMENTS_HINT_SHOWN, true)
    }

    private class SegmentPagerAdapter(fm: FragmentManager, private val trackInfo: Route2) : FragmentStatePagerAdapter(fm) {

        /**
         * Counts of 0 or 1 give a single whole-track page; 3 segments give 4 pages, one overall
         * plus one per segment.
         */
        override fun getCount(): Int {
            val segmentCount = max(trackInfo.segmentCount, 1)
            return if (segmentCount > 1) segmentCount + 1 else segmentCount
        }

        override fun getItem(position: Int): Fragment {
            val frag = TrackDetailsFragment()
            val args = Bundle()
            args.putLong("trackId", trackInfo.id)
            // Position 0 carries no segment argument; position 2 maps to segment index 1.
            if (position > 0) {
                val segment = position - 1
                args.putInt("track.segment", segment)
            }
            frag.arguments = args
            return frag
        }
    }
}
