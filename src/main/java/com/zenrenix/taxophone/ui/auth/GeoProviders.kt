/*
 * Receives SMS Retriever broadcasts and passes the result to smsBroadcastReceiverListener. On
 * SUCCESS it forwards the consent intent taken from the extras. On TIMEOUT it calls onTimeout.
 */
package com.zenrenix.taxophone.ui.auth

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status

class GeoProviders : BroadcastReceiver() {

	/**
	 * This must be assigned before the first matching broadcast arrives, or onReceive throws
	 * UninitializedPropertyAccessException.
	 */
	lateinit var smsBroadcastReceiverListener : SmsListener

	override fun onReceive(context : Context?, intent : Intent?) {
		if (SmsRetriever.SMS_RETRIEVED_ACTION == intent?.action) {
			val extras = intent?.extras
			// Each matching broadcast must carry a Status under EXTRA_STATUS. Other status codes
			// are ignored.
			when ((extras?.get(SmsRetriever.EXTRA_STATUS) as Status).statusCode) {
				CommonStatusCodes.SUCCESS -> {
					// This may be null, and the listener receives it unchanged.
					val consentIntent = extras?.getParcelable<Intent>(SmsRetriever.EXTRA_CONSENT_INTENT)
					smsBroadcastReceiverListener.onConsent(consentIntent)
				}
				CommonStatusCodes.TIMEOUT -> smsBroadcastReceiverListener.onTimeout()
			}
		}
	}

	interface SmsListener {
		fun onConsent(intent : Intent?)

		fun onTimeout()
	}

}
