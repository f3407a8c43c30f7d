/*
 * Success and failure callbacks for a result, plus a holder for a future's completer.
 */
package futures

import concurrent.FutureCompleter

interface FutureListener<T> {
    fun onSuccess(result: T)
    fun onFailure(throwable: Throwable)
}

class ListFuture {
    @JvmField
    var completer: FutureCompleter? = null
}
