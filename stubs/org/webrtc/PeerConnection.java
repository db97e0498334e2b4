// Stand-in for WebRTC's PeerConnection: answers a remote offer with an SDP answer made from it, reports a loopback host candidate per m-line, connects once candidates have passed both ways, and fails when the remote side closes; no media is sent over a network.
package org.webrtc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

public class PeerConnection {
    public enum TcpCandidatePolicy { ENABLED, DISABLED }

    public enum BundlePolicy { BALANCED, MAXBUNDLE, MAXCOMPAT }

    public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }

    public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

    public static class IceServer {
        public final List<String> urls;
        public final String username;
        public final String password;

        private IceServer(List<String> urls, String username, String password) {
            this.urls = urls;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(String url) {
            return new Builder(Collections.singletonList(url));
        }

        public static class Builder {
            private final List<String> urls;
            private String username = "";
            private String password = "";

            private Builder(List<String> urls) {
                this.urls = urls;
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(urls, username, password);
            }
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public TcpCandidatePolicy tcpCandidatePolicy = TcpCandidatePolicy.ENABLED;
        public BundlePolicy bundlePolicy = BundlePolicy.BALANCED;
        public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;
        public boolean enableDscp;
        public boolean suspendBelowMinBitrate;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);

        default void onConnectionChange(PeerConnectionState newState) {
        }
    }

    private static final AtomicInteger nextPort = new AtomicInteger(50000);
    private static final Random random = new Random();
    private static final List<PeerConnection> open = new CopyOnWriteArrayList<>();

    private final Observer observer;
    private final ExecutorService signalingThread = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "standin-webrtc-signaling");
        t.setDaemon(true);
        return t;
    });
    private final List<RtpSender> senders = new CopyOnWriteArrayList<>();
    private final Map<RtpSender, List<String>> senderStreams = Collections.synchronizedMap(new LinkedHashMap<>());
    private final List<DataChannel[]> dataChannels = new CopyOnWriteArrayList<>();
    private final List<DataChannel> remoteDataChannels = new CopyOnWriteArrayList<>();
    private final List<IceCandidate> remoteCandidates = new CopyOnWriteArrayList<>();
    private final List<VideoTrack> remoteVideo = new CopyOnWriteArrayList<>();
    private final String iceUfrag = randomString(4);
    private final String icePwd = randomString(24);
    private final String fingerprint = randomFingerprint();

    private volatile SessionDescription localDescription;
    private volatile SessionDescription remoteDescription;
    private volatile SignalingState signalingState = SignalingState.STABLE;
    private volatile IceConnectionState iceConnectionState = IceConnectionState.NEW;
    private volatile PeerConnectionState connectionState = PeerConnectionState.NEW;
    private volatile boolean audioPlayout;
    private volatile boolean disposed;

    PeerConnection(RTCConfiguration configuration, Observer observer) {
        this.observer = observer;
        open.add(this);
    }

    /** Stand-in only: the remote peer with this ICE user fragment has closed its side; the connections to it fail, as ICE consent checks find. */
    public static void remoteClosed(String iceUfrag) {
        for (PeerConnection pc : open) {
            SessionDescription remote = pc.remoteDescription;
            if (remote != null && lines(remote.description).contains("a=ice-ufrag:" + iceUfrag)) pc.post(pc::fail);
        }
    }

    public RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        if (track == null || disposed) return null;
        RtpSender sender = new RtpSender(track);
        senders.add(sender);
        senderStreams.put(sender, new ArrayList<>(streamIds));
        post(observer::onRenegotiationNeeded);
        return sender;
    }

    /** The local tracks, one sender each, in the order they were added (runs and tests read the sent frames here). */
    public List<RtpSender> getSenders() {
        return new ArrayList<>(senders);
    }

    public void setAudioPlayout(boolean playout) {
        audioPlayout = playout;
    }

    public DataChannel createDataChannel(String label, DataChannel.Init init) {
        if (disposed) return null;
        DataChannel[] ends = DataChannel.pair(label, init != null ? init.id : -1, signalingThread);
        dataChannels.add(ends);
        remoteDataChannels.add(ends[1]);
        post(() -> {
            if (connectionState == PeerConnectionState.CONNECTED) openChannel(ends);
        });
        return ends[0];
    }

    /** Stand-in only: the remote (viewer's) ends of this connection's data channels, for runs and tests. */
    public List<DataChannel> remoteDataChannels() {
        return new ArrayList<>(remoteDataChannels);
    }

    public SessionDescription getLocalDescription() {
        return localDescription;
    }

    public SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        post(() -> {
            if (disposed) {
                sdpObserver.onSetFailure("PeerConnection is closed.");
                return;
            }
            if (sdp == null || sdp.description == null || !sdp.description.startsWith("v=0") || !sdp.description.contains("\nm=")) {
                sdpObserver.onSetFailure("SessionDescription is NULL or could not be parsed.");
                return;
            }
            if (sdp.type != SessionDescription.Type.OFFER || signalingState != SignalingState.STABLE) {
                sdpObserver.onSetFailure("Called in wrong state: " + signalingState);
                return;
            }
            remoteDescription = sdp;
            for (String line : lines(sdp.description)) {
                if (line.startsWith("a=candidate:")) remoteCandidates.add(new IceCandidate(null, 0, line.substring(2)));
            }
            setSignalingState(SignalingState.HAVE_REMOTE_OFFER);
            announceRemoteStreams(sdp.description);
            sdpObserver.onSetSuccess();
        });
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        post(() -> {
            if (disposed || signalingState != SignalingState.HAVE_REMOTE_OFFER) {
                sdpObserver.onCreateFailure("CreateAnswer called when PeerConnection is in a wrong state.");
                return;
            }
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, answerFor(remoteDescription.description)));
        });
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        post(() -> {
            if (disposed || sdp == null || sdp.type != SessionDescription.Type.ANSWER || signalingState != SignalingState.HAVE_REMOTE_OFFER) {
                sdpObserver.onSetFailure("Called in wrong state: " + signalingState);
                return;
            }
            localDescription = sdp;
            setSignalingState(SignalingState.STABLE);
            sdpObserver.onSetSuccess();
            post(this::gatherCandidates);
        });
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        if (disposed || candidate == null) return false;
        // Queued behind any pending description, as the signaling thread orders them.
        post(() -> {
            if (remoteDescription == null) return;
            remoteCandidates.add(candidate);
            tryConnect();
        });
        return true;
    }

    public boolean removeIceCandidates(IceCandidate[] candidates) {
        boolean removed = false;
        for (IceCandidate c : candidates) {
            for (IceCandidate stored : remoteCandidates) {
                if (stored.sdp.equals(c.sdp)) removed |= remoteCandidates.remove(stored);
            }
        }
        return removed;
    }

    public PeerConnectionState connectionState() {
        return connectionState;
    }

    public boolean isDisposed() {
        return disposed;
    }

    public void dispose() {
        if (disposed) return;
        disposed = true;
        open.remove(this);
        signalingState = SignalingState.CLOSED;
        iceConnectionState = IceConnectionState.CLOSED;
        connectionState = PeerConnectionState.CLOSED;
        for (DataChannel[] ends : dataChannels) {
            ends[0].close();
        }
        for (DataChannel remote : remoteDataChannels) {
            remote.close();
        }
        signalingThread.shutdown();
    }

    private void post(Runnable task) {
        try {
            signalingThread.execute(() -> {
                if (!disposed) task.run();
            });
        } catch (RejectedExecutionException ignored) {
            // disposed
        }
    }

    private void setSignalingState(SignalingState state) {
        signalingState = state;
        observer.onSignalingChange(state);
    }

    private void gatherCandidates() {
        observer.onIceGatheringChange(IceGatheringState.GATHERING);
        List<List<String>> sections = sections(localDescription.description);
        for (int i = 1; i < sections.size(); i++) {
            List<String> section = sections.get(i);
            String[] m = section.get(0).split(" ");
            if (m.length > 1 && "0".equals(m[1])) continue;
            String mid = attribute(section, "a=mid:");
            String sdp = "candidate:" + (1000 + i) + " 1 udp 2122260223 127.0.0.1 " + nextPort.getAndIncrement()
                    + " typ host generation 0 ufrag " + iceUfrag + " network-id 1";
            observer.onIceCandidate(new IceCandidate(mid, i - 1, sdp));
        }
        observer.onIceGatheringChange(IceGatheringState.COMPLETE);
        tryConnect();
    }

    private void tryConnect() {
        if (connectionState == PeerConnectionState.CONNECTED || localDescription == null || remoteDescription == null
                || remoteCandidates.isEmpty()) {
            return;
        }
        iceConnectionState = IceConnectionState.CHECKING;
        observer.onIceConnectionChange(IceConnectionState.CHECKING);
        connectionState = PeerConnectionState.CONNECTING;
        observer.onConnectionChange(PeerConnectionState.CONNECTING);
        iceConnectionState = IceConnectionState.CONNECTED;
        observer.onIceConnectionReceivingChange(true);
        observer.onIceConnectionChange(IceConnectionState.CONNECTED);
        connectionState = PeerConnectionState.CONNECTED;
        observer.onConnectionChange(PeerConnectionState.CONNECTED);
        if (!remoteVideo.isEmpty()) startRemoteVideo();
        if (remoteDescription.description.contains("\nm=application")) {
            for (DataChannel[] ends : dataChannels) {
                openChannel(ends);
            }
            // The remote side opens one channel of its own in-band; it reaches the observer as onDataChannel.
            DataChannel[] ends = DataChannel.pair("data", dataChannels.size() * 2 + 1, signalingThread);
            remoteDataChannels.add(ends[1]);
            observer.onDataChannel(ends[0]);
            openChannel(ends);
        }
    }

    /** The remote peer's camera: a dark 320x240 frame every 100 ms on each remote video track until the connection closes. */
    private void startRemoteVideo() {
        Thread t = new Thread(() -> {
            while (!disposed) {
                VideoFrame frame = new VideoFrame(JavaI420Buffer.allocate(320, 240), 0, System.nanoTime());
                for (VideoTrack track : remoteVideo) track.deliver(frame);
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "standin-webrtc-remote-video");
        t.setDaemon(true);
        t.start();
    }

    private void fail() {
        if (connectionState == PeerConnectionState.FAILED) return;
        iceConnectionState = IceConnectionState.DISCONNECTED;
        observer.onIceConnectionChange(IceConnectionState.DISCONNECTED);
        connectionState = PeerConnectionState.DISCONNECTED;
        observer.onConnectionChange(PeerConnectionState.DISCONNECTED);
        iceConnectionState = IceConnectionState.FAILED;
        observer.onIceConnectionChange(IceConnectionState.FAILED);
        connectionState = PeerConnectionState.FAILED;
        observer.onConnectionChange(PeerConnectionState.FAILED);
    }

    private void openChannel(DataChannel[] ends) {
        ends[1].setState(DataChannel.State.OPEN);
        ends[0].setState(DataChannel.State.OPEN);
    }

    /** Makes the remote tracks that the offer announces as sent, grouped in their streams. */
    private void announceRemoteStreams(String offer) {
        Map<String, MediaStream> streams = new LinkedHashMap<>();
        List<RtpReceiver> receivers = new ArrayList<>();
        List<MediaStream> receiverStreams = new ArrayList<>();
        List<List<String>> sections = sections(offer);
        for (int i = 1; i < sections.size(); i++) {
            List<String> section = sections.get(i);
            String kind = section.get(0).substring(2).split(" ")[0];
            String direction = direction(section);
            if (!("audio".equals(kind) || "video".equals(kind)) || !(direction.equals("sendrecv") || direction.equals("sendonly"))) {
                continue;
            }
            String streamId = "default";
            String trackId = kind + attribute(section, "a=mid:");
            String msid = attribute(section, "a=msid:");
            if (msid != null && msid.contains(" ")) {
                streamId = msid.split(" ")[0];
                trackId = msid.split(" ")[1];
            }
            MediaStream stream = streams.get(streamId);
            if (stream == null) {
                stream = new MediaStream(streamId);
                streams.put(streamId, stream);
            }
            MediaStreamTrack track;
            if ("video".equals(kind)) {
                VideoTrack videoTrack = new VideoTrack(trackId);
                stream.videoTracks.add(videoTrack);
                remoteVideo.add(videoTrack);
                track = videoTrack;
            } else {
                AudioTrack audioTrack = new AudioTrack(trackId);
                stream.audioTracks.add(audioTrack);
                track = audioTrack;
            }
            receivers.add(new RtpReceiver(track));
            receiverStreams.add(stream);
        }
        for (int i = 0; i < receivers.size(); i++) {
            observer.onAddTrack(receivers.get(i), new MediaStream[]{receiverStreams.get(i)});
        }
        for (MediaStream stream : streams.values()) {
            observer.onAddStream(stream);
        }
    }

    /** The answer: each offered m-line mirrored with its codecs, this side's ICE and DTLS values, and directions from the local tracks. */
    private String answerFor(String offer) {
        List<List<String>> sections = sections(offer);
        List<String> session = sections.get(0);
        StringBuilder media = new StringBuilder();
        List<String> acceptedMids = new ArrayList<>();
        List<String> streamIds = new ArrayList<>();
        List<RtpSender> unused = new ArrayList<>(senders);
        String offerSetup = null;
        for (String line : session) {
            if (line.startsWith("a=setup:")) offerSetup = line.substring(8);
        }
        for (int i = 1; i < sections.size(); i++) {
            List<String> section = sections.get(i);
            String[] m = section.get(0).substring(2).split(" ");
            String kind = m[0];
            String mid = attribute(section, "a=mid:");
            String setup = attribute(section, "a=setup:");
            if (setup == null) setup = offerSetup;
            boolean known = "audio".equals(kind) || "video".equals(kind) || "application".equals(kind);
            if (!known || "0".equals(m[1])) {
                media.append("m=").append(kind).append(" 0 ").append(m.length > 2 ? m[2] : "").append(' ')
                        .append(m.length > 3 ? String.join(" ", java.util.Arrays.copyOfRange(m, 3, m.length)) : "0").append("\r\n");
                if (mid != null) media.append("a=mid:").append(mid).append("\r\n");
                continue;
            }
            if (mid != null) acceptedMids.add(mid);
            media.append("m=").append(kind).append(" 9 ").append(String.join(" ", java.util.Arrays.copyOfRange(m, 2, m.length))).append("\r\n");
            media.append("c=IN IP4 0.0.0.0\r\n");
            if (!"application".equals(kind)) media.append("a=rtcp:9 IN IP4 0.0.0.0\r\n");
            media.append("a=ice-ufrag:").append(iceUfrag).append("\r\n");
            media.append("a=ice-pwd:").append(icePwd).append("\r\n");
            media.append("a=ice-options:trickle\r\n");
            media.append("a=fingerprint:sha-256 ").append(fingerprint).append("\r\n");
            media.append("a=setup:").append("active".equals(setup) ? "passive" : "active").append("\r\n");
            if (mid != null) media.append("a=mid:").append(mid).append("\r\n");
            if ("application".equals(kind)) {
                for (String line : section) {
                    if (line.startsWith("a=sctp-port:") || line.startsWith("a=max-message-size:")) media.append(line).append("\r\n");
                }
                continue;
            }
            RtpSender sender = null;
            for (RtpSender s : unused) {
                if (s.track().kind().equals(kind)) {
                    sender = s;
                    break;
                }
            }
            String offered = direction(section);
            boolean remoteSends = offered.equals("sendrecv") || offered.equals("sendonly");
            boolean localSends = sender != null && (offered.equals("sendrecv") || offered.equals("recvonly"));
            if (localSends) unused.remove(sender);
            String answered = localSends ? (remoteSends ? "sendrecv" : "sendonly") : (remoteSends ? "recvonly" : "inactive");
            for (String line : section) {
                if (line.startsWith("a=extmap:")) media.append(line).append("\r\n");
            }
            media.append("a=").append(answered).append("\r\n");
            String streamId = null;
            if (localSends) {
                List<String> ids = senderStreams.get(sender);
                streamId = ids == null || ids.isEmpty() ? "-" : ids.get(0);
                if (!streamIds.contains(streamId)) streamIds.add(streamId);
                media.append("a=msid:").append(streamId).append(' ').append(sender.track().id()).append("\r\n");
            }
            for (String line : section) {
                if (line.equals("a=rtcp-mux") || line.equals("a=rtcp-rsize") || line.startsWith("a=rtpmap:")
                        || line.startsWith("a=rtcp-fb:") || line.startsWith("a=fmtp:")) {
                    media.append(line).append("\r\n");
                }
            }
            if (localSends) {
                long ssrc = (random.nextInt() & 0x7fffffffL) + 1;
                media.append("a=ssrc:").append(ssrc).append(" cname:").append(iceUfrag).append("standin\r\n");
                media.append("a=ssrc:").append(ssrc).append(" msid:").append(streamId).append(' ').append(sender.track().id()).append("\r\n");
            }
        }
        StringBuilder answer = new StringBuilder();
        answer.append("v=0\r\n");
        answer.append("o=- ").append(Math.abs(random.nextLong() % 1_000_000_000_000_000L)).append(" 2 IN IP4 127.0.0.1\r\n");
        answer.append("s=-\r\n");
        answer.append("t=0 0\r\n");
        for (String line : session) {
            if (line.startsWith("a=group:BUNDLE")) {
                List<String> bundled = new ArrayList<>();
                for (String mid : line.substring("a=group:BUNDLE".length()).trim().split(" ")) {
                    if (acceptedMids.contains(mid)) bundled.add(mid);
                }
                answer.append("a=group:BUNDLE ").append(String.join(" ", bundled)).append("\r\n");
            } else if (line.equals("a=extmap-allow-mixed")) {
                answer.append(line).append("\r\n");
            }
        }
        answer.append("a=msid-semantic: WMS").append(streamIds.isEmpty() ? "" : " " + String.join(" ", streamIds)).append("\r\n");
        answer.append(media);
        return answer.toString();
    }

    private static List<String> lines(String sdp) {
        List<String> out = new ArrayList<>();
        for (String line : sdp.split("\r?\n")) {
            if (!line.trim().isEmpty()) out.add(line.trim());
        }
        return out;
    }

    /** Element 0 holds the session lines, each further element one m-section starting with its m= line. */
    private static List<List<String>> sections(String sdp) {
        List<List<String>> sections = new ArrayList<>();
        List<String> current = new ArrayList<>();
        sections.add(current);
        for (String line : lines(sdp)) {
            if (line.startsWith("m=")) {
                current = new ArrayList<>();
                sections.add(current);
            }
            current.add(line);
        }
        return sections;
    }

    private static String attribute(List<String> section, String prefix) {
        for (String line : section) {
            if (line.startsWith(prefix)) return line.substring(prefix.length());
        }
        return null;
    }

    private static String direction(List<String> section) {
        for (String line : section) {
            if (line.equals("a=sendrecv") || line.equals("a=sendonly") || line.equals("a=recvonly") || line.equals("a=inactive")) {
                return line.substring(2);
            }
        }
        return "sendrecv";
    }

    private static String randomString(int length) {
        String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789+/";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) sb.append(chars.charAt(random.nextInt(chars.length())));
        return sb.toString();
    }

    private static String randomFingerprint() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 32; i++) {
            if (i > 0) sb.append(':');
            sb.append(String.format("%02X", random.nextInt(256)));
        }
        return sb.toString();
    }
}
