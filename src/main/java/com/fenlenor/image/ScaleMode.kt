package com.fenlenor.image

/**
 * Режим масштабирования картинки.
 */
@JvmInline
value class ScaleMode private constructor(private val scaleMode: Int) {
    /**
     * The private constructor limits values to these five. The inline value class keeps them as
     * plain Ints.
     */
    companion object {
            /**  Не меньше заданного размера
             */
        val NOT_LESS_THEN = ScaleMode(0)

            /**  Не больше заданного размера
             */
        val NOT_MORE_THEN = ScaleMode(1)

            /**  Только ширина
             */
        val WIDTH = ScaleMode(2)

            /**  Только высота
             */
        val HEIGHT = ScaleMode(3)

            /**  Растягиваем всегда
             */
        val STRETCH = ScaleMode(4)
    }
}
