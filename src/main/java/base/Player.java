package base;

import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The ninja. Its frames face left: the weapon's reach (hitWidth) on the left, the body beside it.
 * Facing right plays them mirrored about the middle of the body, which GameCanvas makes the
 * reference pixel, so the body stays put when he turns.
 */
public final class Player extends Sprite {

    private static final int HURT_TICKS = 20;
    // how deep the feet may be in what he lands on
    private static final int LANDING = 8;
    public int health;
    public int stompDamage;
    public int shotDamage;
    public int ammo;
    public int coins;
    public int speed = 4;
    public int baseSpeed = 4;
    // 0 left, 1 right, 2 on a rope
    public int facing = 1;
    public boolean dead;
    public Explosion deathEffect = new Explosion();
    private int hitWidth;
    private int bodyWidth;
    private boolean mirrored;
    private int[] tileTypes;
    private int[][] animSeqs;
    private int[][] frameGates;
    private int frameCounter;
    private int currentAnim = -1;
    private boolean hurt;
    private int hurtTicks;
    private Contacts contact = new Contacts();

    public Player(String image, int frameWidth, int frameHeight, int hitWidth) throws IOException {
        super(Image.createImage(image), frameWidth, frameHeight);
        this.hitWidth = hitWidth;
        bodyWidth = frameWidth - hitWidth;
    }

    public final void setTileTypes(int[] types) {
        tileTypes = types;
    }

    // readies him for a level: alive, shown, facing left on his first frame, empty-handed
    public final void reset() {
        dead = false;
        hurt = false;
        ammo = 0;
        coins = 0;
        setVisible(true);
        mirrored = false;
        setTransform(TRANS_NONE);
        setFrameSequence(null);
        currentAnim = -1;
        frameCounter = 0;
    }

    public final void setAnimFrame(int frame, int counter) {
        setFrame(frame);
        frameCounter = counter;
    }

    public final void setAnim(int count) {
        animSeqs = new int[count][];
        frameGates = new int[count][];
    }

    public final void setFrames(int anim, int[] frames) {
        animSeqs[anim] = frames;
    }

    public final void setFrameGates(int anim, int[] gates) {
        frameGates[anim] = gates;
    }

    public final void setAnim(int anim, boolean faceLeft) {
        mirrored = !faceLeft;
        setTransform(faceLeft ? TRANS_NONE : TRANS_MIRROR);
        if (anim != currentAnim && animSeqs[anim] != null) {
            currentAnim = anim;
            setFrameSequence(animSeqs[anim]);
            frameCounter = 0;
        }
    }

    public final void nextFrame() {
        // frames advance only after the gate's number of ticks
        if (currentAnim >= 0 && frameGates[currentAnim] != null) {
            int[] gates = frameGates[currentAnim];
            if (++frameCounter < gates[gates.length != getFrameSequenceLength() ? 0 : getFrame()]) {
                return;
            }
            frameCounter = 0;
        }
        super.nextFrame();
    }

    public final int getBodyX() {
        return mirrored ? getX() : getX() + hitWidth;
    }

    public final int getBodyWidth() {
        return bodyWidth;
    }

    public final int getHitWidth() {
        return hitWidth;
    }

    public final void setBodyX(int x) {
        setPosition(mirrored ? x : x - hitWidth, getY());
    }

    public final void setX(int x) {
        setBodyX(x);
    }

    public final void setTop(int y) {
        setPosition(getX(), y);
    }

    public final void shift(int dx, int dy) {
        move(dx, dy);
    }

    // GameCanvas moves a falling ninja by its moveStep; what runs each frame here is the hurt time
    public final void applyGravity() {
        if (!hurt || dead) {
            return;
        }
        hurtTicks++;
        if (hurtTicks >= HURT_TICKS) {
            hurt = false;
        }
        setVisible(!hurt || hurtTicks % 2 == 0);
    }

    public final boolean isInvulnerable() {
        return hurt;
    }

    public final void setHurt(boolean hurt) {
        this.hurt = hurt;
        hurtTicks = 0;
    }

    public final void explode(boolean lethal) {
        deathEffect.reset();
        deathEffect.start(getBodyX() + bodyWidth / 2, getY() + getHeight() / 2, lethal ? 1 : 0);
    }

    public final boolean overlaps(int x, int y, int width, int height) {
        return Contacts.overlap(getBodyX(), getY(), bodyWidth, getHeight(), x, y, width, height);
    }

    // the weapon's reach on the facing side touches the enemy
    public final boolean touches(EnemySprite enemy) {
        return Contacts.overlap(facing == 0 ? getX() : getX() + bodyWidth, getY(), hitWidth, getHeight(),
                enemy.getX(), enemy.getY(), enemy.getWidth(), enemy.getHeight());
    }

    // fromAbove: feet > 0 when he lands on it, head > 0 when it is on him, else null; otherwise any touch
    public final Contacts checkEnemy(EnemySprite enemy, boolean fromAbove) {
        return touching(enemy.getX(), enemy.getY(), enemy.getWidth(), enemy.getHeight(), fromAbove);
    }

    public final Contacts checkItem(Item item) {
        return touching(item.getX(), item.getY(), item.getWidth(), item.getHeight(), true);
    }

    private Contacts touching(int x, int y, int width, int height, boolean fromAbove) {
        if (!overlaps(x, y, width, height)) {
            return null;
        }
        contact.clear();
        if (!fromAbove) {
            contact.body = 1;
        } else if (getY() + getHeight() - y <= LANDING) {
            contact.feet = 1;
        } else if (y + height - getY() <= LANDING) {
            contact.head = 1;
        } else {
            return null;
        }
        return contact;
    }

    /**
     * The tiles at the middle of the head (top row), below the feet, at the left and right edges and
     * in the middle of the body, with their cells; null when there are none. The corner and step cells
     * (above the left and right ones) are given only when a tile is there. The probes read the map's
     * own cells, so the camera is not needed.
     */
    public final Contacts probeTiles(ScrollMap map, int camX, int camY) {
        int x = getBodyX();
        int y = getY();
        int h = getHeight();
        contact.clear();
        contact.headCell = map.tileIndexAt(x + bodyWidth / 2, y);
        contact.feetCell = map.tileIndexAt(x + bodyWidth / 2, y + h);
        contact.leftCell = map.tileIndexAt(x, y + h / 2);
        contact.rightCell = map.tileIndexAt(x + bodyWidth - 1, y + h / 2);
        contact.bodyCell = map.tileIndexAt(x + bodyWidth / 2, y + h / 2);
        contact.head = tileAt(map, contact.headCell);
        contact.feet = tileAt(map, contact.feetCell);
        contact.left = tileAt(map, contact.leftCell);
        contact.right = tileAt(map, contact.rightCell);
        contact.body = tileAt(map, contact.bodyCell);
        contact.headLeftCell = filled(map, map.tileIndexAt(x, y));
        contact.headRightCell = filled(map, map.tileIndexAt(x + bodyWidth - 1, y));
        contact.leftStepCell = filled(map, contact.leftCell - map.getColumns());
        contact.rightStepCell = filled(map, contact.rightCell - map.getColumns());
        return contact.isEmpty() ? null : contact;
    }

    // a wall in the body's first n columns on that side, at the height of the side probes
    public final boolean overlapsWall(ScrollMap map, int camX, int camY, int n, boolean right) {
        int x = right ? getBodyX() + bodyWidth - n : getBodyX() + n - 1;
        return isWall(map, map.tileIndexAt(x, getY() + getHeight() / 2));
    }

    // ground in the body's last n rows, under the middle of the body
    public final boolean overlapsGround(ScrollMap map, int camX, int camY, int n) {
        return isWall(map, map.tileIndexAt(getBodyX() + bodyWidth / 2, getY() + getHeight() - n));
    }

    private static int tileAt(ScrollMap map, int cell) {
        return cell < 0 ? 0 : map.getCell(cell);
    }

    private static int filled(ScrollMap map, int cell) {
        return tileAt(map, cell) > 0 ? cell : -1;
    }

    private boolean isWall(ScrollMap map, int cell) {
        int tile = tileAt(map, cell);
        return tile > 0 && tileTypes[tile - 1] == 7;
    }
}
