package com.lorrarix.sdk.bean

import org.json.JSONObject

/**
 * Replacement texts for the core: the language and its resource JSON.
 */
class UpdateResourceParam(val language: String, val jsonObject: JSONObject)
