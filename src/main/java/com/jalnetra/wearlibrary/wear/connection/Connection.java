/*
 * Holds one process-wide link to the Wearable data layer and hands every incoming message, channel
 * and peer change to the registered protocols on the main thread. A single daemon worker connects
 * the client first, blocking, then runs sends, peer lookups and checks in the order they were
 * queued. Outgoing messages are an object stream holding PROTOCOL_VERSION and then the provider's
 * payload. Incoming ones are read once to record the peer's version and node, then once more for
 * each protocol. The connected flag lives on the main thread; peerVersion and peerNodeId are
 * volatile because other threads read them.
 */
package com.jalnetra.wearlibrary.wear.connection;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Channel;
import com.google.android.gms.wearable.ChannelApi;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;
import com.jalnetra.wearlibrary.wear.features.ApiFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The watch's link to the phone over the Wearable data layer. Protocols registered with
 * {@link #add} get every message and channel, on the main thread, and switch on the path.
 * <p>
 * Every message starts with the sender's {@link #PROTOCOL_VERSION}, written into an object
 * stream, followed by the payload its MessageDataProvider writes.
 */
public class Connection {

    /** Version of the messages this side sends; a peer with another one is incompatible. */
    public static final int PROTOCOL_VERSION = 1;

    private static final String TAG = "Connection";

    /**
     * Created lazily by instance(); every static helper goes through it, so all callers share one
     * client, worker and protocol map.
     */
    private static Connection instance;

    /**
     * Every callback runs on the main thread, and every protocol sees every message and channel,
     * so each one must check the path itself.
     */
    public interface Protocol {
        void init(Context context, Connection conn);

        void onConnected();

        void onDisconnected();

        /**
         * ds is positioned just after the version int; an exception thrown here is logged and does
         * not stop the other protocols.
         */
        void onMessageReceived(String nodeId, String path, MessageInputStream ds) throws Exception;

        void onChannelOpened(String nodeId, String path, ChannelInputStream in, ChannelOutputStream out) throws Exception;
    }

    public interface ConnectionCallback {
        void isConnected(boolean isConnected);
    }

    public interface MessageDataProvider {
        void fillData(MessageOutputStream ds) throws IOException;
    }

    /**
     * Being an object stream, it writes its own header before any data, so readers must use
     * MessageInputStream to match it.
     */
    public static class MessageOutputStream extends ObjectOutputStream {
        public MessageOutputStream(OutputStream out) throws IOException {
            super(out);
        }
    }

    public static class MessageInputStream extends ObjectInputStream {
        public MessageInputStream(InputStream in) throws IOException {
            super(in);
        }
    }

    /**
     * Plain data streams for channels, with no version int and no object header, unlike messages.
     */
    public static class ChannelInputStream extends DataInputStream {
        public ChannelInputStream(InputStream in) {
            super(in);
        }
    }

    public static class ChannelOutputStream extends DataOutputStream {
        public ChannelOutputStream(OutputStream out) {
            super(out);
        }
    }

    private final Context context;
    /**
     * Every protocol callback and every ConnectionCallback is posted through this handler.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One thread, so data-layer calls run one at a time in queue order; it is a daemon so it does
     * not keep the process alive.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "Connection");
        thread.setDaemon(true);
        return thread;
    });
    private final GoogleApiClient client;
    /**
     * Insertion-ordered, so protocols are notified in the order they were registered; guarded by
     * its own monitor because registration can start on any thread.
     */
    private final Map<Class<?>, Protocol> protocols = new LinkedHashMap<>();
    /**
     * Starts equal to this side's version, so the versions count as compatible until a message
     * says otherwise.
     */
    private volatile int peerVersion = PROTOCOL_VERSION;
    /**
     * Node of the last message received, cleared when no peer remains; openChannel prefers it.
     */
    private volatile String peerNodeId;
    /**
     * Read and written only inside runnables that run on the main thread, so it needs no lock.
     */
    private boolean connected;

    /**
     * @param listensLive true to receive through listeners of this client; false when the app's
     *                    WearableListenerService hands the events on.
     */
    protected Connection(Context context, final boolean listensLive) {
        this.context = context.getApplicationContext();
        // Built on the application context, so the singleton does not hold on to an activity.
        client = new GoogleApiClient.Builder(this.context).addApi(Wearable.API).build();
        worker.execute(new Runnable() {
            @Override
            public void run() {
                // This task is queued first on the worker, so every later send or check waits
                // until this connect attempt ends.
                if (!client.blockingConnect().isSuccess()) {
                    Log.e(TAG, "Could not connect to the data layer");
                    return;
                }
                // instance() passes false, in which case the public onMessageReceived,
                // onChannelOpened, onConnected and onDisconnected must be called from outside.
                if (listensLive) {
                    Wearable.MessageApi.addListener(client, new MessageApi.MessageListener() {
                        @Override
                        public void onMessageReceived(MessageEvent messageEvent) {
                            Connection.this.onMessageReceived(messageEvent);
                        }
                    });
                    Wearable.ChannelApi.addListener(client, new ChannelApi.ChannelListener() {
                        @Override
                        public void onChannelOpened(Channel channel) {
                            Connection.this.onChannelOpened(channel);
                        }
                    });
                    Wearable.NodeApi.addListener(client, new NodeApi.NodeListener() {
                        @Override
                        public void onPeerConnected(Node peer) {
                            onConnected();
                        }

                        @Override
                        public void onPeerDisconnected(Node peer) {
                            onDisconnected();
                        }
                    });
                }
                // Tells the protocols registered so far whether a peer is already there.
                updateConnected();
            }
        });
    }

    /**
     * synchronized, so two threads asking at once still get the same instance.
     */
    public static synchronized Connection instance(Context context) {
        if (instance == null) {
            instance = new Connection(context, false);
        }
        return instance;
    }

    /**
     * Registers every protocol of the wear library.
     */
    public static void addApi(Context context) {
        instance(context);
        ApiFactory.addApi(context);
    }

    public static void add(Context context, Class<? extends Protocol> protocolClass) {
        instance(context).addProtocol(protocolClass);
    }

    /**
     * Returns the registered protocol, registering it first if needed.
     */
    public static <T extends Protocol> T get(Context context, Class<T> protocolClass) {
        return instance(context).addProtocol(protocolClass);
    }

    public static void send(Context context, String path) {
        instance(context).send(path, (MessageDataProvider) null);
    }

    public static void send(Context context, String path, MessageDataProvider dataProvider) {
        instance(context).send(path, dataProvider);
    }

    /**
     * Sends each value with writeUTF; a null value goes as an empty string.
     */
    public static void send(Context context, String path, final String... values) {
        instance(context).send(path, values);
    }

    /**
     * Calls back on the main thread with whether a peer is reachable.
     */
    public static void checkConnection(Context context, final ConnectionCallback callback) {
        instance(context).checkConnection(callback);
    }

    /**
     * True once a message came from a peer that sends another protocol version.
     */
    public static boolean areIncompatibleVersions(Context context) {
        // Can be called from any thread, since peerVersion is volatile.
        return instance(context).peerVersion != PROTOCOL_VERSION;
    }

    /**
     * Creates the protocol and calls its init on the main thread, once per class. The protocol is
     * registered, and so handed out, only once its init has run.
     */
    @SuppressWarnings("unchecked")
    protected <T extends Protocol> T addProtocol(final Class<T> protocolClass) {
        // Fast path without the hop to the main thread: an already registered protocol is returned
        // at once.
        synchronized (protocols) {
            T existing = (T) protocols.get(protocolClass);
            if (existing != null) {
                return existing;
            }
        }
        // An array, so the main-thread runnable can swap in an instance that was registered in the
        // meantime.
        final Protocol[] protocol = new Protocol[1];
        try {
            // Needs a no-argument constructor; a class without one is rejected with
            // IllegalArgumentException.
            protocol[0] = protocolClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(protocolClass.getName(), e);
        }
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (protocols) {
                    // Checked again on the main thread, where registration really happens, so two
                    // callers racing for one class end up with a single instance and a single
                    // init.
                    Protocol existing = protocols.get(protocolClass);
                    if (existing != null) {
                        protocol[0] = existing;
                        return;
                    }
                }
                // init runs before the protocol enters the map, so no message or channel reaches
                // it before it is initialised.
                protocol[0].init(context, Connection.this);
                synchronized (protocols) {
                    protocols.put(protocolClass, protocol[0]);
                }
                // Without this step, a protocol added after the peer was found would miss
                // onConnected until the next peer change.
                if (connected) {
                    protocol[0].onConnected();
                }
            }
        });
        // The value is set by now because runOnMainThread waits for the runnable, unless that wait
        // was interrupted.
        return (T) protocol[0];
    }

    private void runOnMainThread(Runnable task) {
        // Already on the main thread, the task runs inline, because posting it and then waiting
        // would block the very thread that must run it.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
            return;
        }
        final CountDownLatch done = new CountDownLatch(1);
        mainHandler.post(() -> {
            try {
                task.run();
            } finally {
                done.countDown();
            }
        });
        try {
            // Blocks the caller until the main thread has run the task; an interrupt ends the wait
            // early and restores the interrupt flag.
            done.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * A snapshot, so callbacks can register more protocols while the list is being iterated.
     */
    private List<Protocol> protocols() {
        synchronized (protocols) {
            return new ArrayList<>(protocols.values());
        }
    }

    public void send(String path, final String... values) {
        send(path, new MessageDataProvider() {
            @Override
            public void fillData(MessageOutputStream ds) throws IOException {
                for (String value : values) {
                    // Example: the values "a" and null go out as two UTF strings, "a" and "",
                    // after the version.
                    ds.writeUTF(value != null ? value : "");
                }
            }
        });
    }

    /**
     * Sends to every peer without blocking; with no peer the message is dropped.
     */
    public void send(final String path, MessageDataProvider dataProvider) {
        // The payload is built on the caller's thread, so the provider runs synchronously and the
        // bytes are fixed before the worker sends them.
        final byte[] data;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            MessageOutputStream out = new MessageOutputStream(bytes);
            // Written first, because onMessageReceived reads this int to learn the peer's version
            // before any protocol sees the payload.
            out.writeInt(PROTOCOL_VERSION);
            if (dataProvider != null) {
                dataProvider.fillData(out);
            }
            // Closing flushes the object stream's buffer into bytes; reading the array before that
            // could miss data.
            out.close();
            data = bytes.toByteArray();
        } catch (IOException e) {
            Log.e(TAG, "Could not write message " + path, e);
            return;
        }
        worker.execute(new Runnable() {
            @Override
            public void run() {
                // Each node gets its own blocking send, one after another; with no nodes the loop
                // does nothing.
                for (Node node : peers()) {
                    Wearable.MessageApi.sendMessage(client, node.getId(), path, data).await();
                }
            }
        });
    }

    public void checkConnection(final ConnectionCallback callback) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                // peers() blocks, so it runs on the worker and only the result is carried to the
                // main thread.
                final boolean isConnected = !peers().isEmpty();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.isConnected(isConnected);
                    }
                });
            }
        });
    }

    /**
     * Opens a channel to the peer that runs these protocols; blocks, so call it off the main
     * thread. Returns null when no peer is reachable.
     */
    public Channel openChannel(String path) {
        // Read once into a local, because updateConnected can clear the volatile field in the
        // meantime.
        String nodeId = peerNodeId;
        if (nodeId == null) {
            List<Node> peers = peers();
            if (peers.isEmpty()) {
                return null;
            }
            // With no last sender, the first connected node is used.
            nodeId = peers.get(0).getId();
        }
        return openChannel(nodeId, path);
    }

    public Channel openChannel(String nodeId, String path) {
        // Blocks until the data layer answers.
        return Wearable.ChannelApi.openChannel(client, nodeId, path).await().getChannel();
    }

    public ChannelInputStream getInputStream(Channel channel) {
        return new ChannelInputStream(channel.getInputStream(client).await().getInputStream());
    }

    public ChannelOutputStream getOutputStream(Channel channel) {
        return new ChannelOutputStream(channel.getOutputStream(client).await().getOutputStream());
    }

    private List<Node> peers() {
        // Blocks until the list of connected nodes arrives.
        return Wearable.NodeApi.getConnectedNodes(client).await().getNodes();
    }

    /**
     * Hands a message to every protocol, each on a fresh stream, on the main thread.
     */
    public void onMessageReceived(MessageEvent messageEvent) {
        final String nodeId = messageEvent.getSourceNodeId();
        final String path = messageEvent.getPath();
        final byte[] data = messageEvent.getData();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // This first stream only reads the version; data that does not start with an
                    // object-stream header and an int throws here and is dropped for every
                    // protocol.
                    peerVersion = new MessageInputStream(new ByteArrayInputStream(data)).readInt();
                    // Remembered so that openChannel reaches the node that actually talks to this
                    // app.
                    peerNodeId = nodeId;
                } catch (IOException e) {
                    Log.w(TAG, "Ignoring message " + path + " in another format");
                    return;
                }
                for (Protocol protocol : protocols()) {
                    try {
                        // Each protocol gets its own stream over the same bytes, past the version
                        // int, so one protocol's reads do not move another's position.
                        MessageInputStream in = new MessageInputStream(new ByteArrayInputStream(data));
                        in.readInt();
                        protocol.onMessageReceived(nodeId, path, in);
                    } catch (Exception e) {
                        // Logged per protocol, so one failing handler does not keep the message
                        // from the rest.
                        Log.e(TAG, protocol.getClass().getSimpleName() + " failed on " + path, e);
                    }
                }
            }
        });
    }

    /**
     * Hands a channel to every protocol, on the main thread; the protocol that takes it closes it.
     */
    public void onChannelOpened(final Channel channel) {
        // Both streams are fetched on the calling thread, which blocks, before the hop to the main
        // thread.
        final ChannelInputStream in = getInputStream(channel);
        final ChannelOutputStream out = getOutputStream(channel);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Every protocol gets the same two stream objects, in registration order, so bytes
                // one protocol reads are gone for the next.
                for (Protocol protocol : protocols()) {
                    try {
                        protocol.onChannelOpened(channel.getNodeId(), channel.getPath(), in, out);
                    } catch (Exception e) {
                        Log.e(TAG, protocol.getClass().getSimpleName() + " failed on " + channel.getPath(), e);
                    }
                }
            }
        });
    }

    /**
     * A node event only triggers a fresh lookup; what counts is whether any peer remains, not
     * which one changed.
     */
    public void onConnected() {
        checkPeers();
    }

    public void onDisconnected() {
        checkPeers();
    }

    /**
     * Queued on the worker because peers() blocks.
     */
    private void checkPeers() {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                updateConnected();
            }
        });
    }

    /**
     * Tells the protocols, on the main thread, that a peer is reachable, or that none is any more.
     */
    private void updateConnected() {
        // Looked up on the worker; only the boolean crosses over to the main thread.
        final boolean hasPeer = !peers().isEmpty();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // With a peer present, onConnected goes out again on every check, even when
                // already connected; onDisconnected goes out only on the change from connected to
                // none.
                if (hasPeer) {
                    connected = true;
                    for (Protocol protocol : protocols()) {
                        protocol.onConnected();
                    }
                } else if (connected) {
                    connected = false;
                    // Forgets the last sender, so openChannel looks up a connected node afresh.
                    peerNodeId = null;
                    for (Protocol protocol : protocols()) {
                        protocol.onDisconnected();
                    }
                }
            }
        });
    }
}
