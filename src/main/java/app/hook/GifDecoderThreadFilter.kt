/*
 * Matches CalledFromWrongThreadException stack text only when com.androlua.GifDecoder also appears
 * in it.
 */
package app.hook

object GifDecoderThreadFilter : Function2<Throwable?, String, Boolean> {
    // 判断是否匹配的异常过滤规则

    override operator fun invoke(p1: Throwable?, p2: String): Boolean {
       return p2.contains("com.androlua.GifDecoder")
               && p2.contains("CalledFromWrongThreadException")
    }
}
