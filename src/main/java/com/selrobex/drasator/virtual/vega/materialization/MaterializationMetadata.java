/*
 * Holds the description of one materialization run: where it wrote to, when it ran, who ran it,
 * what it read, and which columns fed each class and relationship. It also keeps an ordered list
 * of triples maps that describe how statements were built. Each nested TriplesMap pairs one
 * subject Mapping with predicate-object mappings, and each of those joins a predicate Mapping to
 * an object Mapping. A Mapping is filled by one of its setters, which records the term map kind, a
 * label literal and, for most kinds, a datatype IRI. Getters return the live collections, so
 * callers share and mutate the same lists and sets held here.
 */
package com.selrobex.drasator.virtual.vega.materialization;

import com.selrobex.common.base.Pair;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.virtual.vega.mapping.R2RMLUtils;
import com.drasator.stark.BNode;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import shadow.com.google.common.google.common.collect.HashMultimap;
import shadow.com.google.common.google.common.collect.SetMultimap;

public class MaterializationMetadata {

    /**
     * Fields are package-private, so other classes in this package can read and write them
     * directly without the accessors.
     */
    String database;

    IRI targetGraph;
    String targetLabel;

    Instant startTime;
    Instant endTime;

    String user;

    IRI source;
    String sourceLabel;

    /**
     * Keeps insertion order and allows the same name more than once.
     */
    List<String> sourcePathNames = new ArrayList<>();

    /**
     * A set multimap: putting an equal column set again for the same class keeps one entry, while
     * different sets for one class are all kept.
     */
    SetMultimap<IRI, Set<String>> classPathNameSets = HashMultimap.create();
    /**
     * Keyed by predicate; each value pairs the domain columns with the range columns.
     */
    SetMultimap<IRI, Pair<Set<String>,Set<String>>> relationshipCols = HashMultimap.create();
    List<TriplesMap> mTriplesMaps = new ArrayList<>();

    public String getDatabase() {
        return database;
    }

    public void setDatabase(String database) {
        this.database = database;
    }

    public IRI getTargetGraph() {
        return targetGraph;
    }

    public void setTargetGraph(IRI targetGraph) {
        this.targetGraph = targetGraph;
    }

    public String getTargetLabel() {
        return targetLabel;
    }

    public void setTargetLabel(String targetLabel) {
        this.targetLabel = targetLabel;
    }

    public Instant getStartTime() {
        return startTime;
    }

    public void setStartTime(Instant startTime) {
        this.startTime = startTime;
    }

    public Instant getEndTime() {
        return endTime;
    }

    public void setEndTime(Instant endTime) {
        this.endTime = endTime;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public IRI getSource() {
        return source;
    }

    public void setSource(IRI source) {
        this.source = source;
    }

    public String getSourceLabel() {
        return sourceLabel;
    }

    public void setSourceLabel(String sourceLabel) {
        this.sourceLabel = sourceLabel;
    }

    /**
     * Returns the stored list itself, so later calls to addSourcePathName show up in a list the
     * caller already holds.
     */
    public List<String> getSourcePathNames() {
        return sourcePathNames;
    }

    public void addSourcePathName(String pathName) {
        sourcePathNames.add(pathName);
    }

    /**
     * The set is stored by reference inside a hash-based multimap, so changing it after the call
     * changes the stored value and can break lookups by hash.
     */
    public void putClassPathNameSet(IRI theClass, Set<String> theColumns) {
        classPathNameSets.put(theClass, theColumns);
    }

    public void addTriplesMap(TriplesMap triplesMap) {
        mTriplesMaps.add(triplesMap);
    }

    public List<TriplesMap> getTriplesMaps() {
        return mTriplesMaps;
    }

    public void putRelationshipColumnSets(IRI predicate, Set<String> domainCols, Set<String> rangeCols) {
        relationshipCols.put(predicate, Pair.create(domainCols, rangeCols));
    }

    public static class TriplesMap {
        /**
         * Every instance gets its own identifier from Values.uniqueIri with the tm: prefix.
         */
        IRI mId = Values.uniqueIri("tm:");
        Mapping mSubjectMapping;
        List<PredicateObjectMapping> mPoms = new ArrayList<>();

        public IRI getId() {
            return mId;
        }

        public Mapping getSubject() {
            return mSubjectMapping;
        }

        public void setSubject(Mapping mapping) {
            mSubjectMapping = mapping;
        }

        public List<PredicateObjectMapping> getPoms() {
            return mPoms;
        }

        public void addPom(PredicateObjectMapping pom) {
            mPoms.add(pom);
        }

        /**
         * Calls the subject Mapping's toString, which needs a term map label; a null subject just
         * prints "null".
         */
        public String toString() {
            return mSubjectMapping + " (" + mPoms.size() + " poms)";
        }
    }

    public static class PredicateObjectMapping {
        IRI mId = Values.uniqueIri("pom:");
        public Mapping mPredicateMapping;
        public Mapping mObjectMapping;

        public PredicateObjectMapping (Mapping predicateMapping, Mapping objectMapping) {
            mPredicateMapping = predicateMapping;
            mObjectMapping = objectMapping;
        }

        public IRI getId() {
            return mId;
        }

        public Mapping getPredicateMapping() {
            return mPredicateMapping;
        }

        public Mapping getObjectMapping() {
            return mObjectMapping;
        }

        public String toString() {
            return mPredicateMapping + " -> " + mObjectMapping;
        }
    }

    /**
     * Any of the four setters can be used, and none of them clears the fields written by another,
     * so a mapping set twice keeps leftovers from the first call.
     */
    public static class Mapping  {
        public static final String CONSTANT = "Constant";
        public static final String TEMPLATE = "Template";
        public static final String COLUMN = "Column";
        public static final String EXPRESSION = "Expression";

        IRI mId = Values.uniqueIri("mapping:");
        public String mTermMapType;
        public IRI mDataType;
        public Value mConstant;
        public Literal mColumn;
        public Literal mTemplate;
        public Literal mExpression;
        public Literal mLangTag;
        public Literal mTermMapLabel;

        /**
         * Filled only through addMappedColumn; none of the term map setters touch it.
         */
        public Set<String> mMappedColumns = new HashSet<>();

        public IRI getId() {
            return mId;
        }

        public Literal getTermMapLabel() {
            return mTermMapLabel;
        }

        public String getTermMapType() {
            return mTermMapType;
        }

        public IRI getDataType() {
            return mDataType;
        }

        public Value getConstant() {
            return mConstant;
        }

        public Literal getColumn() {
            return mColumn;
        }

        public Literal getTemplate() {
            return mTemplate;
        }

        public Literal getExpression() {
            return mExpression;
        }

        public Literal getLangTag() {
            return mLangTag;
        }

        /**
         * An error value sets only the type and label and leaves mConstant and mDataType as they
         * were.
         */
        public void setConstant(ValueOrError valueOrError) {
            mTermMapType = Mapping.CONSTANT;

            if (valueOrError.isError()) {
                mTermMapLabel = Values.literal(valueOrError.stringValue());
            } else {
                Value value = valueOrError.value();

                mConstant = value;

                // For a literal the label is its lexical form, so a typed literal 42 gives label
                // "42" rather than the full literal text.
                mTermMapLabel = value instanceof Literal
                        ? Values.literal(((Literal) value).label())
                        : Values.literal(value.toString());

                // The datatype records the kind of value: R2RML IRI, BlankNode or Statement
                // markers, or the literal's own datatype.
                if (mConstant instanceof IRI) {
                    mDataType = R2RMLUtils.RR.IRI;
                } else if (value instanceof BNode) {
                    mDataType = R2RMLUtils.RR.BlankNode;
                } else if (value instanceof Statement) {
                    mDataType = R2RMLUtils.RR.Statement;
                } else if (value instanceof Literal) {
                    mDataType = ((Literal) value).datatypeIRI();
                    // Set to null when the literal has no language tag.
                    mLangTag = ((Literal)value).lang().map(Values::literal).orElse(null);
                } else {
                    // Thrown after mConstant and the label have already been assigned, so a failed
                    // call leaves this mapping partly changed.
                    throw new IllegalArgumentException("Unsupported Value type: " + value.getClass().getSimpleName());
                }
            }
        }

        /**
         * The column literal also serves as the label; dataType is stored as given, even when
         * null.
         */
        public void setColumn(String columnName, IRI dataType) {
            mTermMapType = Mapping.COLUMN;
            mColumn = Values.literal(columnName);
            mTermMapLabel = mColumn;
            mDataType = dataType;
        }

        public void setTemplate(String templateString, IRI type) {
            mTermMapType = Mapping.TEMPLATE;
            mTemplate = Values.literal(templateString);
            mTermMapLabel = mTemplate;
            // A null type defaults to the R2RML IRI marker, so templates produce IRIs unless a
            // type is passed.
            mDataType = type == null ? R2RMLUtils.RR.IRI : type;
        }

        /**
         * Leaves mDataType unchanged, so an expression mapping keeps whatever datatype was set
         * before, or null.
         */
        public void setExpression(String string) {
            mTermMapType = Mapping.EXPRESSION;
            mExpression = Values.literal(string);
            mTermMapLabel = mExpression;
        }

        public void addMappedColumn(String mappedColumn) {
            mMappedColumns.add(mappedColumn);
        }

        public Set<String> getMappedColumns() {
            return mMappedColumns;
        }

        /**
         * Throws NullPointerException if no setter has set a label yet.
         */
        public String toString() {
            return mTermMapLabel.label();
        }
    }

}
