/*
 * Keeps listeners through weak references, so registering an object does not keep it alive. Each
 * listener is marked either to be called directly by ForEach on the caller's thread or later
 * through AdSystem's callback queue. Cleared references are dropped whenever Remove or
 * GetValidDelegates walks the set, and all access to the set holds its lock.
 */
package com.obvovel.adsystem;

import androidx.annotation.Keep;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

@Keep
public class Delegates<DelegateType> {
    public interface Action<DelegateType> {
        void perform(final DelegateType t);
    }

    /**
     * Equality and hash follow the referenced object, so adding the same object again, through
     * either Add or AddThreadSafe, leaves the first entry and its call mode unchanged.
     */
    private class DelegateWrapper {
        public boolean callThreadSafely;
        public WeakReference<DelegateType> delegateRef;

        public DelegateWrapper(final DelegateType value, boolean callThreadSafely) {
            this.delegateRef = new WeakReference<DelegateType>(value);
            this.callThreadSafely = callThreadSafely;
        }

        @Override
        public final boolean equals(final Object otherObject) {
            if (this == otherObject) {
                return true;
            }

            if (!(otherObject instanceof Delegates.DelegateWrapper)) {
                return false;
            }

            final Delegates<?>.DelegateWrapper other = (Delegates<?>.DelegateWrapper) otherObject;
            final Object thisWeakRef = this.delegateRef != null ? this.delegateRef.get() : null;
            final Object otherWeakRef = other.delegateRef != null ? other.delegateRef.get() : null;
            return Objects.equals(thisWeakRef, otherWeakRef);
        }

        @Override
        public int hashCode() {
            final DelegateType thisWeakRef = this.delegateRef != null ? this.delegateRef.get() : null;
            return Objects.hashCode(thisWeakRef);
        }
    }

    private final Set<DelegateWrapper> delegates = new LinkedHashSet<DelegateWrapper>();

    /**
     * Null is ignored; entries keep the order in which they were first added.
     */
    public void Add(final DelegateType delegate) {
        if (delegate != null) {
            synchronized (this.delegates) {
                this.delegates.add(new DelegateWrapper(delegate, false));
            }
        }
    }

    public void AddThreadSafe(final DelegateType delegate) {
        if (delegate != null) {
            synchronized (this.delegates) {
                this.delegates.add(new DelegateWrapper(delegate, true));
            }
        }
    }

    /**
     * Matches by identity and also removes every entry whose object was collected.
     */
    public void Remove(final DelegateType delegate) {
        synchronized (this.delegates) {
            Iterator<DelegateWrapper> iterator = this.delegates.iterator();
            while (iterator.hasNext()) {
                DelegateWrapper thisDelegateReference = iterator.next();
                DelegateType thisDelegate = (thisDelegateReference.delegateRef != null)
                    ? thisDelegateReference.delegateRef.get()
                    : null;

                if (thisDelegate == null || thisDelegate == delegate) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Direct delegates run now in insertion order; queued delegates are collected only when the
     * callback runs, so delegates added before then are included. Both loops use copies, so an
     * action may call Add or Remove.
     */
    public void ForEach(final Action<DelegateType> action) {
        for (final DelegateType delegate : this.GetValidDelegates(false)) {
            action.perform(delegate);
        }

        AdSystem.GetInstance().AddCallback(new Runnable() {
            @Override
            public void run() {
                for (final DelegateType otherThreadSafeDelegate : Delegates.this.GetValidDelegates(true)) {
                    action.perform(otherThreadSafeDelegate);
                }
            }
        });
    }

    /**
     * Returns a copy taken under the lock, filtered by call mode, pruning collected entries as it
     * goes.
     */
    private Set<DelegateType> GetValidDelegates(boolean callThreadSafely) {
        final Set<DelegateType> delegates = new LinkedHashSet<DelegateType>();
        synchronized (this.delegates) {
            Iterator<DelegateWrapper> iterator = this.delegates.iterator();
            while(iterator.hasNext()) {
                DelegateWrapper thisDelegateWrapper = iterator.next();

                DelegateType thisDelegate = (thisDelegateWrapper.delegateRef != null)
                    ? thisDelegateWrapper.delegateRef.get()
                    : null;

                if (thisDelegate == null) {
                    iterator.remove();
                } else {
                    if (thisDelegateWrapper.callThreadSafely == callThreadSafely) {
                        delegates.add(thisDelegate);
                    }
                }
            }
        }
        return delegates;
    }
}
