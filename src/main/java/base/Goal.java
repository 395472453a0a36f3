package base;

import javax.microedition.lcdui.game.Sprite;

/**
 * The gate that ends a level: two posts and a door (elem.png), standing on the bottom of its cell.
 */
public final class Goal {

    private static final int WIDTH = 32;
    private static final int HEIGHT = 24;
    private int x;
    private int y;
    public boolean active;
    public int openTimer;

    public Goal(int column, int row, int tileWidth, int tileHeight) {
        reset(column, row, tileWidth, tileHeight);
    }

    public final void reset(int column, int row, int tileWidth, int tileHeight) {
        x = column * tileWidth;
        y = (row + 1) * tileHeight - HEIGHT;
        active = false;
        openTimer = 0;
    }

    public final int getX() {
        return x;
    }

    public final int getY() {
        return y;
    }

    public final boolean overlaps(int x, int y, int width, int height) {
        return Contacts.overlap(x, y, width, height, this.x, this.y, WIDTH, HEIGHT);
    }

    // the door is drawn shut, or swung (mirrored) while it opens; each drawing counts openTimer up
    public final int doorTransform(boolean opening) {
        if (!opening) {
            return Sprite.TRANS_NONE;
        }
        openTimer++;
        return Sprite.TRANS_MIRROR;
    }
}
