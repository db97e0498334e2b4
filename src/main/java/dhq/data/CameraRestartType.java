package dhq.data;

/**
 * What a settings change asks of the running camera: nothing, a restart of the camera or of the
 * whole service, a switch between video and image recording, or a reset of one live feature.
 */
public enum CameraRestartType {
    not_restart,
    same_type,
    video_image,
    image_video,
    restartCam,
    restartService,
    liveReset,
    callableReset,
    historyReset,
    remoteControlReset
}
