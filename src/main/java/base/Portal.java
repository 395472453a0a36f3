package base;

/**
 * Two ends that take the ninja from one to the other. Its four bytes: column and row of end 1,
 * then of end 2. Each end is the 31x32 frame that GameCanvas draws from elem.png.
 */
public final class Portal {

    private static final int WIDTH = 31;
    private static final int HEIGHT = 32;
    private int[] endX = new int[3];
    private int[] endY = new int[3];

    public Portal(int column1, int row1, int column2, int row2, int tileWidth, int tileHeight) {
        endX[1] = column1 * tileWidth;
        endY[1] = row1 * tileHeight;
        endX[2] = column2 * tileWidth;
        endY[2] = row2 * tileHeight;
    }

    // 1 or 2 when the point is in that end, else 0
    public final int touchState(int x, int y) {
        for (int end = 1; end <= 2; end++) {
            if (Contacts.overlap(x, y, 1, 1, endX[end], endY[end], WIDTH, HEIGHT)) {
                return end;
            }
        }
        return 0;
    }

    // the end that the other one leads to
    public static int portalFor(int end) {
        return 3 - end;
    }

    public final int pointX(int end) {
        return endX[end];
    }

    public final int pointY(int end) {
        return endY[end];
    }

    public final boolean isVisible(int x, int y, int width, int height, int end) {
        return Contacts.overlap(x, y, width, height, endX[end], endY[end], WIDTH, HEIGHT);
    }
}
