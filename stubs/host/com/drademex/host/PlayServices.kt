// Stand-in for Google Play services, a sign-in service that is not rebuilt: two Robolectric shadows,
// named in robolectric.properties. The phone has Play services, up to date (GoogleApiAvailability),
// and their sign-in client (Identity.getSignInClient) has a phone number hint picker that lists the
// numbers of the phone's SIM cards as Sims set them (Play services need no permission of the app
// for this); the number the user picks comes back in the picker's result. (Robolectric's
// shadows-playservices, 4.13 at the newest, breaks 4.18.1's reset after each test.)
package com.drademex.host

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.auth.api.identity.SignInClient
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Tasks
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.lang.reflect.Proxy

@Implements(Identity::class)
class PlayServices {
    companion object {
        /** The picker screen's action; [EXTRA_NUMBERS] holds the numbers it lists. */
        const val PICK_PHONE_NUMBER = "com.google.android.gms.auth.api.phone.PICK_PHONE_NUMBER"
        const val EXTRA_NUMBERS = "numbers"
        private const val EXTRA_PICKED = "picked"

        /** A client with the two members the phone number hint calls. */
        @Implementation
        @JvmStatic
        fun getSignInClient(activity: Activity): SignInClient =
            Proxy.newProxyInstance(SignInClient::class.java.classLoader, arrayOf(SignInClient::class.java)) { _, method, arguments ->
                when (method.name) {
                    "getPhoneNumberHintIntent" -> {
                        val numbers = ArrayList(Sims.inserted.mapNotNull { it.number })
                        val picker = Intent(PICK_PHONE_NUMBER).putStringArrayListExtra(EXTRA_NUMBERS, numbers)
                        Tasks.forResult(PendingIntent.getActivity(activity, 0, picker, PendingIntent.FLAG_IMMUTABLE))
                    }
                    "getPhoneNumberFromIntent" ->
                        (arguments[0] as Intent?)?.getStringExtra(EXTRA_PICKED) ?: throw ApiException(Status.RESULT_INTERNAL_ERROR)
                    else -> throw UnsupportedOperationException(method.name)
                }
            } as SignInClient

        /** The picker's result when the user picks [number]. */
        fun picked(number: String): Intent = Intent().putExtra(EXTRA_PICKED, number)
    }
}

@Implements(GoogleApiAvailability::class)
class PlayServicesInstalled {
    @Implementation
    fun isGooglePlayServicesAvailable(context: Context): Int = ConnectionResult.SUCCESS
}
