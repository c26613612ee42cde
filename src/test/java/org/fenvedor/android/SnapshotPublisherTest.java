package org.fenvedor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Tests SnapshotPublisher with an executor that only queues work, so each test chooses when, and
 * in what order, deliveries run. A new subscriber is first handed the current snapshot and then
 * newer ones. A delivery that is stale when it runs, or whose observer has unsubscribed, reaches
 * nobody.
 */
public class SnapshotPublisherTest {
    /** A dispatcher that queues work until the test runs it. */
    private final List<Runnable> queue = new ArrayList<Runnable>();
    private final SnapshotPublisher publisher = new SnapshotPublisher(
        new SnapshotPublisher.Executor() {
            public void execute(Runnable work) { queue.add(work); }
        }, "initial");

    private void drain() {
        while(!queue.isEmpty()) queue.remove(0).run();
    }

    private SnapshotPublisher.Subscription subscribe(final List<Object> seen) {
        return publisher.subscribe(new SnapshotPublisher.SnapshotObserver() {
            public void onSnapshot(Object snapshot) { seen.add(snapshot); }
        });
    }

    /**
     * Subscribing and two publishes queue three deliveries: initial, second and third. Moving
     * third to the front leaves initial and second stale, so only third is seen.
     */
    @Test public void subscriberGetsTheCurrentThenNewerSnapshots() {
        List<Object> seen = new ArrayList<Object>();
        subscribe(seen);
        publisher.publish("second");
        publisher.publish("third");
        // Run out of order: the newest goes first, the older ones are then stale.
        queue.add(0, queue.remove(2));
        drain();
        assertEquals(List.of("third"), seen);
        publisher.publish("fourth");
        drain();
        assertEquals(List.of("third", "fourth"), seen);
    }

    @Test public void unsubscribedOrReplacedObserversGetNothingQueued() {
        List<Object> first = new ArrayList<Object>();
        SnapshotPublisher.Subscription old = subscribe(first);
        List<Object> second = new ArrayList<Object>();
        subscribe(second);
        // The first observer gets nothing of what was queued for it, while the second still gets
        // initial.
        old.unsubscribe();
        drain();
        assertEquals(List.of(), first);
        assertEquals(List.of("initial"), second);
        assertFalse(old.isSubscribed());

        SnapshotPublisher.Subscription current = subscribe(second);
        publisher.publish("late");
        // Unsubscribing before the drain drops everything queued for this subscription, both its
        // first snapshot and late.
        current.unsubscribe();
        drain();
        assertEquals(List.of("initial"), second);
    }
}
