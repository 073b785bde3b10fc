/*
 * Converts Java values to and from RDF values, adding to or reading from a set of statements that
 * acts as the graph. A public write call wraps the recursive _write with an IRI generator; scalar
 * IOs turn a value into a single literal or IRI, and CollectionIO also adds the statements that
 * link a collection's elements. Static caches map classes to IOs: TYPES for scalars and enums,
 * LISTS and SETS for collections. forClass resolves scalars and enums, and forList and forSet
 * build collection IOs over the element IO returned by forClass.
 */
package com.selrobex.drasator.metadata;

import com.selrobex.common.base.DateTime;
import com.selrobex.common.base.Duration;
import com.selrobex.common.base.Durations;
import com.selrobex.drasator.util.DurationUtils;
import com.drasator.model.DataModelFormat;
import com.drasator.stark.BNode;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Namespace;
import com.drasator.stark.RDFLists;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Statements;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.impl.DurationLiteral;
import com.drasator.stark.vocabs.RDF;
import com.drasator.stark.vocabs.XSD;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collector;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.collect.ImmutableCollection;
import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Maps;

public abstract class GraphIO<T> {

	private static final Logger LOGGER = LoggerFactory.getLogger(GraphIO.class);

	/**
	 * Each call creates a fresh counter, so prefix "p" yields p_1, p_2 and so on. Two writes into
	 * one graph with the same prefix would reuse these IRIs, so the prefix must differ between
	 * such calls.
	 */
	public Value write(T theValue, Set<Statement> theGraph, final String theUniquePrefix) {
		Supplier<IRI> theValueGenerator = new Supplier<IRI>() {
			private int mGenerated = 0;
			@Override
			public IRI get() {
				return Values.iri(theUniquePrefix + "_" + (++mGenerated));
			}
		};
		return _write(theValue, theGraph, theValueGenerator);
	}

	/**
	 * Nested IOs call _write directly with the caller's generator, so every IRI produced during
	 * one write shares a single counter.
	 */
	protected abstract Value _write(T theValue, Set<Statement> theGraph, Supplier<IRI> theValueGenerator);

	/**
	 * Only collection readers consult theGraph; scalar readers use theValue alone.
	 */
	public abstract T read(Value theValue, Set<Statement> theGraph);

	/**
	 * Keys are exact classes, so a subclass of a registered type is not found here.
	 */
	private static final Map<Class<?>, GraphIO<?>> TYPES = Maps.newHashMap();
	private static final Map<Class<?>, GraphIO<Collection<?>>> LISTS = Maps.newHashMap();
	private static final Map<Class<?>, GraphIO<Collection<?>>> SETS = Maps.newHashMap();

	static {
		addTypedLiteralIO(Boolean.class, XSD.BOOLEAN);
		addTypedLiteralIO(Byte.class, XSD.BYTE);
		addTypedLiteralIO(Short.class, XSD.SHORT);
		addTypedLiteralIO(Integer.class, XSD.INT);
		addTypedLiteralIO(Long.class, XSD.LONG);
		addTypedLiteralIO(Float.class, XSD.FLOAT);
		addTypedLiteralIO(Double.class, XSD.DOUBLE);
		addTypedLiteralIO(String.class, XSD.STRING);
		addTypedLiteralIO(DateTime.class, XSD.DATETIME);

		TYPES.put(Duration.class, new DurationIO());
		TYPES.put(IRI.class, new UriIO());
		TYPES.put(Namespace.class, new NamespaceIO());
		TYPES.put(UUID.class, new UUIDIO());
		TYPES.put(DataModelFormat.class, new DataModelFormatIO());
	}

	private static <T> void addTypedLiteralIO(Class<T> theClass, IRI theDatatype) {
		// Parsing is delegated to TextIO, so reading back depends on TextIO accepting the toString
		// form written by _write.
		TYPES.put(theClass, new TypedLiteralIO<>(theDatatype, theClass));
	}

	private static class TypedLiteralIO<T> extends GraphIO<T> {
		private final IRI mDatatype;
		private final TextIO<T> mBaseIO;
		private TypedLiteralIO(IRI theDatatype, Class<T> theClass) {
			mDatatype = theDatatype;
			mBaseIO = TextIO.forClass(theClass);
		}

		@Override
		public T read(final Value theValue, final Set<Statement> theGraph) {
			// The literal's datatype is not checked; only its label is parsed. A non-literal value
			// fails the cast.
			return mBaseIO.read(((Literal) theValue).label());
		}

		@Override
		public Value _write(T theValue, Set<Statement> theGraph, Supplier<IRI> theValueGenerator) {
			return Values.literal(theValue.toString(), mDatatype);
		}
	}

	private static class UriIO extends GraphIO<IRI> {
		@Override
		public IRI read(final Value theValue, final Set<Statement> theGraph) {
			// IRIs pass through unchanged in both directions, and any other kind of value fails
			// the cast.
			return (IRI) theValue;
		}

		@Override
		public Value _write(IRI theValue, Set<Statement> theGraph, Supplier<IRI> theValueGenerator) {
			return theValue;
		}
	}

	private static class DurationIO extends GraphIO<Duration> {
		@Override
		public Duration read(final Value theValue, final Set<Statement> theGraph) {
			final String theName = Value.lex(theValue);
			// A lexical form starting with "P" is treated as an XML Schema duration and converted
			// through DurationUtils.toMillis. An already parsed DurationLiteral is reused rather
			// than parsed again. Any other text goes to Durations.parse.
			if (theName.startsWith("P")) {
				final javax.xml.datatype.Duration aDuration;
				if (theValue instanceof DurationLiteral) {
					aDuration = ((DurationLiteral)theValue).durationValue();
				}
				else {
					aDuration = Values.DATATYPE_FACTORY.newDuration(theName);
				}
				return new Duration(DurationUtils.toMillis(aDuration));
			}
			else {
				return new Duration(Durations.parse(theName));
			}
		}

		@Override
		public Value _write(Duration theValue, Set<Statement> theGraph, Supplier<IRI> theValueGenerator) {
			// The millisecond count becomes an XML duration literal, whose lexical form the "P"
			// branch of read handles.
			return Values.literal(Values.DATATYPE_FACTORY.newDuration(theValue.getMillis()));
		}
	}

	private static class UUIDIO extends GraphIO<UUID> {
		@Override
		public UUID read(final Value theValue, final Set<Statement> theGraph) {
			// UUID.fromString throws IllegalArgumentException for text that is not a UUID.
			return UUID.fromString(Value.lex(theValue));
		}

		@Override
		public Value _write(UUID theValue, Set<Statement> theGraph, Supplier<IRI> theValueGenerator) {
			return Values.literal(theValue.toString());
		}
	}

	private static class NamespaceIO extends GraphIO<Namespace> {
		@Override
		public Namespace read(final Value theValue, final Set<Statement> theGraph) {
			Literal aLiteral = (Literal) theValue;
			String aPrefix = aLiteral.label();
			// A namespace is stored as a literal whose label is the prefix and whose datatype IRI
			// is the namespace IRI, so read splits these two parts back apart.
			String aNamespace = aLiteral.datatypeIRI().toString();
			return Values.namespace(aPrefix, aNamespace);
		}

		@Override
		public Value _write(Namespace theValue, Set<Statement> theGraph, Supplier<IRI> theValueGenerator) {
			// For example, prefix "ex" becomes the label "ex", with the namespace IRI used as the
			// literal's datatype.
			return Values.literal(theValue.prefix(), Values.iri(theValue.iri()));
		}
	}

	public static class DataModelFormatIO extends GraphIO<DataModelFormat> {

		@Override
		protected Value _write(DataModelFormat theValue, Set<Statement> theGraph, Supplier<IRI> theValueGenerator) {
			return Values.literal(theValue.getName());
		}

		@Override
		public DataModelFormat read(Value theValue, Set<Statement> theGraph) {
			// The format is written as its name and looked up by that same name on read.
			return DataModelFormat.forName(Value.lex(theValue));
		}
	}

	private static class EnumIO<T extends Enum<T>> extends GraphIO<T> {
		private final Class<T> mEnumType;

		private EnumIO(Class<T> mEnum) {
			mEnumType = mEnum;
		}

		@Override
		public T read(final Value theValue, final Set<Statement> theGraph) {
			// Matching ignores case, so "red" reads as RED. If two constants differ only in case,
			// the one declared first wins.
			for (T aEnumConstant : mEnumType.getEnumConstants()) {
				if (aEnumConstant.name().equalsIgnoreCase(Value.lex(theValue))) {
					return aEnumConstant;
				}
			}

			throw new IllegalArgumentException("The value '" + theValue + "' is not a valid enumeration for " + mEnumType.getName());
		}

		@Override
		public Value _write(T theValue, Set<Statement> theGraph, Supplier<IRI> theValueGenerator) {
			// Writes name() exactly, which read's case-insensitive match always accepts.
			return Values.literal(theValue.name());
		}
	}

	/**
	 * Adapts immutable collection builders to the Stream Collector interface, so the rdf:value
	 * branch of CollectionIO.read returns immutable results.
	 */
	private static final class ImmutableCollectionCollector<T, A extends ImmutableCollection.Builder<T>, R extends ImmutableCollection<T>> implements Collector<T, A, R> {

	    private final Supplier<A> mBuilderSupplier;

	    public ImmutableCollectionCollector(Supplier<A> theBuilderSupplier) {
	        mBuilderSupplier = theBuilderSupplier;
	    }

	    public static <T> Collector<T, ImmutableSet.Builder<T>, ImmutableSet<T>> toSet() {
	        return new ImmutableCollectionCollector<>(ImmutableSet.Builder<T>::new);
	    }

	    public static <T> Collector<T, ImmutableList.Builder<T>, ImmutableList<T>> toList() {
	        return new ImmutableCollectionCollector<>(ImmutableList.Builder<T>::new);
	    }

	    @Override
	    public Supplier<A> supplier() {
	        return mBuilderSupplier;
	    }

	    @Override
	    public BiConsumer<A, T> accumulator() {
	        return ImmutableCollection.Builder<T>::add;
	    }

	    @Override
	    public BinaryOperator<A> combiner() {
	        return (theBuilder, theOtherBuilder) -> {
	            // Runs only when partial results are merged, as in a parallel stream. The second
	            // builder is built and appended to the first.
	            theBuilder.addAll(theOtherBuilder.build());
	            return theBuilder;
	        };
	    }

	    @Override
	    public Function<A, R> finisher() {
	        return theBuilder -> (R) theBuilder.build();
	    }

	    @Override
	    public Set<Collector.Characteristics> characteristics() {
	        return ImmutableSet.of(Collector.Characteristics.UNORDERED);
	    }
	}

	/**
	 * Ordered collections are written as RDF lists. Unordered ones are written as a generated IRI
	 * with one rdf:value statement per element.
	 */
	public static class CollectionIO<T> extends GraphIO<Collection<T>> {
		private final GraphIO<T> mBaseIO;
		private final boolean mOrdered;

		public CollectionIO(GraphIO<T> theBaseIO, boolean theOrdered) {
			mBaseIO = theBaseIO;
			mOrdered = theOrdered;
		}

		@Override
		public Collection<T> read(final Value theValue, final Set<Statement> theGraph) {
			// A blank node or rdf:nil marks the RDF list encoding, with rdf:nil standing for the
			// empty list. Any other resource is read through its rdf:value statements.
			if (theValue instanceof BNode || RDF.NIL.equals(theValue)) {
				// Only rdf:first and rdf:rest statements are passed on, so RDFLists sees just the
				// list structure.
				List<Statement> listStuff = theGraph.stream().filter(s -> (s.predicate().equals(RDF.FIRST) || s.predicate().equals(RDF.REST))).collect(Collectors.toList());
				// In set mode, equal elements read from the list collapse into one.
				Collector<T, ?, ? extends Collection<T>> collector = mOrdered ? Collectors.toList() : Collectors.toSet();
				return RDFLists.fromStatements((Resource) theValue, listStuff).stream().map(v -> mBaseIO.read(v, theGraph)).collect(collector);
			}
			else {
				// Values from rdf:value statements have no stored order, so even an ordered result
				// follows the graph's iteration order. A literal at this point fails the Resource
				// cast.
				Collector<T, ? extends ImmutableCollection.Builder<T>, ? extends ImmutableCollection<T>> aCollector = mOrdered ? ImmutableCollectionCollector.toList() : ImmutableCollectionCollector.toSet();
				return theGraph.stream().filter(Statements.matches((Resource) theValue, RDF.VALUE, null)).map(Statement::object).map(v -> mBaseIO.read(v, theGraph)).collect(aCollector);
			}
		}

		@Override
		public Value _write(Collection<T> theValues, Set<Statement> theGraph, Supplier<IRI> theValueGenerator) {
			if (mOrdered) {
				// Elements are written first because each may add its own statements and generated
				// IRIs before the list cells exist.
				List<Value> values = theValues.stream().map(v -> mBaseIO._write(v, theGraph, theValueGenerator)).collect(Collectors.toList());
				return RDFLists.create(values, theGraph::add);
			}
			else {
				// The node takes the next counter value before its elements do. For example, a set
				// of two integers with prefix "p" becomes p_1 with two rdf:value literal
				// statements.
				Resource theResult = theValueGenerator.get();
				for (T theValue : theValues) {
					theGraph.add(Values.statement(theResult, RDF.VALUE, mBaseIO._write(theValue, theGraph, theValueGenerator)));
				}
				return theResult;
			}
		}
	}

	/**
	 * Returns null for a class that is neither registered nor an enum. An EnumIO is created on
	 * first request and cached in TYPES.
	 */
	public static <T> GraphIO<T> forClass(Class<T> theClass) {
		GraphIO<T> aResult = (GraphIO<T>) TYPES.get(theClass);

		if (aResult == null) {
			if (theClass.isEnum()) {
				aResult = new EnumIO(theClass);
				TYPES.put(theClass, aResult);
			}
		}

		return aResult;
	}

	public static <T> GraphIO<Collection<T>> forList(Class<T> theClass) {
		return forCollection(theClass, true);
	}

	public static <T> GraphIO<Collection<T>> forSet(Class<T> theClass) {
		return forCollection(theClass, false);
	}

	private static <T> GraphIO<Collection<T>> forCollection(Class<T> theClass, boolean isList) {
		// The isList flag selects the cache, so a list IO and a set IO for the same class are
		// stored separately.
		Map<Class<?>, GraphIO<Collection<?>>> TestIO = (isList ? LISTS : SETS);
		GraphIO<Collection<T>> aResult = (GraphIO<Collection<T>>)(Object) TestIO.get(theClass);

		if (aResult == null) {
			// The element IO is looked up through forClass.
			GraphIO<T> aBaseIO = forClass(theClass);
			aResult = new CollectionIO<T>(aBaseIO, isList);
			// A raw cast is used because the cache values are typed over Collection<?>.
			TestIO.put(theClass, (GraphIO) aResult);
		}

		return aResult;
	}
}
