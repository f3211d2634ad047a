/*
 * Inherits all of RandomPicWidgetProvider's work and swaps in only the small layout id.
 */
package com.valrivio.mimas

import com.valrivio.moment.R

/** The small random-photo widget: a square crop in the small layout. */
class RandomPicWidgetSmallProvider : RandomPicWidgetProvider() {
    override fun getLayoutId(): Int = R.layout.random_pic_widget_small
}
