/**
 * A rectangle in world coordinates, used for hit boxes and collision tests.
 */
class Rect {
    int x;
    int y;
    int width;
    int height;

    public Rect() {}

    public Rect(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
