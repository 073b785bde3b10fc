/*
 * Builds a data model from a fixed set of RDF statements. generate first indexes every statement
 * by its subject, then walks the whole set once. rdf:type statements naming owl:Class or
 * rdfs:Class create classes carrying their labels and comments. rdf:type statements naming an OWL
 * object property, an OWL datatype property or rdf:Property go to buildProperty. rdfs:subClassOf
 * statements create both classes and link the super. buildProperty collects a property's domains,
 * range, labels and comment from the subject index, then calls addProperty once per domain to
 * attach the property to that domain's class. Blank nodes are mostly passed over.
 */
package com.drasator.model;

import com.selrobex.common.base.Bool;
import com.selrobex.common.base.Options;
import com.drasator.stark.BNode;
import com.drasator.stark.Datatype;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.OWL;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.vocabs.RDF;
import com.drasator.stark.vocabs.RDFS;
import com.drasator.stark.vocabs.SchemaOrg;

import java.util.Collection;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.collect.HashMultimap;
import shadow.com.google.common.google.common.collect.Multimap;
import shadow.com.google.common.google.common.collect.Sets;

public class DataModelOwlParser implements DataModelGenerator {

    private static final Logger LOGGER = LoggerFactory.getLogger(DataModelOwlParser.class);

    /**
     * Held by reference; generate reads it twice, once to build the subject index and once for the
     * main pass.
     */
    private final Set<Statement> mStatements;

    public DataModelOwlParser(Set<Statement> statements) {
        mStatements = statements;
    }

    @Override
    public DataModelFormat getFormat() {
        return DataModelFormat.OWL;
    }

    @Override
    public DataModelBuilder generate(DataModelBuilder model, Options options) {
        // Indexing by subject lets the class and property steps find a subject's label, comment,
        // domain and range without rescanning the whole set; as a HashMultimap it keeps each
        // subject-statement pair once.
        final Multimap<Resource, Statement> stmtsBySubj = HashMultimap.create();
        mStatements.forEach(stmt -> stmtsBySubj.put(stmt.subject(), stmt));
        for (final Statement stmt : mStatements) {
            if (stmt.predicate().equals(RDF.TYPE)) {
                if (stmt.object().equals(OWL.CLASS) || stmt.object().equals(RDFS.CLASS)) {
                    // A blank-node class has no IRI to use as a class name, so no class is created
                    // for it.
                    if (stmt.subject() instanceof BNode) {
                        // Skip for now
                        continue;
                    }
                    final DataModelBuilder.TypeBuilder aTypeBuilder = model.newClass(stmt.subject().toString());
                    for (final Statement stmtBySubj : stmtsBySubj.get(stmt.subject())) {
                        if (stmtBySubj.predicate().equals(RDFS.LABEL)) {
                            // The label object is cast to Literal, so a non-literal object here
                            // throws ClassCastException.
                            aTypeBuilder.addLabel(((Literal) stmtBySubj.object()).label());
                        } else if (stmtBySubj.predicate().equals(RDFS.COMMENT)) {
                            // Each comment statement overwrites the description, so with several
                            // comments the last one in the multimap's iteration order is kept.
                            aTypeBuilder.description(((Literal) stmtBySubj.object()).label());
                        }
                    }
                } else if (stmt.object().equals(OWL.OBJECTPROPERTY)) {
                    // Each property gets a fresh label set; the Bool says whether the range may be
                    // a class: TRUE for object properties, FALSE for datatype properties, UNKNOWN
                    // for plain rdf:Property.
                    buildProperty(stmtsBySubj, stmt.subject(), model, Sets.newHashSet(), Bool.TRUE);
                } else if (stmt.object().equals(OWL.DATATYPEPROPERTY)) {
                    buildProperty(stmtsBySubj, stmt.subject(), model, Sets.newHashSet(), Bool.FALSE);
                } else if (stmt.object().equals(RDF.PROPERTY)) {
                    buildProperty(stmtsBySubj, stmt.subject(), model, Sets.newHashSet(), Bool.UNKNOWN);
                }

            } else if (stmt.predicate().equals(RDFS.SUBCLASSOF)) {
                // When the super is a blank node it cannot be named, so only the subject is
                // recorded as a class, and only if it has an IRI.
                if (stmt.object() instanceof BNode) {
                    // Skip for now
                    if (!(stmt.subject() instanceof BNode)) {
                        model.newClass(stmt.subject().toString());
                    }
                } else {
                    // The named super is created even when the subject is a blank node, so it
                    // reaches the model either way.
                    model.newClass(stmt.object().toString());
                    if (!(stmt.subject() instanceof BNode)) {
                        model.newClass(stmt.subject().toString()).addSuper(stmt.object().toString());
                    }
                }
            }
        }
        return model;
    }

    /**
     * Labels are gathered into the caller's set and then shared by every domain's copy of the
     * property.
     */
    private void buildProperty(Multimap<Resource, Statement> stmtsBySubj, Resource subject,
                               DataModelBuilder model, Set<String> labels, Bool isObjectProperty) {
        Set<IRI> domain = Sets.newHashSet();
        IRI range = null;
        String description = null;
        final Collection<Statement> stmtBySubjs = stmtsBySubj.get(subject);
        for (final Statement stmtBySubj : stmtBySubjs) {
            // rdfs:domain and schema.org domainIncludes count the same and accumulate, so a
            // property with two domain IRIs is added to two classes.
            if (stmtBySubj.predicate().equals(RDFS.DOMAIN) || stmtBySubj.predicate().equals(SchemaOrg.DOMAIN_INCLUDES)) {
                if (stmtBySubj.object() instanceof BNode) {
                    // Skip for now
                } else {
                    domain.add((IRI) stmtBySubj.object());
                }
            } else if (stmtBySubj.predicate().equals(RDFS.RANGE) || stmtBySubj.predicate().equals(SchemaOrg.RANGE_INCLUDES)) {
                // The range holds one value: a later range statement replaces an earlier one, and
                // a blank-node range clears one already found.
                if (stmtBySubj.object() instanceof BNode) {
                    // Skip for now
                    range = null;
                } else {
                    range = (IRI) stmtBySubj.object();
                }
            } else if (stmtBySubj.predicate().equals(RDFS.LABEL)) {
                labels.add(((Literal) stmtBySubj.object()).label());
            } else if (stmtBySubj.predicate().equals(RDFS.COMMENT)) {
                description = ((Literal) stmtBySubj.object()).label();
            }
        }

        // A property with a range but no domain is attached to owl:Thing
        if (domain.isEmpty() && range != null) {
            domain.add(OWL.THING);
        }
        // The step above already fills the domain whenever a range exists, so this case is reached
        // only when neither was found; the property is logged and dropped.
        if (range == null && domain.isEmpty()) {
            LOGGER.error(subject + " has domain and range as null values.");
            return;
        }
        // isFalse is false for both TRUE and UNKNOWN, so object properties and plain rdf:Property
        // get their range created as a class unless Datatype.of recognises it as a datatype.
        if (range != null && !isObjectProperty.isFalse()) {
            if (Datatype.of(range) == null) {
                model.newClass(range.toString());
            }
        }

        // One property per domain, each with the same range, labels and description.
        for (final IRI aDomain : domain) {
            addProperty(model, aDomain, subject, range, labels, description);
        }
    }

    private void addProperty(DataModelBuilder model, IRI domain, Resource subject, IRI range, Set<String> labels, String description) {
        // newClass on the domain name gives the class that owns the property, including owl:Thing
        // when the domain was defaulted.
        final DataModelBuilder.PropertyBuilder aPropertyBuilder = model.newClass(domain.toString()).newProperty(subject
                .toString());
        if (range != null) {
            aPropertyBuilder.range(range.toString());
        }
        labels.forEach(label -> aPropertyBuilder.addLabel(label));
        if (description != null) {
            aPropertyBuilder.description(description);
        }
    }
}
