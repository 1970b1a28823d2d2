/*
 * Chat text helpers. loadData fills one shared name-to-asset table a single time.
 * getSpanWithDrawable scans the text for [name] tokens and swaps each known name for a decoded PNG
 * image span. escapeStr and filterStrOfRichHtml undo each other's entity set. Every access to the
 * table is synchronized on the map itself, and no image appears before loadData has filled it.
 */
package com.gensee.cloudsdk.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 聊天表情与富文本：发出时转义 HTML 字符，收到时去掉 HTML 标签并还原转义，显示时把 [表情名]
 * 换成 assets/emoji/表情名.png 的图片。
 */
public class GSEmojiUtil {
    private static final String TAG = "GSEmojiUtil";
    private static final String EMOJI_DIR = "emoji";
    /**
     * Brackets inside a name are not allowed: "a[smile]b" yields group "smile", and "[[x]]"
     * matches only the inner "[x]".
     */
    private static final Pattern EMOJI_PATTERN = Pattern.compile("\\[([^\\[\\]]+)\\]");
    private static final Pattern HTML_TAG = Pattern.compile("<[^>]*>");

    /**
     * 表情名 -> assets 中的图片路径
     */
    private static final Map<String, String> emojiMap = new HashMap<>();

    /**
     * Reads the emoji names from assets/emoji once; a missing folder leaves the table empty.
     */
    public static void loadData(Context context) {
        synchronized (emojiMap) {
            // The guard is the map being non-empty, so a load that found nothing or threw can be
            // retried by a later call.
            if (!emojiMap.isEmpty()) {
                return;
            }
            try {
                String[] files = context.getAssets().list(EMOJI_DIR);
                if (files != null) {
                    for (String file : files) {
                        if (file.endsWith(".png")) {
                            // "smile.png" becomes key "smile" with path "emoji/smile.png". The
                            // suffix check is case-sensitive, so "smile.PNG" and non-PNG files are
                            // skipped.
                            emojiMap.put(file.substring(0, file.length() - 4), EMOJI_DIR + "/" + file);
                        }
                    }
                }
            } catch (Exception e) {
                GSLog.w(TAG, "loadData " + e.getMessage());
            }
            GSLog.d(TAG, "loadData emoji count=" + emojiMap.size());
        }
    }

    /**
     * 发送前转义：& < > " '
     */
    public static String escapeStr(String str) {
        if (str == null) {
            return null;
        }
        // "&" is replaced first; otherwise the "&" of "&lt;" would be escaped again, turning "<"
        // into "&amp;lt;".
        return str.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    /**
     * 去掉富文本中的 HTML 标签并还原转义字符
     */
    public static String filterStrOfRichHtml(String str) {
        if (str == null) {
            return null;
        }
        // Tags are removed before unescaping, so escaped text such as "&lt;b&gt;" survives as a
        // literal "<b>" and is not itself stripped.
        String text = HTML_TAG.matcher(str).replaceAll("");
        // "&amp;" is restored last, so "&amp;lt;" becomes "&lt;" rather than "<".
        return text.replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">")
                .replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&");
    }

    public static Spannable getSpanWithDrawable(Context context, String str) {
        // Null input yields an empty span instead of throwing.
        SpannableString span = new SpannableString(str == null ? "" : str);
        if (str == null) {
            return span;
        }
        Matcher matcher = EMOJI_PATTERN.matcher(str);
        while (matcher.find()) {
            String path;
            synchronized (emojiMap) {
                // Unknown names are left as plain bracketed text.
                path = emojiMap.get(matcher.group(1));
            }
            if (path == null) {
                continue;
            }
            // Each match reopens and decodes its asset, so a name repeated three times is decoded
            // three times. A failure only drops that one image.
            try (InputStream in = context.getAssets().open(path)) {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                if (bitmap != null) {
                    // The span covers the brackets too, so "[smile]" is fully replaced by the
                    // image.
                    span.setSpan(new ImageSpan(context, bitmap), matcher.start(), matcher.end(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            } catch (Exception e) {
                GSLog.w(TAG, "getSpanWithDrawable " + e.getMessage());
            }
        }
        return span;
    }
}
