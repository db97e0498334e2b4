// Stand-in for WebRTC's DataChannel: one end of an in-process channel pair; what one end sends, the other end's observer receives.
package org.webrtc;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class DataChannel {
    public static class Init {
        public boolean ordered = true;
        public boolean negotiated;
        public int id = -1;
    }

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    public interface Observer {
        void onBufferedAmountChange(long previousAmount);

        void onStateChange();

        void onMessage(Buffer buffer);
    }

    public enum State { CONNECTING, OPEN, CLOSING, CLOSED }

    private final String label;
    private final int id;
    private final Executor executor;
    private volatile State state = State.CONNECTING;
    private volatile Observer observer;
    private DataChannel peer;
    // Messages that arrive before an observer is registered wait for it.
    private final List<Buffer> queued = new ArrayList<>();

    private DataChannel(String label, int id, Executor executor) {
        this.label = label;
        this.id = id;
        this.executor = executor;
    }

    /** Makes both ends of one channel; element 0 is the local end, element 1 the remote one. */
    static DataChannel[] pair(String label, int id, Executor executor) {
        DataChannel local = new DataChannel(label, id, executor);
        DataChannel remote = new DataChannel(label, id, executor);
        local.peer = remote;
        remote.peer = local;
        return new DataChannel[]{local, remote};
    }

    public void registerObserver(Observer observer) {
        this.observer = observer;
        executor.execute(() -> {
            List<Buffer> waiting;
            synchronized (queued) {
                waiting = new ArrayList<>(queued);
                queued.clear();
            }
            for (Buffer b : waiting) receive(b);
        });
    }

    public void unregisterObserver() {
        observer = null;
    }

    public String label() {
        return label;
    }

    public int id() {
        return id;
    }

    public State state() {
        return state;
    }

    public boolean send(Buffer buffer) {
        if (state != State.OPEN) return false;
        ByteBuffer source = buffer.data.duplicate();
        byte[] bytes = new byte[source.remaining()];
        source.get(bytes);
        final Buffer copy = new Buffer(ByteBuffer.wrap(bytes), buffer.binary);
        final DataChannel target = peer;
        executor.execute(() -> target.receive(copy));
        return true;
    }

    private void receive(Buffer buffer) {
        Observer o = observer;
        if (o == null) {
            synchronized (queued) {
                queued.add(buffer);
            }
        } else if (state == State.OPEN) {
            o.onMessage(buffer);
        }
    }

    public void close() {
        setState(State.CLOSED);
        if (peer.state != State.CLOSED) peer.setState(State.CLOSED);
    }

    public void dispose() {
        close();
        observer = null;
    }

    void setState(State newState) {
        if (state == newState) return;
        state = newState;
        Observer o = observer;
        if (o != null) o.onStateChange();
    }
}
