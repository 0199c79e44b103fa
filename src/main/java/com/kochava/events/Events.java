package com.kochava.events;

import android.annotation.SuppressLint;
import android.support.annotation.AnyThread;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.Size;

import org.jetbrains.annotations.Contract;

/**
 * <p>
 * It is the entry point for this library when it comes to processing various types of events.
 * Build an Event object and use the sendEvent method to send a particular Event.
 * </p>
 */
@Keep
@SuppressWarnings({"CanBeFinal", "WeakerAccess"})
public abstract class Events {
    // This guards creation of the shared instance so concurrent first callers get the same object.
    @NonNull
    private static final Object LOCK = new Object();
    
    // The instance is created lazily on the first getInstance call and reset to null by
    // unConfigure.
    @Nullable
    private static Events instance = null;
    
    // The constructor is package-private, so only classes in this package, such as EventsImpl, can
    // subclass Events.
    Events() {
    
    }
    
    /**
     * <p>
     * This is used to send a basic event of type custom.
     * </p>
     *
     * @param eventName This is the free form name of the event.
     */
    public abstract void sendEvent(@NonNull @Size(min = 1) String eventName);
    
    /**
     * <p>
     * This is used to send an Event.
     * </p>
     *
     * @param event The {@link Event Event} object to pass to the SDK.
     */
    @SuppressLint("CheckResult")
    @AnyThread
    public abstract void sendEvent(@NonNull final Event event);
    
    /**
     * <p>
     * This is used to send a basic event of type custom.
     * </p>
     *
     * @param eventName This is the free form name of the event.
     * @param eventData This is a free form JSONObject string with additional event information.
     */
    public abstract void sendEvent(@NonNull @Size(min = 1) String eventName,
                                   @NonNull final String eventData);
    
    @NonNull
    @Contract(pure = true)
    public static Events getInstance() {
        // The check and the assignment happen under one lock. Two threads therefore never create
        // separate instances.
        synchronized (LOCK) {
            if (instance == null) {
                instance = new EventsImpl();
            }
            return instance;
        }
    }
    
    // This runs the instance's own teardown before dropping it. The next getInstance call then
    // builds a fresh EventsImpl. It takes LOCK, as getInstance does.
    private static void unConfigure() {
        synchronized (LOCK) {
            if (instance != null) {
                instance.unConfigureImpl();
            }
            instance = null;
        }
    }
    
    // Each subclass supplies its own teardown, which unConfigure calls before clearing the
    // instance.
    protected abstract void unConfigureImpl();
}
