package signalr;

import com.github.signalr4j.client.SignalRFuture;

/**
 * One hub connection: local methods the server may call, calls to server methods, start and stop.
 */
public interface SignalRManagerImp {
    void registerLocalMethod(String methodName, Class<?>... argTypes);

    void unRegisterLocalMethod(String methodName);

    /** Starts the connection and waits for it at most the given number of seconds. */
    void beginConnection(int seconds);

    void stopConnection();

    <T> SignalRFuture<T> callServerMethod(Class<T> resultType, String methodName, Object... args);
}
