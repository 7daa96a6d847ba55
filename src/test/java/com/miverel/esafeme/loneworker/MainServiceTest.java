package com.miverel.esafeme.loneworker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainServiceTest extends AppTest {

    private Notification notification(int id) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    @Test
    public void protectionOnAndOff() throws Exception {
        settings("enableText", "Protection activée", "disableText", "Protection désactivée");
        startProtection();

        assertEquals(Arrays.asList("5:Protection activée"), received);
        Notification running = shadowOf(serviceController.get()).getLastForegroundNotification();
        assertNotNull(running);
        assertEquals("com.miverel.esafeme.loneworker.STOP", shadowOf(running.actions[0].actionIntent).getSavedIntent().getAction());

        send(6);
        assertEquals(Arrays.asList("5:Protection activée", "7:Protection désactivée"), received);
        assertNull(notification(1));

        // A stop that comes again changes nothing; a start works again.
        send(6);
        send(4 /* without replyTo the controller keeps the first client */);
        assertEquals(Arrays.asList("5:Protection activée", "7:Protection désactivée", "5:Protection activée"), received);

        // The running notification's STOP action
        broadcast("com.miverel.esafeme.loneworker.STOP");
        assertEquals("7:Protection désactivée", received.get(received.size() - 1));
    }
}
