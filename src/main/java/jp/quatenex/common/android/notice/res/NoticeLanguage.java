/*
 * Gives the text of a key in the language LineNoticeConfig reports, or in English when it reports
 * none or one without texts here.
 */
package jp.quatenex.common.android.notice.res;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.quatenex.common.android.notice.LineNoticeConfig;

/**
 * The notice screens' texts in the language LineNoticeConfig gives, English when it gives none or
 * one without texts here.
 */
public class NoticeLanguage {
    /**
     * The position of a key in this list selects the text at the same position in each TEXTS
     * array, for example "close" at index 1 gives "Close"; every array must keep this order.
     */
    private static final List<String> KEYS = Arrays.asList(
            "go_link", "close", "later", "do_not_show", "ok", "update", "show_contents", "terminate");

    private static final Map<String, String[]> TEXTS = new HashMap<String, String[]>();
    static {
        TEXTS.put("en", new String[] {"Go to link", "Close", "Later", "Don't show again", "OK", "Update", "Show details", "Quit"});
        TEXTS.put("ja", new String[] {"リンクへ", "閉じる", "後で", "今後表示しない", "OK", "アップデート", "内容を見る", "終了"});
        TEXTS.put("ko", new String[] {"링크로 이동", "닫기", "나중에", "다시 보지 않기", "확인", "업데이트", "내용 보기", "종료"});
    }

    public static String getString(String key) {
        String language = LineNoticeConfig.getLanguage();
        // Only the part before the first "-" or "_" counts, lowercased: "ja-JP", "ja_JP" and "JA"
        // all give "ja"; "fr" finds nothing and falls back to English.
        String[] texts = language == null ? null : TEXTS.get(language.split("[-_]")[0].toLowerCase(Locale.ENGLISH));
        if (texts == null) {
            texts = TEXTS.get("en");
        }
        int index = KEYS.indexOf(key);
        // An unknown key comes back unchanged, for example "back" returns "back".
        return index < 0 ? key : texts[index];
    }
}
