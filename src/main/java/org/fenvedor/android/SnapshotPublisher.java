/*
 * Holds the latest snapshot and hands it to at most one observer through a supplied executor. Each
 * subscribe replaces the observer, bumps a generation counter and queues delivery of the current
 * snapshot. Each publish stores the value, bumps a sequence and queues delivery. The queued tasks
 * check under the lock that their generation is still current and their sequence is newer than the
 * last delivered, so stale or reordered deliveries are dropped, and the observer itself is called
 * outside the lock.
 */
package org.fenvedor.android;

final class SnapshotPublisher {
    interface Executor {
        void execute(Runnable work);
    }

    interface SnapshotObserver {
        void onSnapshot(Object snapshot);
    }

    /**
     * Ties the handle to the generation it was issued for, so an old handle can neither clear nor
     * report on a later observer.
     */
    static final class Subscription {
        private final SnapshotPublisher owner;
        private final long generation;

        Subscription(SnapshotPublisher owner, long generation) {
            this.owner = owner;
            this.generation = generation;
        }

        void unsubscribe() {
            owner.clearObserver(generation);
        }

        boolean isSubscribed() {
            return owner.isActive(generation);
        }
    }

    private final Object lock = new Object();
    private final Executor dispatcher;
    private Object snapshot;
    private long snapshotSequence;
    private long observerGeneration;
    private SnapshotObserver observer;
    private long lastDelivered = Long.MIN_VALUE;

    SnapshotPublisher(Executor dispatcher, Object initialSnapshot) {
        if (dispatcher == null || initialSnapshot == null) {
            throw new IllegalArgumentException("dispatcher and initial snapshot are required");
        }
        this.dispatcher = dispatcher;
        snapshot = initialSnapshot;
    }

    Subscription subscribe(SnapshotObserver value) {
        if (value == null) {
            throw new IllegalArgumentException("observer is required");
        }
        final long generation;
        final Object initial;
        final long sequence;
        synchronized (lock) {
            generation = ++observerGeneration;
            observer = value;
            // Reset so the new observer gets the current snapshot even if that sequence already
            // reached the previous observer.
            lastDelivered = Long.MIN_VALUE;
            sequence = snapshotSequence;
            initial = snapshot;
        }
        deliver(generation, sequence, initial);
        return new Subscription(this, generation);
    }

    void publish(Object value) {
        if (value == null) {
            throw new IllegalArgumentException("snapshot is required");
        }
        final long generation;
        final long sequence;
        synchronized (lock) {
            snapshot = value;
            sequence = ++snapshotSequence;
            generation = observerGeneration;
        }
        deliver(generation, sequence, value);
    }

    private void clearObserver(long generation) {
        synchronized (lock) {
            if (observerGeneration != generation) {
                return;
            }
            // Bumping the generation makes any delivery already queued for this observer discard
            // itself.
            observerGeneration++;
            observer = null;
        }
    }

    private boolean isActive(long generation) {
        synchronized (lock) {
            return observerGeneration == generation && observer != null;
        }
    }

    private void deliver(final long generation, final long sequence, final Object value) {
        dispatcher.execute(new Runnable() {
            @Override public void run() {
                final SnapshotObserver current;
                synchronized (lock) {
                    // Example: if tasks for sequences 5 and 4 run in that order, 5 is delivered
                    // and 4 is dropped because 4 <= 5.
                    if (observerGeneration != generation || observer == null
                            || sequence <= lastDelivered) {
                        return;
                    }
                    lastDelivered = sequence;
                    current = observer;
                }
                current.onSnapshot(value);
            }
        });
    }
}
