package eu.optique.api.mapping.impl;

import eu.optique.api.mapping.Template;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * An R2RML string template ({@code http://example.com/emp/{dept}/{id}}) as its text segments and
 * column names: segment i comes before column i, and a last segment follows the last column when
 * the template does not end with one. Backslash escapes ({@code \{}, {@code \}}, {@code \\}) are
 * kept as written, in both segments and column names.
 */
public class TemplateImpl implements Template {

    final ArrayList<String> segList = new ArrayList<>();

    final ArrayList<String> colList = new ArrayList<>();

    public TemplateImpl() {
    }

    /**
     * Parses the template.
     *
     * @throws IllegalArgumentException if a column name is not closed
     */
    public TemplateImpl(final String theTemplate) {
        final StringBuilder aText = new StringBuilder();
        int i = 0;
        while (i < theTemplate.length()) {
            final char c = theTemplate.charAt(i);
            if (c == '\\' && i + 1 < theTemplate.length()) {
                aText.append(c).append(theTemplate.charAt(i + 1));
                i += 2;
            }
            else if (c == '{') {
                final StringBuilder aColumn = new StringBuilder();
                int j = i + 1;
                while (j < theTemplate.length() && theTemplate.charAt(j) != '}') {
                    if (theTemplate.charAt(j) == '\\' && j + 1 < theTemplate.length()) {
                        aColumn.append(theTemplate.charAt(j));
                        j++;
                    }
                    aColumn.append(theTemplate.charAt(j));
                    j++;
                }
                if (j >= theTemplate.length()) {
                    throw new IllegalArgumentException("Unclosed column name in template: " + theTemplate);
                }
                segList.add(aText.toString());
                aText.setLength(0);
                colList.add(aColumn.toString());
                i = j + 1;
            }
            else {
                aText.append(c);
                i++;
            }
        }
        if (aText.length() > 0 || colList.isEmpty()) {
            segList.add(aText.toString());
        }
    }

    /**
     * Makes the template of the given parts: segment i comes before column i; one more segment
     * may follow the last column.
     */
    public TemplateImpl(final List<String> theSegments, final List<String> theColumnNames) {
        if (theSegments.size() < theColumnNames.size() || theSegments.size() > theColumnNames.size() + 1) {
            throw new IllegalArgumentException("A template has one segment before each column and at most one after the last: "
                                               + theSegments + " " + theColumnNames);
        }
        segList.addAll(theSegments);
        colList.addAll(theColumnNames);
    }

    @Override
    public String getStringSegment(final int theIndex) {
        return segList.get(theIndex);
    }

    /**
     * @return the text segments, in order
     */
    public List<String> getStringSegments() {
        return Collections.unmodifiableList(new ArrayList<>(segList));
    }

    @Override
    public void addStringSegment(final int theIndex, final String theSegment) {
        segList.add(theIndex, theSegment);
    }

    @Override
    public String getColumnName(final int theIndex) {
        return colList.get(theIndex);
    }

    @Override
    public List<String> getColumnNames() {
        return Collections.unmodifiableList(colList);
    }

    @Override
    public void addColumnName(final int theIndex, final String theColumnName) {
        colList.add(theIndex, theColumnName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(segList, colList);
    }

    @Override
    public boolean equals(final Object theObj) {
        if (this == theObj) {
            return true;
        }
        if (!(theObj instanceof TemplateImpl)) {
            return false;
        }
        final TemplateImpl aOther = (TemplateImpl) theObj;
        return segList.equals(aOther.segList) && colList.equals(aOther.colList);
    }

    /**
     * @return the template text
     */
    @Override
    public String toString() {
        final StringBuilder aBuilder = new StringBuilder();
        for (int i = 0; i < Math.max(segList.size(), colList.size()); i++) {
            if (i < segList.size()) {
                aBuilder.append(segList.get(i));
            }
            if (i < colList.size()) {
                aBuilder.append('{').append(colList.get(i)).append('}');
            }
        }
        return aBuilder.toString();
    }
}
