package transform

fun interface EventTransformer {
    fun apply(session: Any?): Any?
}
