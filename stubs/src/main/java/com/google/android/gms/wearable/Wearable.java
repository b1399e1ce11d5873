/*
 * Stand-in for Google Play services (not served by any registry; on devices a host program):
 * only the members WearVideos calls.
 *
 * The data layer links the phone app and the watch app inside one JVM: each connected
 * GoogleApiClient is one node. What is sent to a node reaches its live listeners or, for a node
 * with none, the WearableListenerService that its app declares in the manifest. Deliveries run on
 * the data layer's own thread, never inside the sender's call.
 */
package com.google.android.gms.wearable;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.util.Log;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class Wearable {
    public static final Api API = new Api();
    public static final MessageApi MessageApi = new MessageApi() {
        @Override
        public PendingResult<SendMessageResult> sendMessage(GoogleApiClient client, String nodeId, final String path, byte[] data) {
            final NodeState source = node(client);
            final NodeState target = node(nodeId);
            if (source == null || target == null) {
                return new PendingResult<SendMessageResult>(() -> Status.FAILURE);
            }
            final byte[] copy = data.clone();
            final MessageEvent event = new MessageEvent() {
                public String getSourceNodeId() {
                    return source.id;
                }

                public String getPath() {
                    return path;
                }

                public byte[] getData() {
                    return copy;
                }
            };
            deliver(() -> {
                for (MessageListener listener : target.listeners(target.messageListeners)) {
                    listener.onMessageReceived(event);
                }
            });
            return new PendingResult<SendMessageResult>(() -> Status.SUCCESS);
        }

        @Override
        public void addListener(GoogleApiClient client, MessageListener listener) {
            node(client).messageListeners.add(listener);
        }
    };
    public static final NodeApi NodeApi = new NodeApi() {
        @Override
        public PendingResult<GetConnectedNodesResult> getConnectedNodes(GoogleApiClient client) {
            final List<Node> peers = new ArrayList<>();
            synchronized (nodes) {
                for (NodeState node : nodes.values()) {
                    if (node.client != client) {
                        peers.add(node);
                    }
                }
            }
            return new PendingResult<GetConnectedNodesResult>(new GetConnectedNodesResult() {
                public List<Node> getNodes() {
                    return peers;
                }

                public Status getStatus() {
                    return Status.SUCCESS;
                }
            });
        }

        @Override
        public void addListener(GoogleApiClient client, NodeListener listener) {
            node(client).nodeListeners.add(listener);
        }
    };
    public static final ChannelApi ChannelApi = new ChannelApi() {
        @Override
        public PendingResult<OpenChannelResult> openChannel(GoogleApiClient client, String nodeId, String path) {
            NodeState source = node(client);
            final NodeState target = node(nodeId);
            final ChannelEnd mine;
            if (source == null || target == null) {
                mine = null;
            } else {
                Pipe toTarget = new Pipe();
                Pipe toSource = new Pipe();
                mine = new ChannelEnd(target.id, path, toSource.in, toTarget.out);
                final ChannelEnd theirs = new ChannelEnd(source.id, path, toTarget.in, toSource.out);
                deliver(() -> {
                    for (ChannelListener listener : target.listeners(target.channelListeners)) {
                        listener.onChannelOpened(theirs);
                    }
                });
            }
            return new PendingResult<OpenChannelResult>(new OpenChannelResult() {
                public Channel getChannel() {
                    return mine;
                }

                public Status getStatus() {
                    return mine != null ? Status.SUCCESS : Status.FAILURE;
                }
            });
        }

        @Override
        public void addListener(GoogleApiClient client, ChannelListener listener) {
            node(client).channelListeners.add(listener);
        }
    };

    private static final Map<GoogleApiClient, NodeState> nodes = new LinkedHashMap<>();
    private static int lastNodeId;
    private static final ExecutorService delivery = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "Wearable data layer");
        thread.setDaemon(true);
        return thread;
    });

    private Wearable() {
    }

    /** Stand-in internals, called by GoogleApiClient: the client's node joins the data layer. */
    public static void connect(GoogleApiClient client) {
        NodeState joined;
        List<NodeState> others;
        synchronized (nodes) {
            if (nodes.containsKey(client)) {
                return;
            }
            others = new ArrayList<>(nodes.values());
            joined = new NodeState("node" + (++lastNodeId), client);
            nodes.put(client, joined);
        }
        for (final NodeState other : others) {
            deliver(() -> {
                for (NodeApi.NodeListener listener : other.listeners(other.nodeListeners)) {
                    listener.onPeerConnected(joined);
                }
            });
        }
    }

    /** Stand-in internals, called by GoogleApiClient: the client's node leaves the data layer. */
    public static void disconnect(GoogleApiClient client) {
        NodeState gone;
        List<NodeState> others;
        synchronized (nodes) {
            gone = nodes.remove(client);
            others = new ArrayList<>(nodes.values());
        }
        if (gone != null) {
            for (final NodeState other : others) {
                deliver(() -> {
                    for (NodeApi.NodeListener listener : other.listeners(other.nodeListeners)) {
                        listener.onPeerDisconnected(gone);
                    }
                });
            }
        }
    }

    private static NodeState node(GoogleApiClient client) {
        synchronized (nodes) {
            return nodes.get(client);
        }
    }

    private static NodeState node(String id) {
        synchronized (nodes) {
            for (NodeState node : nodes.values()) {
                if (node.id.equals(id)) {
                    return node;
                }
            }
        }
        return null;
    }

    private static void deliver(final Runnable call) {
        delivery.execute(() -> {
            try {
                call.run();
            } catch (RuntimeException e) {
                Log.e("Wearable", "Listener failed", e);
            }
        });
    }

    private static final class NodeState implements Node {
        final String id;
        final GoogleApiClient client;
        final List<MessageApi.MessageListener> messageListeners = new CopyOnWriteArrayList<>();
        final List<ChannelApi.ChannelListener> channelListeners = new CopyOnWriteArrayList<>();
        final List<NodeApi.NodeListener> nodeListeners = new CopyOnWriteArrayList<>();
        private WearableListenerService service;

        NodeState(String id, GoogleApiClient client) {
            this.id = id;
            this.client = client;
        }

        @Override
        public String getId() {
            return id;
        }

        /**
         * The live listeners of a kind; for a node with no live listener at all, the app's
         * listener service (called on the delivery thread).
         */
        @SuppressWarnings("unchecked")
        <L> List<L> listeners(List<L> live) {
            // Live listeners and the declared service are either/or here: once a node has any live
            // listener of any kind, its service hears nothing more. In Play services, a declared
            // WearableListenerService is sent matching events whether or not live listeners are
            // registered.
            if (!messageListeners.isEmpty() || !channelListeners.isEmpty() || !nodeListeners.isEmpty()) {
                return live;
            }
            WearableListenerService listenerService = service();
            return listenerService != null ? (List<L>) List.of(listenerService) : List.<L>of();
        }

        /**
         * The service is built once per node and then kept, and onDestroy is never called on it.
         * On Android the system creates a bound service when it is bound and destroys it after it
         * is unbound.
         */
        private WearableListenerService service() {
            if (service == null) {
                Context context = client.getContext();
                Intent intent = new Intent("com.google.android.gms.wearable.BIND_LISTENER").setPackage(context.getPackageName());
                List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
                if (services.isEmpty()) {
                    return null;
                }
                try {
                    WearableListenerService created = (WearableListenerService) Class.forName(services.get(0).serviceInfo.name, true,
                            context.getClassLoader()).getDeclaredConstructor().newInstance();
                    Method attach = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
                    attach.setAccessible(true);
                    attach.invoke(created, context);
                    created.onCreate();
                    service = created;
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
            return service;
        }
    }

    private static final class ChannelEnd implements Channel {
        private final String nodeId;
        private final String path;
        private final InputStream in;
        private final OutputStream out;

        ChannelEnd(String nodeId, String path, InputStream in, OutputStream out) {
            this.nodeId = nodeId;
            this.path = path;
            this.in = in;
            this.out = out;
        }

        @Override
        public String getNodeId() {
            return nodeId;
        }

        @Override
        public String getPath() {
            return path;
        }

        /**
         * The client argument is ignored here, and every call hands back the same stream object.
         * In Play services the call goes through the given client's connection.
         */
        @Override
        public PendingResult<GetInputStreamResult> getInputStream(GoogleApiClient client) {
            return new PendingResult<GetInputStreamResult>(new GetInputStreamResult() {
                public InputStream getInputStream() {
                    return in;
                }

                public Status getStatus() {
                    return Status.SUCCESS;
                }
            });
        }

        @Override
        public PendingResult<GetOutputStreamResult> getOutputStream(GoogleApiClient client) {
            return new PendingResult<GetOutputStreamResult>(new GetOutputStreamResult() {
                public OutputStream getOutputStream() {
                    return out;
                }

                public Status getStatus() {
                    return Status.SUCCESS;
                }
            });
        }
    }

    /** A bounded one-way byte stream; closing either end ends it for the other. */
    private static final class Pipe {
        private final byte[] buffer = new byte[64 * 1024];
        private int start;
        private int count;
        private boolean writerClosed;
        private boolean readerClosed;

        final InputStream in = new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                return read(one, 0, 1) == -1 ? -1 : one[0] & 0xff;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                synchronized (Pipe.this) {
                    while (count == 0 && !writerClosed && !readerClosed) {
                        waitForPipe();
                    }
                    if (readerClosed) {
                        throw new IOException("Channel closed");
                    }
                    if (count == 0) {
                        return -1;
                    }
                    int n = Math.min(len, Math.min(count, buffer.length - start));
                    System.arraycopy(buffer, start, b, off, n);
                    start = (start + n) % buffer.length;
                    count -= n;
                    Pipe.this.notifyAll();
                    return n;
                }
            }

            @Override
            public void close() {
                synchronized (Pipe.this) {
                    readerClosed = true;
                    Pipe.this.notifyAll();
                }
            }
        };

        final OutputStream out = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[] { (byte) b }, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                synchronized (Pipe.this) {
                    while (len > 0) {
                        while (count == buffer.length && !readerClosed && !writerClosed) {
                            waitForPipe();
                        }
                        if (readerClosed || writerClosed) {
                            throw new IOException("Channel closed");
                        }
                        int end = (start + count) % buffer.length;
                        int n = Math.min(len, Math.min(buffer.length - count, buffer.length - end));
                        System.arraycopy(b, off, buffer, end, n);
                        count += n;
                        off += n;
                        len -= n;
                        Pipe.this.notifyAll();
                    }
                }
            }

            @Override
            public void close() {
                synchronized (Pipe.this) {
                    writerClosed = true;
                    Pipe.this.notifyAll();
                }
            }
        };

        private void waitForPipe() throws IOException {
            try {
                wait();
            } catch (InterruptedException e) {
                throw new java.io.InterruptedIOException();
            }
        }
    }
}
