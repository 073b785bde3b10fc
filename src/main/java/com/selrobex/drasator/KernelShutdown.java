/*
 * Keeps a registry of live kernels and shuts them all down from a JVM shutdown hook registered
 * when the class initializes. Each kernel runs its shutdown with a superuser Shiro subject bound
 * to the current thread and unbound afterwards.
 */
package com.selrobex.drasator;

import com.selrobex.common.util.ShutDownHookManager;
import com.selrobex.common.util.concurrent.DaemonExecutor;
import com.selrobex.common.util.concurrent.SharedExecutor;
import com.selrobex.common.util.concurrent.SharedForkJoinExecutor;
import com.selrobex.drasator.security.ShiroUtils;

import java.util.Calendar;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.shiro.util.ThreadContext;

import shadow.com.google.common.google.common.annotations.VisibleForTesting;

public final class KernelShutdown {

	private KernelShutdown() {
		throw new AssertionError();
	}

	/**
	 * Each value is a Throwable whose stack trace records where the kernel was registered.
	 */
	private static final ConcurrentMap<Kernel, Throwable> mKernels = new ConcurrentHashMap<>();

	static {
		// Registered once, when the class is first initialized.
		ShutDownHookManager.register("Drasator.Shutdown.Hook", KernelShutdown::shutdown, 0);
	}

	@VisibleForTesting
	public static Map<Kernel, Throwable> getRegisteredKernels() {
		return Collections.unmodifiableMap(mKernels);
	}

	public static synchronized void register(Kernel theKernel) {
		mKernels.put(theKernel, new Throwable("Creation stack trace for kernel " + theKernel.getId()));
	}

	public static void unregister(Kernel theKernel) {
		mKernels.remove(theKernel);
	}

	/**
	 * The shared executors shut down even if kernel shutdown throws. Per kernel, only
	 * DrasatorException is caught, so any other exception ends the loop early.
	 */
	private static synchronized void shutdown() {
		try {
			shutdownKernels();
		} finally {
			SharedExecutor.shutdown();
			DaemonExecutor.shutdown();

			SharedForkJoinExecutor.shutdown();

			System.out.printf("Drasator server %s shutdown on %s.%n%n%n", "11.1.0", Calendar.getInstance().getTime());
		}
	}

	private static void shutdownKernels() {
		// Iterates a live view of the map, so kernels unregistering during shutdown do not break
		// the loop.
		for (final Kernel aKernel : mKernels.keySet()) {
			ThreadContext.bind(ShiroUtils.createSuperUser(aKernel.getSecurityManager()));
			try {
				aKernel.shutdown();
			} catch (DrasatorException e) {
				System.err.println("There was a problem shutting down a kernel");
				e.printStackTrace();
			} finally
			{
				ThreadContext.unbindSubject();
			}
		}
	}

	/**
	 * Shuts down one kernel the same way, without touching the registry or shared executors.
	 */
	public static void shutdown(final Kernel theKernel) {
		ThreadContext.bind(ShiroUtils.createSuperUser(theKernel.getSecurityManager()));
		try {
			theKernel.shutdown();
		} catch (DrasatorException e) {
			System.err.println("There was a problem shutting down a kernel");
			e.printStackTrace();
		} finally
		{
			ThreadContext.unbindSubject();
		}
	}
}
