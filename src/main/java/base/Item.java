package base;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A moving platform. Its ten bytes: [0] kind (1 moves across, else up and down), [1] column, [2] row,
 * [3] and [4] the first and last column (or row) it travels between, [5] speed in pixels a tick,
 * [6] width in cells, [7] height in pixels, [8] and [9] unused.
 */
public final class Item extends Sprite {

    public int kind;
    public int offsetX;
    public int offsetY;
    public boolean triggered;
    private int minBound;
    private int maxBound;
    private int step;

    public Item(byte[] data, int tileWidth, int tileHeight) {
        super(platform(data[6] * tileWidth, data[7]));
        kind = data[0];
        setPosition(data[1] * tileWidth, data[2] * tileHeight);
        int scale = kind == 1 ? tileWidth : tileHeight;
        minBound = data[3] * scale;
        maxBound = data[4] * scale;
        step = data[5];
    }

    private static Image platform(int width, int height) {
        Image piece = Shot.image("/res/img/platform.png", 16, 8);
        Image image = Image.createImage(width, height);
        Graphics g = image.getGraphics();
        for (int x = 0; x < width; x += piece.getWidth()) {
            g.drawImage(piece, x, 0, Graphics.TOP | Graphics.LEFT);
        }
        return image;
    }

    // moves one step along its axis, turning at its bounds; the step is left in offsetX or offsetY
    public final void update() {
        int position = kind == 1 ? getX() : getY();
        if (position + step < minBound || position + step > maxBound) {
            step = -step;
        }
        offsetX = kind == 1 ? step : 0;
        offsetY = kind == 1 ? 0 : step;
        move(offsetX, offsetY);
    }
}
