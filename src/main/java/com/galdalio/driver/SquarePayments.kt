/*
 * Takes one card payment through the Square Point of Sale app. charge validates the JavaScript
 * request and builds a card-only USD charge tied to the location and the attempt id. It then
 * stores the promise, client and attempt id, and starts Square for a result. onActivityResult
 * parses the reply with that same client and resolves with the attempt and transaction ids only
 * when Square returns the stored attempt id; every other outcome goes through fail. Only one
 * charge may be pending at a time.
 */
package com.galdalio.driver

import android.app.Activity
import android.content.Intent
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.squareup.sdk.pos.ChargeRequest
import com.squareup.sdk.pos.CurrencyCode
import com.squareup.sdk.pos.PosClient
import com.squareup.sdk.pos.PosSdk
import java.util.concurrent.TimeUnit

/** Bridges the driver app to Square Point of Sale for a single card charge. */
class SquarePayments(private val context: ReactApplicationContext) :
    ReactContextBaseJavaModule(context),
    ActivityEventListener {
    override fun getName() = "SquarePayments"

    private var pending: Promise? = null
    private var client: PosClient? = null
    private var attempt: String? = null
    /**
     * Request code matched in onActivityResult to pick out Square's result.
     */
    private val chargeRequestCode = 7319

    init {
        context.addActivityEventListener(this)
    }

    @ReactMethod
    fun charge(request: ReadableMap, promise: Promise) {
        val activity = context.currentActivity ?: run {
            promise.reject("NO_ACTIVITY", "Open the driver app to take payment.")
            return
        }
        // Refused while a charge awaits Square's result, so at most one charge is outstanding.
        if (pending != null) {
            promise.reject("PAYMENT_PENDING", "Return to Square to finish the pending payment.")
            return
        }

        try {
            // A null value becomes an empty string, which the checks below reject.
            val applicationId = request.getString("application_id").orEmpty()
            val locationId = request.getString("location_id").orEmpty()
            val attemptId = request.getString("attempt_id").orEmpty()
            val note = request.getString("note").orEmpty()
            // Cents arrive as a double, and the last check needs a whole number: 1250.0 passes,
            // while 1250.5 fails because toInt gives 1250. The cap is 100,000,000 cents.
            val amount = request.getDouble("amount_cents")
            require(applicationId.startsWith("sq0idp-") && locationId.isNotBlank()) {
                "Invalid payment connection or reference."
            }
            // The attempt id must be 32 lowercase hex characters and must appear inside the note.
            require(attemptId.matches(Regex("[a-f0-9]{32}")) && note.contains(attemptId)) {
                "Invalid payment connection or reference."
            }
            require(amount > 0 && amount <= 100_000_000 && amount == amount.toInt().toDouble()) {
                "Invalid fare amount."
            }

            val posClient = PosSdk.createClient(activity, applicationId)
            val charge = ChargeRequest.Builder(amount.toInt(), CurrencyCode.USD)
                .restrictTendersTo(ChargeRequest.TenderType.CARD)
                .enforceBusinessLocation(locationId)
                .note(note)
                .requestMetadata(attemptId)
                .autoReturn(3_200, TimeUnit.MILLISECONDS)
                .build()
            val intent = posClient.createChargeIntent(charge)
            // Set only after validation and intent building succeed, so a rejected request leaves
            // no pending state.
            pending = promise
            client = posClient
            attempt = attemptId

            // Start Square from the Activity's UI thread.
            activity.runOnUiThread {
                try {
                    activity.startActivityForResult(intent, chargeRequestCode)
                } catch (_: Exception) {
                    // Rejects the promise stored above and clears the state, so another charge can
                    // start.
                    fail(
                        "SQUARE_UNAVAILABLE",
                        "Square could not open. Install/update Square Point of Sale and ask dispatch to release this uncharged attempt.",
                    )
                }
            }
        } catch (error: Exception) {
            // Reports the message of whichever require check failed.
            promise.reject("INVALID_REQUEST", error.message ?: "Square request is invalid.")
        }
    }

    /**
     * Reads and clears the state before rejecting, so one promise is rejected at most once and the
     * module is ready for a new charge.
     */
    private fun fail(code: String, message: String) {
        val rejection = pending
        pending = null
        client = null
        attempt = null
        rejection?.reject(code, message)
    }

    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        // Results for other request codes, or with no pending charge or client, are ignored.
        if (requestCode != chargeRequestCode) return
        val resolver = pending ?: return
        val posClient = client ?: return
        try {
            if (data == null) {
                fail("NO_RESULT", "Square returned no result. Check Square before charging again.")
                return
            }
            if (resultCode != Activity.RESULT_OK) {
                // Square's error code is included in the rejection message.
                val error = posClient.parseChargeError(data)
                fail(
                    "SQUARE_ERROR",
                    "Square did not complete this payment: ${error.code}. Dispatch must review the pending attempt before another charge.",
                )
                return
            }
            val success = posClient.parseChargeSuccess(data)
            // A reply carrying a different attempt id is treated like an unreadable one and ends
            // in INVALID_RESULT.
            if (success.requestMetadata != attempt) throw IllegalArgumentException("Fare reference mismatch")
            val payment = Arguments.createMap().apply {
                putString("attempt_id", attempt)
                putString("transaction_id", success.serverTransactionId)
            }
            // The state is cleared before resolving; the attempt id has already been copied into
            // the map.
            pending = null
            client = null
            attempt = null
            resolver.resolve(payment)
        } catch (_: Exception) {
            fail("INVALID_RESULT", "Square's response needs dispatch verification. Do not charge again.")
        }
    }

    override fun onNewIntent(intent: Intent) = Unit
}
