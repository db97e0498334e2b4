package dhq.server;

import dhq.common.util.PathUtil;

import java.io.File;
import java.io.IOException;

public class WebServer extends NanoHTTPD {
    public WebServer(final int port) throws IOException {
        // 设置服务器监听的端口号，以及网页文件存放的目录
        super(port, new File(PathUtil.GetAppPrivatePath()));
    }
}
