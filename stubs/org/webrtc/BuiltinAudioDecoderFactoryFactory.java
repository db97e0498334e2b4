// Stand-in for WebRTC's BuiltinAudioDecoderFactoryFactory: a plain object, no codecs are run here.
package org.webrtc;

public class BuiltinAudioDecoderFactoryFactory {
}
