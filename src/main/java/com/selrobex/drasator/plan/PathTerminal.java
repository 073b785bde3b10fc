package com.selrobex.drasator.plan;

import java.util.function.Consumer;

/**
 * <p>Represents a terminal of a path, either a starting node or a destination node.</p>
 * 
 */
public interface PathTerminal {

    /**
     * Return the variable associated with this path terminal
     */
    public int getVariable();

    /**
     * Accept the visitor
     */
    public <T> T accept(PathTerminalVisitor<T> theVisitor);

    /**
     * Passes the variables bound in the path pattern of a pattern terminal, other than the terminal's own variable, to the consumer.
     * @param theTerminal the terminal
     * @param theAdd the consumer
     */
    public static void getPathTerminalVariables(PathTerminal theTerminal, final Consumer<Integer> theAdd) {
        // Only the pattern case is overridden, so only pattern terminals pass variables to the
        // consumer.
        theTerminal.accept(new PathTerminalVisitor<Void>() {
            @Override
            public Void visit(final PatternPathTerminal theTerminal) {
                // Each boxed Integer is unboxed against the int variable, so the filter compares
                // values, not references.
                theTerminal.getPattern().getAllVars().stream().filter(v -> v != theTerminal.getVariable()).forEach(theAdd);
                return null;
            }
        });
    }
}
