/*
 * Checks that the widget's SOS and Check-in buttons each start SplashActivity carrying only their
 * own boolean extra. The assertion helper takes any inflated view holding both buttons, so
 * ClientServiceTest reuses it for the foreground notification's layout.
 */
package com.calderel.sicuropeople.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;

import com.calderel.sicuropeople.R;
import com.calderel.sicuropeople.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class MyWidgetProviderTest {

    @Test
    public void eachButtonOpensSplashWithItsOwnExtra() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Robolectric creates a widget of this provider with the given layout and returns its
        // inflated view, whose button clicks fire their click intents.
        View view = widgets.getViewFor(widgets.createWidget(MyWidgetProvider.class, R.layout.widget_provider_layout));
        assertEachButtonOpensSplashWithItsOwnExtra(view);
    }

    /** The SOS and Check-in buttons of the widget and of the service's notification. */
    public static void assertEachButtonOpensSplashWithItsOwnExtra(View view) {
        Application app = RuntimeEnvironment.getApplication();
        String[] extras = {"com.calderel.sicuropeople.extra.SOS", "com.calderel.sicuropeople.extra.CHECK_IN"};
        int[] buttons = {R.id.btn_sos, R.id.btn_check_in};
        // The two arrays pair by index, so button i must give extras[i]: btn_sos gives SOS and
        // btn_check_in gives CHECK_IN.
        for (int i = 0; i < 2; i++) {
            view.findViewById(buttons[i]).performClick();
            // getNextStartedActivity takes the oldest started intent off the queue, so each click
            // must have started one activity for this read to see it.
            Intent started = shadowOf(app).getNextStartedActivity();
            assertEquals(SplashActivity.class.getName(), started.getComponent().getClassName());
            assertTrue(started.getBooleanExtra(extras[i], false));
            // Exactly one extra per intent, so neither button may also carry the other's flag or
            // any extra beyond it.
            assertEquals(1, started.getExtras().size());
        }
    }
}
