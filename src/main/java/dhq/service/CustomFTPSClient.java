package dhq.service;

import org.apache.commons.net.ftp.FTPSClient;

public class CustomFTPSClient extends FTPSClient {
    private final boolean isImplicit;

    public CustomFTPSClient(boolean isImplicit) {
        super(isImplicit);
        this.isImplicit = isImplicit;
    }

    public CustomFTPSClient(String protocol, boolean isImplicit) {
        super(protocol, isImplicit);
        this.isImplicit = isImplicit;
    }

    public boolean isImplicit() {
        return isImplicit;
    }
}
