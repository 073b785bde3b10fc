/*
 * Gathers shutdown tasks in a static list and installs a single JVM shutdown hook on the first
 * registration. When the JVM exits, that hook copies the list under the class lock, sorts it by
 * priority and runs each task in turn, logging any failure.
 */
package com.selrobex.common.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs registered tasks, in order of priority (lowest first), from one JVM shutdown hook.
 */
public final class ShutDownHookManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(ShutDownHookManager.class);

    private static final List<Hook> HOOKS = new ArrayList<>();

    /**
     * Read and set only under the class lock in register, so the hook thread is added once.
     */
    private static boolean INSTALLED = false;

    private ShutDownHookManager() {
        throw new AssertionError();
    }

    private static final class Hook {
        final String mName;
        final Runnable mTask;
        final int mPriority;

        Hook(final String theName, final Runnable theTask, final int thePriority) {
            mName = theName;
            mTask = theTask;
            mPriority = thePriority;
        }
    }

    /**
     * Registers a task to run when the JVM shuts down; tasks of lower priority run first, and a failing task does not
     * stop the others.
     */
    public static synchronized void register(final String theName, final Runnable theTask, final int thePriority) {
        HOOKS.add(new Hook(theName, theTask, thePriority));
        if (!INSTALLED) {
            INSTALLED = true;
            Runtime.getRuntime().addShutdownHook(new Thread(ShutDownHookManager::runAll, "Drasator.ShutDownHooks"));
        }
    }

    private static void runAll() {
        final List<Hook> aHooks;
        synchronized (ShutDownHookManager.class) {
            // Copied under the same lock register uses, so a task registered during shutdown
            // cannot disturb the loop.
            aHooks = new ArrayList<>(HOOKS);
        }
        // List.sort is stable, so tasks of equal priority run in registration order: priorities 5,
        // 1, 5 run as 1, then the two 5s in the order they were added.
        aHooks.sort(Comparator.comparingInt(theHook -> theHook.mPriority));
        for (Hook aHook : aHooks) {
            try {
                aHook.mTask.run();
            }
            catch (Throwable e) {
                LOGGER.warn("Shutdown task {} failed", aHook.mName, e);
            }
        }
    }
}
