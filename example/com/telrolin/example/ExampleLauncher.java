/*
 * Runs ExampleActivity under Robolectric, its host here: builds the activity, lets the main looper
 * and real time run until the four ads have been shown (or a minute has passed), and exits with
 * failure unless each printed onLoaded and onShow.
 */
package com.telrolin.example;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class ExampleLauncher {
    private static final String[] ADS = {"splash", "banner", "feed", "reward"};

    @Test
    public void runExample() throws InterruptedException {
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        long deadline = System.currentTimeMillis() + 60_000;
        while (!allShown(activity) && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        for (String ad : ADS) {
            assertTrue(ad + " was not loaded", activity.heard.stream().anyMatch(e -> e.startsWith(ad + " onLoaded")));
            assertTrue(ad + " was not shown", activity.heard.contains(ad + " onShow"));
        }
    }

    private static boolean allShown(ExampleActivity activity) {
        for (String ad : ADS) {
            if (!activity.heard.contains(ad + " onShow")) {
                return false;
            }
        }
        return true;
    }

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(ExampleLauncher.class);
        result.getFailures().forEach(failure -> System.out.println("FAILED: " + failure.getMessage()));
        System.out.println(result.wasSuccessful() ? "example: all four ads loaded and shown" : "example: failed");
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
