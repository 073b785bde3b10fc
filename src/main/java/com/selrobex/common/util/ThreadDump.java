/*
 * Builds a text dump of all JVM threads from a ThreadMXBean, merging threads whose stacks are
 * identical. dump groups ThreadInfo by stack in an insertion-ordered map, then sorts the groups
 * with the comparator given at construction. For each group it writes a count line, one line per
 * thread with its state and blocking lock, the monitors and synchronizers that thread holds, and
 * finally the shared stack once.
 */
package com.selrobex.common.util;

import java.lang.management.LockInfo;
import java.lang.management.MonitorInfo;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A dump of the threads of the JVM where the threads with the same stack are written together, the groups in the
 * order of the given comparator.
 */
public final class ThreadDump {

    private final ThreadMXBean mThreads;

    /**
     * Sees each group as an entry of its stack and its threads, so it can order groups by size, by
     * stack, or by both.
     */
    private final Comparator<Map.Entry<List<StackTraceElement>, List<ThreadInfo>>> mOrder;

    public ThreadDump(final ThreadMXBean theThreads, final Comparator<Map.Entry<List<StackTraceElement>, List<ThreadInfo>>> theOrder) {
        mThreads = theThreads;
        mOrder = theOrder;
    }

    /**
     * Returns the dump.
     *
     * @param theLockedMonitors      whether to list the monitors each thread holds
     * @param theLockedSynchronizers whether to list the synchronizers each thread holds
     */
    public String dump(final boolean theLockedMonitors, final boolean theLockedSynchronizers) {
        final Map<List<StackTraceElement>, List<ThreadInfo>> aGroups = new LinkedHashMap<>();
        // The flags go straight to dumpAllThreads. When one is false, the matching held list comes
        // back empty and no holds lines are written for it.
        for (ThreadInfo aThread : mThreads.dumpAllThreads(theLockedMonitors, theLockedSynchronizers)) {
            if (aThread != null) {
                // Arrays.asList gives a key with element-wise equals and hashCode, so threads with
                // equal frames share a group; a raw array would compare by identity.
                aGroups.computeIfAbsent(Arrays.asList(aThread.getStackTrace()), theKey -> new ArrayList<>()).add(aThread);
            }
        }

        final List<Map.Entry<List<StackTraceElement>, List<ThreadInfo>>> aEntries = new ArrayList<>(aGroups.entrySet());
        aEntries.sort(mOrder);

        final StringBuilder aBuilder = new StringBuilder();
        for (Map.Entry<List<StackTraceElement>, List<ThreadInfo>> aEntry : aEntries) {
            // Writes 1 thread: or 3 threads:, by count.
            aBuilder.append(aEntry.getValue().size()).append(aEntry.getValue().size() == 1 ? " thread:" : " threads:").append('\n');
            for (ThreadInfo aThread : aEntry.getValue()) {
                aBuilder.append("  \"").append(aThread.getThreadName()).append("\" #").append(aThread.getThreadId())
                        .append(' ').append(aThread.getThreadState());
                // A lock name appears only when the thread waits or blocks on one. The owner is
                // added only when another thread holds that lock.
                if (aThread.getLockName() != null) {
                    aBuilder.append(" on ").append(aThread.getLockName());
                    if (aThread.getLockOwnerName() != null) {
                        aBuilder.append(" owned by \"").append(aThread.getLockOwnerName()).append('"');
                    }
                }
                aBuilder.append('\n');
                for (MonitorInfo aMonitor : aThread.getLockedMonitors()) {
                    // Each monitor is paired with the frame where it was locked.
                    aBuilder.append("    holds ").append(aMonitor).append(" (").append(aMonitor.getLockedStackFrame()).append(")\n");
                }
                for (LockInfo aLock : aThread.getLockedSynchronizers()) {
                    aBuilder.append("    holds ").append(aLock).append('\n');
                }
            }
            // The stack is printed once, after all the threads of the group, since every one of
            // them has these frames.
            for (StackTraceElement aFrame : aEntry.getKey()) {
                aBuilder.append("\tat ").append(aFrame).append('\n');
            }
            aBuilder.append('\n');
        }
        return aBuilder.toString();
    }
}
