/*
 * Rewrites template functions in an expression tree into IRI-building concat expressions.
 * transform wraps the expression in a Root so that even a top-level template has a parent to be
 * replaced in, walks the tree with this visitor, and returns the root's possibly replaced
 * argument. rewriteTemplateFunction applies transform to every value of a map of integer-keyed
 * bindings.
 */
package com.selrobex.drasator.virtual.vega;

import com.selrobex.common.base.Pair;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.ParentAwareExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.Root;
import com.selrobex.drasator.plan.filter.functions.string.Concat;
import com.selrobex.drasator.plan.filter.functions.string.StringFunction;
import com.selrobex.drasator.plan.filter.functions.string.TemplateFunction;
import com.drasator.stark.Values;

import eu.optique.api.mapping.impl.TemplateImpl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.ToIntFunction;

/**
 * Rewrite template function as a concat expression.
 */
public class TemplateToConcatExpr extends ParentAwareExpressionVisitor {
  /**
   * Maps a template column name to the expression that supplies its value.
   */
  private final Function<String, Expression> mVarResolver;

  public TemplateToConcatExpr(Function<String, Expression> varResolver) {
    mVarResolver = varResolver;
  }

  public static Map<Integer, Expression> rewriteTemplateFunction(Map<Integer, Expression> binds, ToIntFunction<String> lookupVar) {
    return binds.entrySet().stream()
      .map(Pair.fromMapEntry())
      .map(Pair.liftOverSecond(expr -> transform(expr, lookupVar)))
      .collect(Pair.toMap());
  }

  @Override
  public void visit(StringFunction theExpr) {
    if (theExpr instanceof TemplateFunction) {
      final String templateString = ((TemplateFunction) theExpr).getTemplateString();
      final TemplateImpl template = new TemplateImpl(templateString);
      // Segments and column names are interleaved: each segment is followed by the next column, if
      // any, and the loop stops when columns run out. Segments ["p/", "/q"] with column ["a"] give
      // concat("p/", encodeForURI(str(a)), "/q").
      final Iterator<String> segIt = template.getStringSegments().iterator();
      final Iterator<String> colIt = template.getColumnNames().iterator();

      final List<Expression> concatArgs = new ArrayList<>();
      while (segIt.hasNext()) {
        concatArgs.add(Expressions.constant(segIt.next()));
        if (!colIt.hasNext()) {
          break;
        }
        concatArgs.add(Expressions.encodeForURI(
          Expressions.str(mVarResolver.apply(colIt.next()))
        ));

      }

      final Concat concat = Expressions.concat(concatArgs);
      // The template node is replaced in its parent by an iri call over a fixed constant IRI
      // prefix and the concat, so visiting does not descend into it further.
      getParent().replaceArg(theExpr, Expressions.iri(Expressions.constant(Values.iri("tag:drasator:api:")), concat));
    } else {
      super.visit(theExpr);
    }
  }

  public static Expression transform(Expression expr, ToIntFunction<String> varIds) {
    final Root root = new Root(expr);
    // Column names become variables through their numeric ids from varIds.
    root.accept(new TemplateToConcatExpr(varName -> Expressions.variable(varIds.applyAsInt(varName))));
    return root.getArg();
  }
}
