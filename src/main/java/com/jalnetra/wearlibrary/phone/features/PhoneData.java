/*
 * Watch queries arrive in onMessageReceived and call load with initialLoad true; reload, called
 * from phone code, gets the PhoneData instance from Connection.get and calls load with false. load
 * looks up the Registration for the selector's exact class in the static table and runs its loader
 * on the registration's queue. That same thread then sends the selector and the returned data.
 * Loaders that share a queue run one at a time, in order.
 */
package com.jalnetra.wearlibrary.phone.features;

import android.content.Context;
import android.util.Log;

import com.jalnetra.wearlibrary.phone.connection.Connection;
import com.jalnetra.wearlibrary.phone.util.ExecutionQueue;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Loads on the phone the data the watch asks for with "/phonedata_query", each selector class by
 * its registered loader, and sends the result back with "/phonedata_result" (selector, then
 * data). A reload sends a fresh result unasked. A loader that throws sends nothing.
 */
public class PhoneData implements Connection.Protocol {

    private static final String QUERY = "/phonedata_query";
    private static final String RESULT = "/phonedata_result";

    private static final String TAG = "PhoneData";

    /**
     * initialLoad is true for a query from the watch and false for a reload started on the phone.
     */
    public interface PhoneDataLoader<S, R> {
        R loadData(S selector, boolean initialLoad) throws Exception;
    }

    private static class Registration {
        final ExecutionQueue queue;
        final PhoneDataLoader<Serializable, Object> loader;

        Registration(ExecutionQueue queue, PhoneDataLoader<Serializable, Object> loader) {
            this.queue = queue;
            this.loader = loader;
        }
    }

    /**
     * Static and keyed by exact selector class; a later registration for the same class replaces
     * the earlier one.
     */
    private static final Map<Class<?>, Registration> loaders = new HashMap<>();

    private com.jalnetra.wearlibrary.wear.connection.Connection connection;

    /**
     * @param queue Where the loader runs; null gives it a queue of its own.
     */
    @SuppressWarnings("unchecked")
    public static <S extends Serializable, R> void register(Context context, Class<S> selectorClass, int unused1, int unused2, ExecutionQueue queue, PhoneDataLoader<S, R> loader) {
        synchronized (loaders) {
            // With a null queue each registration gets its own ExecutionQueue, so its loads do not
            // wait behind other loaders.
            loaders.put(selectorClass, new Registration(queue != null ? queue : new ExecutionQueue(), (PhoneDataLoader<Serializable, Object>) loader));
        }
    }

    /**
     * Loads the data of this selector again and pushes it to the watch.
     */
    public static void reload(Context context, Serializable selector) {
        // The load runs through the instance Connection.get returns, so the result goes out on
        // that instance's connection.
        Connection.get(context, PhoneData.class).load(selector, false);
    }

    @Override
    public void init(Context context, com.jalnetra.wearlibrary.wear.connection.Connection conn) {
        this.connection = conn;
    }

    @Override
    public void onConnected() {
    }

    @Override
    public void onDisconnected() {
    }

    @Override
    public void onMessageReceived(String nodeId, String path, Connection.MessageInputStream ds) throws Exception {
        if (QUERY.equals(path)) {
            // The message body is the serialized selector alone.
            load((Serializable) ds.readObject(), true);
        }
    }

    private void load(final Serializable selector, final boolean initialLoad) {
        final Registration registration;
        synchronized (loaders) {
            registration = loaders.get(selector.getClass());
        }
        // A selector class with no loader gets only a log warning; the watch receives no reply.
        if (registration == null) {
            Log.w(TAG, "No loader for " + selector.getClass().getName());
            return;
        }
        registration.queue.execute(new Runnable() {
            @Override
            public void run() {
                final Object data;
                try {
                    data = registration.loader.loadData(selector, initialLoad);
                } catch (Exception e) {
                    // The error is only logged, so the watch gets no result for this selector.
                    Log.e(TAG, "Loading " + selector.getClass().getName() + " failed", e);
                    return;
                }
                // The selector is written first so the receiver can tell which query the data
                // answers.
                connection.send(RESULT, new Connection.MessageDataProvider() {
                    @Override
                    public void fillData(Connection.MessageOutputStream ds) throws IOException {
                        ds.writeObject(selector);
                        ds.writeObject(data);
                    }
                });
            }
        });
    }

    @Override
    public void onChannelOpened(String nodeId, String path, Connection.ChannelInputStream in, Connection.ChannelOutputStream out) throws Exception {
    }
}
