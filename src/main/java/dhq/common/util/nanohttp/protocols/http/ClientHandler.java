package dhq.common.util.nanohttp.protocols.http;

import dhq.common.util.nanohttp.protocols.http.threading.IAsyncRunner;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Serves one accepted client connection: hands its streams to the session for one request after
 * another until the client goes or the session fails, then closes the connection and tells the
 * runner.
 */
public class ClientHandler implements Runnable {

    /** Reads one request from in and writes its response to out. */
    public interface Session {
        void execute(InputStream in, OutputStream out) throws IOException;
    }

    private final IAsyncRunner asyncRunner;
    private final Session session;
    private final InputStream inputStream;
    private final Socket acceptSocket;

    public ClientHandler(IAsyncRunner asyncRunner, Session session, InputStream inputStream, Socket acceptSocket) {
        this.asyncRunner = asyncRunner;
        this.session = session;
        this.inputStream = inputStream;
        this.acceptSocket = acceptSocket;
    }

    public void close() {
        safeClose(inputStream);
        safeClose(acceptSocket);
    }

    @Override
    public void run() {
        OutputStream outputStream = null;
        try {
            outputStream = acceptSocket.getOutputStream();
            while (!acceptSocket.isClosed())
                session.execute(inputStream, outputStream);
        } catch (IOException e) {
            // the client went away or the request could not be served
        } finally {
            safeClose(outputStream);
            close();
            asyncRunner.closed(this);
        }
    }

    private static void safeClose(Closeable closeable) {
        if (closeable == null)
            return;
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }
}
