/*
 * Builds one case-insensitive table from function name to definition, once, when Instance is
 * initialized. A Guice injector supplies the Function and Aggregate instances. Every name of each
 * is stored lowercased, and a qualified name is also stored under its local name unless two
 * definitions without namespace precedence compete for it. Lookups lowercase the requested name,
 * and the ImmutableMap built here does not change afterwards.
 */
package com.selrobex.drasator.plan.filter.functions;

import com.selrobex.common.inject.Injectors;
import com.selrobex.drasator.plan.aggregates.Aggregate;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.drasator.stark.Values;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.collect.ImmutableMap;
import shadow.com.google.common.google.common.collect.Iterables;
import shadow.com.google.common.google.common.collect.Maps;
import shadow.com.google.inject.google.inject.AbstractModule;
import shadow.com.google.inject.google.inject.Guice;
import shadow.com.google.inject.google.inject.Injector;

/**
 * The registry of all functions.
 * 
 */
public interface FunctionRegistry extends Iterable<FunctionDefinition> {
    /**
     * Returns the function definition for the given function {@code theURI}, or {@code null} if none
     *
     * @param theURI the function URI
     * @return
     */
    FunctionDefinition get(String theURI);

    /**
     * Returns the expression for the given {@code theFunction} and {@code theArgs}
     * @param theFunction
     * @param theArgs
     * @param theVarSupplier
     * @return
     */
    default Expression get(String theFunction, List<Expression> theArgs, Supplier<Variable> theVarSupplier) {
        final FunctionDefinition aFunc = get(theFunction);

        // An unknown name throws here, unlike get(String), which returns null for it.
        if (aFunc == null) {
            throw new UnsupportedOperationException("Unrecognized function: " + theFunction);
        }
        else {
            return aFunc.getExpression(theArgs, theVarSupplier);
        }
    }

    FunctionRegistry Instance = new FunctionRegistry()
    {        
        // Keys are lowercased names; it is filled only by the instance initializer below.
        private final ImmutableMap<String, FunctionDefinition> mFunctions;

        { 
            Logger LOGGER = LoggerFactory.getLogger(FunctionRegistry.class);

            Injector aInjector;
            try {
                // Get an instance of all functions using Guice.
                aInjector = Guice.createInjector(new FunctionRegistryModule());
            }
            catch (Throwable e) {
                // If the full module fails to build, the registry falls back to an injector built
                // from SPARQLFunctions alone, so only those built-ins are registered.
                LOGGER.error("There was an error loading the functions for the query engine, using only built-ins", e);
                aInjector = Guice.createInjector(new SPARQLFunctions());
            }

            // Mutable map used only during construction and copied into mFunctions at the end.
            Map<String, AtomicFunctionDefinition> aBuilder = Maps.newHashMap();
            // These keys are removed after the loop, so a definition stored under one of them
            // later in the loop is dropped as well.
            Set<String> ambiguousLocalNames = new HashSet<>();
            try {
                final Iterable<Function> aFunctions = Iterables.concat(Injectors.instancesOf(aInjector, Function.class),
                                                                       Injectors.instancesOf(aInjector, Aggregate.class));

                for (final Function aFunc : aFunctions) {
                    AtomicFunctionDefinition aDefn = new AtomicFunctionDefinition(aFunc);
                    for (final String aName : aFunc.getNames()) {
                        final String aLowerCaseName = aName.toLowerCase();

                        // The first definition registered under a lowercased name keeps it; later
                        // ones are only logged.
                        FunctionDefinition aPrevFunc = aBuilder.get(aLowerCaseName); 
                        
                        if (aPrevFunc != null) {
                            LOGGER.warn("Multiple functions with same name '{}', ignoring implementation {}", aLowerCaseName, aFunc.getClass());
                        } else {
                            aBuilder.put(aLowerCaseName, aDefn);
                        }

                        // a qualified name is also registered under its local name, unless that local name is ambiguous
                        if (aName.contains(":")) {
                            String localName = Values.iri(aName).localName();
                            FunctionDefinition other = aBuilder.get(localName.toLowerCase());
                            // When another definition already holds the local name: the new one
                            // takes it if it has namespace precedence; if neither has precedence,
                            // the name becomes ambiguous; if only the holder has precedence, the
                            // holder keeps it. For example, "ex:foo" and "other:foo" with no
                            // precedence both lose the bare "foo" and stay callable only by their
                            // full names.
                            if (other != null && other != aDefn) {
                                if (hasNamespacePrecedence(aDefn)) {
                                    aBuilder.put(localName.toLowerCase(), aDefn);
                                } else if (!hasNamespacePrecedence(other)) {
                                    LOGGER.debug("Local name conflict prohibits calling unqualified functions {} {}", aName, other.getNames().get(0));
                                    ambiguousLocalNames.add(localName.toLowerCase());
                                }
                            } else {
                                aBuilder.put(localName.toLowerCase(), aDefn);
                            }
                        }

                    }
                }
            }
            catch (Exception e) {
                // On a failure partway through, the entries added so far are kept, and the
                // ambiguity removal and copy below still run.
                LOGGER.error("There was an error while creating the functions for the query engine", e);
            }

            ambiguousLocalNames.forEach(aBuilder::remove);

            mFunctions = ImmutableMap.copyOf(aBuilder);
        }

        /**
         * Return the Function associated with    the URI.
         *
         * @param theURI the URI to match
         * @return
         */
        @Override
        public FunctionDefinition get(final String theURI) {
            // Lowercasing lets "STR" and "str" find the same entry; a null URI throws
            // NullPointerException.
            return mFunctions.get(theURI.toLowerCase());
        }

        @Override
        public Iterator<FunctionDefinition> iterator() {
            return mFunctions.values().iterator();
        }
        
        // A definition has precedence when any of its names starts with the XML Schema or XPath
        // math namespace.
        private boolean hasNamespacePrecedence(FunctionDefinition f) {
            return f.getNames().stream().anyMatch(n-> {
                return n.startsWith("http://www.w3.org/2001/XMLSchema#") || n.startsWith("http://www.w3.org/2005/xpath-functions/math#");
            });
        }
        
        final class FunctionRegistryModule extends AbstractModule {
            @Override
            protected void configure() {
                // The two Injectors bindings come first, then SPARQLFunctions adds the built-in
                // modules.
                Injectors.install(binder(), Function.class);
                Injectors.install(binder(), Aggregate.class);
                install(new SPARQLFunctions());
            }
        }
    };
}
