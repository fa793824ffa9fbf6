/*
 * Bundles a list of Content with an integer err value.
 */
package com.lorrarix.appupdatecenter.bean

data class UploadResult(val content: List<Content>, val err: Int)
