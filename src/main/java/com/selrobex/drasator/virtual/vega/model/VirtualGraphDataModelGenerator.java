/*
 * Builds a SHACL data model from the mappings of virtual graphs. For each graph, a class comes
 * from every constant rdf:type IRI asserted by a triples map, and that triples map's subject term
 * map is keyed to those classes. Every other constant predicate of those triples maps then becomes
 * a property of each subject class. Its range is the classes tied to an IRI object term map, or
 * the datatype of a literal one. Two options choose the output: one creates classes and properties
 * through the builder, the other adds provenance statements linking graph, data service, classes
 * and property shapes.
 */
package com.selrobex.drasator.virtual.vega.model;

import com.selrobex.common.base.Options;
import com.selrobex.drasator.icv.shacl.SHACL;
import com.selrobex.drasator.virtual.ExtendedVirtualGraph;
import com.selrobex.drasator.virtual.api.VirtualGraph;
import com.selrobex.drasator.virtual.api.admin.VirtualGraphInfo;
import com.selrobex.drasator.virtual.vega.mapping.ConstantTermMap;
import com.selrobex.drasator.virtual.vega.mapping.R2RMLUtils;
import com.selrobex.drasator.virtual.vega.mapping.TermMap;
import com.selrobex.drasator.virtual.vega.mapping.TriplesMap;
import com.drasator.catalog.DcatVocabulary;
import com.drasator.model.DataModelBuilder;
import com.drasator.model.DataModelFormat;
import com.drasator.model.DataModelGenerator;
import com.drasator.model.DataModelGeneratorOptions;
import com.drasator.model.DataModelVocabulary;
import com.drasator.stark.BNode;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Values;
import com.drasator.stark.vocabs.PROV;
import com.drasator.stark.vocabs.RDF;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import shadow.com.google.common.google.common.collect.ArrayListMultimap;
import shadow.com.google.common.google.common.collect.Multimap;

public class VirtualGraphDataModelGenerator implements DataModelGenerator {

    private final List<ExtendedVirtualGraph> vgs;

    public VirtualGraphDataModelGenerator(List<ExtendedVirtualGraph> vgs) {
        this.vgs = vgs;
    }

    @Override
    public DataModelFormat getFormat() {
        return DataModelFormat.SHACL;
    }

    @Override
    public DataModelBuilder generate(DataModelBuilder model, Options options) {
        // Classes and properties are created only when the input format is VIRTUAL.
        boolean createModel = options.get(DataModelGeneratorOptions.INPUT_FORMAT).equals(DataModelFormat.VIRTUAL);
        boolean includeProv = options.get(DataModelGeneratorOptions.INCLUDE_PROVENANCE_VIRTUAL).booleanValue();
        // A new Builder is made on each call and returns the same DataModelBuilder it was given.
        return new Builder(createModel, includeProv, model).generate();
    }

    /**
     * An inner class, so it reads the enclosing generator's list of virtual graphs.
     */
    private class Builder {
        private final boolean mCreateModel;
        private final boolean mIncludeProv;

        private final DataModelBuilder mModel;

        public Builder(boolean createModel, boolean includeProv, DataModelBuilder model) {
            mCreateModel = createModel;
            mIncludeProv = includeProv;
            mModel = model;
        }

        public DataModelBuilder generate() {
            for (ExtendedVirtualGraph vg : vgs) {
                VirtualGraphInfo info = VirtualGraphInfo.toVirtualGraphInfo(vg);

                IRI vgIri = Values.iri(info.getIri());
                Literal vgName = Values.literal(info.getName());
                // Values.iri joins namespace and local name. For example, a graph named "orders"
                // gives the service tag:drasator:api:model:dataService:virtual:orders.
                IRI vgType = Values.iri("tag:drasator:api:model:dataService:type:", vg.getVirtualGraphType());
                IRI dataService = Values.iri("tag:drasator:api:model:dataService:", "virtual:" + info.getName());

                if (mIncludeProv) {
                    mModel.addStatement(Values.statement(vgIri, RDF.TYPE, DataModelVocabulary.VIRTUAL_GRAPH));
                    mModel.addStatement(Values.statement(vgIri, RDF.TYPE, PROV.Entity));
                    mModel.addStatement(Values.statement(vgIri, DataModelVocabulary.NAME, vgName));
                    mModel.addStatement(Values.statement(vgIri, DataModelVocabulary.SOURCE, dataService));
                    mModel.addStatement(Values.statement(dataService, RDF.TYPE, DcatVocabulary.DATA_SERVICE_CLASS));
                    mModel.addStatement(Values.statement(dataService, DcatVocabulary.TYPE, vgType));
                }

                Multimap<TermMap, IRI> classesByTM = getClassesByTermMap(vg);

                // Copying into a HashSet means each class is created and linked to the graph once,
                // even when several subject maps are typed with it.
                new HashSet<>(classesByTM.values()).forEach(classIri -> {
                    if (mCreateModel) {
                        mModel.newClass(classIri.toString());
                    }

                    if (mIncludeProv) {
                        mModel.addStatement(Values.statement(classIri, DataModelVocabulary.SOURCE, vgIri));
                    }
                });

                // Triples maps whose subject map has no class are skipped entirely; the match
                // relies on TermMap equality.
                vg.getTriplesMaps().stream()
                        .filter(tm -> classesByTM.containsKey(tm.getSubjectMap()))
                        .forEach(tm -> {
                            // rdf:type predicates are skipped because they define classes, and
                            // non-constant predicates are skipped because they name no fixed
                            // property.
                            tm.getPredicateObjectMaps().entries().stream()
                                    .filter(pom -> pom.getKey().getType() == TermMap.TermMapType.CONSTANT)
                                    .filter(pom -> !((ConstantTermMap)pom.getKey()).getConstant().equals(RDF.TYPE))
                                    .forEach(pom -> addProperty(classesByTM, vgIri, tm, pom.getKey(), pom.getValue()));
                        });
            }

            return mModel;
        }

        private void addProperty(Multimap<TermMap, IRI> classesByTermMap, IRI vg, TriplesMap tm, TermMap prop, TermMap obj) {
            TermMap sub = tm.getSubjectMap();

            // A constant predicate that is not an IRI would fail this cast with
            // ClassCastException.
            IRI propIri = (IRI) ((ConstantTermMap)prop).getConstant();

            Collection<IRI> subClasses = classesByTermMap.get(sub);
            subClasses.forEach(sc -> {
                IRI objectDataType = obj.getDataType();

                // For an IRI object, the range is each class its term map is typed with; if that
                // term map is not a typed subject map, the lookup is empty and no property is
                // added.
                if (objectDataType.equals(R2RMLUtils.RR.IRI)) {
                    classesByTermMap.get(obj).forEach(oc -> addPropertyNode(mModel, vg, sc, propIri, oc, SHACL._class));
                } else if (obj.isLiteral()) {
                    addPropertyNode(mModel, vg, sc, propIri, objectDataType, SHACL.datatype);
                }
            });
        }

        /**
         * Every caller here passes mModel as model, so both names refer to one builder.
         */
        private void addPropertyNode(DataModelBuilder model, IRI vg, IRI subjectClass, IRI property, IRI object, IRI objTypeProperty) {
            if (mCreateModel) {
                mModel.newClass(subjectClass.toString())
                        .newProperty(property.toString())
                        .range(object.toString());
            }

            if (mIncludeProv) {
                // Example: graph local name "orders", class ex:Order and property ex:total give
                // vgprov_orders_Order_total_Order_ followed by a random UUID. Because of the UUID,
                // repeated calls for the same class and property each add a separate shape node.
                String bNodeId = String.join("_",
                        "vgprov",
                        VirtualGraph.getLocalName(vg),
                        subjectClass.localName(),
                        property.localName(),
                        subjectClass.localName(),
                        UUID.randomUUID().toString()
                );

                BNode propNode = Values.bnode(bNodeId);
                model.addStatement(Values.statement(subjectClass, SHACL.property, propNode));
                model.addStatement(Values.statement(propNode, SHACL.path, property));
                model.addStatement(Values.statement(propNode, DataModelVocabulary.SOURCE, vg));
                model.addStatement(Values.statement(propNode, objTypeProperty, object));
            }
        }

        /**
         * ArrayListMultimap keeps duplicates, so a subject map typed with one class twice lists it
         * twice, and addProperty then writes its property nodes twice. Only constant IRI objects
         * of rdf:type count as classes.
         */
        private Multimap<TermMap, IRI> getClassesByTermMap(ExtendedVirtualGraph vg) {
            Multimap<TermMap, IRI> classesByTermMap = ArrayListMultimap.create();
            vg.getTriplesMaps().forEach(
                    tm -> tm.getPredicateObjectMaps().entries().stream()
                            .filter(pom -> pom.getKey().getType() == TermMap.TermMapType.CONSTANT)
                            .filter(pom -> ((ConstantTermMap) pom.getKey()).getConstant().equals(RDF.TYPE))
                            .map(Map.Entry::getValue)
                            .filter(ptm -> ptm.getType() == TermMap.TermMapType.CONSTANT)
                            .map(ptm -> ((ConstantTermMap) ptm).getConstant())
                            .filter(value -> value instanceof IRI)
                            .map(IRI.class::cast)
                            .forEach(classIri -> classesByTermMap.put(tm.getSubjectMap(), classIri))
            );

            return classesByTermMap;
        }

    }
}
