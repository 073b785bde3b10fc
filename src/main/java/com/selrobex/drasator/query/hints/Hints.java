/*
 * Builds, once at class initialization, an immutable registry from hint names to RegisteredHint
 * instances, and offers static lookups over it plus helpers that read typed values from a map of
 * hints. The registry has three sources: each service-loaded RegisteredHint class without the
 * ParameterizedHint annotation, a disable hint for each OptionalOptimizer in the default pipeline,
 * and one hint per JoinType, with an extra adaptive hint for Bind and Hash. Value helpers look up
 * the map by RegisteredHint.name() and cast the stored value to the hint's type.
 */
package com.selrobex.drasator.query.hints;

import com.selrobex.common.util.ClassServiceLoader;
import com.selrobex.drasator.plan.HintNode;
import com.selrobex.drasator.plan.JoinType;
import com.selrobex.drasator.plan.optimizer.OptimizationPipeline;
import com.selrobex.drasator.plan.optimizer.OptionalOptimizer;

import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.Joiner;
import shadow.com.google.common.google.common.collect.ImmutableMap;

public class Hints {

	static final Logger LOGGER = LoggerFactory.getLogger(Hints.class);

	public static final String PREFIX = "tag:drasator:api:hint:";

	private static final ImmutableMap<String, RegisteredHint<?>> REGISTRY;

	static {
		// Guava's builder rejects duplicate keys when build() runs, so two hints sharing a name
		// would make class initialization fail.
		ImmutableMap.Builder<String,RegisteredHint<?>> builder = ImmutableMap.builder();

		ClassServiceLoader.classesOf(RegisteredHint.class).forEach(clazz -> {
			try {
				// Classes marked ParameterizedHint are skipped here; the rest must be creatable
				// through a public no-argument constructor.
				if (!clazz.isAnnotationPresent(ParameterizedHint.class)) {
					RegisteredHint<?> hint = clazz.newInstance();
					LOGGER.debug("Hint {} registered", hint.name());
					builder.put(hint.name(), hint);
				}
			}
			catch (Exception theE) {
				// A class that fails to instantiate is logged and left out, so the rest of the
				// registry is still built.
				LOGGER.warn("Failed to instantiate the following optimizer hint: " + clazz.getName() + ", missing zero-argument public constructor?", theE);
			}
		});

		// register also hints for disabling optimizers
		OptimizationPipeline._default().build().optimizers().forEach(optimizer -> {
			if (optimizer.getClass().isAnnotationPresent(OptionalOptimizer.class)) {
				// The optimizer name is lowercased, which lets get(), which lowercases its
				// argument, find this hint.
				CoreHints.DisableOptimizer hint = new CoreHints.DisableOptimizer(optimizer.name().toLowerCase());
				LOGGER.debug("Hint for disabling {} optimizer registered", optimizer.name());
				builder.put(hint.name(), hint);
			}
		});

		Stream.of(JoinType.values())
				.forEach(type -> {
					RegisteredHint<?> hint = new CoreHints.JoinTypeHint(type);
					builder.put(hint.name(), hint);

					// Bind and Hash additionally get an adaptive variant of the join type hint
					if (type == JoinType.Bind || type == JoinType.Hash) {
						hint = new CoreHints.JoinTypeAdaptiveHint(type);
						builder.put(hint.name(), hint);
					}
				});

		REGISTRY = builder.build();
	}

	public static RegisteredHint<?>	get(String name) {
		// Lowercasing the argument lets callers spell the name in any case, but it only matches
		// registry keys stored in lower case.
		return REGISTRY.get(name.toLowerCase());
	}

	public static void forEach(Consumer<RegisteredHint<?>> consumer) {
        REGISTRY.values().forEach(consumer);
    }

	public static <T>T getHintValue(Map<String, Hint<?>> hints, RegisteredHint<T> theHint) {
	    return getHintValue(hints, theHint, (Supplier<T>) () -> null);
	}

	public static int size() {
		return REGISTRY.size();
	}


	public static <T> T getHintValue(HintNode node, RegisteredHint<T> theHint, T theDeflt) {
		return getHintValue(node.hints(), theHint, (Supplier<T>) () -> theDeflt);
	}

	public static <T> T getHintValue(Map<String, Hint<?>> hints, RegisteredHint<T> theHint, T theDeflt) {
	    return getHintValue(hints, theHint, (Supplier<T>) () -> theDeflt);
	}

    public static <T> T getHintValue(Map<String, Hint<?>> hints, RegisteredHint<T> theHint, Supplier<T> theDeflt) {
        // Unlike get(), this uses the hint's name as it is; the default supplier runs only when no
        // hint is stored, and the cast is unchecked.
        Hint<?> hint = hints.get(theHint.name());
        return hint == null ? theDeflt.get() : (T) hint.value();
    }

    public static <T> String valueAsString(T theValue) {
        if (theValue == null) {
            return "null";
        }
        else if (theValue instanceof Object[]) {
            // Object arrays are joined with commas, e.g. {"a","b"} gives a,b; primitive arrays are
            // not Object[] and fall through to toString().
            return Joiner.on(",").join((Object[])theValue);
        }
        else {
            return theValue.toString();
        }
    }
}
