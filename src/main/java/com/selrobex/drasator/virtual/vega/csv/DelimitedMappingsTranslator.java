package com.selrobex.drasator.virtual.vega.csv;

import com.selrobex.common.base.Options;
import com.selrobex.common.base.Pair;
import com.selrobex.common.rdf.rio.TurtleValueWriter;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.drasator.stark.BNode;
import com.drasator.stark.Datatype;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.io.ParserOptions;
import com.drasator.stark.io.RDFFormats;
import com.drasator.stark.io.RDFParsers;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import shadow.com.google.common.google.common.base.Joiner;
import shadow.com.google.common.google.common.collect.Lists;

/**
 * Converts SMS csv mappings to SMS2 format.
 */
@SuppressWarnings({"ImmutableEnumChecker", "FieldCanBeLocal"})
public class DelimitedMappingsTranslator {
    private static final IRI DRASATOR_MAPPING_TABLE_PRED = Values.iri("tag:drasator:api:mapping:", "table");

    private static final IRI DRASATOR_MAPPING_PRED = Values.iri("tag:drasator:api:mapping:", "map");
    private Map<String, Integer> mHeaderMap;
    private final String mHashFunction;

    /**
     * Keys are UUIDs that are used as placeholders in turtle mappings
     * Values are column names that are substituted into the UUIDs
     * {} template placeholders in sms1 are not valid turtle, so replace them with UUIDs because turtle parser will barf otherwise
     */
    private Map<String, String> mValueProviders = new HashMap<>();

    private final PlanVarInfo.Builder mVarNames = new PlanVarInfo.Builder();

    /**
     * Where we build up bind statements: (function, varname)
     */
    private final List<Pair<String, String>> mBinds = new LinkedList<>();


    // theHashFunction is used as a function name, applied as <name>(?col) to '#col' references.
    public DelimitedMappingsTranslator(Map<String, Integer> headerMap, String theHashFunction) {
        this.mHeaderMap = headerMap;
        this.mHashFunction = theHashFunction;
    }

    /**
     * Converts the content of the orms file for csv files to SMS2 format.
     **/
    public String convertSmsToSms2(String mappings) {
        try {
            // SMS1 mappings can reference columns that are not in the mappings.
            // We will add these variables to the mappings when it is used for
            // queries and to generate statistics, but at this point we serialize
            // the mappings with the columns needed by the mappings. This way the
            // serialized mappings only reference valid variables.
            String encodedMappings = insertPlaceholders(mappings);
            List<String> columnNames = DelimitedCalciteConfig.getOrderedColumnNames(mHeaderMap);
            // Columns are registered before any bind variable is created. assertValidVariable also
            // accepts names known to the builder.
            columnNames.forEach(mVarNames::newVar);
            Set<Statement> statements = RDFParsers.read(new ByteArrayInputStream(encodedMappings.getBytes(StandardCharsets.UTF_8)),
                                                          RDFFormats.TURTLE,
                                                          Options.of(ParserOptions.VERIFY_LANG, false))
                .stream()
                .filter(stmt -> !stmt.predicate().equals(DRASATOR_MAPPING_TABLE_PRED))
                .filter(stmt -> !stmt.predicate().equals(DRASATOR_MAPPING_PRED))
                .collect(Collectors.toSet());
            List<String> triplePatterns = new ArrayList<>();
            // statements is a Set, so the order of triples, and of bind creation and variable
            // naming, follows set iteration, not input order.
            for (Statement statement : statements) {
                String subject = addValue(statement.subject(), "subject");
                String predicate = addValue(statement.predicate(), "predicate_");
                String object = addValue(statement.object(), "object");
                triplePatterns.add(subject + " " + predicate + " " + object);
            }

            // "(?m)^" matches at each line start, indenting every line by two spaces.
            UnaryOperator<String> addPrefix = (s) -> s.replaceAll("(?m)^", "  ");
            return String.format("MAPPING\nFROM CSV {\n}\nTO {\n%s\n} WHERE {\n%s\n}\n",
                    addPrefix.apply(Joiner.on(" .\n").join(triplePatterns)),
                    addPrefix.apply(mBinds.stream()
                            .map(p -> String.format("BIND(%s AS ?%s)",
                                    p.first(), p.second()))
                            .collect(Collectors.joining("\n"))));
        } catch (IOException e) {
            throw new DrasatorException("Error translating mappings from SMS1 to SMS2", e);
        }
    }

    private void assertValidVariable(String variableName) {
        // A name passes if it is a header column or a variable already registered; otherwise
        // IllegalArgumentException.
        if (!mHeaderMap.containsKey(variableName) && mVarNames.getVarId(variableName) == -1) {
            throw new IllegalArgumentException("Cannot serialize mappings which reference unknown variable: " + variableName);
        }
    }

    /**
     * Convert the given value in SMS1 format to a SPARQL expression in SMS2 format, adding a new
     * bind variable to compute a complex expression for {@code value} if necessary, using {@code
     * suggestedVarName} as the basis for the bound variable name.  If a statement in the SMS2
     * mapping should use a variable, then the returned {@link String} will have a question mark
     * preceding the variable name.
     */
    private String addValue(Value value, String suggestedVarName) {
        // Placeholders are located in the value's string form, not in its label or id alone.
        String encodedValue = value.toString();
        List<Map.Entry<String, String>> providers = providersFor(encodedValue);
        TreeMap<Integer, Map.Entry<String, String>> providersByIndex = getProvidersByIndex(encodedValue,
                                                                                            providers);

        // the encodedValue does not contain any placeholders so just write the original value
        if (providers.isEmpty()) {
            // Without placeholders, a blank node still becomes a fresh BNODE bind, and any other
            // value is written as Turtle.
            if (value instanceof BNode) {
                return bNode(((BNode) value).id());
            }
            return new TurtleValueWriter(Namespaces.DEFAULT).write(value);
        }

        String decodedValue = decodeValue(encodedValue, providers);

        if (value instanceof Literal) {
            Literal literal = (Literal) value;
            String encodedLabel = literal.label();

            String lang = null;

            // string literals with a language specified have the following form
            // "Value"@lang or "{col1}"@{col2}
            if (literal.lang().isPresent()) {
                String encodedLang = literal.lang().get();
                // A placeholder whose position in the value's string form lies past the label
                // length is taken to sit in the language tag, not the label.
                if (providersByIndex.lastKey() > encodedLabel.length()) {
                    List<Map.Entry<String, String>> langProviders = providersFor(encodedLang);
                    TreeMap<Integer, Map.Entry<String, String>> langProvidersByIndex
                                                                                    = getProvidersByIndex(encodedLang,
                                                                                                            langProviders);
                    // If the whole tag is one placeholder, the column variable is used directly;
                    // otherwise a CONCAT bind builds the tag.
                    if (encodedLang.equals(langProvidersByIndex.firstEntry().getValue().getKey())) {
                        lang = "?" + getTemplateVar(langProvidersByIndex.firstEntry().getValue().getValue());
                    }
                    else {
                        String concat = concatFunction(encodedLang, langProvidersByIndex);
                        lang = "?" + getOrCreateBindVar(concat, suggestedVarName + "_lang");
                    }
                }
                else {
                    lang = quote(encodedLang);
                }
            }

            List<Map.Entry<String, String>> labelProviders = providersFor(encodedLabel);
            TreeMap<Integer, Map.Entry<String, String>> labelProvidersByIndex
                                                                            = getProvidersByIndex(encodedLabel,
                                                                                                    labelProviders);
            String decodedLabel;
            if (labelProviders.isEmpty()) {
                decodedLabel = quote(encodedLabel);
            }
            else if (encodedLabel.equals(labelProvidersByIndex.firstEntry().getValue().getKey())) {
                // The label is just a variable so we don't need to do a BIND, instead just use
                // the variable directly
                String varName = getTemplateVar(labelProvidersByIndex.firstEntry().getValue().getValue());
                decodedLabel = "?" + varName;
                // Derived bind names such as col_lang or col_<datatype> are then based on the
                // column name, not on subject or object.
                suggestedVarName = varName;
            }
            else {
                decodedLabel = concatFunction(encodedLabel, labelProvidersByIndex);
            }
            if (lang != null) {
                return "?" + getOrCreateBindVar("STRLANG(" + decodedLabel + ", " + lang + ")", suggestedVarName + "_lang");
            }
            else if (literal.datatype() != Datatype.STRING) {
                return "?" + getOrCreateBindVar(cast(decodedLabel, literal.datatypeIRI()),
                                                suggestedVarName + "_" + literal.datatype().name());
            }
            else {
                // A plain string that is a single column needs no BIND; the column variable is
                // returned as is.
                if (decodedLabel.startsWith("?")) {
                    return decodedLabel;
                }
                return "?" + getOrCreateBindVar(decodedLabel, suggestedVarName);
            }
        }
        else if (value instanceof IRI) {
            // decodedValue has placeholders turned back into {var} form, so the IRI becomes a
            // TEMPLATE over those variables.
            return "?" + getOrCreateBindVar("TEMPLATE(" + quote(decodedValue) + ")", suggestedVarName);
        }
        else if (value instanceof BNode) {
            BNode bNode = (BNode) value;
            String encodedId = bNode.id();

            if (encodedId.equals(providersByIndex.firstEntry().getValue().getKey())) {
                return "?" + getOrCreateBindVar("BNODE(" + quote(decodedValue) + ")", suggestedVarName);
            }
            List<Map.Entry<String, String>> idProviders = providersFor(encodedId);
            String concat = concatFunction(encodedId, getProvidersByIndex(encodedId, idProviders));
            return "?" + getOrCreateBindVar("BNODE(" + concat + ")", suggestedVarName);
        }
        else {
            throw new UnsupportedOperationException(value.toString());
        }
    }

    /**
     * @return a BIND(BNODE(CONCAT("uri1", STRUUID())) as ?xx ) statement that is unique to the input String
     */
    private String bNode(String arg) {
        // STRUUID gives a fresh node per row. Because binds are deduplicated by function text,
        // every triple with the same id shares one variable.
        return "?" + getOrCreateBindVar("BNODE(CONCAT(" + quote(arg) + ", STRUUID()))",
                                         arg + "_bnode");
    }

    private static String quote(String string) {
        // Triple quotes are used when the text holds a double quote, so the quote does not end the
        // string.
        return string.contains("\"") ? "\"\"\"" + string + "\"\"\"" : "\"" + string + "\"";
    }

    /**
     * Takes the placeholders in {@code encodedString} and replaces them with the actual column
     * names that are in the placeholders using the mapping of the placeholders for each one in
     * {@code providersFor}.
     *
     * @param encodedString string containing encoded values that are generated when the
     * {@link #insertPlaceholders(String)} is called.
     * @param providersFor the list of placeholders and associated column names.
     * @return {@code encodedString} with placeholder replaced with column names.
     */
    private String decodeValue(String encodedString, List<Map.Entry<String, String>> providersFor) {
        TreeMap<Integer, Map.Entry<String, String>> providersByIndex = getProvidersByIndex(encodedString,
                                                                                           providersFor);

        StringBuilder sb = new StringBuilder();
        int lastIndex = 0;
        for (Map.Entry<Integer, Map.Entry<String, String>> entry : providersByIndex.entrySet()) {
            Integer index = entry.getKey();
            Map.Entry<String, String> provider = entry.getValue();
            sb.append(encodedString, lastIndex, index).append('{')
              .append(getTemplateVar(provider.getValue()))
              .append('}');
            lastIndex = index + provider.getKey().length();
        }
        sb.append(encodedString.substring(lastIndex));
        return sb.toString();
    }

    // Literal text and variables alternate as arguments: "Mr UUID1" with UUID1 -> name gives
    // CONCAT("Mr ", ?name).
    private String concatFunction(String encodedLabel, TreeMap<Integer, Map.Entry<String, String>> providersByIndex) {
        StringBuilder sb = new StringBuilder();
        sb.append("CONCAT(");
        int lastIndex = 0;
        for (Map.Entry<Integer, Map.Entry<String, String>> entry : providersByIndex.entrySet()) {
            Integer index = entry.getKey();
            Map.Entry<String, String> provider = entry.getValue();

            String string = encodedLabel.substring(lastIndex, index);

            if (!string.isEmpty()) {
                sb.append(quote(string)).append(", ");
            }

            sb.append("?").append(getTemplateVar(provider.getValue())).append(", ");
            lastIndex = index + provider.getKey().length();
        }
        String string = encodedLabel.substring(lastIndex);
        if (string.isEmpty()) {
            // Drops the trailing ", " left after the last variable when no text follows it.
            sb.setLength(sb.length() - 2);
        }
        else {
            sb.append(quote(string));
        }
        sb.append(')');
        return sb.toString();
    }

    private static String cast(String arg, IRI datatypeIRI) {
        return "<" + datatypeIRI + ">(" + arg + ")";
    }

    /**
     * The entries in the returned {@link TreeMap}'s keys are the indices of {@code encodedString} in
     * which each provider's key appears.  The value of each entry is that provider.
     */
    private TreeMap<Integer, Map.Entry<String, String>> getProvidersByIndex(String encodedString,
                                                                             List<Map.Entry<String, String>> providersFor) {
        TreeMap<Integer, Map.Entry<String, String>> providersByIndex = new TreeMap<>();
        for (Map.Entry<String, String> provider : providersFor) {
            String placeholder = provider.getKey();
            // Every occurrence is recorded, keyed by start index, so TreeMap iteration follows
            // text order. Stepping past the placeholder's length keeps matches from overlapping.
            for (int i = 0; (i = encodedString.indexOf(placeholder, i)) != -1; i += placeholder.length()) {
                providersByIndex.put(i, provider);
            }
        }
        return providersByIndex;
    }

    private String getTemplateVar(String templateArg) {
        // '#col' means the hashed column, "_ROW_" maps to _ROW_NUMBER_ without a column check, and
        // "_UUID_" matches in any case. All _UUID_ uses share one UUID() bind.
        if (templateArg.startsWith("#")) {
            // get the column name after the '#'
            String columnName = templateArg.substring(1);

            assertValidVariable(columnName);

            // the rdf:subject for the mapping is dependent on the hash query plugin
            // that will be used to generate the ids to use as foreign keys
            return getOrCreateBindVar(hashFunction("?" + columnName), columnName + "_hash");
        }
        else if (templateArg.equals("_ROW_")) {
            return "_ROW_NUMBER_";
        }
        else if (templateArg.equalsIgnoreCase("_UUID_")) {
            return getOrCreateBindVar("UUID()", "UUID");
        }
        else {
            assertValidVariable(templateArg);

            // this is just a column name
            return templateArg;
        }
    }

    // Binds are deduplicated by exact function text with a linear scan. The name returned by the
    // builder is used, not suggestedVarName itself.
    private String getOrCreateBindVar(String function, String suggestedVarName) {
        return mBinds.stream()
                     .filter(p -> p.first.equals(function))
                     .findFirst()
                     .map(Pair::second)
                     .orElseGet(() -> {
                         String var = mVarNames.getName(mVarNames.newVar(suggestedVarName));
                         mBinds.add(Pair.create(function, var));
                         return var;
                     });
    }

    private String hashFunction(String columnName) {
        return mHashFunction + "(" + columnName + ")";
    }

    /**
     * Return list of key value entries from mValueProviders whose keys are substrings of the input string
     */
    private List<Map.Entry<String, String>> providersFor(String text) {
        List<Map.Entry<String, String>> result = Lists.newArrayList();
        for (Map.Entry<String, String> provider : mValueProviders.entrySet()) {
            if (text.contains(provider.getKey())) {
                result.add(provider);
            }
        }
        return result;
    }

    /**
     * Replace placeholders like "{isbn}" with unique UUID and populate mValueProviders map to get values back
     *
     * @return database mappings with UUID placeholders instead of values like "{isbn}"
     */
    private String insertPlaceholders(String theMappings) {
        // The lazy match ends each placeholder at the first closing brace, and the dot never
        // crosses a newline, so a placeholder stays on one line. Every occurrence gets its own
        // UUID, even when the same column repeats.
        Pattern p = Pattern.compile("(\\{.*?})");
        Matcher m = p.matcher(theMappings);
        StringBuffer sb = new StringBuffer();

        while (m.find()) {
            String var = m.group(1);
            // Get the encodedValue between { and }
            String colName = var.substring(1, var.length() - 1);
            // A UUID string holds only hex digits and hyphens, so appendReplacement takes it
            // literally with no '$' or '\' escaping.
            String id = UUID.randomUUID().toString();

            m.appendReplacement(sb, id);

            mValueProviders.put(id, colName);
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
