/*
 * Checks three things about BlinkTimer: it runs its Runnable on the main looper at a steady pace,
 * a repeated start keeps a single loop, and stop ends the ticks. Time moves only through idle.
 */
package com.E.L.I.lab.dev3939.andapps052;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BlinkTimerTest {

    private int ticks;

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void ticksOnTheUiThreadFromStartUntilStop() {
        BlinkTimer timer = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                assertEquals(Looper.getMainLooper(), Looper.myLooper());
                ticks++;
            }
        });
        timer.start();
        idle(1500);
        // Three ticks in 1500 ms means one tick every 500 ms. So the next 1000 ms must add exactly
        // two, for 5; more would mean two loops.
        assertEquals(3, ticks);
        // A second start, as on each Paused broadcast, keeps one loop.
        timer.start();
        idle(1000);
        assertEquals(5, ticks);
        timer.stop();
        // Two seconds after stop, the count must stay at 5.
        idle(2000);
        assertEquals(5, ticks);
    }
}
