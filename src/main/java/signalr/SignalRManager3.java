package signalr;

import android.content.Context;
import android.util.Log;

import com.github.signalr4j.client.ConnectionState;
import com.github.signalr4j.client.LogLevel;
import com.github.signalr4j.client.Logger;
import com.github.signalr4j.client.SignalRFuture;
import com.github.signalr4j.client.hubs.HubConnection;
import com.github.signalr4j.client.hubs.HubProxy;
import com.github.signalr4j.client.transport.LongPollingTransport;
import com.google.gson.JsonElement;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;

/**
 * A hub connection over the classic SignalR protocol (long polling, which needs no extra library).
 * Its events reach the session callback: state changes as type 2, a failed start as type 1, server
 * calls of a registered local method as type 4 with the arguments joined by "&lt;-:-&gt;".
 */
public class SignalRManager3 implements SignalRManagerImp {
    private static final String TAG = "SignalRManager3";
    private static final String ARG_SEPARATOR = "<-:->";

    private final SessionCallback mCallback;
    private final Logger mLogger;
    private final HubConnection mConnection;
    private final HubProxy mHubProxy;
    /** While the start is pending, a drop is reported once, as a failed start (type 1). */
    private volatile boolean mStarting = false;
    /** After stopConnection nothing more is reported. */
    private volatile boolean mStopped = false;

    public SignalRManager3(Context ctx, String url, String queryString, String hubName, SessionCallback callback) {
        mCallback = callback;
        mLogger = new Logger() {
            @Override
            public void log(String message, LogLevel level) {
                if (level == LogLevel.Critical) {
                    Log.w(TAG, message);
                }
            }
        };
        mConnection = new HubConnection(url, encodeQuery(queryString), false, mLogger);
        mHubProxy = mConnection.createHubProxy(hubName);

        mConnection.stateChanged((oldState, newState) -> {
            if (mStarting && newState == ConnectionState.Disconnected) {
                return;
            }
            report(2, newState.name());
        });
        mConnection.closed(() -> {
            if (!mStarting) {
                report(2, "Closed");
            }
        });
        mConnection.error(e -> Log.w(TAG, "SignalR error: " + e));
    }

    /**
     * The caller hands the query unencoded (the device name has spaces and quotes), so each value
     * is URL-encoded here.
     */
    private static String encodeQuery(String queryString) {
        if (queryString == null || queryString.isEmpty()) {
            return queryString;
        }
        StringBuilder sb = new StringBuilder();
        for (String pair : queryString.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('&');
            }
            int eq = pair.indexOf('=');
            if (eq < 0) {
                sb.append(encode(pair));
            } else {
                sb.append(encode(pair.substring(0, eq))).append('=').append(encode(pair.substring(eq + 1)));
            }
        }
        return sb.toString();
    }

    private static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return text;
        }
    }

    private void report(int type, String message) {
        if (!mStopped && mCallback != null) {
            mCallback.messageReceived(type, message);
        }
    }

    @Override
    public void registerLocalMethod(String methodName, Class<?>... argTypes) {
        mHubProxy.subscribe(methodName).addReceivedHandler((JsonElement[] args) -> {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < args.length; i++) {
                if (i > 0) {
                    sb.append(ARG_SEPARATOR);
                }
                Class<?> type = i < argTypes.length ? argTypes[i] : String.class;
                Object value = args[i] == null || args[i].isJsonNull() ? null : mConnection.getGson().fromJson(args[i], type);
                sb.append(value);
            }
            report(4, sb.toString());
        });
    }

    @Override
    public void unRegisterLocalMethod(String methodName) {
        mHubProxy.removeSubscription(methodName);
    }

    @Override
    public void beginConnection(int seconds) {
        mStarting = true;
        String failure = null;
        try {
            SignalRFuture<Void> started = mConnection.start(new LongPollingTransport(mLogger));
            started.get(seconds, TimeUnit.SECONDS);
            if (mConnection.getState() != ConnectionState.Connected) {
                failure = "not connected: " + mConnection.getState();
            }
        } catch (Exception e) {
            failure = e.getCause() != null ? String.valueOf(e.getCause()) : String.valueOf(e);
        } finally {
            mStarting = false;
        }
        if (failure != null) {
            Log.w(TAG, "SignalR start failed: " + failure);
            report(1, failure);
            mStopped = true;
            mConnection.stop();
        }
    }

    @Override
    public void stopConnection() {
        mStopped = true;
        mConnection.stop();
    }

    /** One call at a time: signalr4j numbers its calls without a lock, and two calls given one number leave one never answered. */
    @Override
    public synchronized <T> SignalRFuture<T> callServerMethod(Class<T> resultType, String methodName, Object... args) {
        return mHubProxy.invoke(resultType, methodName, args);
    }
}
