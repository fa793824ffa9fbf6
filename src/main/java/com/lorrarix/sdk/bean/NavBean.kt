/*
 * Holds a navigation place; as a plain class, instances compare by identity.
 */
package com.lorrarix.sdk.bean

class NavBean(val name: String, val address: String, val distance: Double, val unit: String)
