// Stands in for the uni-app runtime's base class of a native plug-in module.
package io.dcloud.feature.uniapp.common;

import android.content.Intent;

public class UniModule {
    /** Set by the runtime when it creates the module: the page that the module serves. */
    public UniSDKInstance mUniSDKInstance;

    public UniSDKInstance mWXSDKInstance;

    /** The runtime hands each activity result of the page to its modules. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
