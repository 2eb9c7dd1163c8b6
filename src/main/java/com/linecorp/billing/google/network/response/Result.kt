/*
 * Holds an outcome as either Success with data or Error with a Failure, and has two helpers that
 * dispatch on which case it is.
 */
package com.linecorp.billing.google.network.response

internal sealed class Result<out R> {
    data class Success<out T>(val data: T) : Result<T>()
    data class Error(val failure: Failure) : Result<Nothing>()

    fun handleResult(
        success: ((data: R) -> Unit)? = null,
        failure: ((error: Failure) -> Unit)? = null,
        onComplete: (() -> Unit)? = null
    ) {
        if (this is Success) {
            success?.invoke(this.data)
        } else if (this is Error) {
            failure?.invoke(this.failure)
        }
        /**
         * onComplete runs after whichever callback applied, even when that callback was null.
         */
        onComplete?.invoke()
    }

    suspend fun <E> returnResult(
        success: suspend ((data: R) -> E),
        failure: suspend ((error: Failure) -> E),
    ): E {
        // The when needs no else because the sealed class has only these two subtypes.
        return when (this) {
            is Success -> success.invoke(this.data)
            is Error -> failure.invoke(this.failure)
        }
    }
}
