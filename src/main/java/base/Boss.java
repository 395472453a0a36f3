package base;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The dragon of level 9. It hovers in front of the gate, follows the ninja up and down and spits
 * fireballs (its parts) at him. Struck, it flashes; with no hp left it flashes out and is defeated.
 */
public final class Boss {

    private static final int TOP = 20;
    private static final int BOTTOM = 110;
    private static final int RELOAD = 25;
    private static final int FLASH = 6;
    private static final int DYING = 30;
    public Shot[] parts = new Shot[3];
    public int hp = 30;
    public int attackPower = 1;
    public boolean defeated;
    private Image image;
    private int x;
    private int y;
    private int reload;
    private int flashTicks;
    private int dyingTicks;

    public Boss(int x, int y) {
        this.x = x;
        this.y = y;
        image = Shot.image("/res/img/boss.png", 64, 48);
        for (int i = 0; i < parts.length; i++) {
            parts[i] = new Shot(0);
        }
    }

    // its hit box, from (getX(), getY() + 10)
    public static int width() {
        return 40;
    }

    public static int height() {
        return 40;
    }

    public final int getX() {
        return x;
    }

    public final int getY() {
        return y;
    }

    public final boolean isDead() {
        return hp <= 0;
    }

    public final void hit(boolean struck) {
        flashTicks = struck ? FLASH : 0;
    }

    // one tick: the fireballs fly, the dragon follows the ninja's height and spits at him
    public final void track(int playerX, int playerY) {
        for (int i = 0; i < parts.length; i++) {
            parts[i].update();
        }
        if (flashTicks > 0) {
            flashTicks--;
        }
        if (isDead()) {
            if (++dyingTicks > DYING) {
                defeated = true;
            }
            return;
        }
        int middle = y + image.getHeight() / 2;
        if (playerY < middle - 4 && y > TOP) {
            y -= 2;
        } else if (playerY > middle + 4 && y < BOTTOM) {
            y += 2;
        }
        if (++reload < RELOAD) {
            return;
        }
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].inactive) {
                parts[i].setPosition(x, middle);
                parts[i].launch(playerX < x ? 2 : 3, 4);
                parts[i].inactive = false;
                parts[i].setVisible(true);
                reload = 0;
                return;
            }
        }
    }

    public final void paint(Graphics g, int camX, int camY) {
        if (defeated || ((flashTicks > 0 || isDead()) && (flashTicks + dyingTicks) % 2 == 1)) {
            return;
        }
        g.drawImage(image, x - camX, y - camY, Graphics.TOP | Graphics.LEFT);
    }
}
