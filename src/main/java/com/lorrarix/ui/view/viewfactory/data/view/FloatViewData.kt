package com.lorrarix.ui.view.viewfactory.data.view

import com.lorrarix.ui.view.viewfactory.data.ViewData

/**
 * 浮动界面
 *
 * 悬浮界面
 */
class FloatViewData : ViewData(34) {
    /**
     * 是否启用语音识别
     */
    var asrEnable = false
}
