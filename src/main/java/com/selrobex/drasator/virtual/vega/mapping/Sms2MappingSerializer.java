/*
 * Renders one triples map as SMS2 mapping text: a MAPPING header, the FROM block with the source
 * query, a TO block of triple patterns and a WHERE block of BIND expressions. serialize turns the
 * subject and each predicate/object term map into either an inline constant, an input variable or
 * a freshly named variable. A newly named variable's expression is collected in the binds set,
 * which is emitted sorted at the end. Subclasses supply the source model, the source query text
 * and the variable name used for each input field. The variable-name builder is seeded in the
 * constructor with every output field name of the triples map's query. Neither it nor binds is
 * reset after serialize.
 */
package com.selrobex.drasator.virtual.vega.mapping;

import com.selrobex.common.base.Pair;
import com.selrobex.common.base.Strings2;
import com.selrobex.drasator.PercentEncoding;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.parser.Sms2Mapping;
import com.selrobex.drasator.plan.util.QueryTermRenderer;
import com.selrobex.drasator.virtual.vega.FieldRef;
import com.drasator.stark.BNode;
import com.drasator.stark.Datatype;
import com.drasator.stark.IRI;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Resource;
import com.drasator.stark.Values;

import eu.optique.api.mapping.impl.TemplateImpl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import shadow.com.google.common.google.common.base.Joiner;
import shadow.com.google.common.google.common.base.Preconditions;

/**
 * Serializes triples maps to SMS2 mappings.
 */
public abstract class Sms2MappingSerializer {

    private final QueryTermRenderer mQueryTermRenderer;

    protected final TriplesMap mTriplesMap;

    /**
     * Allocates names for BIND variables from suggested names. It starts out holding the source
     * query's field names.
     */
    protected final PlanVarInfo.Builder mVarNames = new PlanVarInfo.Builder();

    /**
     * Pairs of (variable name, SMS2 expression), written out as BIND(expression AS ?variable).
     */
    private final Set<Pair<String, String>> binds = new HashSet<>();

    public Sms2MappingSerializer(TriplesMap triplesMap, Namespaces namespaces) {
        mTriplesMap = triplesMap;
        // Renders constants and datatype IRIs, using the supplied namespaces.
        mQueryTermRenderer = new QueryTermRenderer(PlanVarInfo.builder().build());
        mQueryTermRenderer.setNamespaces(namespaces);
        mTriplesMap.getQuery().getRelNode().getRowType().getFieldNames().forEach(mVarNames::addVar);
    }

    /**
     * Returns the SMS2 name of the var for the given field ref.
     */
    protected abstract String getInputFieldRefVarName(final FieldRef theFieldRef);

    protected abstract Sms2Mapping.Model getModel();

    protected abstract String getSourceQuery();

    public String serialize() {
        // The subject is converted once, and the resulting term is reused as the first element of
        // every triple pattern.
        final String subjectVar = addTermMap(mTriplesMap.getSubjectMap(), "subject");
        final List<String> triplePatterns = new ArrayList<>();

        mTriplesMap.getPredicateObjectMaps().entries().stream()
                .map(Pair.fromMapEntry())
                .sorted(Pair.comparator()) // ensure output is deterministic
                .forEach(Pair.pairBiConsumer((predTm, objTm) -> {
                    // Each (predicate, object) entry yields one triple pattern, so a predicate
                    // with several object maps produces several patterns.
                    final String pred = addTermMap(predTm, "predicate_");

                    String objVarName = "object";
                    // For a constant predicate, the object variable is named after the IRI's local
                    // name: a predicate ending in "#hasName" suggests a name built from "hasName".
                    // Otherwise the suggestion is "object". The cast assumes a constant predicate
                    // holds an IRI.
                    if (predTm.getType() == TermMap.TermMapType.CONSTANT) {
                        String predLocalName = ((IRI)((ConstantTermMap) predTm).getConstant()).localName();
                        objVarName = getValidSms2Name(predLocalName);
                    }
                    final String obj = addTermMap(objTm, objVarName);

                    triplePatterns.add(subjectVar + " " + pred + " " + obj);
                }));

        // "(?m)^" matches the start of every line, so each line of a multi-line block gets a
        // two-space indent.
        UnaryOperator<String> addPrefix = (s) -> s.replaceAll("(?m)^", "  ");

        return String.format("MAPPING <%s>\n" +
                        "FROM %s {\n" +
                        "%s\n" +
                        "}\n" +
                        "TO {\n" +
                        "%s\n" +
                        "} WHERE {\n" +
                        "%s\n" +
                        "}\n",
                toIri(mTriplesMap.getId()),
                getModel().toString(),
                Strings2.indentMultiline(getSourceQuery(), "  "),
                addPrefix.apply(Joiner.on(" .\n").join(triplePatterns)),
                addPrefix.apply(binds.stream()
                        .map(p -> String.format("BIND(%s AS ?%s)", p.second, p.first))
                        .sorted()
                        .collect(Collectors.joining("\n"))));
    }

    /**
     * Converts the given resource to an IRI so that it can be serialized as the mapping name.
     */
    private IRI toIri(Resource resource) {
        // A blank node id becomes a urn: IRI with "bnode" replaced, so an id "bnode12" gives
        // "urn:r2m2l12".
        if (resource instanceof BNode) {
            return Values.iri("urn:" + ((BNode) resource).id().replace("bnode", "r2m2l"));
        }
        else if (resource instanceof IRI) {
            return (IRI) resource;
        }
        else {
            // Literal ids and any other Resource kinds cannot name a mapping.
            throw new IllegalArgumentException("Cannot serialize triples map with ID of type " + resource.getClass().getSimpleName());
        }
    }

    /**
     * Adds the given term map as a binding and returns the var for it.
     */
    private String addTermMap(final PrimitiveTermMap tm, String suggestedVarName) {
        // Template term maps keep their literal string segments, but their column names are
        // replaced by the SMS2 names of the field refs. The result is bound to a new variable. The
        // checkState guards that the field refs and template columns line up one to one.
        if (tm instanceof TemplateTermMap) {
            final List<FieldRef> fieldRefs = tm.getFieldRefs();
            TemplateTermMap ttm = (TemplateTermMap) tm;
            TemplateImpl template = ttm.getTemplate();
            Preconditions.checkState(fieldRefs.size() == template.getColumnNames().size());

            final TemplateImpl newTemplate = new TemplateImpl(template.getStringSegments(), getVarNamesForFieldRefs(fieldRefs));

            final String varName = mVarNames.getName(mVarNames.newVar(suggestedVarName));
            binds.add(Pair.create(
                    varName,
                    "template(\"" + newTemplate + "\""
                        + (ttm.getDataType().equals(R2RMLUtils.RR.IRI) ? "" : ", <" + ttm.getDataType() + ">")
                        + ")"));
            return "?" + varName;
        }
        else if (tm instanceof ColumnTermMap) {
            // Column term maps are used directly only for xsd:string. A language-tagged string
            // with a language goes through StrLang, and any other datatype goes through StrDt,
            // each bound to a new variable.
            final FieldRef fieldRef = ((ColumnTermMap) tm).getColumn();
            String colVar = getInputFieldRefVarName(fieldRef);
            colVar = getValidSms2Name(colVar);
            if (tm.getDataType().equals(Datatype.LANG_STRING.iri()) && ((ColumnTermMap) tm).getLang().isPresent()) {
                final String varName = mVarNames.getName(mVarNames.newVar(suggestedVarName));
                // The language term map is converted recursively, with the suggested name colVar +
                // "_$$_lang".
                binds.add(Pair.create(varName, String.format("StrLang(?%s, %s)", colVar, addTermMap((PrimitiveTermMap) ((ColumnTermMap) tm).getLang().get(), colVar + "_$$_lang"))));
                return "?" + varName;
            }
            else if (!tm.getDataType().equals(Datatype.STRING.iri())) {
                // The suggested name carries the datatype's local name, so "object" with
                // xsd:integer suggests "object_integer".
                final String targetVar = mVarNames.getName(mVarNames.newVar(suggestedVarName + "_" + tm.getDataType().localName()));
                binds.add(Pair.create(targetVar, String.format("StrDt(?%s, %s)", colVar, mQueryTermRenderer.render(tm.getDataType()))));
                mVarNames.addVar(targetVar);
                return "?" + targetVar;
            }

            return "?" + colVar;
        }
        else if (tm instanceof ConstantTermMap) {
            // Constants are rendered inline and need no BIND.
            return mQueryTermRenderer.render(((ConstantTermMap) tm).getConstant());
        }
        else {
            // Any other term map kind is rejected here, including ReferencingTermMap.
            throw new IllegalArgumentException("Unknown: " + tm);
        }
    }

    /**
     * The name is percent-decoded and then passed through toValidVarName.
     */
    private String getValidSms2Name(String varName) {
        if (varName.equals("_ROW_NUMBER_")) {
            // the special row number field is kept as is
            return varName;
        }
        return PlanVarInfo.Builder.toValidVarName(PercentEncoding.decodeIri(varName));
    }

    /**
     * Keeps the field refs' order, so the names match the template's column positions.
     */
    private List<String> getVarNamesForFieldRefs(List<FieldRef> fieldRefs) {
        return fieldRefs.stream().map(this::getInputFieldRefVarName).map(this::getValidSms2Name).collect(Collectors.toList());
    }
}
