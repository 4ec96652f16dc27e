/*
 * Turns emoticon codes such as "[:D]" in chat text into inline images. Two static maps are filled
 * at class load: one from ee_N keys to code text, and one from a literal pattern per code to a
 * drawable id. toSmileySpannable copies the text into a Spannable and lets applySmileys lay an
 * ImageSpan over each match. containsSmiley checks whether text ends in an emoticon.
 */
package com.lorsavio.lib.im.utils;

import android.content.Context;
import android.text.Spannable;
import android.text.style.ImageSpan;

import com.lorsavio.lib.im.R;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmileyUtils {
	
    private static final Spannable.Factory spannableFactory = Spannable.Factory
            .getInstance();
    
    /**
     * A HashMap has no fixed iteration order, so the order in which patterns are tried in
     * applySmileys and containsSmiley is unspecified.
     */
    private static final Map<Pattern, Integer> smileyPatterns = new HashMap<Pattern, Integer>();

    /**
     * The keys match the drawable names used in the second static block, and the values are the
     * same code texts. getSmileyText returns null for an unknown key.
     */
    private static final Map<String,String> smileyCodes = new HashMap<String,String>();
    
    static{
		smileyCodes.put("ee_1", "[):]");
		smileyCodes.put("ee_2", "[:D]");
		smileyCodes.put("ee_3", "[;)]");
		smileyCodes.put("ee_4", "[:-o]");
		smileyCodes.put("ee_5", "[:p]");
		smileyCodes.put("ee_6", "[(H)]");
		smileyCodes.put("ee_7", "[:@]");
		smileyCodes.put("ee_8", "[:s]");
		smileyCodes.put("ee_9", "[:$]");
		smileyCodes.put("ee_10", "[:(]");
		smileyCodes.put("ee_11", "[:'(]");
		smileyCodes.put("ee_12", "[:|]");
		smileyCodes.put("ee_13", "[(a)]");
		smileyCodes.put("ee_14", "[8o|]");
		smileyCodes.put("ee_15", "[8-|]");
		smileyCodes.put("ee_16", "[+o(]");
		smileyCodes.put("ee_17", "[<o)]");
		smileyCodes.put("ee_18", "[|-)]");
		smileyCodes.put("ee_19", "[*-)]");
		smileyCodes.put("ee_20", "[:-#]");
		smileyCodes.put("ee_21", "[:-*]");
		smileyCodes.put("ee_22", "[^o)]");
		smileyCodes.put("ee_23", "[8-)]");
		smileyCodes.put("ee_24", "[(|)]");
		smileyCodes.put("ee_25", "[(u)]");
		smileyCodes.put("ee_26", "[(S)]");
		smileyCodes.put("ee_27", "[(*)]");
		smileyCodes.put("ee_28", "[(#)]");
		smileyCodes.put("ee_29", "[(R)]");
		smileyCodes.put("ee_30", "[({)]");
		smileyCodes.put("ee_31", "[(})]");
		smileyCodes.put("ee_32", "[(k)]");
		smileyCodes.put("ee_33", "[(F)]");
		smileyCodes.put("ee_34", "[(W)]");
		smileyCodes.put("ee_35", "[(D)]");
	}
    private static void registerSmiley(Map<Pattern, Integer> patternsMap,
            String smiley, int resource) {
        // Pattern.quote makes brackets and symbols literal, so "[:(]" matches only that exact
        // four-character text.
        patternsMap.put(Pattern.compile(Pattern.quote(smiley)), resource);
    }

    private static boolean applySmileys(Context context,final Spannable spannable){
    	boolean hasSmiley = false; 
    	for (Map.Entry<Pattern, Integer> entry : smileyPatterns.entrySet()){
    		Matcher matcher = entry.getKey().matcher(spannable);
    		while (matcher.find()) {
    			// ImageSpans lying wholly inside the match are removed and replaced by the new
    			// one. If any span only partly overlaps the match, the match is skipped, so a span
    			// from another code that crosses this range stays intact.
    			boolean set = true;
    			for (ImageSpan span : spannable.getSpans(matcher.start(),
    					matcher.end(), ImageSpan.class))
    				if (spannable.getSpanStart(span) >= matcher.start()
    						&& spannable.getSpanEnd(span) <= matcher.end())
    					spannable.removeSpan(span);
    				else {
    					set = false;
    					break;
    				}
    			if (set) {
    				// Becomes true only if at least one span was actually set.
    				hasSmiley = true;
    				spannable.setSpan(new ImageSpan(context,entry.getValue()),
    						matcher.start(), matcher.end(),
    						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    			}
    		}
    	}
    	return hasSmiley;
    }

    static {
		// Static initializers run in text order, so smileyPatterns already exists when this block
		// fills it.
		registerSmiley(smileyPatterns, "[):]", R.drawable.ee_1);
		registerSmiley(smileyPatterns, "[:D]", R.drawable.ee_2);
		registerSmiley(smileyPatterns, "[;)]", R.drawable.ee_3);
		registerSmiley(smileyPatterns, "[:-o]", R.drawable.ee_4);
		registerSmiley(smileyPatterns, "[:p]", R.drawable.ee_5);
		registerSmiley(smileyPatterns, "[(H)]", R.drawable.ee_6);
		registerSmiley(smileyPatterns, "[:@]", R.drawable.ee_7);
		registerSmiley(smileyPatterns, "[:s]", R.drawable.ee_8);
		registerSmiley(smileyPatterns, "[:$]", R.drawable.ee_9);
		registerSmiley(smileyPatterns, "[:(]", R.drawable.ee_10);
		registerSmiley(smileyPatterns, "[:'(]", R.drawable.ee_11);
		registerSmiley(smileyPatterns, "[:|]", R.drawable.ee_12);
		registerSmiley(smileyPatterns, "[(a)]", R.drawable.ee_13);
		registerSmiley(smileyPatterns, "[8o|]", R.drawable.ee_14);
		registerSmiley(smileyPatterns, "[8-|]", R.drawable.ee_15);
		registerSmiley(smileyPatterns, "[+o(]", R.drawable.ee_16);
		registerSmiley(smileyPatterns, "[<o)]", R.drawable.ee_17);
		registerSmiley(smileyPatterns, "[|-)]", R.drawable.ee_18);
		registerSmiley(smileyPatterns, "[*-)]", R.drawable.ee_19);
		registerSmiley(smileyPatterns, "[:-#]", R.drawable.ee_20);
		registerSmiley(smileyPatterns, "[:-*]", R.drawable.ee_21);
		registerSmiley(smileyPatterns, "[^o)]", R.drawable.ee_22);
		registerSmiley(smileyPatterns, "[8-)]", R.drawable.ee_23);
		registerSmiley(smileyPatterns, "[(|)]", R.drawable.ee_24);
		registerSmiley(smileyPatterns, "[(u)]", R.drawable.ee_25);
		registerSmiley(smileyPatterns, "[(S)]", R.drawable.ee_26);
		registerSmiley(smileyPatterns, "[(*)]", R.drawable.ee_27);
		registerSmiley(smileyPatterns, "[(#)]", R.drawable.ee_28);
		registerSmiley(smileyPatterns, "[(R)]", R.drawable.ee_29);
		registerSmiley(smileyPatterns, "[({)]", R.drawable.ee_30);
		registerSmiley(smileyPatterns, "[(})]", R.drawable.ee_31);
		registerSmiley(smileyPatterns, "[(k)]", R.drawable.ee_32);
		registerSmiley(smileyPatterns, "[(F)]", R.drawable.ee_33);
		registerSmiley(smileyPatterns, "[(W)]", R.drawable.ee_34);
		registerSmiley(smileyPatterns, "[(D)]", R.drawable.ee_35);
    }
    
    public static String getSmileyText(String smiley){
    	return smileyCodes.get(smiley);
    }
    
    /**
     * 输入聊天的表情输入
     */
    public static Spannable toSmileySpannable(Context context,CharSequence text) {
		 // Null text returns null. applySmileys' result is ignored, so text without codes comes
		 // back as a plain Spannable copy.
		 if (text == null) {
			 return null;
		 }
		 Spannable spannable = spannableFactory.newSpannable(text);
		 applySmileys(context,spannable);
		 return spannable;
	}
    
    // 只检查第一个能匹配到的表情是否位于文本末尾
    public static boolean containsSmiley(String text){
		// For "hi[:D]" with [:D] tried first, the match ends at 6, which equals the length 6, so
		// the result is true. For "[:D]ok[:(]" the result depends on which pattern the HashMap
		// yields first: [:D] leads to the break and false, while [:(] gives true.
		for(Pattern p: smileyPatterns.keySet()){
			Matcher matcher = p.matcher(text);
	        if (matcher.find()) {
	        	if(text.length()==matcher.end()){
	        		return true;
	        	}
	        	break;
	        }
		}
		return false;
    }
}
