/*
 * Sends analytics events: each sendEvent overload holds the instance lock, gets the application
 * context from the Kochava singleton, turns the event into its JSON text with Event.toString and
 * passes that text to EventSender.send. When no context is available, the event is logged as
 * invalid and dropped rather than queued.
 */
package com.kochava.events;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.AnyThread;
import android.support.annotation.NonNull;
import android.support.annotation.Size;

import com.kochava.Kochava;
import com.kochava.internal.EventSender;
import com.kochava.logger.Logger;

final class EventsImpl extends Events {
    /**
     * Serializes all three sendEvent overloads on this instance, so context lookup and dispatch
     * for one event complete before another begins.
     */
    @NonNull
    private final Object lock = new Object();
    @NonNull
    private final Logger logger = Logger.getInstance(com.kochava.logger.Module.KOCHAVA_SDK);
    
    EventsImpl() {
    }
    
    @Override
    @SuppressLint("CheckResult")
    @AnyThread
    public final void sendEvent(@NonNull Event event) {
        synchronized (lock) {
            logger.info("Events.sendEvent(Event)");
            
            final Context context = Kochava.getInstance().getContext();
            
            // A missing context or a null event logs a warning and returns without sending
            // anything.
            if (context == null || event == null) {
                logger.warn("Events.sendEvent(Event)", "Invalid Input");
                return;
            }
            
            EventSender.send(context, event.toString());
        }
    }
    
    @Override
    public final void sendEvent(@NonNull @Size(min = 1) final String eventName) {
        synchronized (lock) {
            logger.info("Events.sendEvent(String,String)");
            
            final Context context = Kochava.getInstance().getContext();
            
            // A null name is stored as an empty event_name by the Event constructor.
            final Event event = Event.buildWithName(eventName);
            
            if (context == null) {
                logger.warn("Events.sendEvent(String,String)", "Invalid Input");
                return;
            }
            
            EventSender.send(context, event.toString());
        }
    }
    
    @Override
    public final void sendEvent(@NonNull @Size(min = 1) final String eventName,
                                @NonNull final String eventData) {
        synchronized (lock) {
            logger.info("Events.sendEvent(String,String)");
            
            final Context context = Kochava.getInstance().getContext();
            
            // setEventData stores a parsed JSON object when the text parses, and otherwise keeps
            // the raw string under event_data.
            final Event event = Event.buildWithName(eventName).setEventData(eventData);
            
            if (context == null) {
                logger.warn("Events.sendEvent(String,String)", "Invalid Input");
                return;
            }
            
            EventSender.send(context, event.toString());
        }
    }
    
    @Override
    final protected void unConfigureImpl() {
    }
}
