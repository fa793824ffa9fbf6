/*
 * Decides whether a language is written right to left by looking at its primary subtag, taking the
 * code either from a saved preference or from LanguageUtils.
 */
package com.lorrarix.aipal.utils;

import android.text.TextUtils;

import com.lorrarix.aipal.App;
import com.lorrarix.aipal.module.activate.ActivateManager;

import java.util.ArrayList;
import java.util.List;

public class LayoutHelper {

	public static boolean isRTL() {
		String currentLanguageCode = SPUtil.getString(App.getInstance(), Constants.KEY_CURRENT_LANGUAGE, Constants.DEFAULT_LANG);
		return isRTL(currentLanguageCode);
	}

	public static boolean isRTL2() {
		String systemLanguage = LanguageUtils.getCurrentLanguageCode();
		// With an activation version of zero or less, the system Locale decides; otherwise
		// LanguageUtils' current language does.
		if (ActivateManager.getInstance().getVersion() <= 0) {
			systemLanguage = LanguageUtils.getSystemLanguage();
		}
		return isRTL(systemLanguage);
	}

	private static boolean isRTL(String systemLanguage) {
		List<String> appLang = new ArrayList<>();
		appLang.add("ar");//阿拉伯语
		appLang.add("dv");//马尔代夫语(迪维希)
		appLang.add("fa");//波斯语
		appLang.add("ha");//豪萨语
		appLang.add("he");//希伯来语
		appLang.add("iw");//希伯来语 旧代码
		appLang.add("ji");//意第绪语 旧代码
		appLang.add("ps");//普什图语
		appLang.add("ur");//乌尔都语
		appLang.add("yi");//意第绪语
		if (TextUtils.isEmpty(systemLanguage)) {
			return false;
		}
		// Only the part before the first hyphen counts: "fa-IR" gives "fa" and true, while "en-US"
		// gives false.
		String lang = systemLanguage.split("-")[0];
		return appLang.contains(lang);
	}

}
