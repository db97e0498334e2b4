package dhq.common.util.nanohttp.protocols.http.threading;

import dhq.common.util.nanohttp.protocols.http.ClientHandler;

/**
 * Runs the handlers of accepted client connections and closes them.
 */
public interface IAsyncRunner {

    void closeAll();

    void closed(ClientHandler clientHandler);

    void exec(ClientHandler code);
}
