package com.jalnetra.wearlibrary;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.jalnetra.wearlibrary.wear.connection.Connection;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

/**
 * Phone and watch in one Robolectric process, as a whole-system run has them: the watch is the
 * test's application, the phone a context of its own whose preferences are kept apart.
 */
public final class LinkTestSupport {
    private LinkTestSupport() {
    }

    /** The phone's context: same app, own preferences files. */
    public static Context phoneContext() {
        return phoneContext(RuntimeEnvironment.getApplication());
    }

    public static Context phoneContext(Context app) {
        return new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                return this;
            }

            @Override
            public SharedPreferences getSharedPreferences(String name, int mode) {
                return super.getSharedPreferences("phone_" + name, mode);
            }
        };
    }

    /** The watch's and the phone's Connection classes, each with its static instance. */
    private static final Class<?>[] CONNECTIONS = { Connection.class, com.jalnetra.wearlibrary.phone.connection.Connection.class };

    private static Field instanceField(Class<?> connectionClass) throws NoSuchFieldException {
        Field instance = connectionClass.getDeclaredField("instance");
        instance.setAccessible(true);
        return instance;
    }

    /** Forgets the Connections of earlier tests and takes their nodes off the data layer. */
    public static void resetConnections() throws Exception {
        for (Class<?> connectionClass : CONNECTIONS) {
            Field instance = instanceField(connectionClass);
            Object connection = instance.get(null);
            if (connection != null) {
                Field protocols = Connection.class.getDeclaredField("protocols");
                protocols.setAccessible(true);
                java.util.Map<?, ?> registered = (java.util.Map<?, ?>) protocols.get(connection);
                // The watch's HTTP bridge of an earlier test gives up its port.
                Object bridge = registered.get(com.jalnetra.wearlibrary.wear.features.HttpBridge.class);
                if (bridge != null) {
                    Field serverSocket = bridge.getClass().getDeclaredField("serverSocket");
                    serverSocket.setAccessible(true);
                    java.net.ServerSocket socket = (java.net.ServerSocket) serverSocket.get(bridge);
                    if (socket != null) {
                        socket.close();
                    }
                }
                // Its asset loader's restart timer stops, so it asks no later test's Connection.
                Object loader = registered.get(com.jalnetra.wearlibrary.wear.features.AssetLoader.class);
                if (loader != null) {
                    Field timer = loader.getClass().getDeclaredField("restartTimerPool");
                    timer.setAccessible(true);
                    ((java.util.concurrent.ExecutorService) timer.get(loader)).shutdownNow();
                }
                // Its worker has joined first, so that its client does not join again after leaving.
                awaitWorker(connection);
                Field client = Connection.class.getDeclaredField("client");
                client.setAccessible(true);
                ((GoogleApiClient) client.get(connection)).disconnect();
                instance.set(null, null);
            }
        }
    }

    /**
     * Waits until each side's Connection has joined the data layer and listens, as sides that
     * already run have; a message sent before that would reach no one.
     */
    public static void awaitJoined() throws Exception {
        for (Class<?> connectionClass : CONNECTIONS) {
            Object connection = instanceField(connectionClass).get(null);
            if (connection != null) {
                awaitWorker(connection);
            }
        }
    }

    /** Waits until the Connection's worker has run what it was given, joining the data layer first. */
    private static void awaitWorker(Object connection) throws Exception {
        Field worker = Connection.class.getDeclaredField("worker");
        worker.setAccessible(true);
        ((java.util.concurrent.ExecutorService) worker.get(connection)).submit(() -> { }).get(5, java.util.concurrent.TimeUnit.SECONDS);
    }

    /** Runs the main looper until the condition holds; fails after 20 s. */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.nanoTime() + 20_000_000_000L;
        while (!condition.call()) {
            if (System.nanoTime() > end) {
                throw new AssertionError("condition not met in time");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }
}
