/*
 * Reads a line-oriented text schema into a data model. generate pulls lines through LineParser.
 * Lines starting with '#' build up a pending description. PREFIX lines add namespace mappings.
 * Datatype and Class lines declare types with optional quoted labels and, for classes, an extends
 * list. Lines after a Class line declare that class's properties with optional cardinality, labels
 * and range. A blank, PREFIX or Datatype line ends the current class. Every name passes through
 * expandName, which uses prefixes seeded from the NAMESPACES option. LineParser keeps the current
 * line and column: reads advance the column, unread steps back, and nextLine rejects any unread
 * non-whitespace text.
 */
package com.drasator.model;

import com.selrobex.common.base.Options;
import com.selrobex.common.util.PrefixMapping;
import com.drasator.stark.io.turtle.TurtleUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.Reader;
import java.util.Optional;

import shadow.com.google.common.google.common.base.Charsets;
import shadow.com.google.common.google.common.base.Strings;

public class DataModelTextParser implements DataModelGenerator {

    /**
     * Bound to one reader for the parser's whole life; generate consumes its lines.
     */
    private LineParser parser;

    /**
     * Rebuilt at the start of each generate call.
     */
    private PrefixMapping prefixes;

    public DataModelTextParser(InputStream in) {
        this(new InputStreamReader(in, Charsets.UTF_8));
    }

    public DataModelTextParser(Reader reader) {
        parser = new LineParser(reader);
    }

    @Override
    public DataModelBuilder generate(final DataModelBuilder model, Options options) {
        try {
            prefixes = new PrefixMapping(false);
            // Option namespaces are loaded first, so a later PREFIX line with the same prefix
            // replaces them.
            options.get(DataModelWriterOptions.NAMESPACES).forEach(ns -> {
                prefixes.setMapping(ns.prefix(), ns.iri());
            });
            DataModelBuilder.TypeBuilder type = null;
            // Consecutive '#' lines are joined with newlines and attach to the next term created.
            // Blank and PREFIX lines do not clear the buffer, so "# a", a blank line, then "Class
            // X" gives X the description "a".
            StringBuilder description = new StringBuilder();
            while (parser.nextLine()) {
                // Leading spaces after '#' are skipped but inner spaces are kept: "#  Person type"
                // yields "Person type".
                Optional<String> descriptionLine = parser.readDescription();
                if (descriptionLine.isPresent()) {
                    if (description.length() > 0) {
                        description.append("\n");
                    }
                    description.append(descriptionLine.get());
                    continue;
                }
                // Inside a class the token also stops at '[', so "age[0..1]" splits into the name
                // "age" and a cardinality. Elsewhere delimiter 0 equals the end-of-line sentinel,
                // so only whitespace and line end stop it.
                String token = parser.readTokenUntil(type == null ? 0 : '[');
                // A line with only spaces or tabs also yields an empty token and closes the
                // current class.
                if (token.isEmpty()) {
                    type = null;
                    continue; // empty line
                }
                // The keyword is matched without regard to case. For "PREFIX ex: <iri>", the
                // prefix is read up to the colon and the namespace up to '>', so ex maps to the
                // text between the brackets.
                if (token.toUpperCase().startsWith("PREFIX")) {
                    String prefix = parser.readTokenUntil(':');
                    parser.assertChar(':');
                    parser.skipWS();
                    parser.assertChar('<');
                    String ns = parser.readTokenUntil('>');
                    parser.assertChar('>');
                    prefixes.setMapping(prefix, ns);
                    type = null;
                    continue;
                }
                else if (token.equalsIgnoreCase("Datatype")) {
                    final String name = expandName(parser.readToken());
                    type = model.newDatatype(name);
                    setDescription(description, type);
                    readLabels(parser, type);
                    // Clearing type means no property lines may follow a Datatype line.
                    type = null;
                    continue;
                }
                else if (token.equalsIgnoreCase("Class")) {
                    final String name = expandName(parser.readToken());
                    type = model.newClass(name);
                    setDescription(description, type);
                    // type stays set after this branch, so the following lines become this class's
                    // properties.
                    readLabels(parser, type);
                    // Read extends if it exists
                    token = parser.readToken();
                    if (token.equalsIgnoreCase("extends")) {
                        // Supers are separated by commas: "Class Dog extends Animal, ex:Pet" adds
                        // the default-namespace Animal and ex's Pet. The loop stops when no comma
                        // follows a name.
                        while (!(token = parser.readTokenUntil(',')).isEmpty()) {
                            type.addSuper(expandName(token));
                            parser.skipWS();
                            if (!parser.readChar(',')) {
                                break;
                            }
                        }
                    }
                    else if (!token.isEmpty()) {
                        parser.throwException("Expecting extends but found " + token);
                    }
                    continue;
                }
                // begin reading property definition
                if (type == null) {
                    // Any token other than a keyword is a property name, which needs an open
                    // class.
                    parser.throwException(String.format("Expecting one of {%s, %s, %s} but found: %s", "PREFIX", "Class", "Datatype", token));
                }
                String name = expandName(token);
                DataModelBuilder.PropertyBuilder property = type.newProperty(name);
                setDescription(description, property);
                // Cardinality has the form [min..max] with either bound optional: "[0..1]" sets
                // min 0 and max 1, and "[..3]" sets only max 3. A bound that is not a number makes
                // Integer.parseInt throw NumberFormatException.
                if (parser.readChar('[')) {
                    String min = parser.readTokenUntil('.');
                    if (!min.isEmpty()) {
                        property.minCardinality(Integer.parseInt(min));
                    }
                    parser.assertChar('.');
                    parser.assertChar('.');
                    String max = parser.readTokenUntil(']');
                    if (!max.isEmpty()) {
                        property.maxCardinality(Integer.parseInt(max));
                    }
                    parser.assertChar(']');
                }
                readLabels(parser, property);
                // The range is an optional last token; nextLine then rejects anything still left
                // on the line.
                String range = parser.readToken();
                if (!range.isEmpty()) {
                    property.range(expandName(range));
                }
            }
            return model;
        }
        catch (IOException e) {
            // I/O failures from the reader are rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

    private void setDescription(StringBuilder description, DataModelBuilder.TermBuilder term) {
        // Only a non-empty buffer is applied, and clearing it afterwards ties each description to
        // one term.
        if (description.length() > 0) {
            term.description(description.toString());
            description.setLength(0);
        }
    }

    private void readLabels(LineParser parser, DataModelBuilder.TermBuilder term) {
        // Reads quoted strings until the next character is not a quote, so "Person" "Personne"
        // gives two labels.
        for (Optional<String> label = parser.readQuotedString(); label.isPresent(); label = parser.readQuotedString()) {
            term.addLabel(label.get());
        }
    }

    private String expandName(String token) {
        // A token in angle brackets is taken as a full IRI without its brackets.
        if (token.startsWith("<")) {
            if (!token.endsWith(">")) {
                parser.assertChar('>');
            }
            return token.substring(1, token.length()-1);
        } else if (token.indexOf(':') == -1) {
            // A name with no colon gets the default (empty-prefix) namespace, or none if that is
            // unmapped: "Person" stays "Person" without a default.
            return Strings.nullToEmpty(prefixes.getNamespace("")) + token;
        } else {
            // The split is at the first colon only, so "ex:a:b" has prefix ex and local name
            // "a:b".
            final String[] split = token.split(":", 2);
            final String prefix = split[0];
            final String local  = split[1];
            final String ns = prefixes.getNamespace(prefix);
            if (ns == null) {
                parser.throwException("Undefined prefix: "+split[0]);
            }
            return ns + local;
        }
    }

    @Override
    public DataModelFormat getFormat() {
        return DataModelFormat.TEXT;
    }

    private static class LineParser {

        /**
         * Sentinel returned by read at the end of the line; it also lets delimiter 0 mean "stop
         * only at line end".
         */
        private static final char EOL = '\0';

        private LineNumberReader reader;

        private StringBuilder sb = new StringBuilder();

        private String line;

        /**
         * Index of the next character to read in line.
         */
        private int col;

        public LineParser(Reader reader) {
            this.reader = new LineNumberReader(new BufferedReader(reader));
        }

        public boolean nextLine() throws IOException {
            // Before advancing, anything but trailing whitespace left on the previous line is an
            // error, so generate must consume each line fully.
            if (line != null) {
                skipWS();
                if (col < line.length()) {
                    throwException("Unexpected token: " + line.substring(col));
                }
            }
            col = 0;
            return (line = reader.readLine()) != null;
        }
        public String readToken() {
            return readTokenUntil(0);
        }

        public Optional<String> readDescription() {
            skipWS();
            char ch = read();
            if (ch != '#') {
                unread(ch);
                return Optional.empty();
            }
            // Whitespace is kept, so the rest of the line after '#' becomes the description.
            return Optional.of(readTokenUntil(0, false));
        }

        public Optional<String> readQuotedString() {
            skipWS();
            char ch = read();
            if (ch != '\"') {
                unread(ch);
                return Optional.empty();
            }
            // TurtleUtil decodes escapes in the text up to the next quote, and the closing quote
            // must then be present.
            String label = TurtleUtil.decodeString(readTokenUntil('\"', false));
            assertChar('\"');
            return Optional.of(label);
        }

        public String readTokenUntil(int delimiter) {
            return readTokenUntil(delimiter, true);
        }

        /**
         * Leading whitespace is skipped. The stopping character is pushed back so the caller can
         * check it, for example with assertChar(':').
         */
        private String readTokenUntil(int delimiter, boolean stopAtWhitespace) {
            skipWS();
            sb.setLength(0);
            char ch = read();
            while (ch != EOL && ch != delimiter && !(stopAtWhitespace && isWhitespace(ch))) {
                sb.append(ch);
                ch = read();
            }
            unread(ch);
            return sb.toString();
        }
        private void assertChar(char expected) {
            // actual is an int, so the message shows a character code: a ';' found where ':' was
            // expected prints 59, and the line end prints 0.
            int actual = read();
            if (actual != expected) {
                throwException(String.format("Expecting %s but found: %s", expected, actual));
            }
        }

        private boolean readChar(char expected) {
            char actual = read();
            if (actual != expected) {
                unread(actual);
                return false;
            }
            return true;
        }

        private void throwException(String msg) {
            // Reports the current line number from the reader and the 0-based column, as in
            // "[L3:C7] Undefined prefix: ex".
            throw new RuntimeException(String.format("[L%d:C%d] %s", reader.getLineNumber(), col, msg));
        }

        public char read() {
            // At the end of the line it returns EOL without moving, so repeated reads there keep
            // returning EOL.
            return col == line.length() ? EOL : line.charAt(col++);
        }

        public void unread(char ch) {
            // Unreading EOL does nothing, matching read not advancing at the end. Any other
            // character must be the one just before col, or an exception is thrown.
            if (ch != EOL && (col <= 0 || line.charAt(--col) != ch)) {
                throwException("Trying to unread invalid character: " + ch);
            }
        }

        public void skipWS() {
            char ch = read();
            while (isWhitespace(ch)) {
                ch = read();
            }
            unread(ch);
        }

        private boolean isWhitespace(char ch) {
            // Only spaces and tabs count as whitespace.
            return ch == ' ' || ch == '\t';
        }
    }
}
