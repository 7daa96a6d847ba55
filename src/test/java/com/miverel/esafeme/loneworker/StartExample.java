package com.miverel.esafeme.loneworker;

import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: the client app binds MainService, starts the protection, then stops it, printing
 * each message that comes back. Run: mvn -q test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample extends AppTest {

    @Test
    public void start() throws Exception {
        // On a phone the client platform writes the settings into the files directory.
        settings();

        startProtection();
        System.out.println("After start: " + received);

        send(Message.obtain(null, 6));
        System.out.println("After stop: " + received);
    }
}
