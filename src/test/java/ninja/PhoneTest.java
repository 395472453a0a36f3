package ninja;

import org.junit.After;

/** A test that starts the MIDlet in `phone`; the game loop is stopped after each test. */
abstract class PhoneTest {

    protected Phone phone;

    @After
    public void stop() throws Exception {
        // A test that fails before a phone is started leaves it null.
        if (phone != null) {
            phone.stop();
        }
    }
}
