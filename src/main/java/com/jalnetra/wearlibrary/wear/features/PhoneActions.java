/*
 * Sends a serializable action to the phone and reports its outcome to callbacks. execute checks
 * the link and records the callbacks under a random id. It then resends EXECUTE every second until
 * the phone reports it started, a result arrives, or the send deadline passes. After a start, it
 * polls until the execute deadline. Success and failure messages remove the id, run the callbacks
 * on the handler thread, and are confirmed back to the phone.
 */
package com.jalnetra.wearlibrary.wear.features;

import android.content.Context;
import android.os.Handler;

import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.wear.connection.Connection;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class PhoneActions implements Connection.Protocol{

    private static final String EXECUTE = "/phoneaction_execute";
    private static final String EXECUTE_FAILED = "/phoneaction_execute_failed";
    private static final String EXECUTE_STARTED = "/phoneaction_execute_started";
    private static final String EXECUTE_RESULT_CONFIRMED = "/phoneaction_execute_confirmed";
    private static final String EXECUTE_SUCCESS = "/phoneaction_execute_success";


    public interface PhoneActionCallback {
        void onSuccess();

        void onFail(String error);

        void onTimeout();
    }

    private Context context;
    private Handler handler;

    /**
     * An id present here means the action is still pending. Removing it is what stops both retry
     * loops and silences later timeouts.
     */
    private Map<Long, PhoneActionCallback[]> actionCallbacks = new HashMap<>();
    /**
     * Ids for which the phone has reported a start that keepSending has not yet consumed.
     */
    private Set<Long> actionStarted = new HashSet<>();

    @Override
    public void init(Context context, Connection conn) {
        this.context = context;
        this.handler = new Handler();
    }

    @Override
    public void onConnected() {

    }

    @Override
    public void onDisconnected() {

    }

    @Override
    public void onMessageReceived(String nodeId, String path, Connection.MessageInputStream ds) throws Exception {
        switch (path) {
            case EXECUTE_SUCCESS: {
                final long id = ds.readLong();
                final PhoneActionCallback[] callbacks = actionCallbacks.get(id);
                // Removing the entries before the callbacks run means a duplicate or late result
                // finds nothing, and only gets confirmed again.
                actionCallbacks.remove(id);
                actionStarted.remove(id);
                if(callbacks != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            for (int i = 0; i < callbacks.length; i++) {
                                if (callbacks[i] != null)
                                    callbacks[i].onSuccess();
                            }
                        }
                    });
                }
                // The confirmation is sent even when no callbacks were found, e.g. after a
                // timeout, so the phone still gets an acknowledgement.
                sendConfirmed(id);
            }
            break;
            case EXECUTE_FAILED: {
                final long id = ds.readLong();
                String serr = ds.readUTF();
                // An empty error string on the wire stands for no message and reaches onFail as
                // null.
                if (serr.length() == 0) {
                    serr = null;
                }
                final String err = serr;
                final PhoneActionCallback[] callbacks = actionCallbacks.get(id);
                actionCallbacks.remove(id);
                actionStarted.remove(id);
                if(callbacks != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            for (int i = 0; i < callbacks.length; i++)
                                if (callbacks[i] != null)
                                    callbacks[i].onFail(err);
                        }
                    });
                }
                sendConfirmed(id);
            }
            break;
            case EXECUTE_STARTED: {
                long id = ds.readLong();
                actionStarted.add(id);
            }
            break;
        }
    }

    private void sendConfirmed(final long id) {
        Connection.send(context, EXECUTE_RESULT_CONFIRMED, new Connection.MessageDataProvider() {
            @Override
            public void fillData(Connection.MessageOutputStream ds) throws IOException {
                ds.writeLong(id);
            }
        });
    }

    @Override
    public void onChannelOpened(String nodeId, String path, Connection.ChannelInputStream channelInputStream, Connection.ChannelOutputStream channelOutputStream) throws Exception {

    }

    /**
     * Defaults: 10000 ms to get the action started, and 30000 ms more for it to finish.
     */
    public static void execute(Context context, Serializable phoneAction, PhoneActionCallback... callbacks) {
        execute(context, phoneAction, 10000, 30000, callbacks);
    }

    /**
     * Keeps the 10000 ms send window and lets the caller set only the execution time.
     */
    public static void execute(Context context, Serializable phoneAction, int executeTimeout, PhoneActionCallback... callbacks) {
        execute(context, phoneAction, 10000, executeTimeout, callbacks);
    }

    public static void execute(Context context, Serializable phoneAction, int sendTimeout, int executeTimeout, PhoneActionCallback... callbacks) {
        PhoneActions phoneActions = Connection.get(context, PhoneActions.class);
        phoneActions.execute(phoneAction, sendTimeout, executeTimeout, callbacks);
    }


    private void execute(final Serializable phoneAction, int sendTimeout, final int executeTimeout, final PhoneActionCallback... callbacks) {
        // The random int is widened to long and keys both collections. The deadlines are absolute:
        // with the defaults, resending stops 10 s after the call and the result is awaited until
        // 40 s after it.
        final long id = new Random().nextInt();
        final long sendTimeoutMillis = System.currentTimeMillis() + sendTimeout;
        final long executeTimeoutMillis = System.currentTimeMillis() + sendTimeout + executeTimeout;
        Connection.checkConnection(context, new Connection.ConnectionCallback() {
            @Override
            public void isConnected(boolean isConnected) {
                // On a broken link, every callback gets onFail with the disconnected string
                // directly on this callback's thread, and nothing is recorded.
                if (!isConnected) {
                    for (int i = 0; i < callbacks.length; i++)
                        if (callbacks[i] != null)
                            callbacks[i].onFail(context.getString(R.string.watch_disconnected));
                } else {
                    actionCallbacks.put(id, callbacks);
                    keepSending(phoneAction, id, sendTimeoutMillis, executeTimeoutMillis);
                }
            }
        });

    }

    /**
     * Each pass first checks for a start, then the send deadline, and only then resends and
     * schedules itself again after 1000 ms. A start reported between passes is therefore noticed
     * within about a second.
     */
    private void keepSending(final Serializable phoneAction, final long id, final long sendTimeoutMillis, final long executeTimeoutMillis) {
        final PhoneActionCallback[] callbacks = actionCallbacks.get(id);
        if(callbacks != null) {
            if(actionStarted.contains(id)) {
                actionStarted.remove(id);
                keepWaiting(id, executeTimeoutMillis);
            }
            else if (sendTimeoutMillis < System.currentTimeMillis()) {
                actionCallbacks.remove(id);
                for (int i = 0; i < callbacks.length; i++)
                    if (callbacks[i] != null)
                        callbacks[i].onTimeout();
            } else {
                // Payload order is the id, the absolute execute deadline in milliseconds, then the
                // serialized action.
                Connection.send(context, EXECUTE, new Connection.MessageDataProvider() {
                    @Override
                    public void fillData(Connection.MessageOutputStream ds) throws IOException {
                        ds.writeLong(id);
                        ds.writeLong(executeTimeoutMillis);
                        ds.writeObject(phoneAction);
                    }
                });
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        keepSending(phoneAction, id, sendTimeoutMillis, executeTimeoutMillis);
                    }
                }, 1000);

            }
        }
    }
    /**
     * Polls once a second. It stops silently once a result has removed the id, or reports
     * onTimeout once the execute deadline has passed.
     */
    private void keepWaiting(final long id, final long executeTimeoutMillis) {
        final PhoneActionCallback[] callbacks = actionCallbacks.get(id);
        if(callbacks != null) {
            if (executeTimeoutMillis < System.currentTimeMillis()) {
                actionCallbacks.remove(id);
                for (int i = 0; i < callbacks.length; i++)
                    if (callbacks[i] != null)
                        callbacks[i].onTimeout();
            } else {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        keepWaiting(id, executeTimeoutMillis);
                    }
                }, 1000);

            }
        }
    }
}
