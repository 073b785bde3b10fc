/*
 * Holds the state of one license exchange: the string variables collected so far, the prompts to
 * ask, and one outcome, which is an error, license bytes with a message, or prompts plus a
 * terminated flag. Builders return this for chaining, and LicensePrompt.present reads and writes
 * the same variables map. toJson and fromJson use the same precedence, error first, then license,
 * then prompts, so a flow carrying both an error and a license round-trips as an error only.
 * Message and error text have their {name} placeholders expanded from the variables each time they
 * are read.
 */
package com.drasator.license.util;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import shadow.com.google.common.google.common.base.Strings;
import shadow.com.google.common.google.common.collect.Lists;

/*  LicenseFlow is a data structure class
 *
 * It is meant to plan out a license transaction, whether that means a complete license or
 * a series of prompts that builds to a complete license.
 *
 */

public class LicenseFlow {
    /**
     * Values are always strings: variables(Map) turns other objects into their toString form and
     * null into the empty string.
     */
    private Map<String, String> mVariables;
    private List<LicensePrompt> mPrompts;
    private byte[] mLicense;
    private String mMessage;
    private String mError;
    private boolean mTerminated;

    public LicenseFlow() {
        mVariables = new HashMap<>();
        mPrompts = new ArrayList<>();
        mTerminated = false;
    }

    /**
     * Add a new prompt to the LicenseFlow
     *
     * @param thePrompt
     * @return
     */
    public LicenseFlow prompt(LicensePrompt thePrompt) {
        mPrompts.add(thePrompt);
        return this;
    }

    public LicenseFlow prompts(List<LicensePrompt> thePrompts) {
        // Stores the caller's list rather than a copy, so prompt() later appends to that same
        // list.
        mPrompts = thePrompts;
        return this;
    }

    public Collection<LicensePrompt> prompts() {
        return mPrompts;
    }

    /**
     * Add a variable and value to the LicenseFlow
     *
     * @param theKey
     * @param theValue
     * @return
     */
    public LicenseFlow variable(String theKey, String theValue) {
        mVariables.put(theKey, theValue);
        return this;
    }

    public String variable(String theKey) {
        return mVariables.get(theKey);
    }

    /**
     * Replace the variables of this flow
     *
     * @param theVariables
     * @return
     */
    public LicenseFlow variables(Map<String, Object> theVariables) {
        // Starts a fresh map, so keys absent from the argument are dropped rather than merged.
        mVariables = new HashMap<>();
        for (Map.Entry e : theVariables.entrySet()) {
            // For example, an entry count=3 becomes "3", and a null value becomes "".
            mVariables.put(e.getKey().toString(), e.getValue() != null ? e.getValue().toString() : "");
        }
        return this;
    }

    public Map<String, String> variables() {
        return mVariables;
    }

    /**
     * Add the encoded license bytes to this flow
     *
     * @param theBytes
     * @return
     */
    public LicenseFlow license(byte[] theBytes) {
        mLicense = theBytes;
        return this;
    }

    public byte[] license() {
        return mLicense;
    }

    public boolean hasLicense() {
        return mLicense != null;
    }

    /**
     * Add a message (to accompany a license or error string)
     *
     * @param theMessage
     * @return
     */
    public LicenseFlow message(String theMessage) {
        mMessage = theMessage;
        return this;
    }

    public String message() {
        // A null message reads as the empty string. Placeholders are expanded on every call, so
        // later variable changes show up.
        return convertVariables(Optional.ofNullable(mMessage).orElse(""));
    }

    /**
     * Add an error string
     *
     * @param theError
     * @return
     */
    public LicenseFlow error(String theError) {
        mError = theError;
        return this;
    }

    public String error() {
        return convertVariables(mError);
    }

    /**
     * Does this flow carry an error?
     */
    public boolean hasError() {
        // An empty error string counts as no error here, though toJson writes the error key for
        // any non-null value.
        return !Strings.isNullOrEmpty(mError);
    }

    /**
     * Is the license terminated?
     */
    public LicenseFlow terminated(boolean theTerminated) {
        mTerminated = theTerminated;
        return this;
    }
    public boolean terminated() {
        return mTerminated;
    }

    /**
     * return my variables as a json object
     *
     * @return
     */
    public String getVariablesAsJson() {
        JSONObject aVariables = new JSONObject();
        for (String k : mVariables.keySet()) {
            try {
                // A key that JSONObject rejects is skipped, so the remaining variables are still
                // emitted.
                aVariables.put(k, mVariables.get(k));
            } catch (JSONException e) {
            }
        }
        return aVariables.toString();
    }

    /**
     * fromJson - instantiate a new LicenseFlow from a json-encoded string
     * @param theJson
     * @return
     */
    @Nonnull
    public static LicenseFlow fromJson(String theJson) {
        try {
            JSONObject aJSONObject = new JSONObject(theJson);
            // variables is read before the branch, so input lacking it throws and ends in the
            // catch. That yields an error flow even when an error key is present.
            JSONObject aVariables = aJSONObject.getJSONObject("variables");

            // The key precedence mirrors toJson.
            if (aJSONObject.has("error")) {
                return new LicenseFlow().error(aJSONObject.getString("error"));
            }
            else if (aJSONObject.has("license")) {
                // The license must be Base64 text that decodes to the raw bytes. message is
                // required here, so its absence also lands in the catch.
                return new LicenseFlow().variables(JSONMethods.toMap(aVariables))
                        .license(Base64.getDecoder().decode(aJSONObject.getString("license")))
                        .message(aJSONObject.getString("message"));
            }
            else {
                JSONArray aPrompts = aJSONObject.getJSONArray("prompts");
                boolean aTerminated = aJSONObject.getBoolean("terminated");
                List<JSONObject> aJSONObjects = Lists.newArrayList();
                for (Object o : JSONMethods.toList(aPrompts)) {
                    // Each prompt entry is parsed again from its string form before
                    // LicensePrompt.fromJson converts it. That method returns null for an entry
                    // missing name, text or type, and the null is kept in the list.
                    aJSONObjects.add(new JSONObject(o.toString()));
                }
                return new LicenseFlow()
                        .terminated(aTerminated)
                        .variables(JSONMethods.toMap(aVariables))
                        .prompts(aJSONObjects.stream().map(LicensePrompt::fromJson).collect(Collectors.toList()));
            }
        } catch (JSONException e) {
            // Never returns null: every parse failure becomes a flow whose error is the parser's
            // message.
            return new LicenseFlow().error(e.getMessage());
        }

    }

    /**
     * Serialize this flow as a json-encoded string
     * @return
     * @throws JSONException
     */
    public String toJson() throws JSONException {
        JSONObject aJson = new JSONObject();
        JSONObject aVariables = new JSONObject();
        for (String k : mVariables.keySet()) {
            aVariables.put(k, mVariables.get(k));
        }
        aJson.put("variables", aVariables);

        // Tests for null rather than calling hasError, so an empty error still selects this
        // branch.
        if (mError != null) {
            aJson.put("error", mError);
        }
        else if (mLicense != null) {
            aJson.put("license", Base64.getEncoder().encodeToString(mLicense));
            aJson.put("message", mMessage == null ? "" : mMessage);
        }
        else {
            for (String k : mVariables.keySet()) {
                aVariables.put(k, mVariables.get(k));
            }
            JSONArray aPrompts = new JSONArray();
            for (LicensePrompt p : mPrompts) {
                aPrompts.put(p.toJson());
            }
            aJson.put("prompts", aPrompts);
            aJson.put("terminated", mTerminated);
        }

        return aJson.toString();
    }

    /**
     * transform strings of the form {zzzzz} into values with matching variables, if those variables exist in this object
     * @param theString
     * @return
     */
    String convertVariables(String theString) {
        // Names may hold only letters, digits and underscore, so "{a-b}" is left untouched.
        Pattern aRegex = Pattern.compile("\\{([a-zA-Z0-9_]+)\\}");
        Matcher aMatcher = aRegex.matcher(theString);
        String aNewString = theString;

        while (aMatcher.find()) {
            // Each match replaces every occurrence of that placeholder in the result, and unknown
            // names are replaced by themselves and so stay literal. For example, with user=Ann,
            // "Hi {user}, {user}; {x}" becomes "Hi Ann, Ann; {x}".
            aNewString = aNewString.replace(aMatcher.group(),
                    mVariables.containsKey(aMatcher.group(1)) ? mVariables.get(aMatcher.group(1)) : aMatcher.group());
        }

        return aNewString;
    }

    /*
     * Getters and setters and legacy convenience methods
     */
    public List<LicensePrompt> getPrompts() {
        // Returns the internal list, the same one prompts() returns.
        return mPrompts;
    }
    public boolean isTerminated() {
        return mTerminated;
    }
    public LicenseFlow setVariable(String theKey, String theValue) {
        return variable(theKey, theValue);
    }
}
