/*
 * Drives the real MIDlet through Phone from the intro to the main menu and the screens it opens.
 * After each key tap, it reads the game's fields by reflection to check the result. Each test
 * starts with no saved records, so the cursor opens on item 1 rather than Continue. Checks compare
 * item indices (0 Continue .. 7 Exit) and screen modes as Phone.menuItem and Phone.menuMode report
 * them.
 */
package ninja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The intro, the main menu and the screens it opens. */
public class MenuTest extends PhoneTest {

    @Test
    public void introAsksForSoundThenMenuMovesWithWrap() throws Exception {
        phone = Phone.start();
        List<Integer> seen = new ArrayList<>();
        // Adds a state only when it differs from the last one, so seen ends as the order of
        // distinct states up to the sound question (-7).
        phone.waitFor("sound question", 15000, () -> {
            int s = phone.state();
            if (seen.isEmpty() || seen.get(seen.size() - 1) != s) {
                seen.add(s);
            }
            return s == -7;
        });
        assertTrue("brand logo, then game logo: " + seen, seen.contains(-3) && seen.indexOf(-3) < seen.indexOf(-2));
        // The right soft key answers no, which the following checks see as sound off and the menu
        // state 8.
        phone.tap(Phone.SOFT_R);
        phone.waitState(8, 10000);
        assertFalse((Boolean) phone.stat("base.MidiPlayer", "soundEnabled"));
        assertEquals(0, phone.menuMode());
        // no save yet: "Продолжить" is hidden, the cursor is on "Новая игра"
        assertEquals(1, phone.menuItem());
        phone.tap(Phone.UP);
        assertEquals("up from the top wraps to Выход", 7, phone.menuItem());
        phone.tap(Phone.DOWN);
        assertEquals("down from the bottom wraps to the top", 1, phone.menuItem());
        // '8' steps down one shown row; from item 1 the next one reported is 3, so item 2 is not
        // among the shown rows.
        int[] below = {3, 4, 5, 6, 7};
        for (int item : below) {
            phone.tap('8');
            assertEquals(item, phone.menuItem());
        }
        phone.tap('2');
        assertEquals(6, phone.menuItem());
    }

    @Test
    public void helpAboutAndMoreGamesOpenAndClose() throws Exception {
        phone = Phone.start().toMenu();
        // Two steps down from item 1 land on 4 because item 2 is skipped.
        phone.tap(Phone.DOWN);
        phone.tap(Phone.DOWN);
        assertEquals(4, phone.menuItem());
        phone.tap(Phone.FIRE);
        assertEquals("help", 1, phone.menuMode());
        Object menu = phone.get("menu");
        phone.tap(Phone.DOWN);
        phone.tap(Phone.DOWN);
        assertEquals("help scrolls down", 2, Phone.num(menu, "scrollPos"));
        phone.tap(Phone.UP);
        assertEquals("and up", 1, Phone.num(menu, "scrollPos"));
        phone.tap(Phone.SOFT_R);
        assertEquals(0, phone.menuMode());
        assertEquals("closing resets the scroll", 0, Phone.num(menu, "scrollPos"));

        phone.tap(Phone.DOWN);
        // '5' opens the selected item as FIRE does; item 5 opens about (mode 3).
        phone.tap('5');
        assertEquals("about", 3, phone.menuMode());
        phone.tap(Phone.FIRE);
        assertEquals(0, phone.menuMode());

        phone.tap(Phone.DOWN);
        // The left soft key on item 6 opens more games; closing it with '5' leaves the cursor on
        // 6.
        phone.tap(Phone.SOFT_L);
        assertEquals("more games", 5, phone.menuMode());
        phone.tap('5');
        assertEquals(0, phone.menuMode());
        assertEquals(6, phone.menuItem());
    }

    @Test
    public void exitAsksFirstThenEndsTheMidlet() throws Exception {
        phone = Phone.start().toMenu();
        phone.tap(Phone.SOFT_R);
        assertEquals("Выйти из игры?", 2, phone.menuMode());
        phone.tap(Phone.SOFT_R);
        assertEquals("Нет goes back", 0, phone.menuMode());
        // Up from item 1 wraps to Exit, and FIRE on it asks the same question as the right soft
        // key.
        phone.tap(Phone.UP);
        assertEquals(7, phone.menuItem());
        phone.tap(Phone.FIRE);
        assertEquals(2, phone.menuMode());
        phone.tap(Phone.SOFT_L);
        // the loop stops and notifyDestroyed hands the display back to the emulator
        phone.waitFor("MIDlet end", 5000, () -> MIDletBridge.getCurrentMIDlet() != phone.midlet);
        assertFalse((Boolean) Phone.get(phone.canvas, "running"));
    }
}
