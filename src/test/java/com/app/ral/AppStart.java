/*
 * Asserts nothing, so it passes unless start-up, the simulated periods or closing throw.
 */
package com.app.ral;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Not a test: the README's start command. Robolectric is the Android host; this starts the
 * launcher activity, lets the gateway stand-in bring the site's devices online, lets the control
 * cycle run three periods and prints what the screen shows before and after.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        Screen screen = new Screen();
        System.out.println("== started ==\n" + screen);
        // cycles(3) advances the simulated clock by 30 000 ms before the screen is read again.
        System.out.println("== after 3 control periods ==\n" + screen.cycles(3));
        // Also stops the control cycle and unregisters the hub.
        screen.close();
    }
}
