/*
 * Shows a dialog that asks a billing manager for its products and lists them, switching a
 * ViewFlipper between a loading page (child 0), the list page (child 1) and an error page (child
 * 2). onCreate reads the no-title argument and gets the store, and it throws if there is none.
 * onCreateView builds the views and onResume starts a query every time. Query results come back
 * through a callback, are posted to the UI thread and fill ProductAdapter. A tap on a row goes to
 * the host activity if it is a ProductSelectionListener, and otherwise starts the store's purchase
 * flow.
 */
package com.miberen.mapapp

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.annotation.StringRes
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingClient
import app.geo.AppLog
import app.geo.DateFormatter
import app.geo.DeviceUtils

/**
* A base-fragment to show an upgrade-dialog.
 */
open class UpgradeDialogFragment : DialogFragment(), ProductSelectionListener {

    /**
     * Child 0 shows while a query runs, child 1 holds the list or the empty view, and child 2
     * shows the error text in tvState.
     */
    protected lateinit var viewFlipper: ViewFlipper
    private lateinit var tvState: TextView
    protected lateinit var recyclerView: RecyclerView
    private lateinit var emptyView: TextView

    /**
     * Set once in onCreate. The private setter lets subclasses read the store but not replace it.
     */
    protected var store: BillingFeatureManager? = null
        private set

    /**
     * Passed to ProductAdapter as animateItems and decides whether rows slide in as they are
     * bound.
     */
    protected var isScrollAnimation: Boolean = false
        private set

    private var noTitle: Boolean = false

    /**
     * Only exceptions thrown at once by loadProducts land here. Errors reported later by the store
     * arrive through the callback's onMessage instead.
     */
    private fun queryProducts(inflater: LayoutInflater) {
        try {
            loadProducts(inflater)
        } catch (e: Exception) {
            showError("Can not query products. Please try again later")
        }
    }

    private fun showErrorRes(@StringRes resId: Int) {
        getString(resId).let { errMsg ->
            showError(errMsg)
        }
    }

    /**
     * Returns quietly if the fragment has no activity or the activity is gone. The UI work is
     * posted to the UI thread because store callbacks may run on other threads.
     */
    protected fun showError(text: String) {
        (activity ?: return).let { act ->
            if (DeviceUtils.isActivityAlive(act)) {
                act.runOnUiThread {
                    viewFlipper.displayedChild = 2
                    tvState.text = text
                }
            }
        }
    }

    /**
     * Open so subclasses can replace how products are queried. The default builds the adapter from
     * the callback's items.
     */
    protected open fun loadProducts(inflater: LayoutInflater) {
        store?.queryProducts(object : DataCallback<ProductPurchase> {
            override fun onMessage(errMsg: String) {
                showError(errMsg)
            }

            override fun onItems(items: MutableList<ProductPurchase>?) {
                (activity ?: return).let { act ->
                    if (DeviceUtils.isActivityAlive(act)) {
                        act.runOnUiThread {
                            // A null or empty result still flips to child 1, where only the empty
                            // view is made visible.
                            if (items.isNullOrEmpty()) {
                                emptyView.visibility = View.VISIBLE
                            } else {
                                // The adapter gets the fragment as its listener, so row taps come
                                // back to onSelected here.
                                recyclerView.adapter = ProductAdapter(act, store, layoutInflater, items, isScrollAnimation).apply {
                                    listener = this@UpgradeDialogFragment
                                }
                            }
                            viewFlipper.displayedChild = 1
                        }
                    }
                }
            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            if(it.containsKey(ARG_NO_TITLE)) {
                noTitle = it.getBoolean(ARG_NO_TITLE)
            }
        }

        // The `as` cast throws ClassCastException if the created object is not a
        // BillingFeatureManager. With no activity, store stays null and the check below throws.
        activity?.let { act ->
            store = MapAppSpecificsLoader.getSpecifics(context).createTileSource(act.application) as BillingFeatureManager
        }

        store ?: run {
            throw IllegalStateException("No connection to store!")
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // requestFeature only works before the dialog has content, which is why it is done here,
        // before onCreateView's view is attached.
        if(noTitle) {
            dialog.window?.requestFeature(Window.FEATURE_NO_TITLE)
        }
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        dialog?.setTitle(R.string.title)

        val v = inflater.inflate(R.layout.fragment_upgrade, container, false)

        viewFlipper = v.findViewById(R.id.viewflipper)
        tvState = v.findViewById(R.id.tv_state)

        val btnRetry = v.findViewById<Button>(R.id.btn_retry)
        // Retry puts the loading page back and queries again with the same inflater.
        btnRetry.setOnClickListener {
            viewFlipper.displayedChild = 0
            queryProducts(inflater)
        }

        recyclerView = v.findViewById<RecyclerView>(android.R.id.list).apply {
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(context)
        }

        emptyView = v.findViewById(R.id.empty)

        if (store == null) {
            showErrorRes(R.string.error_no_connection)
        }

        return v
    }

    /**
     * The query runs on every resume, not once, so the list is rebuilt each time the dialog comes
     * back to the foreground.
     */
    override fun onResume() {
        super.onResume()
        queryProducts(requireActivity().layoutInflater)
    }

    /**
     * A host activity that implements ProductSelectionListener takes over the choice. Otherwise
     * the purchase is launched directly, and nothing happens if store is null.
     */
    override fun onSelected(productDetailsAndPurchase: ProductPurchase) {
        val activity = requireActivity()
        if (activity is ProductSelectionListener) {
            activity.onSelected(productDetailsAndPurchase)
        } else {
            store?.launchPurchase(activity, productDetailsAndPurchase.productDetails)
        }
    }

    companion object {
        const val ARG_NO_TITLE = "no_title"
    }

    protected class ProductViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val iconView: ImageView = itemView.findViewById(R.id.iv_icon)
        val decorView: ImageView = itemView.findViewById(R.id.iv_icon_decor)
        val titleView: TextView = itemView.findViewById(R.id.tv_title)
        val subtitleView: TextView = itemView.findViewById(R.id.tv_subtitle)
        val checkView: ImageView = itemView.findViewById(R.id.iv_check)
        val priceView: TextView = itemView.findViewById(R.id.tv_price)
        val descView: TextView = itemView.findViewById(R.id.tv_desc)
        val typeView: TextView = itemView.findViewById(R.id.tv_type)
    }

    /**
     * Binds one ProductPurchase per row. A row with a purchase shows a check mark and purchase
     * date, and a row without one shows a price and product type.
     */
    protected class ProductAdapter(
        private val context: Context,
        private val iabManager: BillingFeatureManager?,
        private val inflater: LayoutInflater,
        private val items: List<ProductPurchase>,
        private val animateItems: Boolean) : RecyclerView.Adapter<ProductViewHolder>() {

        /**
         * Position of the row bound last. Starting at -1 makes the first bound row count as moving
         * forward.
         */
        private var lastPosition = -1
        private val dateFormatter = DateFormatter(context)

        var listener: ProductSelectionListener? = null

        init {
            AppLog.debugLog("ShopListAdapter#init ${items.size}")
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProductViewHolder {
            val v = inflater.inflate(R.layout.shop_item, parent, false)
            return ProductViewHolder(v)
        }

        override fun onBindViewHolder(holder: ProductViewHolder, @SuppressLint("RecyclerView") position: Int) {
            val item = items[position]
            val productDetails = item.productDetails
            val purchase = item.purchase
            AppLog.debugLog(item.toString())

            // -1 stands for "no feature drawable", whether the manager is null or has no match for
            // the product id. In that case the icon is cleared.
            val featureDrawable = iabManager?.getFeatureForSku(productDetails.productId) ?: -1

            if (featureDrawable != -1) {
                holder.iconView.setImageResource(featureDrawable)
            } else {
                holder.iconView.setImageDrawable(null)
            }

            // a part in parentheses at the end of the title is shown as subtitle
            var title = productDetails.title ?: ""
            var subTitle: String? = null
            // For example, "Pro Maps (Offline)" gives title "Pro Maps " with its trailing space
            // kept and subtitle "(Offline)". With no closing ')', the subtitle runs to the end of
            // the title.
            var i = title.indexOf('(')
            if (i != -1) {
                val i2 = title.indexOf(')', i)
                subTitle = title.substring(i, if(i2 == -1) title.length else i2 + 1) 
                title = title.substring(0, i)
            }

            holder.titleView.text = title

            if (subTitle != null) {
                holder.subtitleView.text = subTitle;
            }

            // A blank description leaves the description view and its content description as they
            // were.
            if (productDetails.description.isNotBlank()) {
                holder.descView.text = productDetails.description

                // The type text is appended with no separator, so any spacing must come from the
                // string resource.
                val contentDesc = StringBuilder(productDetails.description)

                val resId = if (productDetails.productType == BillingClient.ProductType.SUBS) {
                    R.string.content_desc_subscription
                } else {
                    R.string.content_desc_in_app

                }
                contentDesc.append(context.getString(resId))

                holder.descView.contentDescription = contentDesc.toString()
            }

            // The check on purchase below repeats this test so Kotlin can smart-cast purchase to
            // non-null.
            val isPurchased = purchase != null

            if (!isPurchased) {
                holder.priceView.text = ProductDetailsHelper.getFormattedPrice(productDetails)
                holder.priceView.visibility = View.VISIBLE
                holder.checkView.visibility = View.GONE
            } else {
                holder.priceView.visibility = View.GONE
                holder.checkView.visibility = View.VISIBLE
            }

            holder.typeView.text = if (isPurchased) {
                // A negative purchaseTime falls back to the plain "purchased" text instead of a
                // date.
                if (purchase != null && purchase.purchaseTime >= 0) {
                    context.getString(R.string.purchased_on, dateFormatter.formatDate(purchase.purchaseTime))
                } else {
                    context.getString(R.string.purchased)
                }
            } else {
                ProductDetailsHelper.getProductTypeLabel(context, productDetails)
            }

            holder.itemView.setOnClickListener {
                listener?.onSelected(item)
            }

            if (animateItems) {
                // Binding a higher position than last time (scrolling down) slides in from the
                // right. Any other order slides in from the left.
                if (position > lastPosition) {
                    val animation: Animation = AnimationUtils.loadAnimation(context, R.anim.slide_in_right)
                    holder.itemView.startAnimation(animation)
                } else {
                    val animation = AnimationUtils.loadAnimation(context, R.anim.slide_in_left)
                    holder.itemView.startAnimation(animation)
                }
            }

            lastPosition = position
        }

        /**
         * Clearing the animation on detach keeps a recycled view from carrying a running slide
         * into its next binding.
         */
        override fun onViewDetachedFromWindow(holder: ProductViewHolder) {
            super.onViewDetachedFromWindow(holder)
            if (animateItems) {
                holder.itemView.clearAnimation()
            }
        }

        override fun getItemCount(): Int {
            return items.size
        }
    }
}
