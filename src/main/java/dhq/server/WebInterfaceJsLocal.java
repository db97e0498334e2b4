package dhq.server;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.webkit.JavascriptInterface;

public class WebInterfaceJsLocal {
    Context mContext;
    Handler handler;

    public WebInterfaceJsLocal(Context c, Handler h) {
        mContext = c;
        handler = h;
    }


    @JavascriptInterface
    public void ReloadPage() {
        Message msg = new Message();
        msg.what = 101;
        handler.sendMessage(msg);
    }

    @JavascriptInterface
    public void SendEmail(String addr, String cameraName) {
        Message msg = new Message();
        msg.what = 102;
        msg.obj = addr;
        handler.sendMessage(msg);
    }

    @JavascriptInterface
    public void NativeCallback(String retCode, String retMsg, String cmdID) {
        Message msg = new Message();
        if (retCode.equalsIgnoreCase("0")) {
            msg.obj = retMsg;
            msg.what = 103;
        } else {
            msg.obj = retCode + "::" + retMsg + "::" + cmdID;
            msg.what = 104;
        }
        handler.sendMessage(msg);
    }

    @JavascriptInterface
    public void LinkClicked(String link) {
        Message msg = new Message();
        msg.what = 1;
        msg.obj = link;
        handler.sendMessage(msg);
    }

    @JavascriptInterface
    public void ShareQRCode() {
        Message msg = new Message();
        msg.what = 2;
        handler.sendMessage(msg);
    }

}
