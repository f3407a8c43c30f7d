package concurrent

class FutureCompleter

interface FutureResolver {
    fun setResult2(result: FutureCompleter): Any
}
