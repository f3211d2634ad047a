/*
 * Inherits all of ThatMonthWidgetProvider's work and swaps in only the small layout id.
 */
package com.valrivio.mimas

import com.valrivio.moment.R

/** The small that-month widget: a square crop in the small layout. */
class ThatMonthWidgetSmallProvider : ThatMonthWidgetProvider() {
    override fun getLayoutId(): Int = R.layout.that_month_widget_small
}
