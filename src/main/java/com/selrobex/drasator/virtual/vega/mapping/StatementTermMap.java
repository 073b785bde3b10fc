/*
 * Maps an RDF-star quoted triple onto relational rows by holding one term map each for subject,
 * predicate and object, and delegating every operation to those three in that order. Matching,
 * constraint building and field-reference rewriting are done part by part and combined, and the
 * first part that fails decides a false result. Value generation builds the three part values from
 * the same result row and assembles a statement only when they form a valid triple. A statement
 * cannot be expressed as one scalar SQL expression, so SQL translation is refused.
 */
package com.selrobex.drasator.virtual.vega.mapping;

import com.selrobex.common.base.Streams;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.virtual.RelResult;
import com.selrobex.drasator.virtual.ValueGenerator;
import com.selrobex.drasator.virtual.ValueGeneratorFactory;
import com.selrobex.drasator.virtual.vega.FieldConstraints;
import com.selrobex.drasator.virtual.vega.FieldRef;
import com.selrobex.drasator.virtual.vega.RelBuilderContext;
import com.selrobex.drasator.virtual.vega.UnsupportedTranslation;
import com.selrobex.drasator.virtual.vega.dialect.VegaSqlDialect;
import com.drasator.stark.IRI;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import java.sql.SQLException;
import java.util.List;
import java.util.Optional;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import org.apache.calcite.rex.RexNode;

public class StatementTermMap
    implements PrimitiveTermMap {

    /**
     * The three part maps are fixed at construction; mapFieldRefs returns a new instance instead
     * of changing them.
     */
    private final PrimitiveTermMap mSubjectTermMap;

    private final PrimitiveTermMap mPredicateTermMap;

    private final PrimitiveTermMap mObjectTermMap;

    public StatementTermMap(PrimitiveTermMap theSubjectTermMap,
                            PrimitiveTermMap thePredicateTermMap,
                            PrimitiveTermMap theObjectTermMap) {
        mSubjectTermMap = theSubjectTermMap;
        mPredicateTermMap = thePredicateTermMap;
        mObjectTermMap = theObjectTermMap;
    }

    /**
     * These getters widen the type to TermMap; compareTo(PrimitiveTermMap) casts the results back,
     * relying on the constructor having received PrimitiveTermMap instances.
     */
    public TermMap getSubjectTermMap() {
        return mSubjectTermMap;
    }

    public TermMap getPredicateTermMap() {
        return mPredicateTermMap;
    }

    public TermMap getObjectTermMap() {
        return mObjectTermMap;
    }

    @Override
    public TermMapType getType() {
        return TermMapType.STATEMENT;
    }

    @Override
    public boolean unifies(Value val) {
        // Non-statement values, including plain IRIs and literals, never unify; for a statement,
        // each part must unify with its own part map.
        if(val instanceof Statement) {
            Statement stmt = (Statement)val;
            return mSubjectTermMap.unifies(stmt.subject())
                && mPredicateTermMap.unifies(stmt.predicate())
                && mObjectTermMap.unifies(stmt.object());
        } else {
            return false;
        }
    }

    @Override
    public Enum order() {
        return Implementations.STATEMENT;
    }

    @Override
    public IRI getDataType() {
        return R2RMLUtils.RR.Statement;
    }

    @Override
    public List<FieldRef> getFieldRefs() {
        // Lists subject references first, then predicate, then object; a field used by two parts
        // appears twice because no duplicates are removed.
        return Streams.concat(mSubjectTermMap.getFieldRefs().stream(),
                              mPredicateTermMap.getFieldRefs().stream(),
                              mObjectTermMap.getFieldRefs().stream())
            .collect(Collectors.toList());
    }

    @Override
    public StatementTermMap mapFieldRefs(final UnaryOperator<FieldRef> f) {
        return new StatementTermMap(mSubjectTermMap.mapFieldRefs(f),
                                    mPredicateTermMap.mapFieldRefs(f),
                                    mObjectTermMap.mapFieldRefs(f));
    }

    @Override
    public boolean compareTo(Optional<RelBuilderContext> theRelBldCtx, Value theValue, FieldConstraints.Builder fieldConstraints) {
        if(theValue instanceof Statement) {
            Statement stmt = (Statement)theValue;
            // All three parts add to the same constraint builder, and && stops at the first
            // mismatch, so constraints from an earlier part may already be in the builder when
            // false is returned.
            return mSubjectTermMap.compareTo(theRelBldCtx, stmt.subject(), fieldConstraints)
                && mPredicateTermMap.compareTo(theRelBldCtx, stmt.predicate(), fieldConstraints)
                && mObjectTermMap.compareTo(theRelBldCtx, stmt.object(), fieldConstraints);
        } else {
            return false;
        }
    }

    @Override
    public boolean compareTo(Optional<RelBuilderContext> theRelBldCtx, TermMap theTermMap, FieldConstraints.Builder fieldConstraints) {
        // The type tag decides the cast, so only a term map reporting STATEMENT is compared, part
        // by part, with the matching part of this map.
        if(theTermMap.getType() == TermMapType.STATEMENT) {
            StatementTermMap stmtTm = (StatementTermMap) theTermMap;
            return mSubjectTermMap.compareTo(theRelBldCtx, stmtTm.getSubjectTermMap(), fieldConstraints)
                && mPredicateTermMap.compareTo(theRelBldCtx, stmtTm.getPredicateTermMap(), fieldConstraints)
                && mObjectTermMap.compareTo(theRelBldCtx, stmtTm.getObjectTermMap(), fieldConstraints);

        } else {
            return false;
        }
    }

    @Override
    public RexNode toSql(RelBuilderContext theRelBldCtx) {
        throw new UnsupportedTranslation("Cannot represent statements as scalar values");
    }

    @Override
    public ValueGenerator createValueGenerator(final VegaSqlDialect theDialect,
                                               final MappingDictionary theDict,
                                               final ValueGeneratorFactory theValueGeneratorFactory,
                                               final boolean thePercentEncode, final String theBaseIRI) {
        return new ValueGenerator() {
            @Override
            public Value generateValue(com.selrobex.drasator.virtual.RelResult resultSet) throws SQLException {
                // The three part generators are built on each call from the captured arguments,
                // and all of them read the same result row.
                ValueGenerator sGen = mSubjectTermMap.createValueGenerator(
                    theDialect,
                    theDict,
                    theValueGeneratorFactory, thePercentEncode, theBaseIRI);
                ValueGenerator pGen = mPredicateTermMap.createValueGenerator(
                    theDialect,
                    theDict,
                    theValueGeneratorFactory, thePercentEncode, theBaseIRI);
                ValueGenerator oGen = mObjectTermMap.createValueGenerator(
                    theDialect,
                    theDict,
                    theValueGeneratorFactory, thePercentEncode, theBaseIRI);

                Value s = sGen.generateValue(resultSet);
                Value p = pGen.generateValue(resultSet);
                Value o = oGen.generateValue(resultSet);

                // A triple needs a Resource subject and an IRI predicate; when either is missing,
                // including null, or the object is null, the row yields no statement and null is
                // returned.
                if(!(s instanceof Resource)) {
                    return null;
                } else if(!(p instanceof IRI)) {
                    return null;
                } else {
                    return o == null ? null : Values.statement((Resource)s, (IRI)p, o);
                }
            }

            @Override
            public long generate(RelResult resultSet) throws SQLException {
                // Adds the generated statement to the dictionary and returns the number its add
                // reports; the value passed may be null when the row holds no valid triple.
                return theDict.add(generateValue(resultSet));
            }
        };
    }

    @Override
    public int compareTo(PrimitiveTermMap o) {
        // Orders first by implementation kind; an equal kind is taken to mean the other map is
        // also a StatementTermMap, which is then ordered by subject, then predicate, then object,
        // and the first nonzero result wins.
        int c = compareOrder(o);
        if(c != 0) {
            return c;
        } else {
            StatementTermMap stmtTm = (StatementTermMap) o;
            c = mSubjectTermMap.compareTo((PrimitiveTermMap) stmtTm.getSubjectTermMap());
            if (c != 0) {
                return c;
            }
            c = mPredicateTermMap.compareTo((PrimitiveTermMap) stmtTm.getPredicateTermMap());
            if (c != 0) {
                return c;
            }
            c = mObjectTermMap.compareTo((PrimitiveTermMap) stmtTm.getObjectTermMap());
            if (c != 0) {
                return c;
            }
            return 0;
        }
    }

    public String toString() {
        // Renders in quoted-triple form, for example <<s p o>>, using each part's own string form.
        return String.format("<<%s %s %s>>",
                             mSubjectTermMap,
                             mPredicateTermMap,
                             mObjectTermMap);
    }
}
