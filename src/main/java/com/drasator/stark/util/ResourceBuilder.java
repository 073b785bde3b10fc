/*
 * Builds RDF statements that share one subject resource and adds them to a statement set, either
 * one passed in or a fresh one. Each addProperty overload turns its argument into a Value (a
 * literal, an IRI, an RDF list resource or a nested builder's subject) and finally reaches the
 * Value overload, which adds one subject, property, value statement. A null argument adds nothing.
 * Each call returns the same builder, so calls chain. The set is stored by reference, so a builder
 * made by GraphBuilder writes straight into that GraphBuilder's graph.
 */
package com.drasator.stark.util;

import com.drasator.stark.IRI;
import com.drasator.stark.RDFLists;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.vocabs.RDF;
import com.drasator.stark.vocabs.RDFS;
import com.drasator.stark.vocabs.XSD;

import java.net.URI;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;

import shadow.com.google.common.google.common.collect.Sets;

/**
 * A utility class for generating statements related to a particular subject
 */
public final class ResourceBuilder {

    /**
     * Held by reference. Every addProperty writes here, and graph() hands this same set out.
     */
    private final Set<Statement> mGraph;
    private final Resource mRes;

    /**
     * Starts an empty private set, so these statements stay local until another builder pulls them
     * in through the ResourceBuilder overload of addProperty.
     */
    public ResourceBuilder(@Nonnull final Resource theRes) {
        this(new HashSet<>(), theRes);
    }

    public ResourceBuilder(@Nonnull final Set<Statement> theGraph, @Nonnull final Resource theRes) {
        mRes = theRes;
        mGraph = theGraph;
    }

    /**
     * Adds the mapping theProperty:URI
     */
    @Nonnull
    public ResourceBuilder addProperty(@Nonnull final IRI theProperty, @Nonnull final URI theURI) {
        // Goes through the URI's string form to build the IRI, then uses the Value overload.
        return addProperty(theProperty, Values.iri(theURI.toString()));
    }

    /**
     * Converts the given list into an RDF list to which it maps as theProperty
     */
    @Nonnull
    public ResourceBuilder addProperty(@Nonnull final IRI theProperty, @Nonnull final List<? extends Value> theList) {
        // RDFLists.create is given this same set and returns the resource standing for the list.
        // That resource becomes the object of one statement about this subject.
        final Resource aListRes = RDFLists.create(theList, mGraph);
        mGraph.add(Values.statement(subject(), theProperty, aListRes));
        return this;
    }

    /**
     * Adds theProperty mapped to the given value
     */
    @Nonnull
    public ResourceBuilder addProperty(@Nonnull final IRI theProperty, @Nullable final Value theValue) {
        // A null value is skipped without error; the boxed and Object overloads depend on this to
        // return the builder unchanged.
        if (theValue != null) {
            mGraph.add(Values.statement(mRes, theProperty, theValue));
        }
        return this;
    }


    /**
     * Adds one statement per element, all with this subject and property. A null or empty set adds
     * nothing, and repeated statements collapse because the graph is a Set.
     */
    @Nonnull
    public ResourceBuilder addProperty(@Nonnull final IRI theProperty, @Nullable final Set<? extends Value> theSet) {
        if (theSet != null) {
            theSet.stream()
                  .forEach(value -> mGraph.add(Values.statement(subject(), theProperty, value)));
        }
        return this;
    }

    /**
     * Returns the {@code Resource} for the {@code ResourceBuilder}
     */
    @Nonnull
    public Resource subject() {
        return mRes;
    }

    /**
     * Returns the set of statements which were added or generated
     */
    @Nonnull
    public Set<Statement> graph() {
        // Returns the live set, not a copy as GraphBuilder.graph does, so changes made by the
        // caller show up in this builder.
        return mGraph;
    }

    /**
     * Maps a {@code ResourceBuilder} and it's associated graph. To nest or compose statements
     */
    @Nonnull
    public ResourceBuilder addProperty(@Nonnull final IRI theProperty, @Nullable final ResourceBuilder theBuilder) {
        // First links this subject to the nested subject, then copies in every statement of the
        // nested builder. For two builders sharing one set, as those from the same GraphBuilder
        // do, the copy adds nothing new.
        if (theBuilder != null) {
            addProperty(theProperty, theBuilder.subject());
            mGraph.addAll(Sets.newHashSet(theBuilder.mGraph));
        }
        return this;
    }

    @Nonnull
    public ResourceBuilder addProperty(@Nonnull final IRI theProperty, @Nullable final String theValue) {
        if (theValue != null) {
            return addProperty(theProperty, Values.literal(theValue));
        } else return this;
    }

    /**
     * The boxed number overloads that follow work like the String one: null is skipped, otherwise
     * Values.literal builds the literal for that Java type.
     */
    @Nonnull
    public ResourceBuilder addProperty(@Nonnull final IRI theProperty, @Nullable final Integer theValue) {
        if (theValue != null) {
            return addProperty(theProperty, Values.literal(theValue));
        } else return this;
    }

    @Nonnull
    public ResourceBuilder addProperty(@Nonnull final IRI theProperty, @Nullable final Long theValue) {
        if (theValue != null) {
            return addProperty(theProperty, Values.literal(theValue));
        } else return this;
    }

    @Nonnull
    public ResourceBuilder addProperty(@Nonnull final IRI theProperty, @Nullable final Short theValue) {
        if (theValue != null) {
            return addProperty(theProperty, Values.literal(theValue));
        } else return this;
    }

    @Nonnull
    public ResourceBuilder addProperty(@Nonnull final IRI theProperty, @Nullable final Double theValue) {
        if (theValue != null) {
            return addProperty(theProperty, Values.literal(theValue));
        } else return this;
    }

    @Nonnull
    public ResourceBuilder addProperty(@Nonnull final IRI theProperty, @Nullable final Date theValue) {
        if (theValue != null) {
            // GregorianCalendar takes the JVM default time zone, so the xsd:dateTime text carries
            // that zone's offset.
            final GregorianCalendar c = new GregorianCalendar();
            c.setTime(theValue);
            try {
                return addProperty(theProperty,
                                   Values.literal(DatatypeFactory.newInstance()
                                                                 .newXMLGregorianCalendar(c)
                                                                 .toXMLFormat(),
                                                  XSD.DATETIME));
            } catch (final DatatypeConfigurationException e) {
                // DatatypeFactory.newInstance declares a checked exception; wrapping it keeps this
                // overload free of checked exceptions.
                throw new IllegalArgumentException(e);
            }
        } else {
            return this;
        }
    }

    @Nonnull
    public ResourceBuilder addProperty(@Nonnull final IRI theProperty, @Nullable final Float theValue) {
        if (theValue != null) {
            return addProperty(theProperty, Values.literal(theValue));
        } else return this;
    }

    @Nonnull
    public ResourceBuilder addProperty(@Nonnull final IRI theProperty, @Nullable final Boolean theValue) {
        if (theValue != null) {
            return addProperty(theProperty, Values.literal(theValue.booleanValue()));
        } else return this;
    }

    /**
     * Picks an overload at runtime. The checks run in order and the first match wins. Any type not
     * listed, a String included, ends in the toString literal: a Character 'x' becomes the literal
     * "x".
     */
    @Nonnull
    public ResourceBuilder addProperty(@Nonnull final IRI theProperty, @Nullable final Object theObject) {
        if (theObject == null) {
            return this;
        } else if (theObject instanceof Boolean) {
            return addProperty(theProperty, (Boolean) theObject);
        } else if (theObject instanceof Long) {
            return addProperty(theProperty, (Long) theObject);
        } else if (theObject instanceof Integer) {
            return addProperty(theProperty, (Integer) theObject);
        } else if (theObject instanceof Short) {
            return addProperty(theProperty, (Short) theObject);
        } else if (theObject instanceof Float) {
            return addProperty(theProperty, (Float) theObject);
        } else if (theObject instanceof Date) {
            return addProperty(theProperty, (Date) theObject);
        } else if (theObject instanceof Double) {
            return addProperty(theProperty, (Double) theObject);
        } else if (theObject instanceof Value) {
            return addProperty(theProperty, (Value) theObject);
        } else if (theObject instanceof List) {
            try {
                // The raw List cast does not check element types here.
                return addProperty(theProperty, (List) theObject);
            } catch (final ClassCastException e) {
                e.printStackTrace();
                return this;
            }
        } else if (theObject instanceof Set || theObject instanceof HashSet) {
            return addProperty(theProperty, (Set) theObject);
        } else if (theObject instanceof ResourceBuilder) {
            return addProperty(theProperty, (ResourceBuilder) theObject);
        } else if (theObject instanceof URI) {
            return addProperty(theProperty, (URI) theObject);
        } else {
            return addProperty(theProperty, theObject.toString());
        }
    }

    /**
     * Adds an rdfs:label literal; a null label adds nothing.
     */
    @Nonnull
    public ResourceBuilder addLabel(@Nullable final String theLabel) {
        return addProperty(RDFS.LABEL, theLabel);
    }

    /**
     * Adds an rdf:type statement; a null type adds nothing.
     */
    @Nonnull
    public ResourceBuilder addType(@Nullable final IRI theType) {
        return addProperty(RDF.TYPE, theType);
    }

}
