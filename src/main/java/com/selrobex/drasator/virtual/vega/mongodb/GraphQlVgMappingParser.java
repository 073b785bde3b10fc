/*
 * Turns a GraphQL-style selection written in a mapping's source query into a JsonVgMapping that
 * ties each leaf field to a query variable. parse prepends "query " so the text is read as a named
 * operation, and uses the operation name as the collection name. The nested GraphQlTemplateParser
 * then walks the selection tree depth-first, keeping a stack of path elements. Each leaf records
 * the variable named by its alias, or by its field name, against the current path.
 */
package com.selrobex.drasator.virtual.vega.mongodb;

import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.parser.Sms2Mapping;
import com.selrobex.drasator.virtual.vega.json.JsonTemplateParser;
import com.selrobex.drasator.virtual.vega.json.PathElement;

import graphql.language.Definition;
import graphql.language.Document;
import graphql.language.Field;
import graphql.language.OperationDefinition;
import graphql.language.Selection;
import graphql.language.SelectionSet;
import graphql.parser.Parser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class GraphQlVgMappingParser {

    private static final String ARRAY_DIRECTIVE_NAME = "array";

    static class GraphQlTemplateParser {

        private final PlanVarInfo.Builder mVarInfo;

        /**
         * Holds the path from the operation root to the field being visited; each visit pushes one
         * element and pops it before returning, so sibling fields start from the same parent path.
         */
        private final Stack<PathElement> mCurrPath = new Stack<>();

        /**
         * Keyed by variable id; a second leaf with the same alias or name replaces the earlier
         * path, because this is a plain put.
         */
        private final Map<Integer, JsonTemplateParser.TypedPath> mVarToPath = new HashMap<>();

        GraphQlTemplateParser(PlanVarInfo.Builder varInfo) {
            mVarInfo = varInfo;
        }

        void addTerminal(String varName) {
            // getVarId yields -1 for a name not yet known, in which case the name is registered
            // with addVar and the new id becomes the key.
            int id = mVarInfo.getVarId(varName);
            mVarToPath.put(id == -1 ? mVarInfo.addVar(varName) : id, JsonTemplateParser.TypedPath.of(mCurrPath));
        }

        void visit(SelectionSet selectionSet) {
            selectionSet.getSelections().forEach(this::visit);
        }

        void visit(Selection selection) {
            // Every selection must be a plain field; fragment spreads or inline fragments fail
            // this cast with a ClassCastException.
            Field f = (Field) selection;

            // A field carrying an @array directive becomes an Array element. It is a terminal if
            // it has no sub-selection, otherwise its children are visited under it; fields without
            // the directive become Object elements when nested and Literal elements when leaves.
            if(f.getDirectives().stream().anyMatch(d -> d.getName().equals(ARRAY_DIRECTIVE_NAME))) {
                mCurrPath.push(new PathElement(PathElement.Type.Array, f.getName()));
                if (f.getSelectionSet() == null) {
                    addTerminal(getAlias(f));
                }
                else {
                    visit(f.getSelectionSet());
                }
                mCurrPath.pop();
            }
            else if (f.getSelectionSet() != null) {
                mCurrPath.push(new PathElement(PathElement.Type.Object, f.getName()));
                visit(f.getSelectionSet());
                mCurrPath.pop();
            }
            else {
                mCurrPath.push(new PathElement(PathElement.Type.Literal, f.getName()));
                addTerminal(getAlias(f));
                mCurrPath.pop();
            }
        }

        /**
         * For "nick: nickname" the variable is "nick"; for a bare "nickname" it is "nickname".
         */
        static String getAlias(Field f) {
            String varName = f.getAlias();
            return varName == null ? f.getName() : varName;
        }
    }

    public static JsonVgMapping parse(Sms2Mapping mapping) {
        // A source query of "students { id tags @array }" becomes the operation "students". It
        // yields collection "students", a Literal path [id] for variable id and an Array path
        // [tags] for variable tags.
        String graphQlString = "query " + mapping.getSourceQuery();

        Parser graphQlParser = new Parser();
        Document graphQlDoc = graphQlParser.parseDocument(graphQlString);

        List<Definition> defs = graphQlDoc.getDefinitions();

        // Only the first definition is used, and it must be an operation, not a fragment
        // definition.
        OperationDefinition def = (OperationDefinition) defs.get(0);

        PlanVarInfo.Builder varInfo = mapping.getVarInfo();
        GraphQlTemplateParser templateParser = new GraphQlTemplateParser(varInfo);
        templateParser.visit(def.getSelectionSet());

        return new JsonVgMapping(mapping.getMappingId()
                , def.getName()
                , mapping.getProjScansBySubj()
                , mapping.getBinds()
                , templateParser.mVarToPath
                , varInfo::getName
                , varInfo::getVarId
        );
    }
}
