/*
 * VideoProcessor whose methods all have empty bodies. It keeps no sink and forwards no captured
 * frame, so frames handed to it go nowhere.
 */
package dhq.service.webrtc.custom;

import org.webrtc.VideoFrame;
import org.webrtc.VideoProcessor;
import org.webrtc.VideoSink;

public class MeVideoProcessor implements VideoProcessor {

  @Override
  public void setSink(VideoSink videoSink) {

  }

  @Override
  public void onCapturerStarted(boolean b) {

  }

  @Override
  public void onCapturerStopped() {

  }

  @Override
  public void onFrameCaptured(VideoFrame videoFrame) {

  }
}
