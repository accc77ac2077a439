/*
 * Runs the debug activity through its whole lifecycle with the debug fragment attached. It then
 * reads Robolectric's captured log for each tag to check the activity's callback order and that
 * the fragment's first callback was onAttach.
 */
package nl.torvilio;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import nl.torvilio.debug.DebugLifecycleActivity;
import nl.torvilio.debug.DebugLifecycleFragment;

/** L12: the debug lifecycle activity and fragment log their callbacks. */
@RunWith(RobolectricTestRunner.class)
public class DebugLifecycleTest {
    private static List<String> logged(String tag) {
        List<String> messages = new ArrayList<>();
        // Items come back in the order they were logged, so the list keeps callback order.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    @Test
    public void activityAndFragmentLogTheirLifecycle() {
        ActivityController<DebugLifecycleActivity> controller = Robolectric.buildActivity(DebugLifecycleActivity.class).setup();
        controller.get().getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new DebugLifecycleFragment()).commitNow();
        controller.pause().stop().destroy();
        // The dashes deepen by two per level: none for create and destroy, two for start and stop,
        // four for resume and pause.
        assertEquals(List.of("onCreate", "--onStart", "----onResume", "----onPause", "--onStop", "onDestroy"),
                logged("DebugLifecycleActivity.LifeCycle"));
        assertEquals("onAttach", logged("DebugLifecycleFragment.LifeCycle").get(0));
    }
}
