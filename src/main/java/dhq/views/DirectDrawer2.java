package dhq.views;

/**
 * The drawer of MyRendererSecond: the same OES texture quad as DirectDrawer.
 */
public class DirectDrawer2 extends DirectDrawer {
    public DirectDrawer2(int texture) {
        super(texture);
    }
}
