// Stand-in for ActiveAndroid's Cache (the library is not served): it holds only the application
// context, which the app's start sets.
package com.activeandroid;

import android.content.Context;

public final class Cache {

    private static Context sContext;

    public static void initialize(Context context) {
        sContext = context.getApplicationContext();
    }

    public static Context getContext() {
        return sContext;
    }
}
