/*
 * Kind of media a decoder or extractor handles: video, audio or still image.
 */
package dhq.service.localplay.base;

public enum DecodeType {
    video,
    audio,
    img,
    ;
}
