/*
 * Lists the camera modules that getCameraModuleType can report.
 */
package dhq.data;

public enum CameraModuleSelect {
    Camera1,
    Camera2,
    CameraX,
}
