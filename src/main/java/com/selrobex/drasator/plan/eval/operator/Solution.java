/*
 * Holds one row of variable bindings as long dictionary ids, with each int variable index
 * addressing one cell and ANY marking an unbound cell. getValue and setValue convert between ids
 * and Value objects through a MappingDictionary. Solutions can also carry a multiplicity and be
 * chained through next.
 */
package com.selrobex.drasator.plan.eval.operator;

import com.selrobex.common.base.Copyable;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.drasator.stark.Value;

import java.util.function.Consumer;
import java.util.function.Predicate;

public interface Solution extends Copyable<Solution> {

    /**
     * Zero marks an unbound cell: getValue reports Error for it, and setValue writes it for a null
     * Value.
     */
    long ANY = 0L;

    void clear();

    long get(int theVar);

    /**
     *
     * @return the number of cells, e.g. the amount of values, that can be written in this {@link Solution}.
     */
    int size();

    void set(int theVar, long theValueId);

    @Override
    Solution copy();

    void setMultiplicity(long theMultiplicity);

    long getMultiplicity();

    Solution getNext();

    void setNext(Solution theNext);

    boolean compatibleWith(Solution theSolution);

    boolean isEmpty();

    void forEach(Consumer<VariableCursor> theAction);

    boolean all(Predicate<VariableCursor> thePredicate);

    SolutionFactory<?> getSolutionFactory();

    /**
     * Returns Error in two cases: the cell is unbound, or the dictionary returns null for the
     * stored id.
     */
    default ValueOrError getValue(int theVar, MappingDictionary theDictionary) {
        long id = get(theVar);
        if (id == ANY) {
            return ValueOrError.Error;
        }
        Value val = theDictionary.getValue(id);
        return val != null ? ValueOrError.General.of(val) : ValueOrError.Error;
    }

    /**
     * A non-null value is added to the dictionary, and the id it returns is what gets stored.
     */
    default void setValue(int theVar, Value theValue, MappingDictionary theDictionary) {
        set(theVar, theValue == null ? ANY : theDictionary.add(theValue));
    }

    default void readVariable(VariableCursor theCursor) {
        theCursor.valueID = get(theCursor.name);
    }

    void writeVariable(VariableCursor theCursor);

    /**
     * A mutable holder that callers pass to forEach or readVariable; name is the variable index,
     * and clear puts valueID back to ANY and drops value.
     */
    class VariableCursor {
        public int name;
        public long valueID = Solution.ANY;
        public Value value;

        public void clear() {
            valueID = ANY;
            value = null;
        }
    }
}
