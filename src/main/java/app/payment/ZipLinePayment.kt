/*
 * Runs indoor and outdoor payment transactions as a chain of forwarded actions and event
 * callbacks, and keeps each transaction's status string in AppDataStore under
 * ZipLineTransactionData. A start method records a fresh status, requests a payment auth token or
 * a transaction token, and registers EventTask objects that react when the matching data or error
 * event fires. When the token arrives the transaction becomes PreAuthorized. For outdoor payments,
 * resumeOutdoorPay then activates the pump; success there marks it Authorized and starts polling
 * the transaction result until it completes, fails, expires or is canceled. Timers and flags live
 * in the companion object, so the many short-lived ZipLinePayment instances the tasks create all
 * share them.
 */
package app.payment

import app.action.ActionDispatcher
import app.action.ActionParams
import app.actiondata.ApiActionsLoader
import app.actiondata.AppConfig
import app.actiondata.AppDataStore
import app.actiondata.JsonData
import com.quaridor.ccmd.data.tools.DataTools
import com.quaridor.ccmd.ui.CcmdActionHandler
import com.melvero.common.event.EventManager
import com.melvero.common.event.EventTask
import app.rewards.ActionHandler
import session.ui.ZipLineDataLoadHelper
import java.util.concurrent.TimeUnit

class ZipLinePayment : ActionHandler() {

	/**
	 * These fields are shared by every instance, which matters because each event task builds a
	 * new ZipLinePayment and relies on the timers and flags set by earlier steps.
	 */
	companion object {
		// Set when a transaction is canceled; pending result checks then stop.
		var inProgress: Boolean = false

		/**
		 * Set by handleActivateResult on every call: true when pump activation data is missing or
		 * reports a non-zero Error.ID, false on success. IndoorPayTask reads it to decide whether
		 * to restart the outdoor flow.
		 */
		var authFailed: Boolean = false

		/**
		 * -1 means no timer is running. handleTokenResult sets it to the current time when an
		 * indoor token succeeds, and TransactionResultTask compares against it to detect expiry.
		 */
		var indoorStartMillis: Long = -1L

		/**
		 * -1 means no timer is running. It is set only when pump activation succeeds, so outdoor
		 * expiry counts from activation and not from token receipt.
		 */
		var outdoorStartMillis: Long = -1L

		// Timeouts in minutes, read from the application config.
		var indoorTimeoutMinutes: Long = 30L

		var outdoorTimeoutMinutes: Long = 5L
	}

	/**
	 * Each call writes a new object under the type key holding only the status, then stores the
	 * whole transaction data back. Any other fields kept under that type are therefore dropped. If
	 * no transaction data exists yet, it starts from an empty object.
	 */
	private fun saveStatus(type: String, status: String?) {
		var transactionData: JsonData? = AppDataStore.getInstance().getData("ZipLineTransactionData")
		if (transactionData == null) {
			transactionData = JsonData()
		}
		transactionData.putObject(type, JsonData())
		val typeData = transactionData.getObject(type)
		typeData.putString("status", status)
		AppDataStore.getInstance().update("ZipLineTransactionData", transactionData)
	}

	/**
	 * prepareSession writes UserTokenNotAvailable for every indoor call, so the status read back
	 * here leads to a request for a new auth token. IndoorTokenTask is registered first so it is
	 * already in place when the token data event fires.
	 */
	fun startIndoorPay(action: CcmdActionHandler): JsonData {
		val type = "indoorPay"
		prepareSession(type)
		EventManager.addEventTask(
			"ZipLinePaymentAuthTokenDataAvailable",
			IndoorTokenTask(type, action)
		)
		val status = readTransactionStatus(type)
		if (status == "UserTokenNotAvailable") {
			var params = JsonData()
			params = ActionParams.merger.mergeParams(params, action.loadData)
			params.putString("cmd", "ZipLineGetPaymentAuthToken")
			ActionDispatcher.forwardAction(action, params)
		}
		return action.loadData
	}

	/**
	 * The branch depends on the status prepareSession just saved. Without stored user token data,
	 * an auth token is requested. With a valid token and a remembered PIN flag that is empty or
	 * "true", a transaction token is requested and PIN errors are watched for. Otherwise the
	 * stored token is discarded by resetSession and a fresh auth token is requested.
	 */
	fun startOutdoorPay(action: CcmdActionHandler): JsonData {
		val type = "outdoorPay"
		prepareSession(type)
		val savedPin = DataTools.evaluate("|~ SessionData.rememberZipLinePinSelected ~|")
		val status = readTransactionStatus(type)
		if (status == "UserTokenNotAvailable") {
			var params = JsonData()
			params = ActionParams.merger.mergeParams(params, action.loadData)
			params.putString("cmd", "ZipLineGetPaymentAuthToken")
			EventManager.addEventTask(
				"ZipLinePaymentAuthTokenDataAvailable",
				IndoorTokenTask(type, action)
			)
			ActionDispatcher.forwardAction(action, params)
		} else {
			val validToken = PaymentTokenManager().isUserTokenValid()
			if (validToken && (savedPin == "" || savedPin == "true")) {
				var params = JsonData()
				params = ActionParams.merger.mergeParams(params, action.loadData)
				params.putString("cmd", "ZipLineGetTransactionToken")
				EventManager.addEventTask(
					"ZipLinePaymentAuthTokenDataAvailable",
					PaymentTokenTask(type, action)
				)
				EventManager.addEventTask(
					"ZipLinePaymentAuthTokenDataError",
					PinErrorTask(type, action)
				)
				ActionDispatcher.forwardAction(action, params)
			} else {
				resetSession()
				var params = JsonData()
				params = ActionParams.merger.mergeParams(params, action.loadData)
				params.putString("cmd", "ZipLineGetPaymentAuthToken")
				EventManager.addEventTask(
					"ZipLinePaymentAuthTokenDataAvailable",
					IndoorTokenTask(type, action)
				)
				ActionDispatcher.forwardAction(action, params)
			}
		}
		return action.loadData
	}

	/**
	 * inProgress is set before the pending result request is cancelled, so any
	 * TransactionResultTask that still fires returns without saving a status or polling again.
	 */
	fun cancelIndoorPay(action: CcmdActionHandler): JsonData {
		inProgress = true
		ApiActionsLoader.getInstance()
			.cancelAction("ZipLineGetTransactionResult")
		saveStatus("indoorPay", "Canceled")
		clearSession()
		return action.loadData
	}

	/**
	 * Pump activation happens only from PreAuthorized; in any other status this returns the load
	 * data unchanged.
	 */
	fun resumeOutdoorPay(action: CcmdActionHandler): JsonData {
		val status = readTransactionStatus("outdoorPay")
		if (status == "PreAuthorized") {
			activateStorePump(action)
		}
		return action.loadData
	}

	/**
	 * Unlike the indoor cancel, this leaves the stored session data in place and also sends
	 * ZipLineCancelTransaction for the transaction.
	 */
	fun cancelOutdoorPay(action: CcmdActionHandler): JsonData {
		inProgress = true
		saveStatus("outdoorPay", "Canceled")
		ApiActionsLoader.getInstance()
			.cancelAction("ZipLineGetTransactionResult")
		runAction(
			action.getActivity(),
			"ZipLineCancelTransaction",
			action.loadData,
			ZipLineDataLoadHelper()
		)
		return action.loadData
	}

	/**
	 * Clears both timers and the four per-transaction data entries in memory, but keeps the
	 * persisted user token.
	 */
	fun clearSession() {
		indoorStartMillis = -1L
		outdoorStartMillis = -1L
		AppDataStore.getInstance()
			.remove("ZipLinePaymentAuthTokenData")
		AppDataStore.getInstance()
			.remove("ZipLineActivateStorePumpData")
		AppDataStore.getInstance()
			.remove("ZipLineTransactionResultData")
		AppDataStore.getInstance().remove("ZipLineTransactionData")
	}

	/**
	 * Also removes the user token from preferences, so the next outdoor start finds no token and
	 * requests a new one.
	 */
	fun resetSession() {
		AppDataStore.getInstance().removeFromPreferences("ZipLineUserTokenData")
		clearSession()
	}

	fun queryTransactionResult(action: CcmdActionHandler): JsonData {
		runAction(
			action.getActivity(),
			"ZipLineGetTransactionResult",
			action.loadData,
			ZipLineDataLoadHelper()
		)
		return action.loadData
	}

	/**
	 * Polling starts only from PreAuthorized or InProgress; for any other status, including an
	 * empty one, nothing is sent.
	 */
	fun pollIndoorResult(action: CcmdActionHandler): JsonData {
		val status = readTransactionStatus("indoorPay")
		if (status != "PreAuthorized" && status != "InProgress") {
			return action.loadData
		}
		var params = JsonData()
		params = ActionParams.merger.mergeParams(params, action.loadData)
		params.putString("cmd", "ZipLineGetTransactionResult")
		EventManager.addEventTask(
			"ZipLineTransactionResultDataAvailable",
			TransactionResultTask("indoorPay", action)
		)
		EventManager.addEventTask(
			"ZipLineTransactionResultDataError",
			ResultErrorTask("indoorPay", action)
		)
		ActionDispatcher.runActionData(
			action.getCurrentPage(), params,
			action.getActivity()
		)
		return action.loadData
	}

	/**
	 * Resets the cancel flag and the timer for this type, and reloads the timeouts. Only outdoor
	 * payments can start as UserTokenAvailable; indoor always starts as UserTokenNotAvailable,
	 * even when token data is stored.
	 */
	fun prepareSession(type: String) {
		inProgress = false
		loadTimeouts()
		if (type == "indoorPay") {
			indoorStartMillis = -1L
		}
		if (type == "outdoorPay") {
			outdoorStartMillis = -1L
		}
		val userToken = AppDataStore.getInstance()
			.getData("ZipLineUserTokenData")
		if (userToken != null && !userToken.isEmpty()
			&& type == "outdoorPay"
		) {
			saveStatus(type, "UserTokenAvailable")
		} else {
			saveStatus(type, "UserTokenNotAvailable")
		}
	}

	/**
	 * Returns an empty string when there is no transaction data or no entry for the type, so
	 * callers comparing against named statuses treat that as no match.
	 */
	private fun readTransactionStatus(type: String): String {
		val transactionData = AppDataStore.getInstance()
			.getData("ZipLineTransactionData")
		if (transactionData != null && !transactionData.isEmpty()) {
			val typeData = transactionData.getObject(type)
			if (typeData != null && !typeData.isEmpty()) {
				return typeData.getString("status")
			}
		}
		return ""
	}

	private fun handleActivateResult(type: String) {
		val activateData = AppDataStore.getInstance()
			.getData("ZipLineActivateStorePumpData")
		// A missing response or any Error.ID other than "0" counts as a failure. The status then
		// stays unchanged, normally PreAuthorized.
		if (activateData == null || activateData.getPathValue("Error.ID") != "0") {
			authFailed = true
			return
		}
		saveStatus(type, "Authorized")
		if (type == "outdoorPay") {
			outdoorStartMillis = System.currentTimeMillis()
		}
		authFailed = false
	}

	private fun handleTokenResult(type: String) {
		val tokenData = AppDataStore.getInstance()
			.getData("ZipLinePaymentAuthTokenData")
		// On failure the method returns without changing the status and without starting the
		// indoor timer.
		if (tokenData == null || tokenData.getPathValue("Error.ID") != "0") {
			return
		}
		if (type == "indoorPay") {
			indoorStartMillis = System.currentTimeMillis()
		}
		saveStatus(type, "PreAuthorized")
	}

	private fun loadTimeouts() {
		val config = AppConfig.getApplicationConfigMap()
		// Values are config strings parsed with toLong, so a non-numeric entry throws
		// NumberFormatException. Missing keys fall back to 30 and 5 minutes.
		indoorTimeoutMinutes = config.getString("zipLineIndoorPayTimeout", "30").toLong()
		outdoorTimeoutMinutes = config.getString("zipLineOutdoorPayTimeout", "5").toLong()
	}

	/**
	 * Checks the status again so that calling it directly is still limited to PreAuthorized
	 * transactions.
	 */
	private fun activateStorePump(action: CcmdActionHandler) {
		val status = readTransactionStatus("outdoorPay")
		if (status != "PreAuthorized") {
			return
		}

		val save = DataTools.evaluate("|~ Local.formData.UseRewardsInputToggle ~|", action.loadData)
		val full = DataTools.evaluate("|~ Local.formData.FullTankInputToggle ~|", action.loadData)
		val input = DataTools.evaluate("|~ Local.formData.AmountInput ~|", action.loadData)

		var params = JsonData()
		params = ActionParams.merger.mergeParams(params, action.loadData)
		params.putString("cmd", "ZipLineActivateStorePump")
		val prefs = JsonData()
		// LoyaltySelection is 0 when the rewards toggle is empty, 2 when it is "true" and 1 for
		// any other value.
		prefs.putInt("LoyaltySelection", 0)
		if (save!!.length > 0) {
			if (save == "true") {
				prefs.putInt("LoyaltySelection", 2)
			} else {
				prefs.putInt("LoyaltySelection", 1)
			}
		}
		// AuthAmount is sent only when the full-tank toggle has a value other than "true". An
		// empty toggle sends no amount.
		if (full!!.length > 0 && full != "true") {
			prefs.putString("AuthAmount", input)
		}
		val postParams = JsonData()
		postParams.putObject("CustomerPreferences", prefs)
		val existing = params.getObject("postParams")
		// Existing postParams from the load data are merged into the new object that holds
		// CustomerPreferences, and the result replaces postParams in the request.
		if (existing != null && !existing.isEmpty()) {
			postParams.merge(existing)
		}
		params.putObject("postParams", postParams)
		// The success event goes to IndoorPayTask, which evaluates the activation result. The
		// error event goes to OutdoorPayTask, which restarts the outdoor flow.
		EventManager.addEventTask(
			"ZipLineActivateStorePumpDataAvailable",
			IndoorPayTask("outdoorPay", action)
		)
		EventManager.addEventTask(
			"ZipLineActivateStorePumpDataError",
			OutdoorPayTask("outdoorPay", action)
		)
		ActionDispatcher.runActionData(
			action.getCurrentPage(), params,
			action.getActivity()
		)
	}

	class ResetTask : EventTask {

		override fun onEvent() {
			ZipLinePayment().resetSession()
		}
	}

	/**
	 * Restarts the outdoor payment from the beginning on any pump activation error event; type is
	 * not used.
	 */
	class OutdoorPayTask(private val type: String, private val action: CcmdActionHandler) : EventTask {

		override fun onEvent() {
			ZipLinePayment().startOutdoorPay(action)
		}
	}

	class IndoorPayTask(private val type: String, private val action: CcmdActionHandler) : EventTask {

		override fun onEvent() {
			ZipLinePayment().handleActivateResult(type)
			val status = ZipLinePayment().readTransactionStatus(type)
			// InProgress is accepted as well as Authorized, so polling also starts when a
			// transaction already reported as running is activated again.
			if (status == "Authorized" || status == "InProgress") {
				var params = JsonData()
				params = ActionParams.merger.mergeParams(params, action.loadData)
				params.putString("cmd", "ZipLineGetTransactionResult")
				EventManager.addEventTask(
					"ZipLineTransactionResultDataAvailable",
					TransactionResultTask(type, action)
				)
				EventManager.addEventTask(
					"ZipLineTransactionResultDataError",
					ResultErrorTask(type, action)
				)
				ActionDispatcher.runActionData(
					action.getCurrentPage(), params,
					action.getActivity()
				)
			} else if (authFailed) {
				ZipLinePayment().startOutdoorPay(action)
			}
		}
	}

	/**
	 * The Error.ID check here repeats the one inside handleTokenResult; either way, a failed token
	 * leaves the status unchanged.
	 */
	class PaymentTokenTask(private val type: String, private val action: CcmdActionHandler) : EventTask {

		override fun onEvent() {
			val tokenData = AppDataStore.getInstance()
				.getData("ZipLinePaymentAuthTokenData")
			if (tokenData != null && tokenData.getPathValue("Error.ID") == "0") {
				ZipLinePayment().handleTokenResult(type)
			}
		}
	}

	class PinErrorTask(private val type: String, private val action: CcmdActionHandler) : EventTask {

		override fun onEvent() {
			val tokenData = AppDataStore.getInstance()
				.getData("ZipLinePaymentAuthTokenData")
			if (tokenData == null) {
				return
			}
			// A failed transaction token means the stored user token is rejected. It is removed
			// from both preferences and memory so the next start asks for a new one, and the
			// action still finishes with "success" after PINError is saved.
			if (tokenData.getPathValue("Error.ID") != "0") {
				AppDataStore.getInstance()
					.removeFromPreferences("ZipLineUserTokenData")
				AppDataStore.getInstance().remove("ZipLineUserTokenData")
				ZipLinePayment().saveStatus(type, "PINError")
				action.finish("success")
			}
		}
	}

	class TransactionResultTask(private val type: String, private val action: CcmdActionHandler) : EventTask {

		override fun onEvent() {
			if (inProgress) {
				return
			}
			// Example: if the indoor timer started at 1,000,000 ms with a 30 minute timeout, the
			// transaction expires once the current time passes 1,000,000 + 1,800,000 = 2,800,000
			// ms.
			if (type == "indoorPay" && indoorStartMillis != -1L) {
				val elapsed = System.currentTimeMillis()
				if (elapsed > indoorStartMillis + TimeUnit.MINUTES.toMillis(indoorTimeoutMinutes)) {
					ZipLinePayment().saveStatus(type, "Expired")
					indoorStartMillis = -1L
					return
				}
			}
			if (type == "outdoorPay" && outdoorStartMillis != -1L) {
				val elapsed = System.currentTimeMillis()
				if (elapsed > outdoorStartMillis + TimeUnit.MINUTES.toMillis(outdoorTimeoutMinutes)) {
					ZipLinePayment().saveStatus(type, "Expired")
					outdoorStartMillis = -1L
					return
				}
			}
			val resultData = AppDataStore.getInstance()
				.getData("ZipLineTransactionResultData")
			if (resultData == null || resultData.isEmpty()) {
				ZipLinePayment().saveStatus(type, "Error")
				return
			}
			// A response with a non-zero Error.ID leaves the status as it was and does not poll
			// again.
			if (resultData.getPathValue("Error.ID") != "0") {
				return
			}
			val status = resultData.getPathValue("TransactionResult.TransactionStatus")
			if (status == "1") {
				// Still running: mark as in progress and request the result again.
				ZipLinePayment().saveStatus(type, "InProgress")
				// Each poll registers fresh tasks before dispatching, so the loop continues one
				// request at a time until the status is no longer "1", a timer expires or
				// inProgress is set.
				var params = JsonData()
				params = ActionParams.merger.mergeParams(params, action.loadData)
				params.putString("cmd", "ZipLineGetTransactionResult")
				EventManager.addEventTask(
					"ZipLineTransactionResultDataAvailable",
					TransactionResultTask(type, action)
				)
				EventManager.addEventTask(
					"ZipLineTransactionResultDataError",
					ResultErrorTask(type, action)
				)
				ActionDispatcher.runActionData(
					action.getCurrentPage(), params,
					action.getActivity()
				)
			} else if (status == "2") {
				// TransactionStatus values "2" and "3" both map to Completed. Any other value,
				// including a missing one, maps to Error.
				ZipLinePayment().saveStatus(type, "Completed")
			} else if (status == "3") {
				ZipLinePayment().saveStatus(type, "Completed")
			} else {
				ZipLinePayment().saveStatus(type, "Error")
			}
		}
	}

	/**
	 * Reports Error only when no result data is stored; if result data exists, the status is left
	 * for TransactionResultTask to handle.
	 */
	class ResultErrorTask(private val type: String, private val action: CcmdActionHandler) : EventTask {

		override fun onEvent() {
			val resultData = AppDataStore.getInstance()
				.getData("ZipLineTransactionResultData")
			if (resultData != null && !resultData.isEmpty()) {
				return
			}
			ZipLinePayment().saveStatus(type, "Error")
		}
	}

	class IndoorTokenTask(private val type: String, private val action: CcmdActionHandler) : EventTask {

		override fun onEvent() {
			ZipLinePayment().handleTokenResult(type)
		}
	}
}
