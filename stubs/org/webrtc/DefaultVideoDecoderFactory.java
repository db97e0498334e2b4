// Stand-in for WebRTC's DefaultVideoDecoderFactory: a plain object, no codecs are run here.
package org.webrtc;

public class DefaultVideoDecoderFactory {
    public DefaultVideoDecoderFactory(EglBase.Context eglContext) {
    }
}
