/*
 * Declares how the three ValueGenerator kinds (IRI, blank node and literal) are built, plus a
 * static helper that turns every variable binding of a RelQuery into a generator. The helper
 * passes a factory to each binding's createValueGenerator, so the factory chosen decides which
 * generator classes come out. ValueGeneratorFactoryImpl builds the plain nested ValueGenerator
 * classes and passes every argument through unchanged.
 */
package com.selrobex.drasator.virtual;

import com.selrobex.common.base.Pair;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.virtual.vega.RelQuery;
import com.selrobex.drasator.virtual.vega.dialect.VegaSqlDialect;
import com.drasator.stark.IRI;

import java.util.Collection;
import java.util.stream.Collectors;

public interface ValueGeneratorFactory {

    public ValueGenerator.IRIGenerator iriGenerator(MappingDictionary theDict,
                                            ValueGenerator.StringGenerator theGenerator);
    public ValueGenerator.BNodeGenerator bNodeGenerator(MappingDictionary theDict,
                                            ValueGenerator.StringGenerator theGenerator);
    public ValueGenerator.LiteralGenerator literalGenerator(VegaSqlDialect theDialect,
                                            MappingDictionary theDict,
                                            ValueGenerator.StringGenerator theGenerator,
                                            ValueGenerator theLangGenerator,
                                            IRI theDatatype);

    /**
     * Each raw binding's mapping builds its own generator through createValueGenerator, using the
     * given dialect, dictionary, factory, percent-encoding flag and base URI. The result is
     * collected into a set, so it has no defined order and equal pairs collapse to one. Callers
     * must match generators by the Integer key, not by position.
     */
    static Collection<Pair<Integer, ValueGenerator>> getBindingValueGenerators(RelQuery relQuery, MappingDictionary dict, VegaSqlDialect dialect, ValueGeneratorFactory valueGenFactory, boolean percentEncode, String baseUri) {
        return Pair.streamMap(relQuery.getRawVarBindings())
                   .map(Pair.liftOverSecond(tm -> tm.createValueGenerator(dialect, dict, valueGenFactory, percentEncode, baseUri)))
                   .collect(Collectors.toSet());
    }

    static class ValueGeneratorFactoryImpl
    implements ValueGeneratorFactory {

        @Override
        public ValueGenerator.IRIGenerator iriGenerator(MappingDictionary theDict,
                                                ValueGenerator.StringGenerator theGenerator) {
            return new ValueGenerator.IRIGenerator(theDict, theGenerator);
        }

        @Override
        public ValueGenerator.BNodeGenerator bNodeGenerator(MappingDictionary theDict,
                                                        ValueGenerator.StringGenerator theGenerator) {
            return new ValueGenerator.BNodeGenerator(theDict, theGenerator);
        }

        @Override
        public ValueGenerator.LiteralGenerator literalGenerator(VegaSqlDialect theDialect,
                                                MappingDictionary theDict,
                                                ValueGenerator.StringGenerator theGenerator,
                                                ValueGenerator theLangGenerator,
                                                IRI theDatatype) {
            // A non-null theLangGenerator takes precedence over theDatatype in
            // LiteralGenerator.createValue. When it is null, theDatatype must be non-null, since
            // createValue calls equals on it.
            return new ValueGenerator.LiteralGenerator(theDialect, theDict, theGenerator, theLangGenerator, theDatatype);
        }
    }
}
