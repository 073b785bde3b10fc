package com.selrobex.drasator.virtual.vega;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class that finds and filters password options from
 * source properties.
 */
public class OptionsFilter {

    /**
     * Group numbers used below depend on this layout: 1–4 for user:password@, 5–8 for the slash
     * form, 9–10 for the bare form, and 11–14 for key=value, with 13 the value. Reordering the
     * alternatives shifts them.
     */
    public static final Pattern URL_PATTERN =
            Pattern.compile(
                    "(//)(.*)(:)(.*)@" + //user:password@host and like
                            "|(//)(.*)(/)(.*)@" + //mongodb case
                            "|(//)(.*)@" + //case with no ":" or "/"
                            "|((username=|UID=|password=|PWD=)(.*?)(;|&|$))" //jdbc.url=jdbc:x;username=user;password=blah and like
            );
    public static final Pattern PROPERTY_PATTERN =
            Pattern.compile(
                    "(?i)((\\w*)((user|pass|key|token)\\w*)=([^;&$]+))"
            );

    /**
     * mask possible password options
     *
     * @param key option key
     * @param optValue option value
     * @return an option value without password inside.
     */
    public static String maskPasswordOption(String key, String optValue){
        if (key != null
                && !key.isEmpty()
                && optValue != null
                && !optValue.isEmpty()) {
            String lcaseKey = key.toLowerCase();
            String lcaseValue = optValue.toLowerCase();
            // Keys are matched by case-insensitive substring, and a match masks the whole value.
            // For example, "db.username" gives "****".
            if(   lcaseKey.contains("user")
                    || lcaseKey.contains("uid")
                    || lcaseKey.contains("pass")
                    || lcaseKey.contains("pwd")
                    || lcaseKey.contains("key")
                    || lcaseKey.contains("token")
                    || lcaseKey.contains("account")
                    || lcaseKey.contains("signature")
                    || lcaseKey.contains("cert")
                    || lcaseKey.contains("subject")
                    || lcaseKey.contains("audience")
                    || lcaseKey.contains("secret")
            ){
                return "****";
            }
            // Maps each masked span's start to its end. Two spans with the same start keep the
            // last one put.
            Map<Integer, Integer> offsets = new HashMap<>();
            //connection url or a value mentioning a password
            if(key.equals("jdbc.url")
                    || key.equals("mongodb.uri")
                    || lcaseValue.contains("password")) {
                Matcher match = URL_PATTERN.matcher(optValue);
                while (match.find()) {
                    if (match.group(4) != null){//password in user:password@host
                        offsets.put(match.start(4), match.end(4));
                    }
                    if (match.group(8) != null){//mongodb case
                        offsets.put(match.start(8), match.end(8));
                    }
                    if (match.group(13) != null){//value of username=, UID=, password= or PWD=
                        offsets.put(match.start(13), match.end(13));
                    }
                    if (match.group(2) != null){//user in user:password@host
                        offsets.put(match.start(2), match.end(2));
                    }
                    if (match.group(6) != null){//mongodb case
                        offsets.put(match.start(6), match.end(6));
                    }
                    if (match.group(10) != null){//everything before @ with no ":" or "/"
                        offsets.put(match.start(10), match.end(10));
                    }
                }
            }
            // The property-style search runs only when the URL pattern found nothing.
            if(offsets.isEmpty()){ //we have not found user/password
                if(lcaseValue.contains("pass")
                        || lcaseValue.contains("token")
                        || lcaseValue.contains("key")
                ) {
                    Matcher match = PROPERTY_PATTERN.matcher(optValue);
                    while (match.find()) {
                        if (match.group(5) != null) {//regular property costruction.
                            offsets.put(match.start(5), match.end(5));
                        }
                    }
                }
            }
            return assembleOptionString(optValue, offsets);
        }
        // A null or empty key or value gives "", including an empty value under a sensitive key.
        return "";
    }

    private static String assembleOptionString(final String theOptValue, final Map<Integer, Integer> theOffsets){
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < theOptValue.length(); i++) {
            char c = theOptValue.charAt(i);
            // empty matches are skipped, otherwise the index would never advance
            if(theOffsets.containsKey(i) && theOffsets.get(i) > i){
                result.append("****");
                // Minus one because the loop increment moves i onto the span's end.
                i = theOffsets.get(i) - 1;
            } else{
                result.append(c);
            }
        }
        return result.toString();
    }
}
