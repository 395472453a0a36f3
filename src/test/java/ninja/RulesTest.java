package ninja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

import base.Contacts;
import base.Portal;

/** The rules under the jobs: overlaps, portal ends, map cells, walls for walkers and shurikens, guardians' bounds. */
public class RulesTest {

    @Test
    public void overlapNeedsSharedPixels() {
        // Boxes are x, y, w, h. They overlap only when they share a pixel, so boxes whose edges
        // meet at 10 do not.
        assertTrue(Contacts.overlap(0, 0, 10, 10, 5, 5, 10, 10));
        assertTrue("one pixel", Contacts.overlap(0, 0, 10, 10, 9, 9, 10, 10));
        assertTrue("inside", Contacts.overlap(0, 0, 10, 10, 3, 3, 2, 2));
        assertFalse("edges touching on x", Contacts.overlap(0, 0, 10, 10, 10, 0, 10, 10));
        assertFalse("edges touching on y", Contacts.overlap(0, 0, 10, 10, 0, 10, 10, 10));
        assertFalse("left of it", Contacts.overlap(20, 0, 10, 10, 0, 0, 10, 10));
    }

    @Test
    public void portalEndsAre31By32AndLeadToEachOther() {
        // the level-1 portal: ends at cells (45,8) and (50,8)
        Portal p = new Portal(45, 8, 50, 8, 16, 16);
        // End 1 covers x 720..750 and y 128..159; a point at 800,140 is in end 2.
        assertEquals(1, p.touchState(720, 128));
        assertEquals(1, p.touchState(720 + 30, 128 + 31));
        assertEquals(0, p.touchState(720 + 31, 128));
        assertEquals(0, p.touchState(720, 128 + 32));
        assertEquals(0, p.touchState(719, 128));
        assertEquals(2, p.touchState(800, 140));
        // portalFor gives the other end: 1 leads to 2, and 2 to 1.
        assertEquals(2, Portal.portalFor(1));
        assertEquals(1, Portal.portalFor(2));
    }

    @Test
    public void levelOneWallsTurnTheWalkerAndStopAShuriken() throws Exception {
        final Phone phone = Phone.start().toMenu().enterLevel();
        try {
            // cells of the 58x12 map of 16 px cells
            Object tiles = phone.get("tiles");
            // Maps a pixel to row * 58 + column. For example (17,33) is column 1, row 2, so 117.
            // Any pixel outside the map, negative ones included, gives -1.
            Method at = tiles.getClass().getMethod("tileIndexAt", int.class, int.class);
            assertEquals(0, at.invoke(tiles, 0, 0));
            assertEquals(2 * 58 + 1, at.invoke(tiles, 17, 33));
            assertEquals(9 * 58 + 24, at.invoke(tiles, 24 * 16 + 15, 9 * 16));
            assertEquals(11 * 58 + 57, at.invoke(tiles, 58 * 16 - 1, 12 * 16 - 1));
            assertEquals(-1, at.invoke(tiles, 58 * 16, 0));
            assertEquals(-1, at.invoke(tiles, 0, 12 * 16));
            assertEquals(-1, at.invoke(tiles, -16, 0));

            // the walker turns back at the wall block at (24,9): its right edge is x 400
            final Object walker = ((Object[]) phone.get("enemies"))[0];
            phone.waitFor("walker going left", 10000, () -> Phone.num(walker, "speedX") < 0);
            phone.waitFor("walker turning", 10000, () -> Phone.num(walker, "speedX") > 0);
            int x = Phone.num(walker, "x");
            // ±4 px around x 400 allows for the walker's step size.
            assertTrue("turned at " + x, x >= 396 && x <= 404);

            // take the shurikens, jump the spikes, grab the rope, get off it on the right
            phone.play(".:3 RX:146 3:2 .:18");
            assertEquals(10, Phone.num(phone.get("player"), "ammo"));
            phone.press(Phone.RIGHT);
            phone.waitFor("at the rope", 5000, () -> phone.bodyX() >= 248);
            phone.release(Phone.RIGHT);
            phone.tap(Phone.UP);
            phone.waitFor("on the rope", 2000, () -> phone.num("playerState") == 6);
            phone.press(Phone.RIGHT);
            phone.waitFor("ground", 5000, () -> phone.bodyX() >= 300 && phone.num("playerState") == 7);
            phone.release(Phone.RIGHT);
            // throw one at the block at (24,9), which is on screen
            Object[] bullets = (Object[]) phone.get("bullets");
            phone.tap('9');
            phone.waitFor("throw", 3000, () -> !(Boolean) Phone.get(bullets[0], "inactive"));
            int from = Phone.num(bullets[0], "x");
            // Starting at least 40 px short of the block's left edge (384) shows the shuriken flew
            // before it stopped.
            assertTrue("thrown from " + from, from < 384 - 40);
            phone.waitFor("stop", 3000, () -> (Boolean) Phone.get(bullets[0], "inactive"));
            // x + 8 is taken as the shuriken's front edge.
            int to = Phone.num(bullets[0], "x") + 8;
            assertTrue("stopped at the block, not at its range: " + to, to >= 384 && to <= 400);
            // A travelled distance under 160 shows the wall stopped it, not its range.
            assertTrue(Phone.num(bullets[0], "travelled") < 160);
        } finally {
            phone.stop();
        }
    }

    @Test
    public void aGuardianPastItsBoundWithTheNinjaOnItsCentreWalksOn() throws Exception {
        final Phone phone = Phone.savedAt(4).toMenu().enterLevel();
        try {
            // the menu in play stops the enemies; move level 4's first guardian (type 21) by hand
            phone.tap(Phone.SOFT_R);
            phone.waitState(8, 2000);
            Object guard = ((Object[]) phone.get("enemies"))[0];
            Method move = guard.getClass().getMethod("move");
            Method target = guard.getClass().getMethod("setTarget", int.class, int.class);
            int maxBound = Phone.num(guard, "maxBound");
            // The guardian is put 2 px past maxBound.
            guard.getClass().getMethod("setPosition", int.class, int.class).invoke(guard, maxBound + 2, Phone.num(guard, "y"));
            // near (within 30 px) but too high to strike (over half of its 30 px): it turns to face him
            int cx = maxBound + 2 + 14, cy = Phone.num(guard, "y") + 15 + 16;
            // Twelve ticks give it time to turn to the ninja.
            for (int i = 0; i < 12; i++) {
                target.invoke(guard, cx, cy);
                move.invoke(guard);
            }
            // he goes away: it walks on, tick by tick
            int before = 0;
            for (int i = 0; i < 3; i++) {
                before = Phone.num(guard, "x");
                target.invoke(guard, cx + 200, cy);
                move.invoke(guard);
            }
            // before holds x from just before the last move.
            assertTrue("stuck at " + before, Phone.num(guard, "x") != before);
        } finally {
            phone.stop();
        }
    }
}
