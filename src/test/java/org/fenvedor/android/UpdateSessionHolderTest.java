/*
 * Checks UpdateSessionHolder's keyed sharing: an equal key reuses the active session, while a
 * different key is refused with IllegalStateException until a release that names both the key and
 * its session. It also checks that a failing attacher leaves no session active.
 */
package org.fenvedor.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class UpdateSessionHolderTest {
    private final UpdateSessionHolder holder = new UpdateSessionHolder();
    /**
     * Each create call returns a new Object, so assertSame on two sessions passes only if the
     * holder reused the first one.
     */
    private final UpdateSessionHolder.SessionFactory factory =
        new UpdateSessionHolder.SessionFactory() {
            public Object create() { return new Object(); }
        };

    @Test public void equalKeysShareAndOtherKeysWaitForRelease() {
        UpdateSessionHolder.Acquisition first = holder.acquire("update-1", factory);
        // new String gives an equal but distinct key, so sharing is expected to go by equals, not
        // by reference.
        UpdateSessionHolder.AttachResult shared = holder.attach(new String("update-1"), factory,
            new UpdateSessionHolder.Attacher() {
                public Object attach(Object session) { return "attached"; }
            });
        assertTrue(first.created);
        assertFalse(shared.created);
        assertSame(first.session, shared.session);
        try {
            holder.acquire("update-2", factory);
            fail("a different key got the active session");
        } catch(IllegalStateException expected) {
        }
        // An old session or another key leaves the active one in place.
        holder.release("update-1", new Object());
        holder.release("update-2", first.session);
        assertSame(first.session, holder.currentSession());
        holder.release("update-1", first.session);
        assertTrue(holder.acquire("update-2", factory).created);
    }

    @Test public void failedAttachReleasesTheSessionItCreated() {
        try {
            holder.attach("update-1", factory, new UpdateSessionHolder.Attacher() {
                public Object attach(Object session) { throw new IllegalStateException("attach"); }
            });
            fail("the attacher's failure was lost");
        } catch(IllegalStateException expected) {
        }
        // Creating a session for another key proves the failed attach left nothing active.
        assertTrue(holder.acquire("update-2", factory).created);
    }
}
