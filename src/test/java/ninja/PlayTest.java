package ninja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/** Play with keys: level 1 (walk and jump, pyramids and gate, hurt and death), the menu in play, level 3 and 9 dragons. */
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
        // At the start the ninja falls in. It is down when the body is at y 136 and playerState is
        // 7.
        phone.waitFor("landing", 3000, () -> phone.bodyY() == 136 && phone.num("playerState") == 7);

        int x = phone.bodyX();
        // Ten ticks at 4 px make 40 px. The 32..48 range allows two ticks of timing either way.
        phone.hold(Phone.RIGHT, 10);
        Thread.sleep(2 * Phone.TICK);
        int walked = phone.bodyX() - x;
        assertTrue("4 px a tick: " + walked, walked >= 32 && walked <= 48);
        assertEquals("walks on the ground", 136, phone.bodyY());

        phone.tap(Phone.UP);
        // y 120 is 16 px above the ground.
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
        // After the gate, level 2 begins at its start screen.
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
        // The walker must be heading right and past x 430, so the ninja lands behind it and it
        // walks into him.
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
        // Five more ticks in contact cost nothing while hurt is set.
        assertEquals("no second hit while hurt", health - 1, Phone.num(ninja, "health"));

        // over the second wall block into the spikes
        phone.play("RX:488 3:2 .:20");
        phone.press(Phone.RIGHT);
        phone.waitFor("death", 5000, () -> (Boolean) Phone.get(ninja, "dead"));
        phone.release(Phone.RIGHT);
        // State -1 follows the death, then the start screen of the same level with the pickups and
        // health reset.
        phone.waitState(-1, 10000);
        phone.waitState(4, 15000);
        assertEquals(1, phone.num("currentLevel"));
        assertEquals("the pyramid is back", 2, phone.num("pickupsLeft"));
        assertEquals(5, Phone.num(ninja, "health"));
        assertFalse((Boolean) Phone.get(ninja, "dead"));
    }

    @Test
    public void shurikensKillTheDragonOfLevelThree() throws Exception {
        phone = Phone.savedAt(3).toMenu().enterLevel();
        // the shurikens at (4,9), then throw right at the dragon that walks (9..16,9)
        phone.play(".:3 RX:64 .:2");
        final Object ninja = phone.get("player");
        assertEquals(10, Phone.num(ninja, "ammo"));
        final Object dragon = ((Object[]) phone.get("enemies"))[0];
        // a hit dragon blinks and takes no hit for 2 s: one shuriken every 2 s
        phone.waitFor("the dragon dead", 25000, () -> {
            phone.tap('9');
            Thread.sleep(2000);
            return (Boolean) Phone.get(dragon, "dead");
        });
    }

    @Test
    public void theMenuInPlayContinuesWhereTheNinjaWas() throws Exception {
        phone = Phone.start().toMenu().enterLevel();
        phone.play(".:10 R:6 .:6");
        int x = phone.bodyX(), y = phone.bodyY();
        phone.tap(Phone.SOFT_R);
        phone.waitState(8, 2000);
        // In play the menu shows Продолжить as item 0.
        assertEquals("Продолжить on top", 0, phone.menuItem());
        phone.tap(Phone.FIRE);
        // straight back to play: a reload would stop at the start screen (state 4)
        phone.waitState(0, 2000);
        assertEquals(1, phone.num("currentLevel"));
        assertEquals(x, phone.bodyX());
        assertEquals(y, phone.bodyY());
    }

    @Test
    public void theDragonOfLevelNineFallsAndTheGameIsWon() throws Exception {
        phone = Phone.savedAt(9).toMenu().enterLevel();
        // over the spikes (12..13,10) to the pyramid at (21,9), then up to the dragon at x 535
        phone.play(".:3 RX:178 3:2 .:18 RX:340 .:2");
        assertEquals(0, phone.num("pickupsLeft"));
        phone.play("RX:524");
        final Object boss = phone.get("boss");
        // Each poll strikes once until defeated is set.
        phone.waitFor("the dragon defeated", 20000, () -> {
            phone.tap(Phone.FIRE);
            return (Boolean) Phone.get(boss, "defeated");
        });
        // strike at the gate (37,9)
        phone.play("RX:596 .:2");
        phone.tap(Phone.FIRE);
        // After the gate on level 9 the game reaches state 11. The left soft key there starts
        // over.
        phone.waitState(11, 10000);
        phone.tap(Phone.SOFT_L);
        phone.waitState(4, 15000);
        assertEquals("Да starts over", 1, phone.num("currentLevel"));
    }
}
