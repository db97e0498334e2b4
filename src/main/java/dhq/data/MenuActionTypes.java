package dhq.data;

/**
 * Actions triggered from menus. confirmCreate asks before creating a camera.
 */
public enum MenuActionTypes {
    confirmCreate, //pop up a dialog to confirm create a new camera
}
