/*
 * Mutable tally for an update run: failed contents, counts and two flags, defaulting to null, zero
 * or false.
 */
package com.lorrarix.appupdatecenter.bean

data class UpdateResult(
    var updateFailedContent: List<Content>? = null,
    var successCount:Int = 0,
    var failedCount:Int = 0,
    var isUpdateSuccess: Boolean = false,
    var isUploadSuccess: Boolean = false
) {
}
