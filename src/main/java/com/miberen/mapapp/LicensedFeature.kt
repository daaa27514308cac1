package com.miberen.mapapp

import android.content.Context
import android.widget.Toast
import androidx.fragment.app.FragmentActivity

/**
 * A [FeatureProvider] offering a license label and purchase prompts.
 *
 * @see FeatureProvider
 */
abstract class LicensedFeature protected constructor(
    availFeatures: Int,
    mightHaveFeaturesProVersion: Int,
    mightHaveFeaturesIAB: Int
) : FeatureProvider(availFeatures, mightHaveFeaturesProVersion, mightHaveFeaturesIAB) {


    /**
     * Open so subclasses can supply their own label; by default it depends only on isLicensed.
     */
    open fun getLicenseLabel(ctx: Context): String {
        return if (isLicensed(ctx)) {
            ctx.getString(R.string.pro)
        } else {
            ctx.getString(R.string.free)
        }
    }

    /**
     * Show a hint to purchase a product that allows the user to use a certain feature.
     * This is currently a stub that only shows a toast.
     *
     * @param act The activity to populate the UI.
     * @param featureId Feature id.
     */
    open fun showPurchaseHint(act: FragmentActivity, featureId: Int) {
        Toast.makeText(act, "NOT IMPLEMENTED!!!", Toast.LENGTH_LONG).show()
    }

    /**
     * Like showPurchaseHint, this only shows a toast unless a subclass overrides it.
     */
    open fun showPurchasePrompt(act: FragmentActivity){
        Toast.makeText(act, "NOT IMPLEMENTED!!!", Toast.LENGTH_LONG).show()
    }

}
