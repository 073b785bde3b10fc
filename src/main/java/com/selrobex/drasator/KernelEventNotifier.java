package com.selrobex.drasator;

import com.selrobex.common.util.ListenerSupport;
import com.selrobex.common.util.ShutDownHookManager;

import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import shadow.com.google.inject.google.inject.Inject;

/**
 * Class for notifying listeners of events that occur within the kernel.
 *
 */
public final class KernelEventNotifier implements KernelEventBus {

	/**
	 * Chosen once at construction and never replaced, so each instance is either synchronous or
	 * asynchronous for its whole life.
	 */
	private final Notifier mNotifier;

	/**
	 *
	 * @param theListeners the listeners that should be notified of kernel events.
	 */
	KernelEventNotifier(Collection<KernelEventListener> theListeners) {
		this(new SimpleNotifier());
		// Listeners are registered in the collection's order.
		theListeners.forEach(mNotifier::addListener);
	}

	private KernelEventNotifier(Notifier theNotifier) {
		mNotifier = theNotifier;
	}

	/**
	 * The injected instance delivers events synchronously on the caller's thread.
	 */
	@Inject
	KernelEventNotifier() {
		this(new SimpleNotifier());
	}

	/**
	 * notifyListeners returns before listeners run. Events are delivered later on a
	 * DrasatorExecutor thread, in queue order.
	 */
	public static KernelEventNotifier createAsync() {
		return new KernelEventNotifier(new AsyncNotifier());
	}

	public static KernelEventNotifier createSync() {
		return new KernelEventNotifier(new SimpleNotifier());
	}

	/**
	 * 
	 * Notify listeners of a kernel event.
	 * 
	 * @param theEventType The type of the kernel event
	 * @param theDb The DB to which the event corresponds
	 */
	public void notifyListeners(final KernelEventType theEventType, final String theDb) {
		notifyListeners(theEventType, theDb, null);
	}

	/**
	 * 
	 * Notify listeners of a kernel event.
	 *  
	 * @param theEventType The type of the kernel event
	 * @param theDb The DB to which the event corresponds
	 * @param theValue The value associated with the kernel event
	 */
	public <T> void notifyListeners(final KernelEventType theEventType, final String theDb, final T theValue) {
		// The cast sends a null array to the varargs overload. createEvent treats a null array and
		// an empty one alike.
		notifyListeners(theEventType, theDb, theValue, (KernelEvent.Flags[]) null);
	}
	
	/**
	 * 
	 * Notify listeners of a kernel event.
	 *  
	 * @param theEventType The type of the kernel event
	 * @param theDb The DB to which the event corresponds
	 * @param theValue The value associated with the kernel event
	 */
	public <T> void notifyListeners(final KernelEventType theEventType, final String theDb, final T theValue, final KernelEvent.Flags... theFlags) {
        notifyListeners(createEvent(theEventType, theDb, theValue, theFlags));
	}

    private <T> KernelEvent<T> createEvent(KernelEventType theEventType,
                                         final String theDb,
                                         final T theValue,
                                         final KernelEvent.Flags... theFlags) {
        return Kernels.<T>event(theEventType)
                .value(theValue)
                .db(theDb)
                .flags((theFlags != null && theFlags.length != 0)
                        ? EnumSet.copyOf(Arrays.asList(theFlags))
                        : EnumSet.noneOf(KernelEvent.Flags.class))
                .create();
    }

    <T> void notifyListeners(KernelEvent<T> theEvent) {
		mNotifier.notifyListeners(theEvent);
	}

    @Override
	public void registerListener(KernelEventListener theListener) {
		mNotifier.addListener(theListener);
	}
	
	@Override
	public void unregisterListener(final KernelEventListener theKernelEventListener) {
		mNotifier.removeListener(theKernelEventListener);
	  }

	private static final class SimpleNotifier implements Notifier {
		private final ListenerSupport<KernelEventListener> mListeners;

		SimpleNotifier() {
			mListeners = ListenerSupport.create();
		}

		@Override
		public <T> void notifyListeners(KernelEvent<T> theEvent) {
			mListeners.forEach(l -> l.handleEvent(theEvent));
		}

		@Override
		public void addListener(KernelEventListener theListener) {
			mListeners.addListener(theListener);
		}

		@Override
		public void removeListener(KernelEventListener theKernelEventListener) {
			mListeners.removeListener(theKernelEventListener);
		}
	}

	public static final class AsyncNotifier implements Notifier, Runnable {
		private final ListenerSupport<KernelEventListener> mListeners;
		private final AtomicBoolean mRunning = new AtomicBoolean(false);
		private final ConcurrentLinkedQueue<KernelEvent<?>> mQueue = new ConcurrentLinkedQueue<>();

		AsyncNotifier() {
			mListeners = ListenerSupport.create();

			// Events still queued at shutdown are discarded, not delivered.
			ShutDownHookManager.register("KernelEventNotifier",
				mQueue::clear,
				4);
		}

		@Override
		public <T> void notifyListeners(KernelEvent<T> theEvent) {
			mQueue.offer(theEvent);

			// This is a cheap pre-check. startWorker's compare-and-exchange is what guarantees a
			// single worker.
			if (!mRunning.get()) {
				startWorker();
			}
		}

		private void startWorker() {
			// compareAndExchange returns the prior value. Seeing false means this call flipped the
			// flag, so exactly one caller submits the worker.
			if (!mRunning.compareAndExchange(false, true)) {
				DrasatorExecutor.execute(this);
			}
		}

		@Override
		public void run() {
			try {
				KernelEvent<?> current = mQueue.poll();
				while (current != null) {
					// The next event is read ahead so the last event before the queue drains can
					// be marked endOfBatch.
					KernelEvent<?> next = mQueue.poll();
					if (next == null) {
						current = current.toBuilder().endOfBatch().create();
					}

					KernelEvent<?> finalEvent = current;
					mListeners.forEach(l -> l.handleEvent(finalEvent));

					// The check happens between events. Thread.interrupted clears the flag.
					if (Thread.interrupted()) {
						throw new InterruptedException("Thread interrupted");
					}
					current = next;
					if (next == null) {
						// Events offered during delivery start a new batch here rather than ending
						// the worker.
						current = mQueue.poll();
					}
				}
			}
			catch (InterruptedException theE) {
				// Events left in the queue are not lost. The finally block restarts a worker if
				// any remain.
				throw new RuntimeException(theE);
			}
			finally {
				// The flag is reset before the queue is rechecked. An event offered while the flag
				// was still true skipped startWorker, so the recheck starts a worker for it.
				mRunning.set(false);

				if (!mQueue.isEmpty()) {
					// they raced us
					startWorker();
				}
			}
		}

		@Override
		public void addListener(KernelEventListener theListener) {
			mListeners.addListener(theListener);
		}

		@Override
		public void removeListener(KernelEventListener theKernelEventListener) {
			mListeners.removeListener(theKernelEventListener);
		}
	}

	private interface Notifier {
		<T> void notifyListeners(KernelEvent<T> theEvent);

		void addListener(KernelEventListener theListener);

		void removeListener(KernelEventListener theKernelEventListener);
	}

}
