/*
 * Abstract Runnable base that holds a camera ID, a viewer ID and a width and height for a
 * thumbnail task. The private final fields are set once in the constructor.
 */
package dhq.service.thread;

public abstract class ReturnThumbRunnable implements Runnable {
    private final int width;
    private final int height;
    private final String camID, viewerID;

    protected ReturnThumbRunnable(String camID, String viewerID, int width, int height){
        this.width = width;
        this.height = height;
        this.camID= camID;
        this.viewerID = viewerID;
    }

}
