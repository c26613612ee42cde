/*
 * Tracks one active session tied to a key and guards it with the holder's monitor. acquire returns
 * the existing session when the same key asks again, creates one through the factory when none is
 * active, and refuses a different key while one is. attach combines acquire with an attacher call
 * and undoes a fresh creation if that call throws. release clears the slot only for the matching
 * key and session.
 */
package org.fenvedor.android;

final class UpdateSessionHolder {
    interface SessionFactory {
        Object create();
    }

    interface Attacher {
        Object attach(Object session);
    }

    static final class Acquisition {
        final Object session;
        final boolean created;
        Acquisition(Object session, boolean created) {
            this.session = session;
            this.created = created;
        }
    }

    static final class AttachResult {
        final Object session;
        final Object attached;
        final boolean created;
        AttachResult(Object session, Object attached, boolean created) {
            this.session = session;
            this.attached = attached;
            this.created = created;
        }
    }

    private Object activeKey;
    private Object activeSession;

    /**
     * Keys are compared with equals. The factory runs while the lock is held, so a factory that
     * waits on another thread calling this holder would deadlock.
     */
    synchronized Acquisition acquire(Object key, SessionFactory factory) {
        if (key == null || factory == null) {
            throw new IllegalArgumentException("key and factory are required");
        }
        if (activeSession != null) {
            if (!activeKey.equals(key)) {
                throw new IllegalStateException("a different update operation is already active");
            }
            return new Acquisition(activeSession, false);
        }
        Object created = factory.create();
        if (created == null) {
            throw new IllegalStateException("session factory returned null");
        }
        activeKey = key;
        activeSession = created;
        return new Acquisition(created, true);
    }

    synchronized AttachResult attach(Object key, SessionFactory factory, Attacher attacher) {
        if (attacher == null) {
            throw new IllegalArgumentException("attacher is required");
        }
        // Java monitors are reentrant, so this synchronized call keeps the same lock held across
        // acquire and the attacher.
        Acquisition acquisition = acquire(key, factory);
        Object attached;
        try {
            attached = attacher.attach(acquisition.session);
        } catch (RuntimeException | Error e) {
            // A session created for this call is released, so a failed attach leaves no session
            // active.
            if (acquisition.created) {
                release(key, acquisition.session);
            }
            throw e;
        }
        return new AttachResult(acquisition.session, attached, acquisition.created);
    }

    synchronized void release(Object key, Object session) {
        // Sessions are compared by identity, so an equal but distinct object, or a stale session
        // from before a newer acquire, releases nothing.
        if (activeSession == session && activeKey.equals(key)) {
            activeKey = null;
            activeSession = null;
        }
    }

    synchronized Object currentSession() {
        return activeSession;
    }
}
