package com.pelrinex.foundationsdk.component.coroutine

import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * Subscribes and suspends until the first item (success) or the error (failure); an Observable
 * that completes empty gives a NoSuchElementException failure. Cancelling disposes the subscription.
 */
suspend fun <T : Any> Observable<T>.subscribeAsResult(): Result<T> =
        suspendCancellableCoroutine { continuation ->
            var disposable: Disposable? = null
            disposable = subscribe({ item ->
                if (continuation.isActive) {
                    continuation.resume(Result.success(item))
                }
                disposable?.dispose()
            }, { error ->
                if (continuation.isActive) {
                    continuation.resume(Result.failure(error))
                }
            }, {
                if (continuation.isActive) {
                    continuation.resume(Result.failure(NoSuchElementException("completed without an item")))
                }
            })
            continuation.invokeOnCancellation { disposable?.dispose() }
        }
