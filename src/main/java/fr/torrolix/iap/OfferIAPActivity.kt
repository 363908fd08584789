/*
 * Offers the subscription. The button starts a purchase through BillingHelper, and three shared
 * billing streams drive the status text and the button. An error shows its response code. A
 * completed purchase shows a confirmation, refreshes the stored purchases and then syncs the
 * account. The subscribed flag picks the message and switches the button off while subscribed.
 * Each subscription is added to disposables.
 */
package fr.torrolix.iap

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView

import fr.torrolix.R
import fr.torrolix.elements.NMActivity
import fr.torrolix.helpers.BillingHelper

import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * Subscription offer through Play Billing. The billing subjects emit from billing callbacks, so
 * they are observed on the main thread.
 */
class OfferIAPActivity : NMActivity() {

    companion object {
        fun start(activity: Activity) {
            activity.startActivity(Intent(activity, OfferIAPActivity::class.java))
        }
    }

    private lateinit var tvStatus: TextView
    private lateinit var btnSubscribe: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_offer_iap)

        tvStatus = findViewById<TextView>(R.id.tv_offer_iap_status)!!
        btnSubscribe = findViewById<Button>(R.id.btn_offer_iap_subscribe)!!
        btnSubscribe.setOnClickListener { BillingHelper.subscribe(this) }

        // The error's responseCode fills the placeholder of offer_iap_error.
        disposables.add(BillingHelper.errorSubject.observeOn(AndroidSchedulers.mainThread()).subscribe { result ->
            tvStatus.text = getString(R.string.offer_iap_error, result.responseCode)
        })
        // queryPurchases stores the new purchase, then handleInappSync asks for the account.
        disposables.add(BillingHelper.purchaseSubject.observeOn(AndroidSchedulers.mainThread()).subscribe {
            tvStatus.setText(R.string.offer_iap_purchased)
            BillingHelper.queryPurchases(this)
            handleInappSync()
        })
        disposables.add(BillingHelper.subscribedSubject.observeOn(AndroidSchedulers.mainThread()).subscribe { subscribed ->
            tvStatus.setText(if (subscribed) R.string.offer_iap_subscribed else R.string.offer_iap_text)
            // The button is enabled again if a later emission reports false.
            btnSubscribe.isEnabled = !subscribed
        })

        // Setup runs after all three subscriptions are in place, so states emitted while it
        // connects reach the observers above.
        BillingHelper.setup(this)
    }
}
