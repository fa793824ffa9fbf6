/*
 * Abstract base for views showing stock data; viewType defaults to 0.
 */
package com.lorrarix.ui.view.viewfactory.view

import com.lorrarix.ui.view.viewfactory.MsgViewBase

abstract class IChatStockView @JvmOverloads constructor(viewType: Int = 0) : MsgViewBase(viewType)
