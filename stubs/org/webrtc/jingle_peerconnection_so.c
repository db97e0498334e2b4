/* Stand-in for WebRTC's native library jingle_peerconnection_so: the org.webrtc stand-in is plain Java, so the
   library that App and CheckLibrary load holds nothing; build/native.sh builds it for the machine. */
