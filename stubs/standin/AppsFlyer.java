/*
 * Stand-in for the AppsFlyer tracking SDK (its servers cannot be reached here): it records the
 * events it is given, with their values.
 */
package standin;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AppsFlyer {
    public static Context context;
    public static final List<Object[]> events = new ArrayList<Object[]>();

    public static void init(Context appContext) {
        context = appContext;
    }

    /**
     * Records {event name, values}.
     */
    public static synchronized void logEvent(Context appContext, String eventName, Map<String, Object> values) {
        events.add(new Object[]{eventName, values});
    }
}
