package com.pelnelor.push.sdk;

/**
 * Resource ids of the SDK, read through calls so that callers do not name R themselves.
 */
public final class PushSDK_R {

    public static final class string {
        public static int sdk_domain(){
            return R.string.sdk_domain;
        }
    }
}
