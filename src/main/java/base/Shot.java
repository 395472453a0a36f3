package base;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A thrown shot: the ninja's shuriken or a fireball. It flies along x and drops out after RANGE pixels.
 */
public final class Shot extends Sprite {

    private static final int RANGE = 160;
    public boolean inactive;
    public boolean stopped;
    // the same shot, which GameCanvas places in screen space to test its pixels against the visible tiles
    public Sprite sprite;
    private int speedX;
    private int travelled;
    private Contacts contact = new Contacts();

    // type 1: a shuriken of the ninja's pool; else a fireball (the boss's); both wait inactive
    public Shot(int type) {
        this(type == 1 ? "/res/img/shuriken.png" : "/res/img/fire.png", type == 1 ? 8 : 15, type == 1 ? 8 : 5);
        deactivate();
    }

    // an enemy's fireball, flying towards dir (2 left, 3 right)
    public Shot(int dir, int frameWidth, int frameHeight, int speed) {
        this("/res/img/fire.png", frameWidth, frameHeight);
        launch(dir, speed);
    }

    private Shot(String path, int frameWidth, int frameHeight) {
        super(image(path, frameWidth * 2, frameHeight), frameWidth, frameHeight);
        sprite = new Sprite(this);
    }

    // loads an image, or a blank one of that size when it is missing
    static Image image(String path, int width, int height) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            System.out.println("no image " + path);
            return Image.createImage(width, height);
        }
    }

    // dir 2 flies left, 3 right
    public final void launch(int dir, int speed) {
        speedX = dir == 2 ? -speed : speed;
        travelled = 0;
        stopped = false;
    }

    public final void update() {
        if (inactive) {
            return;
        }
        move(speedX, 0);
        travelled += Math.abs(speedX);
        if (travelled > RANGE) {
            deactivate();
        }
    }

    public final void deactivate() {
        inactive = true;
        stopped = true;
        setVisible(false);
    }

    public final void flip() {
        setTransform(TRANS_MIRROR);
        sprite.setTransform(TRANS_MIRROR);
    }

    // the tiles at its left and right ends, null when there are none
    public final Contacts probe(ScrollMap map) {
        contact.clear();
        contact.leftCell = map.tileIndexAt(getX(), getY() + getHeight() / 2);
        contact.rightCell = map.tileIndexAt(getX() + getWidth() - 1, getY() + getHeight() / 2);
        if (contact.leftCell >= 0) {
            contact.left = map.getCell(contact.leftCell);
        }
        if (contact.rightCell >= 0) {
            contact.right = map.getCell(contact.rightCell);
        }
        return contact.isEmpty() ? null : contact;
    }
}
