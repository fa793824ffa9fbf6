package com.lorrarix.ui.view.viewfactory.data

/**
 * Data of one view or dialog of the voice window; type is the code that picks its view.
 */
open class ViewData(val type: Int)
