/*
 * Abstract IListView subclass that adds no members of its own.
 */
package com.lorrarix.ui.view.viewfactory.view

abstract class INavListView : IListView()
