package com.linecorp.billing.google.network.response

internal sealed class Result<out R> {
    data class Success<out T>(val data: T) : Result<T>()
    data class Error(val failure: Failure) : Result<Nothing>()

    fun handleResult(
        onSuccess: ((data: R) -> Unit)? = null,
        onFailure: ((error: Failure) -> Unit)? = null,
        onComplete: (() -> Unit)? = null
    ) {
        if (this is Success) {
            onSuccess?.invoke(this.data)
        } else if (this is Error) {
            onFailure?.invoke(this.failure)
        }
        /**
         * onComplete runs after either branch, even when both callbacks are null.
         */
        onComplete?.invoke()
    }

    suspend fun <E> returnResult(
        onSuccess: suspend ((data: R) -> E),
        onFailure: suspend ((error: Failure) -> E),
    ): E {
        // The when is exhaustive over the sealed class, so it needs no else branch and always
        // returns a value.
        return when (this) {
            is Success -> onSuccess.invoke(this.data)
            is Error -> onFailure.invoke(this.failure)
        }
    }
}
