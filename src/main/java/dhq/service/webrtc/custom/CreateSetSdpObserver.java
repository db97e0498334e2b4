/*
 * No-op SdpObserver: every create and set callback, success or failure, is ignored. It can be
 * passed wherever WebRTC requires an observer but the outcome is not needed.
 */
package dhq.service.webrtc.custom;

import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

//默认sdpObeserver,可以根据实际情况设置观察者
public  class CreateSetSdpObserver implements SdpObserver{

    @Override
    public void onCreateSuccess(SessionDescription description) {

    }

    @Override
    public void onSetSuccess(){

    }

    @Override
    public void onCreateFailure(String s){}

    @Override
    public void onSetFailure(String s){}

}
