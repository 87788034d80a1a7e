package com.zalmetix.library.common.ui;

import android.content.Context;
import android.text.Spannable;
import android.text.style.ImageSpan;

import com.zalmetix.library.R;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmoticonSpanner {
	
	/**
	 * Pattern keys are identical objects per string only if compiled once, so duplicate emoticons
	 * add separate entries that match the same text.
	 */
	private final static Spannable.Factory spannableFactory = Spannable.Factory.getInstance();
	
	private final static Map<Pattern, Integer> emoticonMap = new HashMap<Pattern, Integer>();
	
	static {
	    addEmoticon(emoticonMap, ":)", R.drawable.emo_im_happy);
	    addEmoticon(emoticonMap, ":-)", R.drawable.emo_im_happy);
	    addEmoticon(emoticonMap, ";)", R.drawable.emo_im_winking);
	    addEmoticon(emoticonMap, ";-)", R.drawable.emo_im_winking);
	    addEmoticon(emoticonMap, ":(", R.drawable.emo_im_sad);
	    addEmoticon(emoticonMap, ":-(", R.drawable.emo_im_sad);
	    addEmoticon(emoticonMap, ":'(", R.drawable.emo_im_crying);
	    addEmoticon(emoticonMap, ":'-(", R.drawable.emo_im_crying);
	    addEmoticon(emoticonMap, "B)", R.drawable.emo_im_cool);
	    addEmoticon(emoticonMap, "B-)", R.drawable.emo_im_cool);
	    addEmoticon(emoticonMap, ":-*", R.drawable.emo_im_kissing);
	    addEmoticon(emoticonMap, ":*", R.drawable.emo_im_kissing);
	    addEmoticon(emoticonMap, ":P", R.drawable.emo_im_tongue_sticking_out);
	    addEmoticon(emoticonMap, ":-P", R.drawable.emo_im_tongue_sticking_out);
	    addEmoticon(emoticonMap, ":O", R.drawable.emo_im_yelling);
	    addEmoticon(emoticonMap, ":O", R.drawable.emo_im_yelling);
	    addEmoticon(emoticonMap, ":-O", R.drawable.emo_im_yelling);
	    addEmoticon(emoticonMap, ":-O", R.drawable.emo_im_yelling);
	    addEmoticon(emoticonMap, "O:)", R.drawable.emo_im_angel);
	    addEmoticon(emoticonMap, "O:-)", R.drawable.emo_im_angel);
	    addEmoticon(emoticonMap, "0:)", R.drawable.emo_im_angel);
	    addEmoticon(emoticonMap, "0:-)", R.drawable.emo_im_angel);
	    addEmoticon(emoticonMap, ":-[", R.drawable.emo_im_embarrassed);
	    addEmoticon(emoticonMap, ":[", R.drawable.emo_im_embarrassed);
	    addEmoticon(emoticonMap, ":$", R.drawable.emo_im_money_mouth);
	    addEmoticon(emoticonMap, ":-$", R.drawable.emo_im_money_mouth);
	    addEmoticon(emoticonMap, ":-!", R.drawable.emo_im_foot_in_mouth);
	    addEmoticon(emoticonMap, ":!", R.drawable.emo_im_foot_in_mouth);
	    addEmoticon(emoticonMap, ":/", R.drawable.emo_im_undecided);
	    addEmoticon(emoticonMap, ":-/", R.drawable.emo_im_undecided);
	    addEmoticon(emoticonMap, ":D", R.drawable.emo_im_laughing);
	    addEmoticon(emoticonMap, ":-D", R.drawable.emo_im_laughing);
	    addEmoticon(emoticonMap, "o.O", R.drawable.emo_im_wtf);
	    addEmoticon(emoticonMap, "O.o", R.drawable.emo_im_wtf);
	    addEmoticon(emoticonMap, "o_O", R.drawable.emo_im_wtf);
	    addEmoticon(emoticonMap, "O_o", R.drawable.emo_im_wtf);		
	}
	
	public static Spannable buildEmoticonText(Context context, CharSequence text) {
	    Spannable spannable = spannableFactory.newSpannable(text);
	    EmoticonSpanner.applyEmoticons(context, spannable);
	    return spannable;
	}
	
	private static void addEmoticon(Map<Pattern, Integer> emoticonResMap, String emoticonString, int emoticonResId) {
	    // Quoting makes symbols such as ")" or "$" match literally.
	    emoticonResMap.put(Pattern.compile(Pattern.quote(emoticonString)), emoticonResId);
	}	
	
	public static boolean applyEmoticons(Context context, Spannable spannable) {
		boolean result = false;
	    // HashMap order is unspecified, so which of two overlapping emoticons wins depends on
	    // iteration order.
	    for (Map.Entry<Pattern,Integer> entry: emoticonMap.entrySet()) {
	        Matcher matcher = entry.getKey().matcher(spannable);
	        while (matcher.find()) {
	            // Only replace the match if no image span overlaps beyond it
	            boolean set = true;
	            // Spans lying wholly inside the match are replaced; any span reaching past either
	            // edge leaves the match unconverted.
	            for (ImageSpan span : spannable.getSpans(matcher.start(), matcher.end(), ImageSpan.class))
	                if (spannable.getSpanStart(span) >= matcher.start()
	                    && spannable.getSpanEnd(span) <= matcher.end())
	                    spannable.removeSpan(span);
	                else {
	                    set = false;
	                    break;
	                }
	            if (set) {
	            	result = true;
	                // Exclusive flags stop the image span from growing when text is typed at its
	                // edges.
	                spannable.setSpan(new ImageSpan(context, entry.getValue()), matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	            }
	        }
	    }
	    // True if at least one image span was set.
	    return result;
	}

}
