/*
 * Wraps a MainCanvas so that its reset method can run as a Runnable.
 */
package unnamed;

final class CanvasUpdater implements Runnable {


    private final MainCanvas target;


    CanvasUpdater(MainCanvas canvas) {
        this.target = canvas;
    }

    public final void run() {
        this.target.reset();
    }
}
