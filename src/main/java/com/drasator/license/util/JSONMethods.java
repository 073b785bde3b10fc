/*
 * Copies org.json containers into plain Java collections so callers can walk them with the
 * standard collection API. Both methods are stateless and are used by the flow and prompt parsers.
 */
package com.drasator.license.util;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.Maps;

public class JSONMethods {

    public static List<Object> toList(JSONArray theArray) {
        List<Object> aList = Lists.newArrayList();
        try {
            for (int i =0; i < theArray.length(); i++) {
                aList.add(theArray.get(i));
            }
            return aList;
        } catch (JSONException e) {
            // Any read failure throws away the partial result and yields an empty list.
            return Lists.newArrayList();
        }
    }

    public static Map<String, Object> toMap(JSONObject theObject) {
        Map<String, Object> aMap = Maps.newHashMap();
        try {
            Iterator aIterator = theObject.keys();
            while (aIterator.hasNext()) {
                Object aKey =aIterator.next();
                aMap.put(aKey.toString(), theObject.get(aKey.toString()));
            }
            return aMap;
        }
        catch (JSONException e) {
            // Keys are turned into strings and looked up again. A failure yields an empty map,
            // never a partly filled one.
            return Maps.newHashMap();
        }
    }
}
