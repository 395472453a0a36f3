package base;

import javax.microedition.lcdui.game.Sprite;

/**
 * A blast: an enemy's death (EnemySprite.explosionFx) and the ninja's (Player.deathEffect).
 */
public final class Explosion extends Sprite {

    private static final int SIZE = 16;
    public int[] frames = {0, 1, 2, 3};
    public int frameTicks;
    public boolean finished;

    public Explosion() {
        super(Shot.image("/res/img/explosion.png", SIZE * 4, SIZE), SIZE, SIZE);
        setFrameSequence(frames);
        reset();
    }

    // shows it centred at (x, y), its blast starting at frame type
    public final void start(int x, int y, int type) {
        setPosition(x - SIZE / 2, y - SIZE / 2);
        setFrame(type % frames.length);
        frameTicks = 0;
        finished = false;
        setVisible(true);
    }

    // counts a tick: the blast steps on every other tick and stays on its last frame
    public final void nextFrame() {
        frameTicks++;
        if (frameTicks % 2 == 0 && getFrame() < frames.length - 1) {
            super.nextFrame();
        }
    }

    public final void reset() {
        frameTicks = 0;
        setFrame(0);
        setVisible(false);
    }
}
