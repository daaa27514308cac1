/*
 * Shows a personalized-ads consent switch, initialized from the default shared preferences, with a
 * summary line and intro texts that name the ad provider. Every state the switch takes, including
 * the one it starts with, goes through savePersonalizedAds. That method forwards the choice to the
 * ad provider, if there is one, and stores it in preferences.
 */
package com.miberen.mapapp

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.Switch
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager

/**
 * Small and quite simple fragment allowing the user to set permission to show
 * personalized ads.
 *
 */
class AdConsentFragment : Fragment() {

    companion object {
        private fun showSummary(tv: TextView, allow: Boolean) {
            tv.setText(if (allow) R.string.personalized_ads_allowed else R.string.personalized_ads_denied)
        }

        /**
         * Listener body for the switch: refreshes the summary text first, then persists and
         * forwards the new choice.
         */
        private fun onConsentToggled(
            fragment: AdConsentFragment,
            pTVsum: TextView,
            ctx: Context,
            buttonView: CompoundButton,
            isChecked: Boolean
        ) {
            showSummary(pTVsum, isChecked)
            fragment.savePersonalizedAds(ctx, isChecked)
        }
    }

    private fun getProviderName(ctx: Context): String {
        // Falls back to the literal "AdProxy" when no ad provider is configured, so the intro
        // strings always get a name.
        return MapAppSpecificsLoader.getSpecifics(ctx).getAdProvider(ctx)?.getProviderName(ctx) ?: "AdProxy"
    }

    /** Store user settings. */
    private fun savePersonalizedAds(ctx: Context, allow: Boolean) {

        val adProvider = MapAppSpecificsLoader.getSpecifics(ctx).getAdProvider(ctx)
        // When the provider is null, only preferences are written; the Boolean result is not used.
        adProvider?.canShowWithConsent(
            ctx,
            if (allow) AdConsentState.PERSONALIZED else AdConsentState.NON_PERSONALIZED
        )

        // personalized_ads holds the choice, while personalized_ads_active is set to true on every
        // save whatever the choice. apply() writes asynchronously.
        PreferenceManager.getDefaultSharedPreferences(ctx)
            .edit()
            .putBoolean("personalized_ads", allow)
            .putBoolean("personalized_ads_active", true)
            .apply()
    }

    /**
     * Build the allow/deny toggle UI for ad personalization consent.
     *
     * The toggle text updates immediately and persists when changed.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.frag_ad_consent, container, false)

        val ctx = requireContext()

        val partnerName = getProviderName(ctx)

        view.findViewById<TextView>(R.id.tv_consent_intro).text = getString(R.string.ad_consent_intro, partnerName)
        view.findViewById<TextView>(R.id.tv_consent_details).text = getString(R.string.ad_consent_details, partnerName)

        val pTVsum: TextView = view.findViewById(R.id.tv_summary)

        view.findViewById<Switch>(R.id.switch_personalized_ads).run {
            // The switch's layout default is the fallback when no choice was stored yet. It is
            // assigned before the listener is attached, so this assignment does not trigger a
            // save.
            isChecked = PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("personalized_ads", isChecked)
            setOnCheckedChangeListener { buttonView, isChecked ->
                onConsentToggled(this@AdConsentFragment, pTVsum, ctx, buttonView, isChecked)
            }
            showSummary(pTVsum, isChecked)
            // Runs on every view creation, so the stored or default state is saved and sent to the
            // provider even if the switch is never touched.
            savePersonalizedAds(ctx, isChecked)
        }

        return view
    }
}
