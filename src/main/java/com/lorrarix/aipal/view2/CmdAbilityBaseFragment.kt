/*
 * Drives the shared screen of an ability page: each subclass supplies an ability id, a version
 * name and a log tag, and this fragment shows one of three areas according to a three-value state.
 * The areas are the content list, a not-supported notice, or an unavailable panel with a button.
 * ActivateManager callbacks change the state through setState, which only stores it until the view
 * exists and then swaps image, text and button label before calling setAvailable to pick the
 * visible area. In the disabled state the button records the user's interest: its selected flag is
 * read from and sent to a feedback service through xUtils HTTP posts carrying the stored uid,
 * activation language and ability id. Tip text given to setText is kept and drawn again once the
 * view exists and on each refresh.
 */
package com.lorrarix.aipal.view2

import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ExpandableListAdapter
import android.widget.ExpandableListView
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.Group
import androidx.fragment.app.Fragment

import com.lorrarix.aipal.App
import com.lorrarix.aipal.R
import com.lorrarix.aipal.help.TxzRes
import com.lorrarix.aipal.module.activate.ActivateManager
import com.lorrarix.aipal.utils.LanguageUtils
import com.lorrarix.aipal.utils.LogUtil
import com.lorrarix.aipal.utils.SPUtil
import com.lorrarix.sdk.TxzWakeUpAidlManager
import com.lorrarix.util.ArrayUtils

import org.json.JSONException
import org.json.JSONObject
import org.xutils.common.Callback
import org.xutils.http.RequestParams
import org.xutils.view.annotation.ContentView
import org.xutils.view.annotation.Event
import org.xutils.x

@ContentView(R.layout.fragment_cmd_content)
abstract class CmdAbilityBaseFragment : Fragment(), ActivateManager.IActivateListener,
    ActivateManager.IStatusListener, ActivateManager.IVersionListener {
    companion object {
        private const val INTERESTING_INFO_GET_URL = "http://feedback.example/app/module/application/Feedback?method=get"
        private const val INTERESTING_INFO_SET_URL = "http://feedback.example/app/module/application/Feedback?method=set"
    }

    /**
     * INACTIVATE and DISABLE both show the unavailable panel, differing in image, text, button
     * label and what a tap does. Only AVAILABLE shows the content group, or the not-supported
     * notice when bNotSupport is set.
     */
    enum class State {
        INACTIVATE, DISABLE, AVAILABLE
    }

    /**
     * Last value from onInitCore. It decides whether onUnderDevelopment lands in DISABLE (true) or
     * INACTIVATE (false).
     */
    private var bInitCore: Boolean = false

    /**
     * Set only by setNotSupportUiVisibility. While true, setAvailable(true) shows the
     * not-supported notice instead of the content group.
     */
    private var bNotSupport: Boolean = false

    // 当前状态
    private var currentState: State = State.INACTIVATE

    private var callback: OnFragmentEventCallback? = null

    /**
     * Guards setState and setText, which listeners and callers may reach before the view exists.
     * Until then they only store their input, and onViewCreated replays it.
     */
    private var isViewCreated: Boolean = false

    /**
     * Last tip text and clickable keyword passed to setText, kept so onViewCreated and refreshData
     * can draw them again.
     */
    private var tipText: String? = null
    private var tipKeyText: String? = null

    /**
     * Sent as ability_id in both feedback requests.
     */
    abstract fun getAbility(): Int

    /**
     * Fills %VERSION% in the disabled panel text.
     */
    abstract fun getVersionName(): String

    abstract fun getLogTag(): String

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return x.view().inject(this, inflater, container);
    }

    /**
     * Each resume resets the panel, reloads the interest flag and redraws the tip through
     * refreshData.
     */
    override fun onResume() {
        super.onResume()
        refreshData()
    }

    /**
     * initView runs before isViewCreated becomes true, and it leaves the unavailable panel
     * showing. setState(currentState) then draws whatever state arrived while there was no view,
     * and the stored tip is drawn last, now that setText is no longer skipped.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
        isViewCreated = true
        setState(currentState)
        tipText?.apply {
            setText(this, tipKeyText)
        }
    }

    private fun initView() {
        val btnDisable = requireView().findViewById<Button>(R.id.layout_fragment_cmd_content_unavailable_btn)
        btnDisable.isAllCaps = false

        // 初始为不可用
        setAvailable(false)
        requireView().findViewById<ImageView>(R.id.layout_fragment_cmd_content_unavailable_iv)?.apply {
            setImageResource(R.drawable.ic_cmd_content_inactivate)
        }

        requireView().findViewById<ImageView>(R.id.layout_fragment_cmd_content_notsupport_iv)?.apply {
            setImageResource(R.drawable.ic_cmd_content_inactivate)
        }
        requireView().findViewById<TextView>(R.id.layout_fragment_cmd_content_notsupport_tv)?.apply {
            text = TxzRes.getRes("RES_TIP_ABILITY_NOT_SUPPORT")
        }

        // At this point isViewCreated is still false, so the setText call inside refreshData only
        // stores the tip again; onViewCreated draws it right after.
        refreshData()
    }

    /**
     * Asks the feedback service whether this user already marked interest in this ability for the
     * activation language. When the reply has err 0, content.is_click becomes the button's
     * selected state, and onClickBtn reads that state to skip a second submit. Malformed JSON is
     * printed and dropped, and cancel or error is only logged, so the flag keeps its previous
     * value.
     */
    private fun getInterestedInfo() {
        val params = RequestParams()
        params.uri = INTERESTING_INFO_GET_URL
        params.addBodyParameter("uid", SPUtil.getSharedPreferences(App.getInstance())
            .getString("uid", ""))
        params.addBodyParameter("language_id", LanguageUtils.getActivateLang())
        params.addBodyParameter("ability_id", getAbility())
        x.http().post(params, object : Callback.CommonCallback<String> {
            override fun onSuccess(result: String?) {
                LogUtil.d(getLogTag(), "getInterestedInfo: result=$result")
                result?.apply {
                    try {
                        val json = JSONObject(this)
                        val err = json.getInt("err")
                        if (err == 0) {
                            val isClick = json.getJSONObject("content").getBoolean("is_click")
                            // the view may be gone when the answer comes
                            view?.findViewById<Button>(R.id.layout_fragment_cmd_content_unavailable_btn)?.apply {
                                isSelected = isClick
                            }
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            }

            override fun onFinished() {
            }

            override fun onCancelled(cex: Callback.CancelledException?) {
                LogUtil.d(getLogTag(), "getInterestedInfo: cex=$cex")
            }

            override fun onError(ex: Throwable?, isOnCallback: Boolean) {
                LogUtil.d(getLogTag(), "getInterestedInfo: ex=$ex, isOnCallback=$isOnCallback")
            }
        })
    }

    /**
     * Marks the button selected before the request is sent, so a second tap in DISABLE returns
     * early in onClickBtn. The reply is only logged on success and ignored otherwise. The flag
     * stays selected until refreshData clears it and getInterestedInfo loads it again.
     */
    private fun onClickInteresting() {
        requireView().findViewById<Button>(R.id.layout_fragment_cmd_content_unavailable_btn).apply {
            isSelected = true
        }
        val params = RequestParams()
        params.uri = INTERESTING_INFO_SET_URL
        params.addBodyParameter("uid", SPUtil.getSharedPreferences(App.getInstance())
            .getString("uid", ""))
        params.addBodyParameter("language_id", LanguageUtils.getActivateLang())
        params.addBodyParameter("ability_id", getAbility())
        x.http().post(params, object : Callback.CommonCallback<String> {
            override fun onSuccess(result: String?) {
                LogUtil.d(getLogTag(), "onClickInteresting: result=$result")
            }

            override fun onFinished() {
            }

            override fun onCancelled(cex: Callback.CancelledException?) {
            }

            override fun onError(ex: Throwable?, isOnCallback: Boolean) {
            }
        })
    }

    /**
     * Replaces any earlier listener; with null, a tap in INACTIVATE does nothing.
     */
    open fun setOnFragmentEventCallback(
        listener: OnFragmentEventCallback?
    ) {
        callback = listener
    }

    /**
     * In DISABLE a tap registers interest at most once while the button is selected. In INACTIVATE
     * it asks the callback to open the Q&A page. In AVAILABLE it does nothing.
     */
    @Event(R.id.layout_fragment_cmd_content_unavailable_btn)
    private fun onClickBtn(view: View) {
        when (currentState) {
            State.DISABLE -> {
                val btnDisable = requireView().findViewById<Button>(R.id.layout_fragment_cmd_content_unavailable_btn)
                if (btnDisable.isSelected) return
                onClickInteresting()
            }
            State.INACTIVATE -> {
                LogUtil.d(getLogTag(), "onClickBtn: 跳转到Q&A")
                callback?.onClickQA()
                return
            }
            else -> {
                return
            }
        }
    }

    /**
     * Chooses between the two unavailable forms. With the core initialised, the user sees the
     * disabled text with language and version; otherwise the not-activated text.
     */
    override fun onUnderDevelopment(cardIndex: Int) {
        if (bInitCore) {
            setState(State.DISABLE)
        } else {
            setState(State.INACTIVATE)
        }
    }

    /**
     * Both to-be-activated and activated cards show the content area.
     */
    override fun onToBeActivated(cardIndex: Int) {
        setState(State.AVAILABLE)
    }

    override fun onActivated(cardIndex: Int) {
        setState(State.AVAILABLE)
    }

    override fun onActivating(cardIndex: Int) {
    }

    /**
     * Only moves between the two unavailable states: INACTIVATE becomes DISABLE when the core
     * comes up, and DISABLE returns to INACTIVATE when it goes down. AVAILABLE is left as it is.
     */
    override fun onInitCore(isInit: Boolean) {
        LogUtil.d(getLogTag(), "onInitCore() called with: isInit = $isInit")

        bInitCore = isInit

        if (bInitCore) {
            if (currentState == State.INACTIVATE) {
                setState(State.DISABLE)
            }
        } else {
            if (currentState == State.DISABLE) {
                setState(State.INACTIVATE)
            }
        }
    }

    /**
     * The state is stored before the view check so a later onViewCreated can replay it. Each call
     * that lands in DISABLE with a view starts one getInterestedInfo request. The closing
     * setAvailable runs for every state: INACTIVATE and DISABLE show the unavailable panel, while
     * AVAILABLE shows the content or the notice.
     */
    private fun setState(newState: State) {
        LogUtil.d(getLogTag(), "setState() called with: newState = $newState")
        currentState = newState

        if (!isViewCreated) return

        when (currentState) {
            State.AVAILABLE -> {
            }
            State.INACTIVATE -> {
                // 未激活
                requireView().findViewById<ImageView>(R.id.layout_fragment_cmd_content_unavailable_iv)?.apply {
                    setImageResource(R.drawable.ic_cmd_content_inactivate)
                }
                // A trailing '+' is dropped before the name fills %APP_NAME%; for example, a name
                // ending in "Pal+" is shown ending in "Pal".
                var appName = resources.getText(R.string.app_name).toString()
                if (appName.endsWith("+"))
                    appName = appName.substring(0, appName.length - 1)
                requireView().findViewById<TextView>(R.id.layout_fragment_cmd_content_unavailable_tv)
                    ?.apply {
                        val res = TxzRes.getRes("RES_INACTIVATE_TEXT")
                        text = res.replace("%APP_NAME%", appName)
                    }
                requireView().findViewById<Button>(R.id.layout_fragment_cmd_content_unavailable_btn)
                    .apply {
                        text = TxzRes.getRes("RES_INACTIVATE_BTN")
                    }
            }
            State.DISABLE -> {
                requireView().findViewById<ImageView>(R.id.layout_fragment_cmd_content_unavailable_iv)?.apply {
                    setImageResource(R.drawable.ic_cmd_content_disable)
                }
                requireView().findViewById<TextView>(R.id.layout_fragment_cmd_content_unavailable_tv)
                    ?.apply {
                        val res = TxzRes.getRes("RES_DISABLE_TEXT")
                        // The native name of the activation language fills %LANGUAGE%, and the
                        // subclass's version name fills %VERSION%.
                        val lang = LanguageUtils.getActivateLang()
                        val langStr = LanguageUtils.getNativeName(lang)
                        text = res.replace("%LANGUAGE%", langStr).replace("%VERSION%", getVersionName())
                    }
                requireView().findViewById<Button>(R.id.layout_fragment_cmd_content_unavailable_btn)
                    .apply {
                        text = TxzRes.getRes("RES_DISABLE_BTN")
                    }

                getInterestedInfo()
            }
            else -> {
            }
        }

        // 控制可用
        setAvailable(currentState == State.AVAILABLE)
    }

    /**
     * Leaves exactly one of the three areas visible. true shows the content group, or the notice
     * when bNotSupport is set; false shows the unavailable panel. Setting a ConstraintLayout
     * Group's visibility applies it to every view the group references. Each visibility is written
     * only when it differs.
     */
    private fun setAvailable(available: Boolean) {
        LogUtil.d(getLogTag(), "setAvailable() called with: available = $available, bNotSupport=$bNotSupport")
        if (available) {
            if (bNotSupport) {
                requireView().findViewById<Group>(R.id.layout_fragment_cmd_content_available)?.apply {
                    if (visibility != View.GONE) {
                        visibility = View.GONE
                    }
                }
                requireView().findViewById<View>(R.id.cmd_content_notsupport)?.apply {
                    if (visibility != View.VISIBLE) {
                        visibility = View.VISIBLE
                    }
                }
            } else {
                requireView().findViewById<Group>(R.id.layout_fragment_cmd_content_available)?.apply {
                    if (visibility != View.VISIBLE) {
                        visibility = View.VISIBLE
                    }
                }
                requireView().findViewById<View>(R.id.cmd_content_notsupport)?.apply {
                    if (visibility != View.GONE) {
                        visibility = View.GONE
                    }
                }
            }
            requireView().findViewById<View>(R.id.cmd_content_unavailable)?.apply {
                if (visibility != View.GONE) {
                    visibility = View.GONE
                }
            }
        } else {
            requireView().findViewById<View>(R.id.cmd_content_notsupport)?.apply {
                if (visibility != View.GONE) {
                    visibility = View.GONE
                }
            }
            requireView().findViewById<Group>(R.id.layout_fragment_cmd_content_available)?.apply {
                if (visibility != View.GONE) {
                    visibility = View.GONE
                }
            }
            requireView().findViewById<View>(R.id.cmd_content_unavailable)?.apply {
                if (visibility != View.VISIBLE) {
                    visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * 设置不支持View的可见性
     *
     * @param show true-不可用界面不显示view/显示notsupport，false-正常逻辑
     */
    fun setNotSupportUiVisibility(show: Boolean) {
        LogUtil.d(getLogTag(), "setNotSupportUiVisibility() called with: show = $show")
        // The flag is stored first, so later setAvailable(true) calls keep the notice. With show
        // true, the notice replaces both other areas whatever the state. With false, the state
        // decides: AVAILABLE restores the content group, and any other state goes back to the
        // unavailable panel.
        bNotSupport = show
        if (show)
            requireView().findViewById<View>(R.id.cmd_content_unavailable)?.apply {
                if (visibility != View.GONE) {
                    visibility = View.GONE
                }
            }
        if (show) {
            requireView().findViewById<Group>(R.id.layout_fragment_cmd_content_available)?.apply {
                if (visibility != View.GONE) {
                    visibility = View.GONE
                }
            }
            requireView().findViewById<View>(R.id.cmd_content_notsupport)?.apply {
                if (visibility != View.VISIBLE) {
                    visibility = View.VISIBLE
                }
            }
        } else if (currentState == State.AVAILABLE) {
            requireView().findViewById<Group>(R.id.layout_fragment_cmd_content_available)?.apply {
                if (visibility != View.VISIBLE) {
                    visibility = View.VISIBLE
                }
            }
            requireView().findViewById<View>(R.id.cmd_content_notsupport)?.apply {
                if (visibility != View.GONE) {
                    visibility = View.GONE
                }
            }
        } else {
            // not available: the unavailable panel, as setState shows it
            setAvailable(false)
        }
    }

    /**
     * requireView throws if the view does not exist yet, so this must be called after
     * onViewCreated.
     */
    fun setAdapter(adapter: ExpandableListAdapter) {
        requireView().findViewById<ExpandableListView>(R.id.cmd_content_list)
            .setAdapter(adapter)
    }

    fun setText(text: String) {
        setText(text, null)
    }

    /**
     * The text and keyword are stored before the view check, so a call made before the view exists
     * is drawn later by onViewCreated. They are also drawn again on each refreshData.
     */
    fun setText(text: String, keyWord: String?) {
        tipText = text
        tipKeyText = keyWord

        if (!isViewCreated) return

        // 替换关键字
        var finalText = text
        // Every %KEYWORD% becomes the first main wake-up word, or the default resource when that
        // list is empty. For example, with wake-up words ["hello", "hi"], "Say %KEYWORD%" becomes
        // "Say hello".
        if (text.contains("%KEYWORD%")) {
            var finalWk = TxzRes.getRes("RES_DEFAULT_KEY_WORD")
            val mainWakeupWord = LanguageUtils.getMainWakeupWord()
            if (!ArrayUtils.isEmpty(mainWakeupWord)) {
                finalWk = mainWakeupWord[0]
            }
            LogUtil.d(getLogTag(), "setText: finalWk=$finalWk")

            finalText = text.replace("%KEYWORD%", finalWk)
        }

        requireView().findViewById<TextView>(R.id.cmd_content_tips).apply {
            // 设置文本
            if (TextUtils.isEmpty(keyWord)) {// 未设置keyWord，按普通文本处理
                this.text = finalText
            } else {
                keyWord?.apply {
                    val message: CharSequence = finalText
                    // Only the first occurrence becomes clickable; for example, keyword "here" in
                    // "Tap here" gives i = 4 and end = 8. When the keyword is absent, plain text
                    // is set and no span or movement method is added.
                    val i = finalText.indexOf(this)
                    if (i < 0) {
                        // this refers to the keyword String, which has no setText, so this call
                        // goes to the TextView from the outer apply.
                        setText(message)
                        return@apply
                    }
                    val end = i + this.length
                    val ss: Spannable = SpannableString(message)

                    ss.setSpan(object : ClickableSpan() {
                        override fun onClick(view: View) {
                            // Tapping the keyword opens the activation dialog through the wake-up
                            // service manager.
                            TxzWakeUpAidlManager.getInstance().showActivateDialog()
                        }

                        override fun updateDrawState(ds: TextPaint) {
                            ds.color = 0xFF00AAFF.toInt()
                            ds.isUnderlineText = false
                        }
                    }, i, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    //使TextView可点击
                    highlightColor = Color.TRANSPARENT
                    // ClickableSpan receives taps only when the TextView uses LinkMovementMethod.
                    movementMethod =
                        LinkMovementMethod.getInstance()

                    setText(ss)
                }
            }
        }
    }

    /**
     * 使用当前配置刷新
     */
    open fun refreshData() {
        // Resets the panel text and the button to their not-activated form unless the ability is
        // disabled (setState keeps that panel's own text), and clears the selected flag. Then
        // getInterestedInfo sets the flag again from the server. This also runs from initView and
        // on every onResume.
        if (currentState != State.DISABLE) {
            // Same name trimming as the INACTIVATE branch of setState.
            var appName = resources.getText(R.string.app_name).toString()
            if (appName.endsWith("+"))
                appName = appName.substring(0, appName.length - 1)
            requireView().findViewById<TextView>(R.id.layout_fragment_cmd_content_unavailable_tv)
                ?.apply {
                    val res = TxzRes.getRes("RES_INACTIVATE_TEXT")
                    this.text = res.replace("%APP_NAME%", appName)
                }
            requireView().findViewById<Button>(R.id.layout_fragment_cmd_content_unavailable_btn).apply {
                text = TxzRes.getRes("RES_INACTIVATE_BTN")
            }
        }

        // Cleared on every refresh, including in DISABLE, so the button shows the server's answer
        // only after getInterestedInfo returns.
        requireView().findViewById<Button>(R.id.layout_fragment_cmd_content_unavailable_btn).apply {
            this.isSelected = false
        }
        getInterestedInfo()

        // Redraws the tip, and its clickable keyword, after a resume.
        tipText?.apply {
            setText(this, tipKeyText)
        }
    }
}
