/*
 * A stateless completer type and an interface that attaches one, returning any result.
 */
package concurrent

class FutureCompleter

interface FutureResolver {
    fun attachCompleter(completer: FutureCompleter): Any
}
