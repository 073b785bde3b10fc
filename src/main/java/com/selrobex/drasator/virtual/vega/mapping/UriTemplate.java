/*
 * Compiles a template once into an anchored regular expression plus a list of variable names, then
 * uses them to test strings and extract variable values. The constructor scans the template one
 * character at a time, collecting literal text and quoting it only when a variable or the end is
 * reached. Each run of text therefore becomes one quoted piece. Values can be percent-decoded
 * after matching.
 */
package com.selrobex.drasator.virtual.vega.mapping;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An R2RML string template such as {@code http://example.com/emp/{dept}/{id}}: text with
 * variables in braces ({@code \{} and {@code \}} stand for the braces themselves). It names its
 * variables and matches a string against itself, giving the value each variable takes.
 */
public class UriTemplate {

    /**
     * Names in order of first appearance; the i-th name is capture group i+1 of the pattern.
     */
    private final List<String> mVariableNames;

    private final Pattern mPattern;

    private final boolean mPercentDecode;

    /**
     * @param theTemplate the template
     * @param theAllowEmptyValues whether a variable may match the empty string
     * @param thePercentDecode whether the matched values are percent-decoded (as the values of an
     *                         IRI template are percent-encoded)
     */
    public UriTemplate(final String theTemplate, final boolean theAllowEmptyValues, final boolean thePercentDecode) {
        mPercentDecode = thePercentDecode;
        final List<String> aNames = new ArrayList<>();
        final Map<String, Integer> aGroups = new LinkedHashMap<>();
        final StringBuilder aRegex = new StringBuilder("^");
        final StringBuilder aText = new StringBuilder();
        int i = 0;
        while (i < theTemplate.length()) {
            final char c = theTemplate.charAt(i);
            // A backslash escapes only a brace or another backslash; before any other character it
            // stays as literal text.
            if (c == '\\' && i + 1 < theTemplate.length() && (theTemplate.charAt(i + 1) == '{' || theTemplate.charAt(i + 1) == '}'
                                                              || theTemplate.charAt(i + 1) == '\\')) {
                aText.append(theTemplate.charAt(i + 1));
                i += 2;
            }
            else if (c == '{') {
                int aEnd = i + 1;
                final StringBuilder aName = new StringBuilder();
                // Reads the name up to the first unescaped closing brace; a backslash inside the
                // name takes the next character literally.
                while (aEnd < theTemplate.length() && theTemplate.charAt(aEnd) != '}') {
                    if (theTemplate.charAt(aEnd) == '\\' && aEnd + 1 < theTemplate.length()) {
                        aEnd++;
                    }
                    aName.append(theTemplate.charAt(aEnd));
                    aEnd++;
                }
                if (aEnd >= theTemplate.length()) {
                    throw new IllegalArgumentException("Unclosed variable in template: " + theTemplate);
                }
                if (aText.length() > 0) {
                    aRegex.append(Pattern.quote(aText.toString()));
                    aText.setLength(0);
                }
                final String aVar = aName.toString();
                final Integer aGroup = aGroups.get(aVar);
                if (aGroup != null) {
                    // a variable used twice takes the same value both times
                    aRegex.append("\\").append(aGroup);
                }
                else {
                    aNames.add(aVar);
                    aGroups.put(aVar, aGroups.size() + 1);
                    // The groups are lazy, but the anchors still force a whole-string match, so
                    // laziness only decides how text is split between variables. Template
                    // a/{x}/{y}/{x} becomes ^\Qa/\E(.+?)\Q/\E(.+?)\Q/\E\1$, so a/1/2/1 gives x=1,
                    // y=2, and a/1/2/3 does not match.
                    aRegex.append(theAllowEmptyValues ? "(.*?)" : "(.+?)");
                }
                i = aEnd + 1;
            }
            else {
                aText.append(c);
                i++;
            }
        }
        if (aText.length() > 0) {
            aRegex.append(Pattern.quote(aText.toString()));
        }
        aRegex.append('$');
        mVariableNames = Collections.unmodifiableList(aNames);
        // DOTALL lets a variable's value contain line breaks.
        mPattern = Pattern.compile(aRegex.toString(), Pattern.DOTALL);
    }

    /**
     * @return the names of the template's variables, each once, in the order they first appear
     */
    public List<String> getVariableNames() {
        return mVariableNames;
    }

    /**
     * @return whether the string is an instance of the template
     */
    public boolean matches(final String theString) {
        // The whole string must match, not just a part of it.
        return mPattern.matcher(theString).matches();
    }

    /**
     * @return the value of each variable if the string is an instance of the template, else empty
     */
    public Optional<Map<String, String>> match(final String theString) {
        final Matcher aMatcher = mPattern.matcher(theString);
        if (!aMatcher.matches()) {
            return Optional.empty();
        }
        final Map<String, String> aValues = new LinkedHashMap<>();
        for (int i = 0; i < mVariableNames.size(); i++) {
            final String aValue = aMatcher.group(i + 1);
            // A variable used twice appears once in the map, with the value of its first group.
            aValues.put(mVariableNames.get(i), mPercentDecode ? percentDecode(aValue) : aValue);
        }
        return Optional.of(aValues);
    }

    /**
     * Decodes UTF-8 percent escapes, so a%20b+c gives a b+c. A malformed escape makes the decoder
     * throw, and the value is then returned as matched.
     */
    private static String percentDecode(final String theValue) {
        try {
            // '+' is not a space in an IRI
            return URLDecoder.decode(theValue.replace("+", "%2B"), StandardCharsets.UTF_8.name());
        }
        catch (UnsupportedEncodingException | IllegalArgumentException theE) {
            return theValue;
        }
    }
}
