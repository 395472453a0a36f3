package ninja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/** Level 1 played with keys: start, walk and jump, pyramids and gate, hurt and death. */
public class PlayTest extends PhoneTest {

    // from the start to the ledge of the first pyramid: walk, jump the spikes, climb the rope
    static final String TO_LEDGE = ".:3 RX:146 3:2 .:18 R:16 .:3 U:2 .:3 UY:42 R:2 .:6";

    @Test
    public void newGamePlaysLevelOneWhereTheNinjaWalksJumpsAndLands() throws Exception {
        phone = Phone.start().toMenu();
        assertEquals("Новая игра", 1, phone.menuItem());
        phone.enterLevel();
        assertEquals(1, phone.num("currentLevel"));
        assertTrue("the level is saved", new File(Phone.records(), "game.rs").exists());
        assertEquals(58, phone.num("mapColumns"));
        assertEquals(2, phone.num("pickupsLeft"));
        Object ninja = phone.get("player");
        assertEquals(5, Phone.num(ninja, "health"));
        phone.waitFor("landing", 3000, () -> phone.bodyY() == 136 && phone.num("playerState") == 7);

        int x = phone.bodyX();
        phone.hold(Phone.RIGHT, 10);
        Thread.sleep(2 * Phone.TICK);
        int walked = phone.bodyX() - x;
        assertTrue("4 px a tick: " + walked, walked >= 32 && walked <= 48);
        assertEquals("walks on the ground", 136, phone.bodyY());

        phone.tap(Phone.UP);
        phone.waitFor("jump", 2000, () -> phone.bodyY() < 120);
        phone.waitFor("landing again", 3000, () -> phone.bodyY() == 136 && phone.num("playerState") == 7);
        Thread.sleep(5 * Phone.TICK);
        assertEquals("stays on the ground", 136, phone.bodyY());
        assertEquals(5, Phone.num(ninja, "health"));
    }

    @Test
    public void takingBothPyramidsOpensTheGate() throws Exception {
        phone = Phone.start().toMenu().enterLevel();
        phone.play(TO_LEDGE + " RX:340 .:2");
        assertEquals("the pyramid on the ledge", 1, phone.num("pickupsLeft"));
        // the walker, the pen, the platform over the spikes, the portal, the second pyramid
        phone.play("R:8 .:12 F:2 .:20 RX:488 3:2 .:20 RX:572 .:1 W:670 W:626 3:2 .:10 W:672 RX:724 .:2 U:2 .:5 RX:872 .:2");
        assertEquals("both pyramids", 0, phone.num("pickupsLeft"));
        assertEquals(1, phone.num("currentLevel"));
        phone.tap(Phone.FIRE);
        assertTrue("the gate opens", (Boolean) phone.get("exiting"));
        phone.waitFor("level 2", 10000, () -> phone.num("currentLevel") == 2);
        phone.waitState(4, 15000);
    }

    @Test
    public void enemyTouchHurtsAndDeathRestartsTheLevel() throws Exception {
        phone = Phone.start().toMenu().enterLevel();
        phone.play(TO_LEDGE + " RX:340");
        assertEquals(1, phone.num("pickupsLeft"));
        // step off the ledge behind the walker, so that it walks into the ninja
        final Object walker = ((Object[]) phone.get("enemies"))[0];
        phone.waitFor("walker going right", 10000, () -> Phone.num(walker, "speedX") > 0 && Phone.num(walker, "x") > 430);
        phone.press(Phone.RIGHT);
        phone.waitFor("off the ledge", 3000, () -> phone.bodyX() >= 380);
        phone.release(Phone.RIGHT);
        final Object ninja = phone.get("player");
        phone.waitFor("landing in the pen", 3000, () -> phone.num("playerState") == 7);
        int health = Phone.num(ninja, "health");
        phone.waitFor("touch", 10000, () -> (Boolean) Phone.get(ninja, "hurt"));
        assertEquals("a touch costs 1", health - 1, Phone.num(ninja, "health"));
        Thread.sleep(5 * Phone.TICK);
        assertEquals("no second hit while hurt", health - 1, Phone.num(ninja, "health"));

        // over the second wall block into the spikes
        phone.play("RX:488 3:2 .:20");
        phone.press(Phone.RIGHT);
        phone.waitFor("death", 5000, () -> (Boolean) Phone.get(ninja, "dead"));
        phone.release(Phone.RIGHT);
        phone.waitState(-1, 10000);
        phone.waitState(4, 15000);
        assertEquals(1, phone.num("currentLevel"));
        assertEquals("the pyramid is back", 2, phone.num("pickupsLeft"));
        assertEquals(5, Phone.num(ninja, "health"));
        assertFalse((Boolean) Phone.get(ninja, "dead"));
    }
}
