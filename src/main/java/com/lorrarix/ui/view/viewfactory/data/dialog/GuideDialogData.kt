/*
 * Collects the texts and switches for a three-step guide dialog. Tip strings come in through two
 * grouped setters that turn null into an empty string. The title and body texts of each step come
 * through setters that accept only non-null strings. ability, mwk and the enable flags are
 * assigned directly.
 */
package com.lorrarix.ui.view.viewfactory.data.dialog

import com.lorrarix.ui.view.viewfactory.data.ViewData

class GuideDialogData : ViewData(1007) {
    var ability: Int = 0

    var mwk: String = ""

    var musicTip: String = ""
    var spotifyTip: String = ""
    var youtubeTip: String = ""
    var phoneTip: String = ""
    var fmTip: String = ""
    var amTip: String = ""
    var navTip1: String = ""
    var navTip2: String = ""
    var appTip: String = ""
    /**
     * Both flags default to true, so they stay on unless a caller switches them off.
     */
    var enableFm: Boolean = true
    var enableAm: Boolean = true

    var guide1Title: String = ""

    var guide1Safe: String = ""

    var guide1AiAssistant: String = ""

    var guide2Title: String = ""

    var guide2Function: String = ""

    var guide2NoInternet: String = ""

    var guide2Include: String = ""

    var guide3Title: String = ""

    var guide3Function: String = ""

    var guide3NeedNet: String = ""

    var guide3Include: String = ""

    var activateBtn: String = ""

    /**
     * Overwrites all five tips on every call, so a null argument clears a tip set earlier:
     * setGuide2Tip("Music", null, null, null, null) leaves phoneTip as "". spotifyTip and
     * youtubeTip are not touched here.
     */
    fun setGuide2Tip(
        music: String?,
        phone: String?,
        fm: String?,
        am: String?,
        app: String?,
    ) {
        this.musicTip = music ?: ""
        this.phoneTip = phone ?: ""
        this.fmTip = fm ?: ""
        this.amTip = am ?: ""
        this.appTip = app ?: ""
    }

    /**
     * Replaces all four navigation and streaming tips at once, mapping null to "" so that the
     * fields never hold null.
     */
    fun setGuide3Tip(
        nav1: String?,
        nav2: String?,
        spotify: String?,
        youtube: String?,
    ) {
        this.navTip1 = nav1 ?: ""
        this.navTip2 = nav2 ?: ""
        this.spotifyTip = spotify ?: ""
        this.youtubeTip = youtube ?: ""
    }

    fun setGuide1Text(title: String, strSafe: String, strAi: String) {
        this.guide1Title = title
        this.guide1Safe = strSafe
        this.guide1AiAssistant = strAi
    }

    fun setGuide2Text(
        title: String,
        function: String,
        noInternet: String,
        include: String,
    ) {
        this.guide2Title = title
        this.guide2Function = function
        this.guide2NoInternet = noInternet
        this.guide2Include = include
    }

    fun setGuide3Text(
        title: String,
        function: String,
        guide3NeedNet: String,
        include: String,
    ) {
        this.guide3Title = title
        this.guide3Function = function
        this.guide3NeedNet = guide3NeedNet
        this.guide3Include = include
    }

}
