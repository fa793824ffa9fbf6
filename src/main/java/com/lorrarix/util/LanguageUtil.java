package com.lorrarix.util;

/**
 * Language codes of the core's language bits (bit i of the mask is CODES[i]).
 */
public class LanguageUtil {
    private static final String[] CODES = {"en-US", "ru-RU", "ar-MA", "ar-EG", "de-DE", "es-ES", "es-MX",
            "fr-CA", "fr-FR", "it-IT", "pt-BR", "pt-PT", "en-AU", "en-GB", "en-IN", "tr-TR", "id-ID", "th-TH",
            "en-IE", "en-ZA", "en-SC", "vi-VN", "fa-IR", "ko-KR", "pl-PL", "zh-HK", "he-IL", "ja-JP"};

    /**
     * The code of a one-bit mask; "en-US" for 0 or a mask of no single known language.
     */
    public static String getEngineConfig(long lang) {
        int bit = Long.numberOfTrailingZeros(lang);
        if (lang != 0 && Long.bitCount(lang) == 1 && bit < CODES.length) {
            return CODES[bit];
        }
        return CODES[0];
    }
}
