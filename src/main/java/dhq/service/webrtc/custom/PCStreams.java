/*
 * Holds one peer connection together with its camera ID, the remote media stream and data channel
 * set once they arrive, a called flag and a monitoring start time. The start time follows a
 * set-once rule: -1 clears it, and a new time is accepted only while it is cleared.
 */
package dhq.service.webrtc.custom;

import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;

public class PCStreams {
     PeerConnection pc;
     MediaStream RemoteSteam = null;
     org.webrtc.DataChannel DataChannel = null;
     public boolean called = false;
     public  String camID;
    /**
     * Starts as the creation time, not -1, so a new time is accepted only after a call with -1.
     */
    public long monitorStateStart =  System.currentTimeMillis();

    public PCStreams(PeerConnection pc,String camID){
        this.pc =pc;
        this.camID=camID;
        // The field initializer already holds a time, so this call leaves the value unchanged.
        setMonitorStateStart(System.currentTimeMillis());
    }

     // -1 清除起始时间；否则只在当前为 -1 时设置
    public void setMonitorStateStart(long  mTime) {
         // Example: with a start of 1000, passing 2000 keeps 1000, while passing -1 and then 2000
         // gives 2000.
         if(mTime==-1){
             this.monitorStateStart = -1;
         }
         else if (this.monitorStateStart == -1) {
             this.monitorStateStart = mTime;
         }
    }

     public PeerConnection getPc() {
        return pc;
    }

     public void setRemoteSteam(MediaStream remoteSteam) {
        this.RemoteSteam = remoteSteam;
    }

    public MediaStream getRemoteSteam() {
        return RemoteSteam;
    }

     public org.webrtc.DataChannel getDataChannel() {
        return DataChannel;
    }

    public void setDataChannel(org.webrtc.DataChannel dataChannel) {
        this.DataChannel = dataChannel;
    }

}
