/*
 * Immutable holder for one guide language entry, whose name, area and code are set once from the
 * constructor arguments in init and printed by toString.
 */
package com.lorrarix.ui.view.bean

class GuideLangBean(langName: String, area: String, langCode: String) {

    /**
     * 语言名称， 如（普通话）
     */
    val langName: String

    /**
     * 地区，如（北京）
     */
    val area: String

    /**
     * 语言code , 如 （zh_hk）
     */
    val langCode: String

    init {
        this.langName = langName
        this.area = area
        this.langCode = langCode
    }

    override fun toString(): String {
        return "GuideLangBean(langName='$langName', area='$area', langCode='$langCode')"
    }

}
