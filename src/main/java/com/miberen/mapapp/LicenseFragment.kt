/*
 * Shows a non-cancelable dialog that pages through license and privacy texts, plus a third
 * ad-consent page when both the eu_ads_consent resource and the euAdsConsentTab argument are true.
 * A ViewPager holds the pages, and a ViewFlipper shows the child whose index matches the current
 * page. Accepting or declining notifies the activity through LicenseDialogCallback if it
 * implements it, then removes the fragment tagged "lic". The accepted and consentPageShown flags
 * decide whether Accept and Back finish the dialog or move to another page.
 */
package com.miberen.mapapp

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Toast
import android.widget.ViewFlipper
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import app.geo.AppLog

class LicenseFragment : DialogFragment() {

    companion object

    /**
     * True only when the resource allows it and the argument asks for it; selects the three-page
     * adapter.
     */
    private var euAdsConsentTab = false
    /**
     * Set when the consent page is selected or Back is pressed; once set, Accept finishes instead
     * of moving to the consent page.
     */
    private var accepted = false
    /**
     * Set when Accept moved to the consent page; lets Back finish the dialog.
     */
    private var consentPageShown = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, R.style.dialog_theme)

        val r = resources
        // Without this resource flag the argument is ignored and the consent page never appears.
        if (r.getBoolean(R.bool.eu_ads_consent)) {
            arguments?.let { args ->
                if (args.containsKey("euAdsConsentTab")) {
                    euAdsConsentTab = args.getBoolean("euAdsConsentTab", false)
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.license_dialog, container, false)

        val pager = v.findViewById<ViewPager>(R.id.pager)
        // Pages go to the child fragment manager, so they belong to this dialog rather than the
        // activity.
        val pa = if (euAdsConsentTab) ConsentPagerAdapter(childFragmentManager) else {
            LicensePagerAdapter(childFragmentManager)
        }
        pager.adapter = pa

        val licBtnDecline = v.findViewById<Button>(R.id.lic_btn_decline)
        licBtnDecline.setOnClickListener {
            val activity = activity
            // The callback is optional, but the dialog is removed either way.
            if (activity is LicenseDialogCallback) activity.onLicenseDeclined()
            removeLicenseFragment()
        }

        val animator = v.findViewById<ViewFlipper>(R.id.flipper)
        pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(position: Int) {}
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            override fun onPageSelected(position: Int) {
                animator.displayedChild = position
                // Decline is hidden on the consent page, and reaching that page counts as
                // accepting.
                licBtnDecline.visibility = if (position > 1) View.INVISIBLE else View.VISIBLE
                if (position == 2) accepted = true
            }
        })

        val licBtnNext = v.findViewById<Button>(R.id.lic_btn_next)
        // Next always jumps to the privacy page at index 1.
        licBtnNext.setOnClickListener { pager.currentItem = 1 }

        val licBtnAccept = v.findViewById<Button>(R.id.lic_btn_accept)
        licBtnAccept.setOnClickListener {
            // With consent enabled, the first Accept moves to page 2, which also sets accepted
            // through onPageSelected, so a second Accept finishes. Without consent, Accept
            // finishes at once.
            if (euAdsConsentTab && !accepted) {
                pager.currentItem = 2
                consentPageShown = true
            } else {
                licenseTermsAccepted()
            }
        }

        val licBtnBack = v.findViewById<Button>(R.id.lic_btn_back)
        // Back marks the terms accepted. If Accept had already shown the consent page it finishes;
        // otherwise it returns to page 1 and shows a hint.
        licBtnBack.setOnClickListener {
            accepted = true
            if (consentPageShown) {
                licenseTermsAccepted()
            } else {
                pager.currentItem = 1
                Toast.makeText(context, R.string.consent_hint, Toast.LENGTH_SHORT).show()
            }
        }

        // Back presses and outside touches no longer dismiss the dialog, so it ends through the
        // buttons.
        isCancelable = false
        return v
    }

    /**
     * Looks the dialog up by tag, so nothing is removed unless it was added under "lic".
     */
    private fun removeLicenseFragment() {
        val fm = parentFragmentManager
        val licF = fm.findFragmentByTag("lic")
        if (licF != null) fm.beginTransaction().remove(licF).commit()
    }

    private fun licenseTermsAccepted() {
        AppLog.i("licenseTermsAccepted()")
        val activity = activity
        if (activity is LicenseDialogCallback) activity.onLicenseTermsAccepted()

        removeLicenseFragment()
    }

    /**
     * Index 0 is the license page and any other index is the privacy page; each page fragment is
     * created on first request and reused by this adapter.
     */
    private open inner class LicensePagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        private val licenseFragment by lazy {
            val a = AssetHtmlFragment()
            val args = Bundle()
            args.putString("asset.html", "license.html")
            args.putBoolean("chk_loc", true)
            a.arguments = args
            a
        }
        private val privacyFragment by lazy {
            val a = AssetHtmlFragment()
            val args = Bundle().apply {
                putString("asset.html", "privacy_policy.html")
                putBoolean("chk_loc", true)
            }
            a.arguments = args
            a
        }

        override fun getCount(): Int = 2

        override fun getItem(position: Int): Fragment = if (position == 0) licenseFragment else privacyFragment

        /**
         * Ids equal positions; FragmentPagerAdapter uses them to tag and find existing page
         * fragments.
         */
        override fun getItemId(position: Int): Long = position.toLong()

        override fun getPageTitle(position: Int): CharSequence? {
            return if (position == 0) getString(R.string.license) else getString(R.string.privacy_policy)
        }
    }

    /**
     * Adds the consent page at index 2 and passes indices 0 and 1 to the license adapter.
     */
    private inner class ConsentPagerAdapter(fm: FragmentManager) : LicensePagerAdapter(fm) {
        private val consentFragment by lazy {
            AdConsentFragment()
        }

        override fun getCount(): Int {
            return 3
        }

        override fun getItem(position: Int): Fragment {
            return if (position == 2) consentFragment else super.getItem(position)
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return if (position == 2) getString(R.string.consent) else super.getPageTitle(position)
        }
    }
}
