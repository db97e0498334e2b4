package dhq.data;

/**
 * Camera device state. Unknown covers errors and unreadable status.
 */
public enum CameraDeviceStatus {
    // Error, unknown, can't get status of the device
    Unknown,

    // Device is on
    PoweredOn,

    // Device is off
    PoweredOff,

    // Device is doing recording
    Recording,
    
    // Device is playing video
    living
}
