/*
 * Builds the navigation drawer for the map screen. onCreateView assembles an ordered list of
 * entries, separators and an optional header, and DrawerAdapter renders each row by its type. A
 * tap goes through onItemClick, which maps the item id to a Runnable that calls the host
 * TileMapActivity and passes it to closeDrawerThen. The host must be a TileMapActivity, because
 * both the click handler and the logo touch cast to it. The purchase entry is added only when the
 * license check returns false, and removeOptionalItem can later drop it.
 */
package com.miberen.mapapp

import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.miberen.mapapp.shapes.ShapeListFragmentActivity

open class NavigationDrawerFragment : Fragment(), AdapterView.OnItemClickListener {
    private lateinit var listView: ListView
    private lateinit var adapter: DrawerAdapter
    /**
     * When non-null, this row is placed above every other row in the list.
     */
    private var headerItem: DrawerItem? = null
    /**
     * Layout inflated by onCreateView; it must contain nav_list, while iv_logo may be absent.
     */
    private var xml = R.layout.fragment_drawer_main
    /**
     * Holds the purchase row only when the license check returned false at view creation, so
     * removeOptionalItem knows which row to drop.
     */
    private var optionalItem: DrawerItem? = null

    private fun createAboutRunnable(): Runnable {
        return Runnable {
            val i = Intent(context, AboutActivity::class.java)
            this.startActivity(i)
        }
    }

    private fun requestAboutAction() {
        // The as cast throws ClassCastException if the fragment is hosted by any other activity.
        val activity = this.activity as TileMapActivity
        activity.closeDrawerThen(createAboutRunnable())
    }

    fun noop() {

    }

    /**
     * Does nothing when no purchase row was added; otherwise it drops that row and refreshes the
     * list so the drawer no longer offers it.
     */
    fun removeOptionalItem() {
        optionalItem?.let {
            adapter.remove(it)
            adapter.notifyDataSetChanged()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        MapAppSpecificsLoader.getSpecifics(this.context)
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(xml, container, false)
        val imageView = view.findViewById<View>(R.id.iv_logo)
        if (null != imageView) {
            // Returning true consumes the touch, and the About request runs only on release.
            imageView.setOnTouchListener { _, event ->
                if (event.action == MotionEvent.ACTION_UP) {
                    requestAboutAction()
                }
                true
            }
        }

        this.listView = view.findViewById(R.id.nav_list)

        val ctx = this.requireContext()
        val activity = requireActivity()

        // The order of additions is the drawer's display order; adapter positions index into this
        // list, and onItemClick reads each item's id back from it.
        val items: ArrayList<DrawerItem> = arrayListOf()

        headerItem?.let {
            items.add(it)
        }

        items.add(DrawerItem(ctx, DRAWER_ITEM_ID_ACTION_MAP, R.string.map, R.drawable.ic_action_map))
        items.add(SeparatorItem())
        items.add(DrawerItem(ctx, DRAWER_ITEM_ID_ACTION_WAYPOINTS_LIST, R.string.waypoints_list_title, R.drawable.ic_action_geofence))
        items.add(DrawerItem(ctx, DRAWER_ITEM_ID_ACTION_TRACK_LIST, R.string.tracks, R.drawable.ic_action_track))
        items.add(DrawerItem(ctx, DRAWER_ITEM_ID_ACTION_SHOW_CURRENT_POS_ON_MAP, R.string.curpostitle, R.drawable.ic_action_location))

        items.add(SeparatorItem())
        items.add(DrawerItem(ctx, DRAWER_ITEM_ID_ACTION_MANAGE_MAP_LAYERS, R.string.maplayers, R.drawable.ic_action_maplayer))
        items.add(DrawerItem(ctx, DRAWER_ITEM_ID_ACTION_LOAD_FOREIGN_MAP_LAYER, R.string.load_foreign_map, R.drawable.ic_download_layer))

        items.add(SeparatorItem())
        items.add(DrawerItem(ctx, DRAWER_ITEM_ID_ACTION_SETTINGS, R.string.menu_item_settings, R.drawable.ic_action_settings))

        items.add(SeparatorItem())

        @Suppress("SENSELESS_COMPARISON")
        if (false == AppUtils.isLicensed(activity.application)) {
            optionalItem = DrawerItem(ctx, DRAWER_ITEM_ID_ACTION_BUY_FULL_VERSION, R.string.menu_title_buying_full_version, R.drawable.ic_action_shop)
            items.add(optionalItem!!)
        }

        // Help and tutorial rows depend on a boolean resource, so they can differ between resource
        // configurations.
        if (resources.getBoolean(R.bool.drawer_extra_items)) {
            items.add(DrawerItem(ctx, DRAWER_ITEM_ID_ACTION_HELP, R.string.help, R.drawable.ic_action_help))

	        items.add(DrawerItem(ctx, DRAWER_ITEM_ID_ACTION_TUTORIAL, R.string.tutorial, R.drawable.ic_action_tutorial))
        }

        items.add(SeparatorItem())
        items.add(DrawerItem(ctx, DRAWER_ITEM_ID_ACTION_FIND_ME, R.string.menu_item_reget_location, R.drawable.ic_action_rotate_left))

        adapter = DrawerAdapter(activity, activity.layoutInflater, items)
        listView.adapter = adapter
        // Clicks on rows come back to onItemClick on this fragment.
        listView.onItemClickListener = this

        return view
    }

    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        val activity = this.activity as TileMapActivity

        // A null item at the tapped position ends handling without closing the drawer.
        val item = adapter.getItem(position) ?: return

		// Each id yields the action to run once the drawer closes, or null when nothing should
		// run.
		val runnable: Runnable? = when (item.id) {
            DRAWER_ITEM_ID_ACTION_ABOUT -> createAboutRunnable()
            DRAWER_ITEM_ID_ACTION_SETTINGS -> Runnable {
                activity.openOptions()
            }
            DRAWER_ITEM_ID_ACTION_HELP -> Runnable {
                activity.openHelp()
            }
            DRAWER_ITEM_ID_ACTION_TUTORIAL -> Runnable {
                activity.showTutorial(0)
            }
            DRAWER_ITEM_ID_ACTION_MAP -> Runnable {
                activity.refreshMapState()
            }
            DRAWER_ITEM_ID_ACTION_WAYPOINTS_LIST -> Runnable {
                activity.openWaypointList()
            }
            DRAWER_ITEM_ID_ACTION_MANAGE_MAP_LAYERS -> Runnable {
                activity.openManageLayers()
            }
            DRAWER_ITEM_ID_ACTION_SHOW_CURRENT_POS_ON_MAP -> Runnable {
                activity.showCurrentPosition()
            }
            DRAWER_ITEM_ID_ACTION_FIND_ME -> Runnable {
                activity.refreshLocationIfNeeded()
            }
            DRAWER_ITEM_ID_ACTION_TRACK_LIST -> Runnable {
                activity.openTrackList()
            }
            DRAWER_ITEM_ID_ACTION_RESET_OVERLAYS -> {
                // If this check returns false, no Runnable is made; because this is not a header
                // row, the drawer then stays open.
                if (activity.checkOnlineRequirements()) {
                    Runnable {
                        activity.resetOverlays()
                    }
                } else null
            }
            DRAWER_ITEM_ID_ACTION_LOAD_FOREIGN_MAP_LAYER -> Runnable {
                activity.loadForeignMapLayer()
            }
            DRAWER_ITEM_ID_ACTION_BUY_FULL_VERSION -> Runnable {
                AppUtils.initLicenseCheck(activity)
            }
            DRAWER_ITEM_TEST_APP_RATE -> Runnable {
                this.javaClass
            }
            DRAWER_ITEM_ID_SHAPE_COLLECTIONS -> Runnable {
	            activity.startActivity(Intent(activity, ShapeListFragmentActivity::class.java))
            }
            else -> null
        }

        // Header rows without an action still close the drawer; any other row that yields no
        // Runnable leaves it open.
        if (runnable != null) {
            activity.closeDrawerThen(runnable)
        } else if (item.type == DrawerItem.ItemType.HEADER) {
            activity.closeDrawerThen(null)
        }
    }

    private class DrawerAdapter(context: Context, private val inflater: LayoutInflater, objects: ArrayList<DrawerItem>)
        : ArrayAdapter<NavigationDrawerFragment.DrawerItem>(context, R.layout.drawer_list_item, objects) {

        /**
         * Values 0, 1 and 2 must stay below getViewTypeCount's 3. Separate types mean ListView
         * only recycles a view into a row of the same kind, so getView can reuse v without
         * checking its layout.
         */
        override fun getItemViewType(position: Int): Int {
            return when (this.getItem(position)?.type) {
                DrawerItem.ItemType.ENTRY -> 1
	            DrawerItem.ItemType.SEPARATOR -> 2
	            else -> 0
            }
        }

        override fun getView(position: Int, v: View?, parent: ViewGroup): View {
            var vWork: View? = v

            // A null item is rendered as a separator.
            when (getItem(position)?.type ?: DrawerItem.ItemType.SEPARATOR) {
                DrawerItem.ItemType.ENTRY -> {
                    vWork = vWork ?: inflater.inflate(R.layout.drawer_list_item, parent, false)
                    val item = getItem(position)
	                val textView = vWork!!.findViewById<TextView>(android.R.id.text1)
                    textView.text = item?.label
                    // loadIcon returns null in the base class, so the resource in iconResId is
                    // used unless a subclass supplies a Drawable.
                    val icon = item?.loadIcon(context)
                    if (icon != null) {
                        textView.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null)
                    } else {
	                    textView.setCompoundDrawablesWithIntrinsicBounds(item?.iconResId ?: 0, 0, 0, 0)
                    }

                    return vWork
                }

	            DrawerItem.ItemType.SEPARATOR -> {
                    vWork = vWork ?: inflater.inflate(R.layout.drawer_list_item_sep, parent, false)
                    return vWork!!
                }

	            DrawerItem.ItemType.HEADER -> {
		            // Header rows inflate the layout named by the item itself; an item typed
		            // HEADER that is not a HeaderItem makes this cast throw.
		            vWork = vWork ?: inflater.inflate((getItem(position) as HeaderItem).layoutResId, parent, false)
		            return vWork!!
	            }
            }
        }

        override fun getViewTypeCount(): Int {
            return 3
        }

        override fun isEnabled(position: Int): Boolean {
            // Separators cannot be clicked; a null item counts as a header and stays enabled.
            return (this.getItem(position)?.type ?: DrawerItem.ItemType.HEADER) != DrawerItem.ItemType.SEPARATOR
        }
    }

    /**
     * Row model: id selects the action in onItemClick, type selects the layout in DrawerAdapter,
     * and label with iconResId fill entry rows.
     */
    open class DrawerItem {

        val id: Int
        val label: String?
        val iconResId: Int
        val type: ItemType

        constructor(id: Int, label: String?, iconResId: Int, type: ItemType = ItemType.ENTRY) {
            this.id = id
            this.label = label
            this.iconResId = iconResId
            this.type = type
        }

        /**
         * The label string is resolved once here through the context, and the type defaults to
         * ENTRY.
         */
        constructor(ctx: Context, id: Int, labelResId: Int, iconResId: Int) : this(id, ctx.getString(labelResId), iconResId) {
        }

        open fun loadIcon(ctx: Context): Drawable? {
            return null
        }

	    enum class ItemType {
		    HEADER,
		    ENTRY,
		    SEPARATOR
	    }
    }

    /**
     * Id -1 matches no action constant, so a separator never produces a Runnable.
     */
    class SeparatorItem : DrawerItem(-1, null, -1, ItemType.SEPARATOR)
	class HeaderItem protected constructor() : DrawerItem(0, null, 0) {
		var layoutResId: Int = 0
			private set
	}

    companion object {
        /**
         * onItemClick matches rows against these ids, so each must stay distinct; onCreateView
         * builds its rows with them.
         */
        const val DRAWER_ITEM_ID_ACTION_ABOUT = 0
        const val DRAWER_ITEM_ID_ACTION_MAP = 1
        const val DRAWER_ITEM_ID_ACTION_WAYPOINTS_LIST = 2
        const val DRAWER_ITEM_ID_ACTION_TRACK_LIST = 3
        const val DRAWER_ITEM_ID_ACTION_SHOW_CURRENT_POS_ON_MAP = 4
        const val DRAWER_ITEM_ID_ACTION_MANAGE_MAP_LAYERS = 5
        const val DRAWER_ITEM_ID_ACTION_RESET_OVERLAYS = 6
        const val DRAWER_ITEM_ID_ACTION_LOAD_FOREIGN_MAP_LAYER = 7
        const val DRAWER_ITEM_ID_ACTION_SETTINGS = 9
        const val DRAWER_ITEM_ID_ACTION_HELP = 10
	    const val DRAWER_ITEM_ID_ACTION_TUTORIAL = 11
	    const val DRAWER_ITEM_ID_ACTION_FIND_ME = 12

        const val DRAWER_ITEM_ID_ACTION_BUY_FULL_VERSION = 14

        const val DRAWER_ITEM_TEST_APP_RATE = 15
        const val DRAWER_ITEM_ID_SHAPE_COLLECTIONS = 16
    }
}
