/*
 * Checks that ClientDispatcher maps the client id read from a hello bundle to that client's
 * Messenger.
 */
package ru.valvaza.serviceutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClientDispatcherTest {
    private static Bundle hello(long id) {
        Bundle b = new Bundle();
        b.putLong("ru.valvaza.capsapi.idObj", id);
        return b;
    }

    @Test
    public void routesEachClientIdToItsOwnMessenger() {
        ClientDispatcher dispatcher = new ClientDispatcher();
        Messenger first = new Messenger(new Handler(Looper.getMainLooper()));
        Messenger second = new Messenger(new Handler(Looper.getMainLooper()));

        assertEquals(7, dispatcher.add(hello(7), first));
        assertEquals(8, dispatcher.add(hello(8), second));
        // A bundle without the id key is refused with -1.
        assertEquals(-1, dispatcher.add(new Bundle(), first));
        assertSame(first, dispatcher.getMessenger(7));
        assertSame(second, dispatcher.getMessenger(8));

        // Deleting one id leaves the other client's Messenger in place, while Clear drops every
        // entry.
        dispatcher.delete(7);
        assertNull(dispatcher.getMessenger(7));
        assertSame(second, dispatcher.getMessenger(8));
        dispatcher.Clear();
        assertNull(dispatcher.getMessenger(8));
    }
}
