/*
 * Lists the active SIM subscriptions with slot, subscription id and carrier name. It returns
 * nothing when the phone-state permission is missing.
 */
package com.peltenex.whatsappapi

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.telephony.SubscriptionManager
import androidx.core.content.ContextCompat

/** The active SIM cards; empty without READ_PHONE_STATE. */
object SimHelper {

    data class SimData(
        val slotIndex: Int,
        val subscriptionId: Int,
        val carrierName: String?
    )

    fun getActiveSims(context: Context): List<SimData> {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return emptyList()
        }
        val subMgr = context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as SubscriptionManager
        /**
         * A null list from the system becomes empty. slotIndex is the physical slot, 0 for the
         * first.
         */
        return subMgr.activeSubscriptionInfoList.orEmpty().map {
            SimData(it.simSlotIndex, it.subscriptionId, it.carrierName?.toString())
        }
    }
}
