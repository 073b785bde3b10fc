/*
 * Virtual graph over a JDBC source, built on the Calcite base class with an RdbmsRelExecutor for
 * running SQL and a SqlVirtualTranslator for translating queries. It also exports its triples
 * maps, either as RDF statements or as SMS2 text, using a dialect chosen for serialization.
 */
package com.selrobex.drasator.virtual.vega.rdbms;

import com.selrobex.drasator.virtual.api.VirtualGraphOptions;
import com.selrobex.drasator.virtual.vega.CalciteVirtualGraph;
import com.selrobex.drasator.virtual.vega.ConjunctiveQuery;
import com.selrobex.drasator.virtual.vega.RelBuilderContext;
import com.selrobex.drasator.virtual.vega.RelQuery;
import com.selrobex.drasator.virtual.vega.VirtualGraphMetadata;
import com.selrobex.drasator.virtual.vega.VirtualTranslator;
import com.selrobex.drasator.virtual.vega.dialect.VegaSqlDialect;
import com.selrobex.drasator.virtual.vega.mapping.MappedPredicateIndex;
import com.selrobex.drasator.virtual.vega.mapping.Sms2MappingSerializer;
import com.drasator.stark.IRI;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Statement;

import java.util.Collections;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import org.apache.calcite.tools.FrameworkConfig;

import shadow.com.google.common.google.common.collect.Sets;

public class RdbmsVirtualGraph extends CalciteVirtualGraph<JdbcDataSource> {

    RdbmsVirtualGraph(
			  JdbcDataSource dataSource,
			  FrameworkConfig theFrameworkConfig,
			  MappedPredicateIndex theMappedPredicateIndex,
			  BiFunction<RelBuilderContext, ConjunctiveQuery, RelQuery> cqToSimpleRelQueryStrategy,
			  VirtualGraphMetadata metadata) {
        super(
        		dataSource,
        		metadata,
        		theFrameworkConfig,
        		cqToSimpleRelQueryStrategy,
        		theMappedPredicateIndex,
        		new RdbmsRelExecutor(metadata, dataSource));
    }
    
    @Override
    public String getVirtualGraphType() {
        // The type name comes from the database that the configured dialect reports.
        return getMetadata().getDialect().getDb().toString();
    }

    @Override
    protected VirtualTranslator newVirtualTranslator(RelBuilderContext relBldCtx, boolean silent) {
        return new SqlVirtualTranslator(
                getMetadata(),
                mRelExecutor,
                relBldCtx,
                mMappedPredicateIndex,
                silent);
    }
    
    @Override
    public Set<Statement> getMappings() {
        RelBuilderContext relBldCtx = new RelBuilderContext(
				  mFrameworkConfig,
				  getMetadata().getDialect(),
				  mCqToSimpleRelQueryStrategy);
        return getMetadata().getTriplesMaps()
                    .stream()
                    .map(triplesMap -> SqlMappingSerializer.flattenQuery(relBldCtx, triplesMap))
                        .map(triplesMap -> triplesMap.toRdf(getSerializationDialect(), getMetadata().isCharsetHandling()))
                        .reduce(Collections.emptySet(), Sets::union);
    }

    @Override
    public String getMappingsSms2(Namespaces namespaces) {
        RelBuilderContext relBldCtx = new RelBuilderContext(
                mFrameworkConfig,
                getSerializationDialect(),
                mCqToSimpleRelQueryStrategy);
        return namespaces
                .stream()
                .map(p -> String.format("PREFIX %s: <%s>\n", p.prefix(), p.iri()))
                .sorted()
                .collect(Collectors.joining())
                + (namespaces.iterator().hasNext() ? "\n" : "")
                + getMetadata().getTriplesMaps()
                .stream()
                .map(triplesMap -> new SqlMappingSerializer(triplesMap, relBldCtx, getMetadata().isCharsetHandling(), namespaces))
                .map(Sms2MappingSerializer::serialize)
                .collect(Collectors.joining("\n;\n\n"));
    }

    /**
     * When the ANSI quoting parser option is set, output uses the default dialect instead of the
     * source database's dialect.
     */
    private VegaSqlDialect getSerializationDialect() {
        if (VirtualGraphOptions.isParserQuotingAnsi(getOptions())) {
            return VegaSqlDialect.getDefault();
        }
        return getMetadata().getDialect();
    }

    @Override
    public IRI getType() {
        return RdbmsVirtualGraphFactory.Vocab.TYPE;
    }
}
