/*
 * Runs each ClientHandler on its own new daemon thread and keeps started handlers in a
 * synchronized list until closed(...) removes them; closeAll closes whatever is still listed at
 * that moment.
 */
package dhq.common.util.nanohttp.protocols.http.threading;

import dhq.common.util.nanohttp.protocols.http.ClientHandler;

import java.util.Collections;

import java.util.ArrayList;
import java.util.List;

public class DefaultAsyncRunner implements IAsyncRunner {

    protected long requestCount;

    private final List<ClientHandler> running = Collections.synchronizedList(new ArrayList<ClientHandler>());

    public List<ClientHandler> getRunning() {
        return running;
    }

    @Override
    public void closeAll() {
        // Iterates over a copy, so handlers leaving the running list during the loop do not
        // disturb iteration.
        for (ClientHandler clientHandler : new ArrayList<>(this.running)) {
            clientHandler.close();
        }
    }

    @Override
    public void closed(ClientHandler clientHandler) {
        this.running.remove(clientHandler);
    }

    @Override
    public void exec(ClientHandler code) {
        ++this.requestCount;
        this.running.add(code);
        createThread(code).start();
    }

    protected Thread createThread(ClientHandler code) {
        Thread t = new Thread(code);
        t.setDaemon(true);
        // exec has already incremented requestCount before creating the thread, so the first
        // thread is named #1.
        t.setName("NanoHttpd Request Processor (#" + this.requestCount + ")");
        return t;
    }
}
