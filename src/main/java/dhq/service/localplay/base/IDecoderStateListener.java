/*
 * Callbacks a decoder reports through: one per decoded frame, lifecycle events from prepare to
 * destroy, errors and info text; needWaiting is a query the listener answers.
 */
package dhq.service.localplay.base;

public interface IDecoderStateListener {
    void decodeOneFrame(IDecoder decoder, DecodedFrame frame);
    void decoderFinish(IDecoder decoder, int status);
    void decoderPrepare(IDecoder decoder);
    void decoderReady(IDecoder decoder);
    void decoderRunning(IDecoder decoder);
    void decoderPause(IDecoder decoder);
    void decoderDestroy(IDecoder decoder);
    void decoderError(IDecoder decoder, String msg);
    void decodeInfo(String msg);

    boolean needWaiting();

}
