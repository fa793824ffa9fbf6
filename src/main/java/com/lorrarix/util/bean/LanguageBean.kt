/*
 * Read-only holder for a language code string, a Long and a second string.
 */
package com.lorrarix.util.bean

class LanguageBean(val langCode: String, val lang: Long, val localEngine: String)
