// Stand-in for the app's analytics client: one shared instance holding the application context.
package e3;

import android.content.Context;

public class a_2 {

    private static a_2 instance;

    private final Context context;

    private a_2(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized a_2 h(Context context) {
        if (instance == null) {
            instance = new a_2(context);
        }
        return instance;
    }
}
