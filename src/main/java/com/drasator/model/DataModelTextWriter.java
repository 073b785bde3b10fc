/*
 * Writes a DataModel in the line format DataModelTextParser reads. write seeds a prefix mapping
 * from the NAMESPACES option. A first pass then computes a qualified name for every type, property
 * and range, and qname records each non-built-in prefix it uses, so PREFIX lines are printed only
 * for those. Types are sorted by qualified name into datatypes and classes. Datatype lines come
 * first, then each Class line with its extends list and one tab-indented line per property, every
 * block followed by a blank line. prefixes and usedPrefixes are instance fields reset by each
 * write, so concurrent writes on one instance would share them.
 */
package com.drasator.model;

import com.selrobex.common.base.ImmutableCollectors;
import com.selrobex.common.base.Options;
import com.selrobex.common.base.Streams;
import com.selrobex.common.util.PrefixMapping;
import com.drasator.stark.Namespace;
import com.drasator.stark.Namespaces;
import com.drasator.stark.io.turtle.TurtleUtil;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import shadow.com.google.common.google.common.base.Splitter;
import shadow.com.google.common.google.common.collect.Maps;
import shadow.com.google.common.google.common.collect.Sets;

/**
 * A writer for {@link DataModelFormat#TEXT} outputs.
 *
 */
public class DataModelTextWriter implements DataModelWriter {

    /**
     * Prefixes of the default namespaces, other than the empty one; these never get PREFIX lines.
     */
    private static final Set<String> BUILTIN_PREFIXES = Namespaces.DEFAULT.stream()
                                                                          .map(Namespace::prefix)
                                                                          .filter(prefix -> !prefix.isEmpty())
                                                                          .collect(ImmutableCollectors.toSet());

    private static final Splitter LINE_SPLITTER = Splitter.on("\n");

    private PrefixMapping prefixes;

    /**
     * A sorted set, so PREFIX lines are printed in alphabetical order.
     */
    private Set<String> usedPrefixes;

    public DataModelTextWriter() {
    }

    @Override
    public DataModelFormat getFormat() {
        return DataModelFormat.TEXT;
    }

    private String qname(String name) {
        return qname(name, false);
    }

    private String qname(String name, boolean generate) {
        // When the mapping cannot shorten the name it returns it unchanged, and the name is then
        // written as <name>. Only type names pass generate as true.
        String qname = prefixes.qname(name, generate);
        if (!name.equals(qname)) {
            String prefix = qname.split(":", 2)[0];
            if (!BUILTIN_PREFIXES.contains(prefix)) {
                usedPrefixes.add(prefix);
            }
            // A default-namespace name such as ":Person" is printed as "Person", which expandName
            // reads back with the default namespace. Its empty prefix is not built-in, so a
            // "PREFIX : <...>" line is emitted for it.
            if (qname.startsWith(":") & qname.length() > 1) {
                qname = qname.substring(1);
            }
        } else {
            qname = "<" + name + ">";
        }
        return qname;
    }

    @Override
    public void write(OutputStream out, DataModel model, Options options) {
        PrintStream ps = out instanceof PrintStream? (PrintStream)out : new PrintStream(out);
        prefixes = new PrefixMapping(true);
        options.get(DataModelWriterOptions.NAMESPACES).forEach(ns -> {
            prefixes.setMapping(ns.prefix(), ns.iri());
        });
        SortedMap<String, Type> datatypes = Maps.newTreeMap();
        SortedMap<String, Type> classes = Maps.newTreeMap();
        usedPrefixes = Sets.newTreeSet();
        for (Type type : model.getTypes()) {
            // Computed for every type, including skipped ones, so each type's prefix is
            // registered.
            String qname = qname(type.getName(), true);
            // owl:Thing is written only to hold its properties
            if (!type.isBuiltin() || !type.getProperties().isEmpty()) {
                if (type.isDatatype()) {
                    datatypes.put(qname, type);
                }
                else {
                    classes.put(qname, type);
                }
            }
            // Property names and ranges are resolved now so their prefixes are known before the
            // PREFIX lines are printed.
            type.getProperties().forEach(r -> {
                qname(r.getName());
                r.getRange().ifPresent(range -> qname(range.getName()));
            });
        }
        if (!usedPrefixes.isEmpty()) {
            for (String prefix : usedPrefixes) {
                ps.println("PREFIX " + prefix + ": <" + prefixes.getNamespace(prefix) + ">");
            }
            ps.println();
        }
        for (Map.Entry<String, Type> entry : datatypes.entrySet()) {
            writeTerm(ps, "", "Datatype", entry.getKey(), entry.getValue());
            ps.println();
        }
        for (Map.Entry<String, Type> entry : classes.entrySet()) {
            writeTerm(ps, "", "Class", entry.getKey(), entry.getValue());
            Type type = entry.getValue();
            // Supers are printed sorted and comma-separated, the form the parser's extends loop
            // reads.
            if (!type.getSupers().isEmpty()) {
                ps.print(" extends ");
                ps.print(Streams.stream(type.getSupers())
                                .map(sup -> qname(sup.getName()))
                                .sorted()
                                .collect(Collectors.joining(", ")));
            }
            ps.println();
            // Each property goes on its own tab-indented line with an empty term type, so the line
            // starts with the property name, which the parser reads as a property of the class
            // above.
            Streams.stream(type.getProperties())
                   .sorted(Comparator.comparing(prop -> qname(prop.getName())))
                   .forEach(prop -> {
                           writeTerm(ps, "\t", "", qname(prop.getName()), prop);
                           prop.getRange().ifPresent(range -> ps.print(" " + qname(range.getName())));
                           ps.println();
                   });
            ps.println();
        }
    }

    private void writeTerm(PrintStream ps, String indent, String termType, String termName, Term term) {
        // Each line of the description becomes a '#' line above the term, with the same indent.
        term.getDescription()
            .map(LINE_SPLITTER::split)
            .orElse(Collections.emptyList())
            .forEach((Consumer<String>) line -> ps.println(indent + "# " + line));
        ps.print(indent);
        ps.print(termType);
        if (!termType.isEmpty()) {
            ps.print(" ");
        }
        ps.print(termName);
        if (term instanceof Property) {
            ps.print(formatCardinality((Property)term));
        }
        if (!term.getLabels().isEmpty()) {
            for (String label : term.getLabels()) {
                ps.print(" ");
                // Labels are quoted with Turtle escapes, for example Class ex:Person "Person".
                ps.print("\"" + TurtleUtil.encodeString(label) + "\"");
            }
        }
    }

    private String formatCardinality(Property prop) {
        // Prints "[min..max]" with a missing bound left empty: only min 0 gives "[0..]", only max
        // 3 gives "[..3]", and neither prints nothing.
        if (prop.getMinCardinality().isPresent() || prop.getMaxCardinality().isPresent()) {
            StringBuilder sb = new StringBuilder("[");
            prop.getMinCardinality().ifPresent(sb::append);
            sb.append("..");
            prop.getMaxCardinality().ifPresent(sb::append);
            sb.append("]");
            return sb.toString();
        } else {
            return "";
        }
    }
}
