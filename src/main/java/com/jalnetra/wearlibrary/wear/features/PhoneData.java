/*
 * Caches and hands out phone answers, keyed by the serialized form of a Serializable selector.
 * query registers a callback under that key, gives it the cached value at once, and always sends
 * the selector to the phone. A RESULT message carries a selector and then data. It updates the
 * cache and calls every callback of that key whose context is not a finishing or destroyed
 * activity, dropping those that are. Neither map is synchronized; both are used from the main
 * thread, where Connection delivers messages.
 */
package com.jalnetra.wearlibrary.wear.features;

import android.app.Activity;
import android.content.Context;
import android.util.Base64;

import com.jalnetra.wearlibrary.wear.connection.Connection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Asks the phone for data by a selector and delivers each answer, and each result the phone
 * pushes after a reload, on the main thread to every live callback of an equal selector (same
 * class, same field values). The last value of each selector is kept and handed at once to new
 * queries; finished activities get nothing more.
 */
public class PhoneData implements Connection.Protocol {

    private static final String QUERY = "/phonedata_query";
    private static final String RESULT = "/phonedata_result";

    public interface PhoneDataCallback<T> {
        Context getContext();

        void onDataReceived(T data);
    }

    private Connection connection;
    /**
     * Keyed by key(selector); a stored null still counts as received, because containsKey is what
     * gets checked.
     */
    private final Map<String, Object> lastValues = new HashMap<>();
    /**
     * A list only shrinks when a dead activity's callback is met during delivery.
     */
    private final Map<String, List<PhoneDataCallback<Object>>> callbacks = new HashMap<>();

    /**
     * Call on the main thread.
     */
    @SuppressWarnings("unchecked")
    public static <T> void query(Context context, final Serializable selector, PhoneDataCallback<T> callback) {
        Connection.get(context, PhoneData.class).query(selector, (PhoneDataCallback<Object>) callback);
    }

    /**
     * The value last received for this selector, or null.
     */
    public static Object getLastValue(Context context, Serializable selector) {
        return Connection.get(context, PhoneData.class).lastValues.get(key(selector));
    }

    private void query(final Serializable selector, PhoneDataCallback<Object> callback) {
        String key = key(selector);
        if (callback != null) {
            List<PhoneDataCallback<Object>> list = callbacks.get(key);
            if (list == null) {
                list = new ArrayList<>();
                callbacks.put(key, list);
            }
            // Uses an equals check, so querying again with the same callback does not double its
            // deliveries.
            if (!list.contains(callback)) {
                list.add(callback);
            }
            // The cached value is delivered synchronously, before the query even leaves, so the
            // callback can fire twice: now and again on the phone's answer.
            if (lastValues.containsKey(key)) {
                callback.onDataReceived(lastValues.get(key));
            }
        }
        // Sent even when the callback is null, so the phone is asked whether or not anyone
        // listens.
        connection.send(QUERY, new Connection.MessageDataProvider() {
            @Override
            public void fillData(Connection.MessageOutputStream ds) throws IOException {
                ds.writeObject(selector);
            }
        });
    }

    private static String key(Serializable selector) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(selector);
            out.close();
            // Equal bytes give equal keys, so two selectors of one class with the same field
            // values match even when they are different objects; NO_WRAP keeps the key on one
            // line.
            return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public void init(Context context, Connection conn) {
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
        if (RESULT.equals(path)) {
            // The selector is read back and serialized again here, so it must deserialize to a
            // class this side has.
            String key = key((Serializable) ds.readObject());
            Object data = ds.readObject();
            lastValues.put(key, data);
            List<PhoneDataCallback<Object>> list = callbacks.get(key);
            if (list != null) {
                // Iterates over a copy, so removing dead callbacks, or a callback that queries
                // again, does not disturb the loop.
                for (PhoneDataCallback<Object> callback : new ArrayList<>(list)) {
                    Context context = callback.getContext();
                    // Contexts that are not activities are never pruned.
                    if (context instanceof Activity && (((Activity) context).isFinishing() || ((Activity) context).isDestroyed())) {
                        list.remove(callback);
                    } else {
                        callback.onDataReceived(data);
                    }
                }
            }
        }
    }

    @Override
    public void onChannelOpened(String nodeId, String path, Connection.ChannelInputStream in, Connection.ChannelOutputStream out) throws Exception {
    }
}
