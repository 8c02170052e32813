/*
 * Tests the Square payment module of SquarePaymentsPackage on one resumed Robolectric activity.
 * charge() sends a valid request as JavaScript would, with any fields replaced, and answer() hands
 * Square's result back through the React context's onActivityResult with request code 7319. The
 * tests cover the charge intent's extras and a matching success, refusals of malformed requests
 * before Square starts, one payment at a time, no open activity, and answers that are missing,
 * errors, or for another attempt.
 */
package com.galdalio.driver

import android.app.Activity
import android.content.Intent
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReadableMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SquarePaymentsTest {
  private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  private val host = moduleOf<SquarePayments> { SquarePaymentsPackage().createNativeModules(it) }
  /**
   * A 32-character attempt id, sent as request metadata and expected back in Square's answer.
   */
  private val attempt = "0123456789abcdef0123456789abcdef"

  @Before
  fun setUp() = host.first.onHostResume(activity)

  /** A valid request as JavaScript sends it, with [changes] made to it. */
  private fun charge(vararg changes: Pair<String, Any>) = Outcome().also {
    // Pairs in changes replace the defaults with the same key; amounts arrive from JavaScript as
    // doubles, so 1250.0 is 1250 cents.
    val fields = mapOf("application_id" to "sq0idp-driver", "location_id" to "L1", "attempt_id" to attempt, "note" to "Fare $attempt", "amount_cents" to 1250.0) + changes
    // JavaOnlyMap.of takes keys and values in turn, so the map is flattened into that order.
    host.second.charge(JavaOnlyMap.of(*fields.flatMap { (key, value) -> listOf(key, value) }.toTypedArray()), it.promise)
  }

  /** Square's answer, delivered as ReactActivity delivers it. */
  private fun answer(resultCode: Int, data: Intent?) = host.first.onActivityResult(activity, 7319, resultCode, data)

  private fun success(metadata: String) =
    Intent().putExtra("com.squareup.pos.SERVER_TRANSACTION_ID", "T-1").putExtra("com.squareup.pos.REQUEST_METADATA", metadata)

  private fun assertRejected(code: String, message: String, outcome: Outcome) = assertEquals(code to message, outcome.code to outcome.message)

  @Test
  fun chargesTheCardThroughSquare() {
    val outcome = charge()
    val started = shadowOf(activity).nextStartedActivityForResult
    assertEquals(7319, started.requestCode)
    val extras = started.intent.extras!!
    // The double 1250.0 reaches Square as the integer 1250.
    assertEquals(1250, extras.getInt("com.squareup.pos.TOTAL_AMOUNT"))
    assertEquals("USD", extras.getString("com.squareup.pos.CURRENCY_CODE"))
    assertEquals(listOf("CARD"), extras.getStringArrayList("com.squareup.pos.TENDER_TYPES"))
    assertEquals("L1", extras.getString("com.squareup.pos.LOCATION_ID"))
    assertEquals("Fare $attempt", extras.getString("com.squareup.pos.NOTE"))
    assertEquals(attempt, extras.getString("com.squareup.pos.REQUEST_METADATA"))

    answer(Activity.RESULT_OK, success(attempt))
    val payment = outcome.value as ReadableMap
    assertEquals(attempt to "T-1", payment.getString("attempt_id") to payment.getString("transaction_id"))
  }

  @Test
  fun rejectsAnInvalidRequest() {
    val reference = "Invalid payment connection or reference."
    // Another application id, or a note without the attempt id, is refused with the same message.
    assertRejected("INVALID_REQUEST", reference, charge("application_id" to "sandbox-driver"))
    assertRejected("INVALID_REQUEST", reference, charge("note" to "Fare"))
    // Amounts must be whole cents and not too large: 1250.5 and 100,000,001 are both refused.
    assertRejected("INVALID_REQUEST", "Invalid fare amount.", charge("amount_cents" to 1250.5))
    assertRejected("INVALID_REQUEST", "Invalid fare amount.", charge("amount_cents" to 100_000_001.0))
    // No refused request started Square.
    assertNull(shadowOf(activity).nextStartedActivityForResult)
  }

  @Test
  fun chargesOneAtATimeFromTheOpenApp() {
    charge()
    // The first charge is still waiting on Square, so a second one is refused.
    assertRejected("PAYMENT_PENDING", "Return to Square to finish the pending payment.", charge())
    host.first.onHostDestroy()
    // Without a current activity Square cannot be started.
    assertRejected("NO_ACTIVITY", "Open the driver app to take payment.", charge())
  }

  @Test
  fun rejectsAnswersThatAreNotThisPayment() {
    val noResult = charge().also { answer(Activity.RESULT_OK, null) }
    // A success code with no data is not taken as paid.
    assertRejected("NO_RESULT", "Square returned no result. Check Square before charging again.", noResult)
    val cancelled = charge().also { answer(Activity.RESULT_CANCELED, Intent().putExtra("com.squareup.pos.ERROR_CODE", "TRANSACTION_CANCELED")) }
    // Square's error code is put into the message.
    assertRejected("SQUARE_ERROR", "Square did not complete this payment: TRANSACTION_CANCELED. Dispatch must review the pending attempt before another charge.", cancelled)
    val otherAttempt = charge().also { answer(Activity.RESULT_OK, success("f".repeat(32))) }
    // A success for another attempt id is refused, because its metadata does not match this
    // payment.
    assertRejected("INVALID_RESULT", "Square's response needs dispatch verification. Do not charge again.", otherAttempt)
  }
}
