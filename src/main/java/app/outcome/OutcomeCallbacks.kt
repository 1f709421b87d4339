/*
 * Wraps three caller-supplied actions so that each outcome method runs only its matching callback.
 */
package app.outcome

class OutcomeCallbacks(
	private val onSuccess: () -> Unit,
	private val onRetry: () -> Unit,
	private val onFailure: () -> Unit
) {
	fun succeed() {
		onSuccess()
	}

	fun retry() {
		onRetry()
	}

	fun fail() {
		onFailure()
	}
}
