/*
 * Checks that an action object sent from the watch with PhoneActions.execute reaches the phone
 * executor registered for its class and comes back as exactly one success, failure or timeout
 * callback. setUp clears the static Connections of earlier tests, registers one counting and one
 * throwing executor on the phone context and adds only the watch side. startPhone then adds the
 * phone side and polls until the watch reports a connection. Each callback appends one entry to
 * results, and the tests wait on its size. Other tests send hand-built messages from an extra
 * data-layer client that only listens.
 */
package com.jalnetra.wearlibrary;

import static com.jalnetra.wearlibrary.LinkTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;
import com.jalnetra.wearlibrary.apis.ClipboardApi;
import com.jalnetra.wearlibrary.phone.util.ExecutionQueue;
import com.jalnetra.wearlibrary.wear.connection.Connection;
import com.jalnetra.wearlibrary.wear.features.PhoneActions;
import com.jalnetra.wearlibrary.wear.features.PhoneData;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PhoneActionsLinkTest {
    /**
     * Actions are matched by class alone: Succeeds and Fails get executors in setUp, while
     * UnknownSelector has no executor and no PhoneData loader.
     */
    public static class Succeeds implements Serializable {
    }

    public static class Fails implements Serializable {
    }

    public static class UnknownSelector implements Serializable {
    }

    /**
     * Counts runs of the Succeeds executor; it is reset in setUp so runs from earlier tests do not
     * add up.
     */
    private static final AtomicInteger runs = new AtomicInteger();

    private Application watch;
    private Context phone;
    private final List<String> results = Collections.synchronizedList(new ArrayList<String>());
    private final PhoneActions.PhoneActionCallback callback = new PhoneActions.PhoneActionCallback() {
        public void onSuccess() {
            results.add("success");
        }

        public void onFail(String error) {
            results.add("fail " + error);
        }

        public void onTimeout() {
            results.add("timeout");
        }
    };

    @Before
    public void setUp() throws Exception {
        LinkTestSupport.resetConnections();
        runs.set(0);
        watch = RuntimeEnvironment.getApplication();
        phone = LinkTestSupport.phoneContext();
        ExecutionQueue queue = new ExecutionQueue();
        // The message of the thrown PhoneActionException becomes the text passed to the watch's
        // onFail, as the first test checks.
        com.jalnetra.wearlibrary.phone.features.PhoneActions.register(phone, queue, Succeeds.class, (nodeId, action) -> runs.incrementAndGet());
        com.jalnetra.wearlibrary.phone.features.PhoneActions.register(phone, queue, Fails.class, (nodeId, action) -> {
            throw new com.jalnetra.wearlibrary.phone.features.PhoneActions.PhoneActionException("Could not delete");
        });
        // Only the watch joins here; tests that need an answering phone call startPhone, and the
        // timeout test never does.
        Connection.addApi(watch);
    }

    private void startPhone() throws Exception {
        com.jalnetra.wearlibrary.phone.connection.Connection.addApi(phone);
        // The workers must have joined before polling; checkConnection is asked again on each
        // pass, so a later answer of true ends the wait.
        LinkTestSupport.awaitJoined();
        final boolean[] connected = new boolean[1];
        await(() -> {
            Connection.checkConnection(watch, isConnected -> connected[0] = isConnected);
            return connected[0];
        });
    }

    /** A node that only listens, as a phone without this app would. */
    private GoogleApiClient silentNode(List<String> paths) {
        GoogleApiClient node = new GoogleApiClient.Builder(watch).addApi(Wearable.API).build();
        node.blockingConnect();
        Wearable.MessageApi.addListener(node, event -> paths.add(event.getPath()));
        return node;
    }

    @Test
    public void actionsEndInSuccessOrInTheExecutorsFailure() throws Exception {
        startPhone();
        // Each action is awaited before the next, so the order of results matches the expected
        // list.
        PhoneActions.execute(watch, new Succeeds(), callback);
        await(() -> results.size() == 1);
        PhoneActions.execute(watch, new Fails(), callback);
        await(() -> results.size() == 2);
        // No executor for the class: a failure without a message.
        PhoneActions.execute(watch, new UnknownSelector(), callback);
        await(() -> results.size() == 3);
        assertEquals(List.of("success", "fail Could not delete", "fail null"), results);
        // A single run shows that neither Fails nor UnknownSelector reached the counting executor.
        assertEquals(1, runs.get());
    }

    @Test
    public void anActionNobodyAnswersTimesOut() throws Exception {
        // With no phone Connection, the execute message reaches only this silent node, so the
        // watch's timeout must fire; each pass moves the main looper's clock on by one second, and
        // the real-time cap is 30 s.
        GoogleApiClient node = silentNode(Collections.synchronizedList(new ArrayList<String>()));
        PhoneActions.execute(watch, new Succeeds(), callback);
        long end = System.nanoTime() + 30_000_000_000L;
        while (results.isEmpty() && System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(50);
        }
        assertEquals(List.of("timeout"), results);
        node.disconnect();
    }

    @Test
    public void aRepeatedActionIdRunsOnceAndEveryCopyIsAnswered() throws Exception {
        startPhone();
        List<String> paths = Collections.synchronizedList(new ArrayList<String>());
        GoogleApiClient node = silentNode(paths);
        // Builds an execute message by hand: protocol version, action id 77, a deadline 40 s ahead
        // in wall-clock milliseconds, then the action; sending the same bytes twice gives two
        // messages with one id.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeInt(Connection.PROTOCOL_VERSION);
        out.writeLong(77);
        out.writeLong(System.currentTimeMillis() + 40000);
        out.writeObject(new Succeeds());
        out.close();
        for (Node peer : Wearable.NodeApi.getConnectedNodes(node).await().getNodes()) {
            for (int copy = 0; copy < 2; copy++) {
                Wearable.MessageApi.sendMessage(node, peer.getId(), "/phoneaction_execute", bytes.toByteArray()).await();
            }
        }
        await(() -> paths.contains("/phoneaction_execute_success"));
        // Both copies got a started reply, yet the executor ran once, so a repeated id is answered
        // but not run again.
        assertEquals(2, Collections.frequency(paths, "/phoneaction_execute_started"));
        assertEquals(1, runs.get());
        node.disconnect();
    }

    @Test
    public void aSelectorWithoutLoaderGetsNoAnswer() throws Exception {
        startPhone();
        final List<Object> received = new ArrayList<>();
        PhoneData.PhoneDataCallback<Object> recorder = new PhoneData.PhoneDataCallback<Object>() {
            public Context getContext() {
                return watch;
            }

            public void onDataReceived(Object data) {
                received.add(data);
            }
        };
        PhoneData.query(watch, new UnknownSelector(), recorder);
        PhoneData.query(watch, new ClipboardApi.PhoneClipboardTextSelector(), recorder);
        await(() -> !received.isEmpty());
        // Only the clipboard query answered; nothing came back for the unknown selector.
        assertEquals(List.of(""), received);
    }
}
