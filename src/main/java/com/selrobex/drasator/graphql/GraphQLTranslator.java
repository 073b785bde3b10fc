/*
 * Turns a parsed GraphQL query into one SPARQL SELECT per top-level field, plus a Shape that tells
 * GraphQLResultBuilder how to nest the solutions. The constructor indexes the fragments, keeps the
 * first operation and rejects anything but a query. It also reads @prefix and @config once, so
 * their prefixes, aliases and graphs apply to every later translation. translate then handles each
 * top-level field: a class pattern, argument constraints, and addSelection, which recurses into
 * nested selections and typed fragments and fills the Shape; a paging sub-query is added when
 * needed. All names pass through resolveName, and newVar's counter is shared across fields, so
 * variables never repeat within one translator.
 */
package com.selrobex.drasator.graphql;

import com.selrobex.common.rdf.rio.TurtleValueWriter;
import com.drasator.stark.IRI;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import graphql.language.Argument;
import graphql.language.ArrayValue;
import graphql.language.BooleanValue;
import graphql.language.Directive;
import graphql.language.DirectivesContainer;
import graphql.language.Document;
import graphql.language.Field;
import graphql.language.FragmentDefinition;
import graphql.language.FragmentSpread;
import graphql.language.InlineFragment;
import graphql.language.IntValue;
import graphql.language.ObjectField;
import graphql.language.ObjectValue;
import graphql.language.OperationDefinition;
import graphql.language.Selection;
import graphql.language.SelectionSet;
import graphql.language.StringValue;
import graphql.language.VariableDefinition;
import graphql.language.VariableReference;
import graphql.schema.GraphQLAppliedDirective;
import graphql.schema.GraphQLAppliedDirectiveArgument;
import graphql.schema.GraphQLDirectiveContainer;
import graphql.schema.GraphQLFieldDefinition;
import graphql.schema.GraphQLFieldsContainer;
import graphql.schema.GraphQLList;
import graphql.schema.GraphQLNonNull;
import graphql.schema.GraphQLOutputType;
import graphql.schema.GraphQLSchema;
import graphql.schema.GraphQLType;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.Maps;

/**
 * <p>Translates the top-level fields of a GraphQL query to SPARQL SELECT queries, one per field, and describes
 * (as a {@link Shape}) how the solutions of each make the nested objects of its result.</p>
 *
 * <p>A top-level field selects the instances of a class; a nested field is a property of its parent (an object
 * when it has a selection of its own), and {@code iri} is the node itself. Names are IRIs through the
 * {@code @iri} directives of the schema, the aliases ({@code @config(alias:)} and {@link DrasatorAliases}) and
 * the prefixes ({@code prefix_localname}, with the prefixes of the database and of {@code @prefix}); a name
 * without a known prefix is in the default namespace. The fields of a fragment with a type condition are read for the
 * objects of the type (only those objects are selected when the fragment has {@code @type}). Arguments of a field are values of the properties of the
 * objects it selects ({@code iri} the object itself); {@code first}, {@code skip} and {@code orderBy} page and
 * sort the top-level objects. Fields are required unless {@code @optional}; {@code @filter(if:)} and
 * {@code @bind(to:)} take SPARQL expressions over the fields of the same object, named with {@code $};
 * {@code @hide} keeps a field out of the result and {@code @type} makes a field a class of its parent.
 * {@code @config(graph:)} sets the graphs the query reads.</p>
 */
final class GraphQLTranslator {

	/**
	 * Matches $name or ?name; group 1 is the name without its sign. For example, "$age > 3"
	 * matches "$age" with group "age".
	 */
	private static final Pattern FIELD_REF = Pattern.compile("[$?]([_A-Za-z][_0-9A-Za-z]*)");

	/**
	 * The mPrefixes key whose namespace resolveName uses for a name with no known prefix.
	 */
	private static final String DEFAULT_PREFIX = "";

	private final Document mDocument;

	private final GraphQLSchema mSchema;

	private final Map<String, Object> mVariables;

	private final Map<String, String> mPrefixes = Maps.newHashMap();

	private final Map<String, String> mAliases = Maps.newHashMap(DrasatorAliases.ALL);

	private final Map<String, FragmentDefinition> mFragments = Maps.newHashMap();

	private final Map<String, VariableDefinition> mVariableDefinitions = Maps.newHashMap();

	private final TurtleValueWriter mWriter = new TurtleValueWriter(ImmutableList.of());

	/**
	 * The first operation of the document; any later operations are ignored.
	 */
	private OperationDefinition mOperation;

	private Collection<IRI> mGraphs;

	/**
	 * The number of top-level objects when the query does not say (first); not positive for no limit
	 */
	private final long mDefaultLimit;

	private boolean mTopLevelTypes = true;

	/**
	 * Counts up across all translations, giving x0, x1, … so no two fields of one translator share
	 * a variable.
	 */
	private int mVarCount = 0;

	/**
	 * @param theDocument	the parsed query
	 * @param theSchema		the schema of the query, or null for a query without schema
	 * @param theVariables	the values of the variables of the query
	 * @param thePrefixes	the namespaces of the database, by prefix
	 * @param theGraphs		the graphs queried when the query does not say
	 * @param theDefaultLimit	the number of top-level objects when the query does not say; not positive for all
	 */
	GraphQLTranslator(final Document theDocument, final GraphQLSchema theSchema, final Map<String, Object> theVariables,
	                  final Map<String, String> thePrefixes, final Collection<IRI> theGraphs, final long theDefaultLimit) {
		mDocument = theDocument;
		mSchema = theSchema;
		mVariables = theVariables;
		mPrefixes.putAll(thePrefixes);
		mGraphs = theGraphs;
		mDefaultLimit = theDefaultLimit;

		// A later fragment with the same name replaces an earlier one.
		for (graphql.language.Definition<?> aDefinition : mDocument.getDefinitions()) {
			if (aDefinition instanceof FragmentDefinition) {
				mFragments.put(((FragmentDefinition) aDefinition).getName(), (FragmentDefinition) aDefinition);
			}
			else if (aDefinition instanceof OperationDefinition && mOperation == null) {
				mOperation = (OperationDefinition) aDefinition;
			}
		}
		if (mOperation == null) {
			throw new IllegalArgumentException("The GraphQL document has no query");
		}
		if (mOperation.getOperation() != OperationDefinition.Operation.QUERY) {
			throw GraphQLWrappedException.create(mOperation, "Only queries are supported, not " + mOperation.getOperation());
		}
		// term needs the declared type of a variable to convert its value.
		mOperation.getVariableDefinitions().forEach(theDef -> mVariableDefinitions.put(theDef.getName(), theDef));

		// Directives are read in document order, so a @config(graph:) name sees the prefixes of a
		// @prefix directive only if that directive comes before it.
		readOperationDirectives();
	}

	/**
	 * The graphs the queries read
	 */
	Collection<IRI> getGraphs() {
		return mGraphs;
	}

	private void readOperationDirectives() {
		for (Directive aDirective : mOperation.getDirectives()) {
			if (aDirective.getName().equals(DrasatorDirectives.PREFIX.getName())) {
				for (Argument aArg : aDirective.getArguments()) {
					mPrefixes.put(aArg.getName(), string(aArg.getValue()));
				}
			}
			else if (aDirective.getName().equals(DrasatorDirectives.CONFIG.getName())) {
				for (Argument aArg : aDirective.getArguments()) {
					switch (aArg.getName()) {
						case "type":
							// After variable resolution, the value must be a BooleanValue for the
							// cast to succeed.
							mTopLevelTypes = ((BooleanValue) resolveVariable(aArg.getValue())).isValue();
							break;
						case "alias":
							// The option takes one object or a list of them; each object field
							// maps an alias name to its IRI, and entries that are not objects are
							// skipped.
							for (graphql.language.Value<?> aValue : values(aArg.getValue())) {
								if (aValue instanceof ObjectValue) {
									for (ObjectField aField : ((ObjectValue) aValue).getObjectFields()) {
										mAliases.put(aField.getName(), string(aField.getValue()));
									}
								}
							}
							break;
						case "graph":
							final List<IRI> aGraphs = Lists.newArrayList();
							for (graphql.language.Value<?> aValue : values(aArg.getValue())) {
								// Graph names are resolved like field names, so prefixed names
								// such as ex_g1 are allowed.
								aGraphs.add(Values.iri(resolveName(string(aValue))));
							}
							mGraphs = aGraphs;
							break;
						default:
							// An unknown option fails the whole query, not only that option.
							throw GraphQLWrappedException.create(aArg, "Unknown config option: " + aArg.getName());
					}
				}
			}
		}
	}

	/**
	 * The top-level fields of the query, each translated
	 */
	List<Translation> translate() {
		final List<Translation> aTranslations = Lists.newArrayList();
		// fields flattens only untyped inline fragments, so typed fragments and fragment spreads
		// at the top level produce no translation.
		for (Field aField : fields(mOperation.getSelectionSet())) {
			aTranslations.add(translate(aField));
		}
		return aTranslations;
	}

	private Translation translate(final Field theField) {
		// With a schema, a field missing from the query type is an error; without one, every field
		// is accepted.
		final GraphQLFieldDefinition aDefinition = mSchema == null ? null : fieldDefinition(mSchema.getQueryType(), theField.getName());
		if (mSchema != null && aDefinition == null) {
			throw GraphQLWrappedException.create(theField, "Unknown field of the query type: " + theField.getName());
		}
		final GraphQLType aType = aDefinition == null ? null : GraphQLUtil.getBaseType(aDefinition.getType());

		final String aRoot = newVar();
		final StringBuilder aWhere = new StringBuilder();
		if (mTopLevelTypes) {
			// The class is taken from the type's @iri when the type carries directives; otherwise
			// the field name is resolved as a name. For example, foaf_Person without schema gives
			// the foaf namespace plus Person.
			final String aClass = aType instanceof GraphQLDirectiveContainer
			                      ? iriOf((GraphQLDirectiveContainer) aType, ((graphql.schema.GraphQLNamedType) aType).getName())
			                      : resolveName(theField.getName());
			aWhere.append("?").append(aRoot).append(" a ").append(iri(aClass)).append(" .\n");
		}
		// Arguments on the top-level field constrain the root node before the selection adds its
		// patterns.
		addArguments(aWhere, aRoot, theField, aType);

		final Shape aShape = new Shape(aRoot);
		addSelection(aWhere, aRoot, theField.getSelectionSet(), aType, aShape);

		final StringBuilder aQuery = new StringBuilder("SELECT *");
		addDataset(aQuery);
		aQuery.append(" WHERE {\n");

		// An explicit first wins; the default limit applies only when it is positive.
		final Optional<Long> aFirst = longArgument(theField, "first").or(() -> mDefaultLimit > 0 ? Optional.of(mDefaultLimit) : Optional.empty());
		final Optional<Long> aSkip = longArgument(theField, "skip");
		final Optional<String> aOrderBy = argument(theField, "orderBy").map(this::string);
		String aSortVar = aRoot;
		// The sub-query picks distinct roots before the full patterns are joined, so LIMIT counts
		// objects, not solutions. With first: 2 and a person who has three names, the result is
		// two people with all their names rather than two rows.
		if (aFirst.isPresent() || aSkip.isPresent() || aOrderBy.isPresent()) {
			// The top-level objects are paged by a sub-query over the same patterns
			aQuery.append("{ SELECT DISTINCT ?").append(aRoot);
			if (aOrderBy.isPresent()) {
				// Only fields in the shape can be sorted on, so a hidden field, an @type field or
				// a nested key is rejected.
				aSortVar = aShape.varOf(aOrderBy.get())
				                 .orElseThrow(() -> GraphQLWrappedException.create(theField, "orderBy names no field: " + aOrderBy.get()));
				aQuery.append(" ?").append(aSortVar);
			}
			// Without orderBy, the roots are sorted by the root variable, so paging picks a
			// definite set of roots.
			aQuery.append(" WHERE {\n").append(aWhere).append("} ORDER BY ?").append(aSortVar);
			aFirst.ifPresent(theLimit -> aQuery.append(" LIMIT ").append(theLimit));
			aSkip.ifPresent(theOffset -> aQuery.append(" OFFSET ").append(theOffset));
			aQuery.append(" }\n");
		}
		aQuery.append(aWhere).append("}");
		// the join with the sub-query keeps no order: the objects are sorted again
		if (aOrderBy.isPresent()) {
			aQuery.append(" ORDER BY ?").append(aSortVar);
		}

		// mLimited is true whenever a limit was applied, whether from first or from the default.
		return new Translation(responseKey(theField), aQuery.toString(), aShape, aFirst.isPresent());
	}

	private void addDataset(final StringBuilder theQuery) {
		// No FROM clause is written when no graphs are set or the only graph is LOCAL_GRAPHS.
		if (mGraphs == null || mGraphs.isEmpty() || (mGraphs.size() == 1 && mGraphs.contains(Values.LOCAL_GRAPHS))) {
			return;
		}
		for (IRI aGraph : mGraphs) {
			theQuery.append(" FROM ").append(iri(aGraph.toString()));
		}
	}

	/**
	 * Adds the patterns of the fields of an object (the node of the variable)
	 */
	private void addSelection(final StringBuilder theWhere, final String theNode, final SelectionSet theSelection,
	                          final GraphQLType theType, final Shape theShape) {
		if (theSelection == null) {
			return;
		}

		final List<Field> aFields = fields(theSelection);

		// The variables of the fields, by response key, known before the patterns so that expressions may name any
		final Map<String, String> aVars = Maps.newLinkedHashMap();
		// The name this lets expressions refer to the node itself, as $this.
		aVars.put("this", theNode);
		for (Field aField : aFields) {
			// Every field other than iri gets a new variable here, even one that is skipped later,
			// such as __typename.
			aVars.put(responseKey(aField), aField.getName().equals("iri") ? theNode : newVar());
		}

		final StringBuilder aComputed = new StringBuilder();
		for (Field aField : aFields) {
			final String aKey = responseKey(aField);
			final String aVar = aVars.get(aKey);

			if (aField.getName().equals("iri")) {
				// iri adds no pattern, because its variable is the node itself.
				if (!hasDirective(aField, DrasatorDirectives.HIDE)) {
					theShape.setIriKey(aKey);
				}
				continue;
			}
			// Introspection fields such as __typename get no pattern and no place in the result.
			if (aField.getName().startsWith("__")) {
				continue;
			}

			final GraphQLFieldDefinition aDefinition = theType instanceof GraphQLFieldsContainer
			                                           ? fieldDefinition((GraphQLFieldsContainer) theType, aField.getName())
			                                           : null;
			final String aPredicate = aDefinition != null ? iriOf(aDefinition, aField.getName()) : resolveName(aField.getName());

			final StringBuilder aGroup = new StringBuilder();
			// With @type, the field's resolved name is a class of the node; no variable is bound,
			// and the field stays out of the shape.
			if (hasDirective(aField, DrasatorDirectives.TYPE)) {
				aGroup.append("?").append(theNode).append(" a ").append(iri(aPredicate)).append(" .\n");
			}
			else if (directive(aField, DrasatorDirectives.BIND).isPresent()) {
				final String aExpression = string(directiveArgument(aField, DrasatorDirectives.BIND, "to"));
				aGroup.append("BIND(").append(expression(aExpression, aVars)).append(" AS ?").append(aVar).append(")\n");
			}
			else {
				aGroup.append("?").append(theNode).append(" ").append(iri(aPredicate)).append(" ?").append(aVar).append(" .\n");
			}

			final GraphQLType aFieldType = aDefinition == null ? null : GraphQLUtil.getBaseType(aDefinition.getType());
			// The field's own arguments constrain the field's value variable, not the parent node.
			addArguments(aGroup, aVar, aField, aFieldType);

			Shape aNested = null;
			if (aField.getSelectionSet() != null && !hasDirective(aField, DrasatorDirectives.TYPE)) {
				aNested = new Shape(aVar);
				// Nested patterns go into this field's group, so they fall inside its OPTIONAL
				// block when the field is @optional.
				addSelection(aGroup, aVar, aField.getSelectionSet(), aFieldType, aNested);
			}

			if (directive(aField, DrasatorDirectives.FILTER).isPresent()) {
				final String aExpression = string(directiveArgument(aField, DrasatorDirectives.FILTER, "if"));
				// The filter is placed inside the group, so with @optional it only limits the
				// optional match.
				aGroup.append("FILTER(").append(expression(aExpression, aVars)).append(")\n");
			}

			// A computed field comes after the patterns of the other fields, whose values its expression reads
			final StringBuilder aTarget = directive(aField, DrasatorDirectives.BIND).isPresent() ? aComputed : theWhere;
			if (hasDirective(aField, DrasatorDirectives.OPTIONAL)) {
				aTarget.append("OPTIONAL {\n").append(aGroup).append("}\n");
			}
			else {
				aTarget.append(aGroup);
			}

			if (!hasDirective(aField, DrasatorDirectives.HIDE) && !hasDirective(aField, DrasatorDirectives.TYPE)) {
				// mList stays null without a schema definition, which leaves the list-or-value
				// choice to the number of values.
				theShape.add(new FieldShape(aKey, aVar, aNested, aDefinition == null ? null : isList(aDefinition.getType()),
				                            aFieldType));
			}
		}
		theWhere.append(aComputed);

		// The fields of a typed fragment are read for the objects of its type; with @type, only those objects are selected
		for (TypedFragment aFragment : typedFragments(theSelection)) {
			// The type condition is looked up by name; without a schema, or for an unknown name,
			// the condition is resolved as a plain name.
			final GraphQLType aType = mSchema == null ? null : mSchema.getType(aFragment.mType);
			final String aClass = aType instanceof GraphQLDirectiveContainer
			                      ? iriOf((GraphQLDirectiveContainer) aType, aFragment.mType)
			                      : resolveName(aFragment.mType);
			final StringBuilder aGroup = new StringBuilder();
			aGroup.append("?").append(theNode).append(" a ").append(iri(aClass)).append(" .\n");
			// The fragment's fields join the parent's shape on the same node. The recursive call
			// makes a new variable map, so expressions in the fragment see only its own fields and
			// this.
			addSelection(aGroup, theNode, aFragment.mSelection, aType, theShape);
			// Without @type, the fragment's patterns are OPTIONAL, so objects of other types stay
			// selected and just lack those fields.
			if (hasDirective(aFragment.mDirectives, DrasatorDirectives.TYPE)) {
				theWhere.append(aGroup);
			}
			else {
				theWhere.append("OPTIONAL {\n").append(aGroup).append("}\n");
			}
		}
	}

	/**
	 * Adds the arguments of a field as values of the properties of the node it selects
	 */
	private void addArguments(final StringBuilder theWhere, final String theNode, final Field theField, final GraphQLType theType) {
		for (Argument aArg : theField.getArguments()) {
			final String aName = aArg.getName();
			// The paging arguments are skipped at every level; only translate reads them, and only
			// for top-level fields.
			if (aName.equals("first") || aName.equals("skip") || aName.equals("orderBy")) {
				continue;
			}

			final List<String> aValues = Lists.newArrayList();
			// A list argument allows several values, and any one matches. For example, name: ["a",
			// "b"] becomes VALUES ?x3 { "a" "b" }.
			for (graphql.language.Value<?> aValue : values(aArg.getValue())) {
				aValues.add(term(aName, aValue));
			}

			if (aName.equals("iri")) {
				theWhere.append("VALUES ?").append(theNode).append(" { ").append(String.join(" ", aValues)).append(" }\n");
			}
			else {
				final GraphQLFieldDefinition aDefinition = theType instanceof GraphQLFieldsContainer
				                                           ? fieldDefinition((GraphQLFieldsContainer) theType, aName)
				                                           : null;
				final String aPredicate = aDefinition != null ? iriOf(aDefinition, aName) : resolveName(aName);
				// Each argument gets a new variable, so two arguments constrain the node
				// independently.
				final String aVar = newVar();
				theWhere.append("?").append(theNode).append(" ").append(iri(aPredicate)).append(" ?").append(aVar).append(" .\n")
				        .append("VALUES ?").append(aVar).append(" { ").append(String.join(" ", aValues)).append(" }\n");
			}
		}
	}

	/**
	 * The SPARQL term of a value of an argument; a string is an IRI for the iri argument and for ID variables
	 */
	private String term(final String theArgument, final graphql.language.Value<?> theValue) {
		final Value aValue;
		if (theValue instanceof VariableReference) {
			final String aName = ((VariableReference) theValue).getName();
			final VariableDefinition aDefinition = mVariableDefinitions.get(aName);
			// A variable needs both a declaration, whose type drives the conversion, and a given
			// value.
			if (aDefinition == null || !mVariables.containsKey(aName)) {
				throw GraphQLWrappedException.create(theValue, "No value given for the variable $" + aName);
			}
			aValue = GraphQLUtil.translateVariableValue(mVariables.get(aName), aDefinition.getType(), theName -> Values.iri(resolveName(theName)));
		}
		else if (theArgument.equals("iri") && theValue instanceof StringValue) {
			// A string given for iri is a name, so "ex_alice" resolves with the ex prefix.
			aValue = Values.iri(resolveName(((StringValue) theValue).getValue()));
		}
		else {
			aValue = GraphQLUtil.translateGraphQLValue(theValue);
		}
		return mWriter.write(aValue);
	}

	/**
	 * The expression with the fields it names ($name or ?name) replaced by their variables
	 */
	private static String expression(final String theExpression, final Map<String, String> theVars) {
		final Matcher aMatcher = FIELD_REF.matcher(theExpression);
		final StringBuilder aResult = new StringBuilder();
		while (aMatcher.find()) {
			final String aVar = theVars.get(aMatcher.group(1));
			// Unknown names are kept as written. quoteReplacement stops a "$" in the replacement
			// from being read as a group reference. For example, "$age > 18" with age→x4 gives
			// "?x4 > 18".
			aMatcher.appendReplacement(aResult, Matcher.quoteReplacement(aVar != null ? "?" + aVar : aMatcher.group()));
		}
		aMatcher.appendTail(aResult);
		return aResult.toString();
	}

	/**
	 * The fields of a selection, with those of its fragments
	 */
	private List<Field> fields(final SelectionSet theSelection) {
		final List<Field> aFields = Lists.newArrayList();
		if (theSelection == null) {
			return aFields;
		}
		for (Selection<?> aSelection : theSelection.getSelections()) {
			if (aSelection instanceof Field) {
				aFields.add((Field) aSelection);
			}
			else if (aSelection instanceof InlineFragment && ((InlineFragment) aSelection).getTypeCondition() == null) {
				aFields.addAll(fields(((InlineFragment) aSelection).getSelectionSet()));
			}
		}
		return aFields;
	}

	/**
	 * The fragments of a selection with a type condition: their fields are those of the objects of the type
	 */
	private List<TypedFragment> typedFragments(final SelectionSet theSelection) {
		final List<TypedFragment> aFragments = Lists.newArrayList();
		if (theSelection == null) {
			return aFragments;
		}
		for (Selection<?> aSelection : theSelection.getSelections()) {
			if (aSelection instanceof InlineFragment && ((InlineFragment) aSelection).getTypeCondition() != null) {
				final InlineFragment aFragment = (InlineFragment) aSelection;
				aFragments.add(new TypedFragment(aFragment.getTypeCondition().getName(), aFragment.getSelectionSet(), aFragment));
			}
			else if (aSelection instanceof FragmentSpread) {
				final FragmentDefinition aFragment = mFragments.get(((FragmentSpread) aSelection).getName());
				if (aFragment == null) {
					throw GraphQLWrappedException.create(aSelection, "Unknown fragment: " + ((FragmentSpread) aSelection).getName());
				}
				// For a spread, the directives checked for @type are those on the spread, not on
				// the fragment definition.
				aFragments.add(new TypedFragment(aFragment.getTypeCondition().getName(), aFragment.getSelectionSet(), (FragmentSpread) aSelection));
			}
		}
		return aFragments;
	}

	/**
	 * A fragment with its type condition, its selection and the element carrying its directives
	 */
	private static final class TypedFragment {
		private final String mType;

		private final SelectionSet mSelection;

		private final DirectivesContainer<?> mDirectives;

		private TypedFragment(final String theType, final SelectionSet theSelection, final DirectivesContainer<?> theDirectives) {
			mType = theType;
			mSelection = theSelection;
			mDirectives = theDirectives;
		}
	}

	/**
	 * The IRI of a name: an alias, a prefixed name (prefix_localname) or a name of the default namespace
	 */
	String resolveName(final String theName) {
		final String aAlias = mAliases.get(theName);
		if (aAlias != null) {
			// An alias such as "foaf:name" that is not an absolute IRI is rewritten as foaf_name
			// and resolved again; that result may itself be another alias.
			return aAlias.contains(":") && !aAlias.contains("://") && !aAlias.startsWith("tag:") && !aAlias.startsWith("urn:")
			       ? resolveName(aAlias.replaceFirst(":", "_"))
			       : aAlias;
		}
		// Names that already look like absolute IRIs are returned unchanged.
		if (theName.contains("://") || theName.startsWith("tag:") || theName.startsWith("urn:")) {
			return theName;
		}

		final int aSeparator = theName.indexOf('_');
		// The split is at the first underscore, so "ex_has_part" gives prefix ex and local name
		// has_part. A name starting with an underscore, or one whose prefix is unknown, goes to
		// the default namespace.
		if (aSeparator > 0) {
			final String aNamespace = mPrefixes.get(theName.substring(0, aSeparator));
			if (aNamespace != null) {
				return aNamespace + theName.substring(aSeparator + 1);
			}
		}

		final String aDefault = mPrefixes.get(DEFAULT_PREFIX);
		if (aDefault == null) {
			throw new IllegalArgumentException("No namespace for the name " + theName + ": use a prefix (prefix_name) or define the default namespace");
		}
		return aDefault + theName;
	}

	/**
	 * The IRI of a type or field of the schema: by its @iri directive, else by its name
	 */
	private String iriOf(final GraphQLDirectiveContainer theElement, final String theName) {
		// @iri is read in this order: value; then namespace or prefix with localname, where
		// localname defaults to the element's name; then localname resolved as a name.
		final GraphQLAppliedDirective aIri = theElement.getAppliedDirective(DrasatorDirectives.SchemaDirectives.IRI.getName());
		if (aIri == null) {
			return resolveName(theName);
		}
		final Optional<String> aValue = firstValue(aIri.getArgument("value"));
		if (aValue.isPresent()) {
			return resolveName(aValue.get());
		}
		final String aLocalName = firstValue(aIri.getArgument("localname")).orElse(theName);
		final Optional<String> aNamespace = firstValue(aIri.getArgument("namespace"));
		if (aNamespace.isPresent()) {
			return aNamespace.get() + aLocalName;
		}
		final Optional<String> aPrefix = firstValue(aIri.getArgument("prefix"));
		if (aPrefix.isPresent()) {
			final String aNs = mPrefixes.get(aPrefix.get());
			if (aNs == null) {
				throw new IllegalArgumentException("Unknown prefix in the schema: " + aPrefix.get());
			}
			return aNs + aLocalName;
		}
		return resolveName(aLocalName);
	}

	/**
	 * For a list argument only its first element counts; an unset or null argument counts as
	 * absent.
	 */
	private static Optional<String> firstValue(final GraphQLAppliedDirectiveArgument theArgument) {
		if (theArgument == null || !theArgument.hasSetValue()) {
			return Optional.empty();
		}
		final Object aValue = theArgument.getValue();
		if (aValue instanceof Collection) {
			return ((Collection<?>) aValue).stream().findFirst().map(Object::toString);
		}
		return Optional.ofNullable(aValue).map(Object::toString);
	}

	private static GraphQLFieldDefinition fieldDefinition(final GraphQLFieldsContainer theType, final String theName) {
		return theType == null ? null : theType.getFieldDefinition(theName);
	}

	private static boolean isList(final GraphQLOutputType theType) {
		// Only one NonNull wrapper is removed, so [T]! counts as a list and T! does not.
		final GraphQLType aType = theType instanceof GraphQLNonNull ? ((GraphQLNonNull) theType).getWrappedType() : theType;
		return aType instanceof GraphQLList;
	}

	private static boolean hasDirective(final DirectivesContainer<?> theElement, final graphql.schema.GraphQLDirective theDirective) {
		return directive(theElement, theDirective).isPresent();
	}

	private static Optional<Directive> directive(final DirectivesContainer<?> theElement, final graphql.schema.GraphQLDirective theDirective) {
		return theElement.getDirectives().stream().filter(d -> d.getName().equals(theDirective.getName())).findFirst();
	}

	private graphql.language.Value<?> directiveArgument(final Field theField, final graphql.schema.GraphQLDirective theDirective, final String theName) {
		// Callers check that the directive is present first, so get always finds it.
		final Directive aDirective = directive(theField, theDirective).get();
		final Argument aArg = aDirective.getArgumentsByName().get(theName);
		if (aArg == null) {
			throw GraphQLWrappedException.create(aDirective, "@" + theDirective.getName() + " needs the argument " + theName);
		}
		return resolveVariable(aArg.getValue());
	}

	private Optional<graphql.language.Value<?>> argument(final Field theField, final String theName) {
		return theField.getArguments().stream()
		               .filter(a -> a.getName().equals(theName))
		               .findFirst()
		               .map(a -> resolveVariable(a.getValue()));
	}

	private Optional<Long> longArgument(final Field theField, final String theName) {
		// Variable numbers reach here as IntValue through resolveVariable; any other value is an
		// error.
		return argument(theField, theName).map(theValue -> {
			if (theValue instanceof IntValue) {
				return ((IntValue) theValue).getValue().longValue();
			}
			throw GraphQLWrappedException.create(theValue, theName + " needs an integer");
		});
	}

	/**
	 * The value, or the value of the variable it names as a GraphQL value
	 */
	private graphql.language.Value<?> resolveVariable(final graphql.language.Value<?> theValue) {
		if (theValue instanceof VariableReference) {
			final Object aValue = mVariables.get(((VariableReference) theValue).getName());
			// An absent variable and one given as null both fail.
			if (aValue == null) {
				throw GraphQLWrappedException.create(theValue, "No value given for the variable $" + ((VariableReference) theValue).getName());
			}
			// Variable values become GraphQL literals: booleans as BooleanValue, numbers as
			// IntValue of their int value, and anything else as its string.
			if (aValue instanceof Boolean) {
				return BooleanValue.of((Boolean) aValue);
			}
			if (aValue instanceof Number) {
				return IntValue.of(((Number) aValue).intValue());
			}
			return StringValue.of(aValue.toString());
		}
		return theValue;
	}

	private List<graphql.language.Value<?>> values(final graphql.language.Value<?> theValue) {
		// A single value becomes a one-item list, so callers treat single and list arguments the
		// same way.
		if (theValue instanceof ArrayValue) {
			final List<graphql.language.Value<?>> aValues = Lists.newArrayList();
			for (graphql.language.Value<?> aValue : ((ArrayValue) theValue).getValues()) {
				aValues.add(aValue);
			}
			return aValues;
		}
		return ImmutableList.of(theValue);
	}

	private String string(final graphql.language.Value<?> theValue) {
		final graphql.language.Value<?> aValue = resolveVariable(theValue);
		if (aValue instanceof StringValue) {
			return ((StringValue) aValue).getValue();
		}
		throw GraphQLWrappedException.create(aValue, "A string is needed here");
	}

	private static String responseKey(final Field theField) {
		// The alias is used as the key, so two selections of the same field under different
		// aliases stay apart.
		return theField.getAlias() != null ? theField.getAlias() : theField.getName();
	}

	private static String iri(final String theIRI) {
		return "<" + theIRI + ">";
	}

	private String newVar() {
		return "x" + mVarCount++;
	}

	/**
	 * The SPARQL query of a top-level field and the shape of its result
	 */
	static final class Translation {
		final String mKey;

		final String mQuery;

		final Shape mShape;

		/**
		 * Whether a limit was applied, from first or from the default limit.
		 */
		final boolean mLimited;

		private Translation(final String theKey, final String theQuery, final Shape theShape, final boolean theLimited) {
			mKey = theKey;
			mQuery = theQuery;
			mShape = theShape;
			mLimited = theLimited;
		}
	}

	/**
	 * How the objects of a variable are made from the solutions: the key of their IRI and their fields
	 */
	static final class Shape {
		final String mNodeVar;

		/**
		 * Null when iri is not selected or is hidden; the result builder then adds no key for the
		 * node.
		 */
		String mIriKey;

		/**
		 * The fields in selection order, with the fields of typed fragments after the plain ones.
		 */
		final List<FieldShape> mFields = Lists.newArrayList();

		private Shape(final String theNodeVar) {
			mNodeVar = theNodeVar;
		}

		private void setIriKey(final String theKey) {
			mIriKey = theKey;
		}

		private void add(final FieldShape theField) {
			mFields.add(theField);
		}

		private Optional<String> varOf(final String theKey) {
			return mFields.stream().filter(f -> f.mKey.equals(theKey)).map(f -> f.mVar).findFirst();
		}
	}

	/**
	 * A field of an object: its key in the result, its variable, the shape of its objects (null for values), whether
	 * the schema makes it a list (null without schema) and its type in the schema
	 */
	static final class FieldShape {
		final String mKey;

		final String mVar;

		final Shape mNested;

		/**
		 * TRUE or FALSE from the schema definition; null without one, which lets the number of
		 * values decide.
		 */
		final Boolean mList;

		final GraphQLType mType;

		private FieldShape(final String theKey, final String theVar, final Shape theNested, final Boolean theList, final GraphQLType theType) {
			mKey = theKey;
			mVar = theVar;
			mNested = theNested;
			mList = theList;
			mType = theType;
		}
	}
}
