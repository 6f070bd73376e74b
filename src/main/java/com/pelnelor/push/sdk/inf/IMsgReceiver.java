package com.pelnelor.push.sdk.inf;

import android.content.Context;

/**
 * Gets each message pushed to this device. SdkService makes a new instance of the registered class
 * for every message.
 */
public interface IMsgReceiver {
    void onMessage(Context context, String content);
}
