/*
 * Handles two incoming paths: execute requests and result confirmations. A request is acknowledged
 * at once, then the first copy of its id is run through the Registration found for the action's
 * exact class, on that registration's queue. The outcome is posted to the main looper into finish,
 * which records it in unconfirmedResults and starts the sendResult loop. That loop repeats every
 * RESEND_MS until a confirmation removes the entry or the grace time expires. The executor table
 * is static, so registrations are shared by every instance.
 */
package com.jalnetra.wearlibrary.phone.features;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.jalnetra.wearlibrary.phone.util.ExecutionQueue;
import com.jalnetra.wearlibrary.wear.connection.Connection;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Runs on the phone the actions the watch asks for with "/phoneaction_execute", each action class
 * by its registered executor on its queue. Every copy of a request is answered with "started";
 * only the first copy of an id runs. The result is resent each second until the watch confirms it
 * or the request's deadline is well past (the two clocks may differ).
 */
public class PhoneActions implements Connection.Protocol {

    /**
     * Wire paths: EXECUTE and EXECUTE_RESULT_CONFIRMED arrive from the watch; STARTED, SUCCESS and
     * FAILED are sent back, each starting with the request id.
     */
    private static final String EXECUTE = "/phoneaction_execute";
    private static final String EXECUTE_FAILED = "/phoneaction_execute_failed";
    private static final String EXECUTE_STARTED = "/phoneaction_execute_started";
    private static final String EXECUTE_RESULT_CONFIRMED = "/phoneaction_execute_confirmed";
    private static final String EXECUTE_SUCCESS = "/phoneaction_execute_success";

    private static final long RESEND_MS = 1000;
    /**
     * Resending stops once this phone's clock passes deadline plus this grace; with deadline
     * 100000 the last send happens at or before 160000.
     */
    private static final long DEADLINE_GRACE_MS = 60000;

    /**
     * Returning normally reports success, throwing PhoneActionException sends its message, and any
     * other exception sends a failure with empty text.
     */
    public interface PhoneActionExecutor<T> {
        void execute(String nodeId, T data) throws Exception;
    }

    /**
     * A failure whose message is shown to the user on the watch.
     */
    public static class PhoneActionException extends Exception {
        public PhoneActionException(String message) {
            super(message);
        }
    }

    /**
     * Pairs the queue an action class runs on with its executor, with the type parameter erased so
     * one map can hold every action class.
     */
    private static class Registration {
        final ExecutionQueue queue;
        final PhoneActionExecutor<Serializable> executor;

        Registration(ExecutionQueue queue, PhoneActionExecutor<Serializable> executor) {
            this.queue = queue;
            this.executor = executor;
        }
    }

    /**
     * Keyed by the exact action class, so an action whose class is a subclass of a registered one
     * finds no executor; registering a class again replaces its entry. Guarded by its own monitor.
     */
    private static final Map<Class<?>, Registration> executors = new HashMap<>();

    private Connection connection;
    private Handler handler;
    /**
     * Ids already run; a repeated request with a known id is acknowledged but not run again.
     * Entries are never removed.
     */
    private final Set<Long> startedIds = new HashSet<>();
    /** Error text of each unconfirmed result; null for a success. */
    private final Map<Long, String> unconfirmedResults = new HashMap<>();

    @SuppressWarnings("unchecked")
    public static <T extends Serializable> void register(Context context, ExecutionQueue queue, Class<T> actionClass, PhoneActionExecutor<T> executor) {
        synchronized (executors) {
            // The unchecked cast holds because run only passes actions whose getClass() equals the
            // key they were registered under.
            executors.put(actionClass, new Registration(queue, (PhoneActionExecutor<Serializable>) executor));
        }
    }

    @Override
    public void init(Context context, Connection conn) {
        this.connection = conn;
        // Results from executors and every resend are handled on the main looper through this
        // handler.
        this.handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void onConnected() {
    }

    @Override
    public void onDisconnected() {
    }

    @Override
    public void onMessageReceived(final String nodeId, String path, Connection.MessageInputStream ds) throws Exception {
        switch (path) {
            case EXECUTE: {
                final long id = ds.readLong();
                final long deadline = ds.readLong();
                final Serializable action = (Serializable) ds.readObject();
                // Sent before the duplicate check so watch retries of an already running id are
                // still acknowledged.
                sendId(EXECUTE_STARTED, id);
                // add returns false for an id seen before, which skips the run.
                if (startedIds.add(id)) {
                    run(nodeId, id, deadline, action);
                }
                break;
            }
            case EXECUTE_RESULT_CONFIRMED:
                // Removing the entry ends the resend loop at its next tick; an unknown id is a
                // no-op.
                unconfirmedResults.remove(ds.readLong());
                break;
        }
    }

    private void run(final String nodeId, final long id, final long deadline, final Serializable action) {
        final Registration registration;
        synchronized (executors) {
            registration = executors.get(action.getClass());
        }
        // An action class with no executor is answered at once as a failure with empty text, on
        // the calling thread.
        if (registration == null) {
            finish(id, deadline, "");
            return;
        }
        registration.queue.execute(new Runnable() {
            @Override
            public void run() {
                // null stands for success; a PhoneActionException without a message becomes "" so
                // it still counts as a failure.
                String error = null;
                try {
                    registration.executor.execute(nodeId, action);
                } catch (PhoneActionException e) {
                    error = e.getMessage() != null ? e.getMessage() : "";
                } catch (Exception e) {
                    error = "";
                }
                final String result = error;
                // Moves from the queue thread to the main looper, where the resend timers also
                // run.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        finish(id, deadline, result);
                    }
                });
            }
        });
    }

    private void finish(long id, long deadline, String error) {
        // Records the result as pending before the first send, so the loop below finds it.
        unconfirmedResults.put(id, error);
        sendResult(id, deadline);
    }

    private void sendResult(final long id, final long deadline) {
        // A missing entry means the result was confirmed or expired, which ends this resend chain.
        if (!unconfirmedResults.containsKey(id)) {
            return;
        }
        if (System.currentTimeMillis() > deadline + DEADLINE_GRACE_MS) {
            unconfirmedResults.remove(id);
            return;
        }
        final String error = unconfirmedResults.get(id);
        if (error == null) {
            sendId(EXECUTE_SUCCESS, id);
        } else {
            // A failure carries the id and then the error text as UTF.
            connection.send(EXECUTE_FAILED, new Connection.MessageDataProvider() {
                @Override
                public void fillData(Connection.MessageOutputStream ds) throws IOException {
                    ds.writeLong(id);
                    ds.writeUTF(error);
                }
            });
        }
        // Reschedules itself; the chain ends only through the two early returns above.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                sendResult(id, deadline);
            }
        }, RESEND_MS);
    }

    private void sendId(String path, final long id) {
        connection.send(path, new Connection.MessageDataProvider() {
            @Override
            public void fillData(Connection.MessageOutputStream ds) throws IOException {
                ds.writeLong(id);
            }
        });
    }

    /**
     * Channels are not used by this protocol.
     */
    @Override
    public void onChannelOpened(String nodeId, String path, Connection.ChannelInputStream in, Connection.ChannelOutputStream out) throws Exception {
    }
}
