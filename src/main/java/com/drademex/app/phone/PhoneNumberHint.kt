package com.drademex.app.phone

import android.app.Activity
import android.content.Intent
import android.content.IntentSender
import com.google.android.gms.auth.api.identity.GetPhoneNumberHintIntentRequest
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.ApiException
import io.flutter.plugin.common.MethodChannel

/**
 * Google Play services' phone number hint: a picker of the phone's own numbers, which needs no
 * permission. The activity hands its results to [onActivityResult].
 */
class PhoneNumberHint(private val activity: Activity, private val requestCode: Int) {
    /** The Dart result waiting for the picker; a newer request replaces it. */
    private var pending: MethodChannel.Result? = null

    /** Whether Play services, which show the picker, are on the phone and usable. */
    fun available(result: MethodChannel.Result) {
        val status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity)
        result.success(status == ConnectionResult.SUCCESS)
    }

    /** Shows the picker; [result] is answered by [onActivityResult], or with an error now. */
    fun request(result: MethodChannel.Result) {
        Identity.getSignInClient(activity)
            .getPhoneNumberHintIntent(GetPhoneNumberHintIntentRequest.builder().build())
            .addOnSuccessListener { intent ->
                try {
                    pending = result
                    activity.startIntentSenderForResult(intent.intentSender, requestCode, null, 0, 0, 0)
                } catch (error: IntentSender.SendIntentException) {
                    pending = null
                    result.error(ERROR, error.message, null)
                }
            }
            .addOnFailureListener { error -> result.error(ERROR, error.message, null) }
    }

    /**
     * Takes the picker's answer, answering true only for this hint's request code: the picked
     * number, or null when the user backed out.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode != this.requestCode) return false
        val result = pending ?: return true
        pending = null
        val number = if (resultCode != Activity.RESULT_OK) null else try {
            Identity.getSignInClient(activity).getPhoneNumberFromIntent(data)
        } catch (error: ApiException) {
            null
        }
        result.success(number)
        return true
    }

    private companion object {
        const val ERROR = "phoneNumberHintUnavailable"
    }
}
