/*
 * Checks what survives a stop and a new start of the MIDlet: option toggles and the saved level,
 * driven through menu key taps and read back from game state by name.
 */
package ninja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/** What the record stores keep from one start to the next. */
public class SaveTest extends PhoneTest {

    @Test
    public void optionsAreSavedOnBackAndRestoredAtTheNextStart() throws Exception {
        phone = Phone.start().toMenu();
        phone.tap(Phone.DOWN);
        assertEquals(3, phone.menuItem());
        phone.tap(Phone.FIRE);
        assertEquals("options", 4, phone.menuMode());
        phone.tap(Phone.FIRE);
        phone.tap(Phone.UP);
        assertEquals("up from vibra wraps to hints", 3, Phone.num(phone.get("menu"), "optionIndex"));
        phone.tap('5');
        assertFalse("vibra off", (Boolean) phone.stat("base.MidiPlayer", "vibraEnabled"));
        assertFalse("hints off", (Boolean) phone.stat("game.GameCanvas", "hintsEnabled"));
        File saved = new File(Phone.records(), "options.rs");
        // The options file must not exist until Back, so its appearance at the next check shows
        // that leaving the options screen (mode 4 back to 0) is what writes it.
        assertFalse("not saved before Back", saved.exists());
        phone.tap(Phone.SOFT_R);
        assertEquals(0, phone.menuMode());
        assertTrue("saved on Back", saved.exists());

        // The old game loop is stopped first; the restarted phone must then read vibra and hints
        // back from the records written above.
        phone.stop();
        phone = Phone.restart();
        assertFalse("vibra still off", (Boolean) phone.stat("base.MidiPlayer", "vibraEnabled"));
        assertFalse("hints still off", (Boolean) phone.stat("game.GameCanvas", "hintsEnabled"));
    }

    @Test
    public void continueLoadsTheSavedLevel() throws Exception {
        // With a save present, the selection starts on item 0 instead of item 1 as after a plain
        // start, so entering from it loads level 3.
        phone = Phone.savedAt(3).toMenu();
        assertEquals("Продолжить is shown and selected", 0, phone.menuItem());
        phone.enterLevel();
        assertEquals(3, phone.num("currentLevel"));
    }
}
