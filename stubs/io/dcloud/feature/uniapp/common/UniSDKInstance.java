// Stands in for the uni-app runtime's page instance, as a module sees it.
package io.dcloud.feature.uniapp.common;

import android.content.Context;

public class UniSDKInstance {
    private final Context context;

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    /** The page's activity. */
    public Context getContext() {
        return context;
    }
}
