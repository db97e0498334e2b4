package dhq.server;

import dhq.common.util.PathUtil;
import fi.iki.elonen.SimpleWebServer;

import java.io.File;
import java.io.IOException;

public class WebServer extends SimpleWebServer {
    public WebServer(final int port) throws IOException {
        // 设置服务器监听的端口号，以及网页文件存放的目录
        super(null, port, new File(PathUtil.GetAppPrivatePath()), true);
    }
}
