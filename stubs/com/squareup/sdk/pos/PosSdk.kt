// Stand-in for the Square Point of Sale SDK, which is not served here: only the members that
// SquarePayments calls. A charge travels to the Square Point of Sale app as an Intent, and its
// answer comes back as the result Intent that parseChargeSuccess and parseChargeError read. The
// Square app is not here, so nothing in this file reports a payment by itself.
package com.squareup.sdk.pos

import android.content.Context
import android.content.Intent
import java.util.concurrent.TimeUnit

enum class CurrencyCode { USD }

class ChargeRequest private constructor(builder: Builder) {
  val amount = builder.amount
  val currencyCode = builder.currencyCode
  val tenderTypes = builder.tenderTypes
  val locationId = builder.locationId
  val note = builder.note
  val requestMetadata = builder.requestMetadata
  val autoReturnMillis = builder.autoReturnMillis

  enum class TenderType { CARD }

  class Builder(internal val amount: Int, internal val currencyCode: CurrencyCode) {
    internal var tenderTypes = TenderType.values().toList()
    internal var locationId: String? = null
    internal var note: String? = null
    internal var requestMetadata: String? = null
    internal var autoReturnMillis = 0L

    fun restrictTendersTo(vararg types: TenderType) = apply { tenderTypes = types.toList() }
    fun enforceBusinessLocation(locationId: String) = apply { this.locationId = locationId }
    fun note(note: String) = apply { this.note = note }
    fun requestMetadata(metadata: String) = apply { requestMetadata = metadata }
    fun autoReturn(timeout: Long, unit: TimeUnit) = apply { autoReturnMillis = unit.toMillis(timeout) }
    fun build() = ChargeRequest(this)
  }

  class Success(val serverTransactionId: String, val requestMetadata: String?)

  class Error(val code: String)
}

class PosClient internal constructor(private val applicationId: String) {
  fun createChargeIntent(request: ChargeRequest): Intent =
    Intent("$PREFIX.action.CHARGE")
      .setPackage("com.squareup")
      .putExtra("$PREFIX.CLIENT_ID", applicationId)
      .putExtra("$PREFIX.TOTAL_AMOUNT", request.amount)
      .putExtra("$PREFIX.CURRENCY_CODE", request.currencyCode.name)
      .putExtra("$PREFIX.TENDER_TYPES", ArrayList(request.tenderTypes.map { it.name }))
      .putExtra("$PREFIX.LOCATION_ID", request.locationId)
      .putExtra("$PREFIX.NOTE", request.note)
      .putExtra("$PREFIX.REQUEST_METADATA", request.requestMetadata)
      .putExtra("$PREFIX.AUTO_RETURN_TIMEOUT_MS", request.autoReturnMillis)

  fun parseChargeSuccess(data: Intent) = ChargeRequest.Success(
    requireNotNull(data.getStringExtra("$PREFIX.SERVER_TRANSACTION_ID")) { "No server transaction id." },
    data.getStringExtra("$PREFIX.REQUEST_METADATA"),
  )

  fun parseChargeError(data: Intent) = ChargeRequest.Error(data.getStringExtra("$PREFIX.ERROR_CODE") ?: "UNKNOWN")

  private companion object {
    const val PREFIX = "com.squareup.pos"
  }
}

object PosSdk {
  @JvmStatic
  fun createClient(context: Context, applicationId: String) = PosClient(applicationId)
}
