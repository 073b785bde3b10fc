package com.selrobex.drasator.virtual.vega;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.selrobex.drasator.virtual.vega.mapping.CoalescingTermMap;
import com.selrobex.drasator.virtual.vega.mapping.ColumnTermMap;
import com.selrobex.drasator.virtual.vega.mapping.ConstantTermMap;
import com.selrobex.drasator.virtual.vega.mapping.TemplateTermMap;
import com.selrobex.drasator.virtual.vega.mapping.TermMap;
import com.selrobex.drasator.virtual.vega.mapping.VarTypeTermMap;
import com.drasator.stark.Datatype;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.IntFunction;

import org.apache.calcite.rex.RexNode;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.calcite.tools.RelBuilder;

import shadow.com.google.common.google.common.base.Preconditions;

/**
 * A utility to translate the language tag of terms and expressions into Calcite SQL.
 *
 */
public class LangTranslator {

	/**
	 * The current dispatcher, used for translating function arguments.
	 */
	private final ExprToRexNode mExprToRexNode;

	/**
	 * The map from variables to {@link TermMap}s
	 */
	private final IntFunction<TermMap> mVarBindings;

	/**
	 * The current {@link RelBuilderContext}.
	 * 
	 */
	private final RelBuilderContext mRelBldCtx;

	/**
	 * The {@link org.apache.calcite.tools.RelBuilder} that this instance will use.
	 */
	private final RelBuilder mRelBuilder;

	public LangTranslator(ExprToRexNode theDispatcher,
	                      IntFunction<TermMap> theVarBindings,
	                      RelBuilderContext theRBC) {
		mExprToRexNode = theDispatcher;
		mVarBindings = theVarBindings;
		mRelBldCtx = theRBC;
		mRelBuilder = theRBC.mRelBuilder;
	}

	/**
	 * Translate a <Code>TermMap</code> into calcite SQL.
	 * 
	 * @param theTM the <Code>TermMap</Code> to translate.
	 * @return the translated {@link RexNode} for the lang of the given <code>TermMap</code>. Returns '' if the
	 *         <code>theTM</code> has no lang, or an unbound value if it is not a literal.
	 */
	public ExprToRexNode.TranslatedValue translate(TermMap theTM) {
		// Only literals carry a language tag, so a missing term map or an IRI or blank node term
		// map yields an unbound value rather than a tag.
		if (theTM == null || !theTM.isLiteral()) {
			return mExprToRexNode.newUnboundValue();
		}

		if (theTM instanceof ColumnTermMap) {
			ColumnTermMap colTm = (ColumnTermMap) theTM;
			// A mapped language column supplies the tag. Without one the literal is plain, and its
			// tag is the empty string.
			RexNode aRet = colTm.getLang().map(l -> l.toSql(mRelBldCtx)).orElseGet(() -> getDialectSupportedLiteral(""));
			return mExprToRexNode.newLiteralTranslatedValue(aRet);
		}
		if (theTM instanceof ConstantTermMap) {
			ConstantTermMap constantTermMap = (ConstantTermMap) theTM;
			// This cast relies on the isLiteral check above. A plain literal gives "".
			String lang = ((Literal) constantTermMap.getConstant()).lang().orElse("");
			return mExprToRexNode.newLiteralTranslatedValue(getDialectSupportedLiteral(lang));
		}
		if (theTM instanceof CoalescingTermMap) {
			// One language node is built per branch, in branch order, so COALESCE returns the tag
			// of the first branch that is bound in the row.
			RexNode aRet = mRelBuilder.call(SqlStdOperatorTable.COALESCE, getCoalescedLangNodes((CoalescingTermMap) theTM));
			return mExprToRexNode.newLiteralTranslatedValue(aRet);
		}
		if (theTM instanceof VarTypeTermMap) {
			VarTypeTermMap varTypeTermMap = (VarTypeTermMap) theTM;
			Optional<FieldRef> lang = varTypeTermMap.getLang();
			RexNode isResource = varTypeTermMap.isResourceCall(mRelBuilder);
			// This is used when the row has no tag: null (unbound) when the row holds a resource,
			// "" when it holds a plain literal.
			RexNode noLang = mRelBuilder.call(SqlStdOperatorTable.CASE,
			                                  isResource,
			                                  mRelBldCtx.literalNull(),
			                                  getDialectSupportedLiteral(""));

			if (lang.isPresent()) {
				RexNode isNull = mRelBuilder.isNull(lang.get());
				RexNode isEmpty = mRelBuilder.call(SqlStdOperatorTable.EQUALS, lang.get(), getDialectSupportedLiteral(""));
				// A null tag and an empty tag both count as missing, so either one falls back to
				// noLang.
				RexNode isMissing = mRelBuilder.call(SqlStdOperatorTable.OR, isNull, isEmpty);

				return mExprToRexNode.newLiteralTranslatedValue(
				                                                mRelBuilder.call(SqlStdOperatorTable.CASE,
				                                                                 isMissing,
				                                                                 /* if */ noLang,
				                                                                 /* else */lang.get()));

			} else {
				return mExprToRexNode.newLiteralTranslatedValue(noLang);
			}
		}

		if (theTM instanceof TemplateTermMap) {
			// Templates cannot build language-tagged strings. An rdf:langString template is
			// rejected, and any other literal template is plain.
			Preconditions.checkArgument(!theTM.getDataType().equals(Datatype.LANG_STRING.iri()),
			                            "Templates for rdf:langString are not supported.");
			return mExprToRexNode.newLiteralTranslatedValue(getDialectSupportedLiteral(""));
		}

		throw new IllegalArgumentException("Unsupported TermMap type " + theTM.getType() + ": '" + theTM + "'");
	}

	/**
	 * Translate a <code>Expression</code> into calcite SQL.
	 * 
	 * @param arg The <Code>Expression</Code> to translate.
	 */
	public ExprToRexNode.TranslatedValue translate(Expression arg) {
		// A constant's tag is read directly: a literal gives its tag or "", and any other value
		// gives unbound.
		if (arg instanceof Constant) {
			Value aValue = ((Constant) arg).getValue().value();
			if (aValue instanceof Literal) {
				return mExprToRexNode.newLiteralTranslatedValue(getDialectSupportedLiteral(((Literal) aValue).lang().orElse("")));
			} else {
				return mExprToRexNode.newUnboundValue();
			}
		}
		if (arg instanceof Variable) {
			// A null binding is handled by translate(TermMap), which returns an unbound value.
			TermMap aTermMap = mVarBindings.apply(((Variable) arg).getName());
			return translate(aTermMap);
		}

		// The dispatcher leaves its translation on its own result stack, so each accept must be
		// followed by exactly one pop.
		arg.accept(mExprToRexNode);
		ExprToRexNode.TranslatedValue result = mExprToRexNode.popTranslationResult();
		IRI dataType = result.getDataType();
		Optional<RexNode> lang = result.getLang();
		if (lang.isPresent()) {
			return mExprToRexNode.newLiteralTranslatedValue(lang.get());
		}
		// With no tag, resources stay unbound and every other value is treated as a plain literal
		// with tag "".
		if (ExprToRexNode.isResourceDatatype(dataType)) {
			return mExprToRexNode.newUnboundValue();
		} else {
			return mExprToRexNode.newLiteralTranslatedValue(getDialectSupportedLiteral(""));
		}
	}

	// verify that the dialect can handle empty-string literals
	// some dialects consider empty-strings equivalent to null
	private RexNode getDialectSupportedLiteral(String result) {
		// Only the empty tag can fail here. The UnsupportedTranslation thrown is caught by
		// LocalFallbackTranslator, which then keeps the node unrewritten.
		if (!mRelBldCtx.getDialect().supportsEmptyStrings() && result.isEmpty()) {
			throw new UnsupportedTranslation("Dialect cannot distinguish an empty string from a null");
		}
		return mRelBldCtx.literal(result);
	}

	/**
	 * Get the lang nodes for a <Code>CoalescingTermMap</Code> implementation
	 * 
	 * @param theTM the <Code>CoalescingTermMap</Code> implementation
	 * @return the coalesced lang nodes
	 */
	public List<RexNode> getCoalescedLangNodes(CoalescingTermMap theTM) {
		// The nodes are collected in visitor order, which must match the order the COALESCE
		// branches are evaluated in.
		final List<RexNode> aLangNodes = new ArrayList<>();
		theTM.accept(new CoalescingTermMap.Visitor() {
			@Override
			public void visitColumn(ColumnTermMap t) {
				Optional<TermMap> lang = t.getLang();
				if (lang.isPresent()) {
					TermMap langTm = lang.get();
					// A language term map backed by a column adds that column. Other kinds add
					// their tag, or NULL when the value column is null.
					if (langTm.getType() == TermMap.TermMapType.COLUMN) {
						aLangNodes.add(((ColumnTermMap) langTm).getColumn());
					} else {
						aLangNodes.add(mRelBuilder.call(SqlStdOperatorTable.CASE,
						                                mRelBuilder.isNull(t.getColumn()),
						                                mRelBldCtx.literalNull(),
						                                langTm.toSql(mRelBldCtx)));
					}
				} else if (t.isLiteral()) {
					// When the value column is null this branch is unbound, so it gives NULL and
					// COALESCE falls through to the next branch. Otherwise it is a plain literal
					// with tag "".
					aLangNodes.add(mRelBuilder.call(SqlStdOperatorTable.CASE,
					                                mRelBuilder.isNull(t.getColumn()),
					                                mRelBldCtx.literalNull(),
					                                getDialectSupportedLiteral("")));
				}

			}

			@Override
			public void visitTemplate(TemplateTermMap t) {
				if (t.isLiteral()) {
					// The check starts from FALSE and ORs in a null test per field. A template
					// with no field refs therefore always yields "".
					RexNode isNull = mRelBuilder.getRexBuilder().makeLiteral(false);
					for (FieldRef fieldRef : t.getFieldRefs()) {
						isNull = mRelBuilder.call(SqlStdOperatorTable.OR, isNull, mRelBuilder.isNull(fieldRef));
					}
					aLangNodes.add(mRelBuilder.call(SqlStdOperatorTable.CASE,
					                                isNull,
					                                mRelBldCtx.literalNull(),
					                                getDialectSupportedLiteral("")));
				}
			}
		});
		return aLangNodes;

	}

}
