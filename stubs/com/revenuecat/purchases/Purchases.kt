// Stand-in for RevenueCat's Purchases SDK (billing service, not rebuilt). It answers unpaid: no
// active subscriptions, and the store refuses every purchase unless a test's own call sets
// storeApprovesPurchases.
package com.revenuecat.purchases

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.UUID

class PurchasesError(val message: String)

class CustomerInfo(val activeSubscriptions: Set<String>)

class StoreTransaction(val productId: String)

class StoreProduct(
    val sku: String,
    val subscriptionPeriod: String,
    val freeTrialPeriod: String,
    val originalPrice: String,
    val priceCurrencyCode: String
)

class Package(val identifier: String, val product: StoreProduct)

class Offering(val identifier: String, val availablePackages: List<Package>)

class Offerings(val current: Offering?)

class Purchases private constructor() {
    var appUserID: String = "\$RCAnonymousID:" + UUID.randomUUID().toString().replace("-", "")
        private set
    val attributes = mutableMapOf<String, String>()
    /** Off: the store refuses purchases. Only a test's own call turns it on. */
    var storeApprovesPurchases = false
    private val activeSubscriptions = mutableSetOf<String>()
    private val catalogue = Offering(
        "default", listOf(
            Package("\$rc_weekly", StoreProduct("vpn_weekly", "P1W", "P3D", "$4.99", "USD")),
            Package("\$rc_monthly", StoreProduct("vpn_monthly", "P1M", "", "$9.99", "USD")),
            Package("\$rc_annual", StoreProduct("vpn_yearly", "P1Y", "", "$59.99", "USD"))
        )
    )

    /**
     * Only replaces the ID and keeps the same active subscriptions, while the real SDK looks up
     * the new user's purchases on its backend.
     */
    fun logIn(newAppUserID: String) {
        appUserID = newAppUserID
    }

    fun setAttributes(attributes: Map<String, String>) {
        this.attributes.putAll(attributes)
    }

    fun restorePurchases(onSuccess: (CustomerInfo) -> Unit) = post { onSuccess(customerInfo()) }

    fun getCustomerInfo(onSuccess: (CustomerInfo) -> Unit) = post { onSuccess(customerInfo()) }

    fun getOfferings(onSuccess: (Offerings) -> Unit) = post { onSuccess(Offerings(catalogue)) }

    fun purchasePackage(
        activity: Activity,
        packageToPurchase: Package,
        onError: (PurchasesError, Boolean) -> Unit,
        onSuccess: (StoreTransaction, CustomerInfo) -> Unit
    ) = post {
        if (storeApprovesPurchases) {
            activeSubscriptions.add(packageToPurchase.product.sku)
            onSuccess(StoreTransaction(packageToPurchase.product.sku), customerInfo())
        } else {
            onError(PurchasesError("The store refused the purchase: billing is unavailable"), false)
        }
    }

    private fun customerInfo() = CustomerInfo(activeSubscriptions.toSet())

    private fun post(callback: () -> Unit) {
        Handler(Looper.getMainLooper()).post(callback)
    }

    companion object {
        /**
         * Setting this changes nothing here, because the stub writes no logs.
         */
        var debugLogsEnabled = false
        lateinit var sharedInstance: Purchases
            private set

        fun configure(context: Context, apiKey: String): Purchases =
            Purchases().also { sharedInstance = it }
    }
}

/**
 * onError is never called by these four wrappers, while the real SDK calls it when a request
 * fails.
 */
fun Purchases.restorePurchasesWith(
    onError: (PurchasesError) -> Unit = {},
    onSuccess: (CustomerInfo) -> Unit
) = restorePurchases(onSuccess)

fun Purchases.getPurchaserInfoWith(
    onError: (PurchasesError) -> Unit = {},
    onSuccess: (CustomerInfo) -> Unit
) = getCustomerInfo(onSuccess)

fun Purchases.getOfferingsWith(
    onError: (PurchasesError) -> Unit = {},
    onSuccess: (Offerings) -> Unit
) = getOfferings(onSuccess)

fun Purchases.purchasePackageWith(
    activity: Activity,
    packageToPurchase: Package,
    onError: (PurchasesError, Boolean) -> Unit = { _, _ -> },
    onSuccess: (StoreTransaction, CustomerInfo) -> Unit
) = purchasePackage(activity, packageToPurchase, onError, onSuccess)
