package com.lorrarix.ui.view.viewfactory

/**
 * A message view of the voice window. viewType is the type code of the data it shows; 0 means it
 * carries no code and is known by its interface (ViewFactory.isSameView).
 */
abstract class MsgViewBase @JvmOverloads constructor(val viewType: Int = 0) : ViewBase()
