/*
 * Builds a plain-text profiling report. It starts with a preamble giving total time, the result
 * count or error, memory totals and the split between pre-execution, post-processing and plan
 * execution, then renders the plan tree through ExplainRenderer with a note on each node. The plan
 * is first regenerated by ProfilingResults.generatePlan so that dynamically rewritten subplans
 * appear with their profiler data. Each node's wall time is its own time: its recorded elapsed
 * time minus its children's time, found by stepping past hint nodes and through unprofiled nodes.
 */
package com.selrobex.drasator.plan.eval.profiler;

import com.selrobex.common.base.Memory;
import com.selrobex.common.base.Numbers;
import com.selrobex.drasator.plan.BasePlanNodeVisitor;
import com.selrobex.drasator.plan.BinaryPlanNode;
import com.selrobex.drasator.plan.NaryPlanNode;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.UnaryPlanNode;
import com.selrobex.drasator.plan.eval.OperatorMemoryMetrics;
import com.selrobex.drasator.plan.eval.QueryMetrics;
import com.selrobex.drasator.plan.util.ExplainRenderer;
import com.selrobex.drasator.plan.util.QueryTermRenderer;

import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.mutable.MutableLong;

import shadow.com.google.common.google.common.collect.Iterables;

/**
 * Render {@link ProfilingResults} as ASCII.
 */
public class ProfilingResultsRenderer {

    /**
     * Every time read from the profilers uses this unit, while the labels write "ms" literally, so
     * the unit and the labels must change together.
     */
    private final TimeUnit mUnit = TimeUnit.MILLISECONDS;

    /**
     * Render {@link ProfilingResults} as ASCII.
     *
     * @param results Profiled results
     * @param execPlan Executed plan
     */
    public String render(final ProfilingResults results, final Plan execPlan) {
        final RootProfilerData rootData = results.getRootProfilerData();

        final long executionTime = rootData.getExecutionTime(mUnit);
        // Result decoding time is not part of this total, so the post-processing percentage is
        // taken against pre-execution plus execution; e.g. pre 20 ms and execution 80 ms give a
        // total of 100 ms, and 10 ms of decoding shows as 10.0%.
        final long totalTime = rootData.getPreExecutionTime(mUnit) + executionTime;

        final QueryMetrics metrics = results.getMetrics();
        final String totalMem = renderMemory(metrics.getAcquiredBytes(), metrics.getSpilledBytes());

        final Throwable err = rootData.getError();
        String preamble = "Profiling results:" + System.lineSeparator()
            + (err == null
                ? "Query executed in " + totalTime + " ms and returned " + rootData.getResultCount() + " result(s)"
                : "Query executed in " + totalTime + " ms and hit an error: " + ExceptionUtils.getMessage(err));

        // This must run before the explain rendering, because regeneration also copies profiler
        // data onto the swapped-in nodes that the per-node lookups below use.
        final Plan plan = results.generatePlan(execPlan);

        // An empty memory string is appended as is, so the memory line disappears when nothing was
        // acquired or spilled; per-node percentages are taken against plan execution time, not the
        // overall total.
        return preamble + System.lineSeparator()
            + (!totalMem.isEmpty() ? "Total used memory: " + totalMem + System.lineSeparator() : totalMem)
            + "Pre-execution time: " + renderTime(rootData.getPreExecutionTime(mUnit), totalTime) + System.lineSeparator()
            + "Post-processing time: " + renderTime(rootData.getResultDecodingTime(mUnit), totalTime) + System.lineSeparator()
            + "Query plan execution: " + renderTime(executionTime, totalTime) + System.lineSeparator() + System.lineSeparator()
            + new ExplainRenderer(node -> renderProfilerData(node, results, executionTime, metrics.getAcquiredBytes(), metrics.getSpilledBytes()), false)
                .render(plan, ((Function<PlanVarInfo, QueryTermRenderer>) ProfilingResultsRenderer.ProfilingTermRenderer::new));
    }

    /**
     * Formats time with its share, e.g. 25 of 200 gives "25 ms (12.5%)".
     */
    private String renderTime(final long time, final long total) {
        return time + " ms" + " ("+ratioOf(time, total)+")";
    }

    private String renderProfilerData(final PlanNode node, final ProfilingResults results, final long totalTime, final long totalMem, final long totalSpilled) {
        final OperatorProfilerData pdata = results.getOperatorProfilerData(node);

        // Unprofiled nodes get no note in the explain output.
        if (pdata == null) {
            return "";
        }

        final long time = pdata.getElapsedTime(mUnit);
        // Own time only, e.g. a node with 50 ms elapsed whose children took 30 ms shows 20 ms.
        final long childrenTime = getChildrenTime(node, results);

        final String timeStr = ", wall time: "+renderTime(time - childrenTime, totalTime);

        final OperatorMemoryMetrics memMetrics = pdata.getMemoryMetrics();
        final String memStr = renderMemory(memMetrics, totalMem, totalSpilled);
        // Only the first recorded adaptation is shown.
        final String adaptation = Iterables.getFirst(pdata.getAdaptations(),null);

        final StringBuilder str = new StringBuilder();

        if (adaptation != null) {
            str.append(", ").append(adaptation);
        }

        if (!memStr.isEmpty()) {
            str.append(", memory: ").append(memStr);
        }
        str.append(", results: ").append(Numbers.readable(pdata.getResultsCounter()));

        final boolean isbatch = pdata.isBlockBased();
        // Math.max avoids dividing by zero when next was never called; 1000 results over 4 next
        // calls give an average batch of 250.
        final long avgBatchSize = pdata.getResultsCounter() / Math.max(1, pdata.getNextCounter());

        // Batch operators without skips show next and average batch; any skip shows skip, reset
        // when nonzero, and the batch fields for batch operators; row operators without skips show
        // no counters.
        if (isbatch && pdata.getSkipCounter() == 0) {
            str.append(" (next: ").append(Numbers.readable(pdata.getNextCounter()))
                .append(", avg batch: ").append(Numbers.readable(avgBatchSize)).append(")");
        }
        else if (pdata.getSkipCounter() > 0) {
            str.append(" (");
            if (isbatch) {
                str.append("next: ").append(Numbers.readable(pdata.getNextCounter())).append(", ");
            }
            str.append("skip: ").append(Numbers.readable(pdata.getSkipCounter()));

            if (pdata.getResetCounter() > 0) {
                str.append(", reset: ").append(Numbers.readable(pdata.getResetCounter()));
            }
            if (isbatch) {
                str.append(", avg batch: ").append(Numbers.readable(avgBatchSize));
            }
            str.append(")");
        }

        str.append(timeStr);

        return str.toString();
    }

    /**
     * Returns an empty string when both are zero so callers can drop the line.
     */
    private String renderMemory(final long total, final long spilled) {
        if (total > 0 || spilled > 0) {
            return Memory.readable(total) + (spilled > 0 ? ", spilled to disk: "+Memory.readable(spilled) : "");
        }
        return "";
    }

    /**
     * Produces e.g. "{total=X (share); max=Y}" with max only when it differs from acquired bytes,
     * plus a spill block with its share of all spilled bytes and the spill count.
     */
    private String renderMemory(final OperatorMemoryMetrics metrics, final long totalMem, final long totalSpilled) {
        if (metrics != null && (metrics.getAcquiredBytes() > 0 || metrics.getSpilledBytes() > 0)) {
            String memoryStr = "{total="+ Memory.readable(metrics.getAcquiredBytes());
            if (metrics.getAcquiredBytes() > 0 && totalMem > 0) {
                memoryStr += " ("+ratioOf(metrics.getAcquiredBytes(), totalMem)+")";
            }
            if (metrics.getAcquiredBytes() != metrics.getMaxUsedBytes()) {
                memoryStr += "; max="+Memory.readable(metrics.getMaxUsedBytes());
            }
            memoryStr += "}";

            String spilledStr = null;
            if (metrics.getSpilledBytes() > 0) {
                spilledStr = "{total="+Memory.readable(metrics.getSpilledBytes());
                if (totalSpilled > 0) {
                    spilledStr += " ("+ratioOf(metrics.getSpilledBytes(), totalSpilled)+")";
                }
                spilledStr += "; spills="+metrics.getSpillCount()+"}";
            }

            return memoryStr
                + (spilledStr != null
                    ? ", spilled to disk: "+spilledStr
                    : "");
        }
        return "";
    }

    private String ratioOf(final long value, final long total) {
        // Locale.US keeps the decimal separator a dot whatever the default locale is.
        return String.format(Locale.US, "%.1f%%", 100.0 * value / total);
    }

    /**
     * A profiled node's elapsed time already includes its children, so it is used directly; an
     * unprofiled node passes through the sum of its children so that their time still counts.
     */
    private long getNodeTime(final PlanNode node, final ProfilingResults results) {
        final OperatorProfilerData data = results.getProfilerData(node);
        if (data != null) {
            return data.getElapsedTime(mUnit);
        }
        else {
            return getChildrenTime(node, results);
        }
    }

    private long getChildrenTime(final PlanNode node, final ProfilingResults results) {
        final MutableLong total = new MutableLong(0);

        // Only unary, binary and n-ary shapes add child time here, each child first unwrapped from
        // any hint nodes so that the timed node beneath them is looked up.
        node.accept(new BasePlanNodeVisitor() {
            @Override
            protected void binaryVisit(final BinaryPlanNode binary) {
                total.add(getNodeTime(ProfilingResults.bypassHints(binary.getLeft()), results) + getNodeTime(ProfilingResults.bypassHints(binary.getRight()), results));
            }

            @Override
            protected void unaryVisit(final UnaryPlanNode unary) {
                total.add(getNodeTime(ProfilingResults.bypassHints(unary.getArg()), results));
            }

            @Override
            protected void naryVisit(final NaryPlanNode nary) {
                for (final PlanNode child : nary.getChildNodes()) {
                    total.add(getNodeTime(ProfilingResults.bypassHints(child), results));
                }
            }
        });
        return total.longValue();
    }

    /**
     * Render Constant terms normally instead of the dynamic terms fields.
     */
    static class ProfilingTermRenderer extends QueryTermRenderer {

        public ProfilingTermRenderer(final PlanVarInfo theInfo) {
            super(theInfo);
        }

        @Override
        public String render(final QueryTerm theVar) {
            // Constants print their own text instead of going through the base renderer.
            if (theVar.isConstant()) {
                return theVar.toString();
            }

            return super.render(theVar);
        }
    }
}
