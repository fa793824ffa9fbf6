package com.lorrarix.ui.view.viewfactory

import com.lorrarix.ui.view.viewfactory.data.ViewData

/**
 * A view (or dialog) of the voice window, supplied by the code that uses this library.
 */
abstract class ViewBase {
    abstract fun getView(data: ViewData): ViewFactory.ViewAdapter

    open fun init() {
    }
}
