/*
 * Wraps text to a pixel width for display, breaking lines between words while keeping each given
 * keyword on one line. The public overloads turn a TextView, or an explicit paint and width, into
 * a keyword list for the private autoWrapText. That method measures each input line with the Paint
 * and, when a line is too wide, asks splitString for words. Words are either whitespace-separated
 * or single characters, chosen by the system locale. The words are then packed greedily, each
 * followed by a space.
 */
package com.lorrarix.aipal.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.text.TextUtils;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * 字符串工具类
 */
public class StringUtil {

    private static final String TAG = "StringUtil";

    private StringUtil() {
    }

    public static String autoWrapText(String text, TextView textView, String... keywords) {
        // With no keywords the text is returned unwrapped; wrapping only runs when at least one
        // keyword is passed.
        if (keywords == null || keywords.length == 0) {
            return text;
        }
        // The width comes from the layout params, so it must be an exact pixel size. MATCH_PARENT
        // and WRAP_CONTENT are negative and would put every word on its own line.
        return StringUtil.autoWrapText(textView.getContext(), text, textView.getPaint(), textView.getLayoutParams().width, keywords);
    }

    /**
     * 换行
     * </n>: 强制换行
     * <空格>: 辅助换行
     *
     * @param context          上下文
     * @param text             原始字符串
     * @param paint            字体
     * @param maxLengthInPixel 控件宽度
     * @param keywords         关键字
     * @return 换行后的字符串
     */
    public static String autoWrapText(Context context, String text, Paint paint, int maxLengthInPixel, String... keywords) {
        if (keywords == null || keywords.length == 0) {
            return text;
        }
        return autoWrapText(context, text, paint, maxLengthInPixel, Arrays.asList(keywords));
    }

    /**
     * 换行
     * </n>: 强制换行
     * <空格>: 辅助换行
     *
     * @param context          上下文
     * @param text             原始字符串
     * @param paint            字体
     * @param maxLengthInPixel 控件宽度
     * @param keywords         关键字
     * @return 换行后的字符串
     */
    private static String autoWrapText(Context context, String text, Paint paint, int maxLengthInPixel, List<String> keywords) {
        // Carriage returns are dropped so CRLF and LF input split alike. Each resulting line is
        // wrapped independently and then given back its newline.
        String[] strings = text.replaceAll("\r", "").split("\n");
        StringBuilder sb = new StringBuilder();
        for (String str : strings) {
            if (paint.measureText(str) <= maxLengthInPixel) {
                sb.append(str);
            } else {
                float paintLen = 0;
                List<String> wordList = new ArrayList<>(splitString(context, str, keywords));
                for (String s : wordList) {
                    s = s.replaceAll(SPACE_SYMBOL, " ");
                    float tempPaintLen = paintLen + paint.measureText(s);
                    // A line's first word stays on it even when it is wider than the limit.
                    if (tempPaintLen <= maxLengthInPixel || paintLen == 0) {
                        sb.append(s);
                    } else {
                        // Swaps the space left after the previous word for a line break, and the
                        // new line's width restarts at this word.
                        sb.deleteCharAt(sb.length() - 1).append("\n").append(s);
                        tempPaintLen = paint.measureText(s);
                    }
                    sb.append(" ");
                    // The width carried forward includes the trailing space. Example: with a 100
                    // px limit, 40 px words and a 10 px space, the first word leaves 50. The
                    // second fits at 90 and leaves 100. The third would reach 140, so it starts a
                    // new line at 40.
                    paintLen = tempPaintLen + paint.measureText(" ");
                }
                // Drops the space after the last word of the wrapped line.
                sb.deleteCharAt(sb.length() - 1);
            }
            sb.append("\n");
        }
        // Every line got a trailing newline. The last one is removed unless the input itself ended
        // with a newline, so "ab\ncd" comes back without one.
        if (!text.endsWith("\n")) {
            sb.deleteCharAt(sb.length() - 1);
        }
        return sb.toString();
    }

    /**
     * Placeholder that stands in for whitespace inside a keyword, so that splitting on whitespace
     * cannot cut the keyword; autoWrapText turns it back into a space.
     */
    private static final String SPACE_SYMBOL = "空格";

    private static List<String> splitString(Context context, String str, List<String> keywordList) {
        // Chooses by the configuration locale's language code; only a code listed in
        // NO_SPACE_LANG_LIST switches to per-character splitting.
        Configuration systemConfiguration = context.getResources().getConfiguration();
        Locale systemLocale = systemConfiguration.locale;
        LogUtil.d(TAG, "splitString: locale = " + systemLocale.getLanguage());
        boolean splitBySpace = true;     // 是否使用空格造词, 其他使用字符造次
        for (String language : NO_SPACE_LANG_LIST) {
            if (language.equals(systemLocale.getLanguage())) {
                splitBySpace = false;
                break;
            }
        }
        return splitBySpace ? splitStringBySpace(str, keywordList) : splitStringByChar(str, keywordList);
    }

    /**
     * 空格造词
     *
     * @param str         原始字符串
     * @param keywordList 关键字
     * @return 单词
     */
    private static List<String> splitStringBySpace(String str, List<String> keywordList) {
        LogUtil.d(TAG, "splitStringBySpace: ");
        // Example: the keyword "New York" becomes New, the placeholder and York joined together,
        // so it survives the split below as one word.
        for (String keyword : keywordList) {
            // keyword is literal text here, not a regular expression.
            str = str.replace(keyword, keyword.replaceAll("\\s", SPACE_SYMBOL));
        }
        // Splits on each single whitespace character, so runs of spaces yield empty words. Each
        // empty word still gets a space appended, which keeps the original spacing.
        return Arrays.asList(str.split("\\s"));
    }

    /**
     * 字符造词
     *
     * @param str         原始字符串
     * @param keywordList 关键字
     * @return 单词
     */
    private static List<String> splitStringByChar(String str, List<String> keywordList) {
        LogUtil.d(TAG, "splitStringByChar: ");
        List<String> stringList = new ArrayList<>();
        // Consumes the string from the front: a keyword that starts the remainder is taken whole,
        // otherwise one char is taken. Keywords are tried in list order and the first match wins,
        // so with ["A", "AB"] the text "ABC" gives A, B, C. A final single char is taken without
        // checking keywords.
        while (str.length() != 0) {
            if (str.length() == 1) {
                stringList.add(str);
                break;
            }
            String key = "";
            for (String keyword : keywordList) {
                if (str.startsWith(keyword)) {
                    key = keyword;
                    break;
                }
            }
            // An empty keyword matches at every position but counts as no match, so the loop still
            // advances by one char.
            if (TextUtils.isEmpty(key)) {
                stringList.add(str.substring(0, 1));
                str = str.substring(1);
            } else {
                stringList.add(key);
                str = str.substring(key.length());
            }
        }
        LogUtil.d(TAG, "splitStringByChar: wordList = " + stringList);
        return stringList;
    }

    /**
     * 不适用空格分词的语种
     * eg. 日文
     */
    private static final String[] NO_SPACE_LANG_LIST = new String[]{"ja", "th"};
}
