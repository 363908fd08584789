/*
 * Manages one Play Billing subscription product. setup builds and connects the client and, once
 * connected, fetches the product's details and the current purchases. Outcomes reach listeners
 * through three publish subjects: subscription state, newly acknowledged purchases and failed
 * billing results. Every billing result passes through handleBillingResult, which runs the success
 * block only on OK. setup must run first, because client is lateinit.
 */
package fr.torrolix.helpers

import android.content.Context

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams

import fr.torrolix.elements.NMActivity

import io.reactivex.subjects.PublishSubject

object BillingHelper {

    val subscribedSubject: PublishSubject<Boolean> = PublishSubject.create()
    val purchaseSubject: PublishSubject<Purchase> = PublishSubject.create()
    val errorSubject: PublishSubject<BillingResult> = PublishSubject.create()

    lateinit var client: BillingClient
    /**
     * Set only by queryPurchases, and emitted on subscribedSubject at the same moment.
     */
    var subscribed: Boolean = false
    var isAvailable: Boolean = false

    /**
     * Stays null until a details query succeeds with at least one entry; an empty or null list
     * leaves it null, and subscribe then reports an error.
     */
    var subSkuDetail: SkuDetails? = null

    /**
     * Receives the outcome of a launched purchase flow; a null purchase list on OK does nothing.
     */
    val purchasesUpdatedListener = PurchasesUpdatedListener { billingResult, purchases ->
        handleBillingResult(billingResult) {
            purchases?.forEach { handlePurchase(it) }
        }
    }

    fun setup(activity: NMActivity) {
        client = BillingClient.newBuilder(activity)
            .setListener(purchasesUpdatedListener)
            .enablePendingPurchases()
            .build()

        client.startConnection(object: BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                handleBillingResult(billingResult) {
                    isAvailable = true
                    querySkuDetails()
                    queryPurchases(activity)
                }
            }

            override fun onBillingServiceDisconnected() {
                // Only the flag is reset here; no reconnection is attempted in this listener.
                isAvailable = false
            }
        })
    }

    fun querySkuDetails() {
        val skuList = ArrayList<String>()
        skuList.add("android.nm.subscription.num")
        val params = SkuDetailsParams.newBuilder()
        params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS)
        client.querySkuDetailsAsync(params.build()) { billingResult, skuDetailsList ->
            handleBillingResult(billingResult) {
                subSkuDetail = skuDetailsList?.firstOrNull()
            }
        }
    }

    fun queryPurchases(c: Context) {
        val result = client.queryPurchases(BillingClient.SkuType.SUBS)

        handleBillingResult(result.billingResult!!) {

            // Only an acknowledged purchase of this product counts, so a bought but not yet
            // acknowledged one leaves subscribed false.
            val purchase = result.purchasesList?.filter { p -> p?.sku == "android.nm.subscription.num" && p.isAcknowledged }?.firstOrNull()

            // Storage is touched only when it disagrees with the query: a found purchase with no
            // stored sync is stored, and a missing purchase with a stored sync is cleared.
            if (purchase != null && !StorageHelper.with(c).purchaseSync())
                StorageHelper.with(c).storePurchase(purchase)
            else if (purchase == null && StorageHelper.with(c).purchaseSync())
                StorageHelper.with(c).clearPurchase()

            subscribed = purchase != null
            subscribedSubject.onNext(subscribed)
        }
    }

    fun subscribe(activity: NMActivity) {
        val param = subSkuDetail
        if (param == null)
        {
            // Builds an ERROR result so listeners learn that no product details are loaded yet.
            errorSubject.onNext(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.ERROR).build())
            return
        }
        val flowParams: BillingFlowParams = BillingFlowParams.newBuilder()
            .setSkuDetails(param)
            .build()

        val result = client.launchBillingFlow(activity, flowParams)
        // Only a failed launch is handled here; the purchase itself arrives later through
        // purchasesUpdatedListener.
        handleBillingResult(result) {}
    }

    fun handleBillingResult(billingResult: BillingResult, onSuccess: () -> Unit) {
        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> onSuccess()
            else -> errorSubject.onNext(billingResult)
        }
    }

     fun handlePurchase(purchase: Purchase) {
        // Pending and already acknowledged purchases are skipped, and purchaseSubject emits only
        // after acknowledgement returns OK.
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged) {
            val params = AcknowledgePurchaseParams.newBuilder()
            params.setPurchaseToken(purchase.purchaseToken)
            client.acknowledgePurchase(params.build()) { billingResult ->
                handleBillingResult(billingResult) {
                    purchaseSubject.onNext(purchase)
                }
            }
        }
    }

}
