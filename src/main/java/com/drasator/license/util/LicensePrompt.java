/*
 * Describes one question in a license flow: a variable name, display text that may hold {name}
 * placeholders, an input regex, a declared type and two lists of conditions. present gates the
 * question on the conditions, reads console input into the flow's variables under the prompt's
 * name, then checks the terminate conditions. toJson and fromJson carry each condition as a Base64
 * Java-serialized blob, one stream per condition. readCondition limits which classes those streams
 * may resolve.
 */
package com.drasator.license.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Console;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LicensePrompt {
    private String mName;
    private List<Condition> mConditions;
    private String mText;
    private Class mType;
    private String mRegex;
    private List<Condition> mTerminateConditions;

    public LicensePrompt(String theName, String theText) {
        mName = theName;
        mText = theText;
        mConditions = new ArrayList<>();
        mTerminateConditions = new ArrayList<>();
        // The defaults are type String and regex ".*", which accepts any single-line input.
        mType = String.class;
        mRegex = ".*";
    }

    public LicensePrompt(String theName, String theFormat, Object...theArgs) {
        mName = theName;
        // The text is formatted once here with String.format, before present expands any {name}
        // placeholders, so a literal percent sign must be written as %%.
        mText = String.format(theFormat, theArgs);
        mConditions = new ArrayList<>();
        mTerminateConditions = new ArrayList<>();
        mType = String.class;
        mRegex = ".*";
    }

    public String name() {
        return mName;
    }

    public LicensePrompt condition(Condition theCondition) {
        mConditions.add(theCondition);
        return this;
    }

    public LicensePrompt conditions(List<Condition> theConditions) {
        mConditions = theConditions;
        return this;
    }

    public List<Condition> terminateConditions() {
        return mTerminateConditions;
    }

    public LicensePrompt terminateCondition(Condition theCondition) {
        mTerminateConditions.add(theCondition);
        return this;
    }

    public LicensePrompt terminateConditions(List<Condition> theConditions) {
        mTerminateConditions = theConditions;
        return this;
    }

    public List<Condition> conditions() {
        return mConditions;
    }

    public String text() {
        return mText;
    }

    public LicensePrompt type(Class theType) {
        mType = theType;
        return this;
    }

    public Class type() {
        return mType;
    }

    public LicensePrompt regex(String theRegex) {
        mRegex = theRegex;
        return this;
    }

    public String regex() {
        return mRegex;
    }

    public LicenseFlow present(LicenseFlow theInitialFlow) {
        // Every condition must pass; the first failure returns the flow unchanged without asking.
        for (Condition c : mConditions) {
            if (!c.test(theInitialFlow)) {
                return theInitialFlow;
            }
        }
        // With no interactive console nothing is asked, and the flow is returned as it is.
        Console aConsole = System.console();
        if (aConsole != null) {
            String aInput;
            do {
                // The text is expanded against the current variables, so an earlier answer can
                // appear in this question. Two spaces separate the question from the input.
                aInput = aConsole.readLine(theInitialFlow.convertVariables(mText) + "  ");
                // matches requires the whole input to fit the regex, and the loop repeats until it
                // does.
                if (!aInput.matches(mRegex))
                    aConsole.writer().println(String.format("Invalid input; must match regex %s", mRegex));
            } while (!aInput.matches(mRegex));

            // The answer is stored under this prompt's name and overwrites any earlier value.
            theInitialFlow.variable(mName, aInput);

            for (Condition c : mTerminateConditions) {
                // Any single true terminate condition sets terminated, and nothing here ever
                // clears it back to false.
                if (c.test(theInitialFlow)) {
                    theInitialFlow.terminated(true);
                }
            }

            return theInitialFlow;
        }
        return theInitialFlow;
    }

    /*
     * fromJson
     */
    public static LicensePrompt fromJson(JSONObject theJson) {
        try {
            // name and text are required; if either is missing, the JSONException makes the whole
            // prompt null.
            LicensePrompt aPrompt = new LicensePrompt(theJson.getString("name"), theJson.getString("text"));
            // An unknown class name keeps the default String type. A missing type key throws
            // JSONException and also ends in null.
            try { aPrompt.type(Class.forName(theJson.getString("type"))); } catch (ClassNotFoundException e) { }
            if (theJson.has("conditions")) {
                for (Object c : JSONMethods.toList(theJson.getJSONArray("conditions"))) {
                    try {
                        // A condition that fails to decode or is rejected is printed and skipped,
                        // so the prompt still loads with its other conditions.
                        aPrompt.condition(readCondition(c));
                    }
                    catch (Exception e) { e.printStackTrace(); }
                }
            }
            if (theJson.has("terminateConditions")) {
                for (Object c : JSONMethods.toList(theJson.getJSONArray("terminateConditions"))) {
                    try {
                        aPrompt.terminateCondition(readCondition(c));
                    }
                    catch (Exception e) { e.printStackTrace(); }
                }
            }
            return aPrompt;
        } catch (JSONException e) {
            return null;
        }

    }

    private static Condition readCondition(Object theEncoded) throws IOException, ClassNotFoundException {
        // The value is Base64 text of one complete serialized stream, as written by toJson.
        try (ByteArrayInputStream bais = new ByteArrayInputStream(Base64.getDecoder().decode(theEncoded.toString().getBytes()));
             ObjectInputStream ois = new ObjectInputStream(bais) {
                 @Override
                 protected Class<?> resolveClass(ObjectStreamClass theDesc) throws IOException, ClassNotFoundException {
                     Class<?> aClass = super.resolveClass(theDesc);
                     Class<?> aElem = aClass;
                     // Array classes are judged by their element type, so String[][] is checked as
                     // String.
                     while (aElem.isArray()) {
                         aElem = aElem.getComponentType();
                     }
                     String aName = aElem.getName();
                     // Allows primitives, Condition implementations and classes whose names start
                     // with the listed prefixes. Anything else throws InvalidClassException before
                     // the object is built, and fromJson then prints and skips it.
                     if (!aElem.isPrimitive() && !Condition.class.isAssignableFrom(aElem)
                         && !aName.startsWith("com.drasator.") && !aName.startsWith("java.lang.") && !aName.startsWith("java.util.")) {
                         throw new InvalidClassException(aName, "Unexpected class in serialized condition");
                     }
                     return aClass;
                 }
             }) {
            // The cast throws ClassCastException if the stream's top object is not a Condition,
            // and fromJson catches that as an Exception.
            return (Condition) ois.readObject();
        }
    }

    /*
     * toJson
     */
    public JSONObject toJson() throws JSONException {
        JSONObject aRet = new JSONObject();
        aRet.put("name", mName);
        aRet.put("text", mText);
        // Stored as the fully qualified name, which fromJson passes to Class.forName.
        aRet.put("type", mType.getTypeName());
        aRet.put("regex", mRegex);

        try {
            JSONArray aConditions = new JSONArray();
            // Each condition must be serializable. A failure aborts the loop, is printed, and
            // leaves the conditions key out entirely; fromJson tolerates a missing key.
            for (Condition c : mConditions) {
                // each entry is a standalone serialized stream holding a single condition
                try (   ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        ObjectOutputStream oos = new ObjectOutputStream(baos); ){
                    oos.writeObject(c);
                    oos.flush();
                    aConditions.put(Base64.getEncoder().encodeToString(baos.toByteArray()));
                }
            }
            aRet.put("conditions", aConditions);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Uses the same encoding as conditions, in a separate try so that a failure here keeps
            // the conditions already added.
            JSONArray aTerminateConditions = new JSONArray();
            for (Condition c : mTerminateConditions) {
                try (   ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        ObjectOutputStream oos = new ObjectOutputStream(baos); ){
                    oos.writeObject(c);
                    oos.flush();
                    aTerminateConditions.put(Base64.getEncoder().encodeToString(baos.toByteArray()));
                }
            }
            aRet.put("terminateConditions", aTerminateConditions);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return aRet;
    }
}
