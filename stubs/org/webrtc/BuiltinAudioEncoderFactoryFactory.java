// Stand-in for WebRTC's BuiltinAudioEncoderFactoryFactory: a plain object, no codecs are run here.
package org.webrtc;

public class BuiltinAudioEncoderFactoryFactory {
}
