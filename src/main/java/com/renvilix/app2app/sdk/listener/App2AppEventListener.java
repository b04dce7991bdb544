/*
 * Callback trio: success delivers a raw string, while errors and informational messages arrive as
 * App2AppReturnType values.
 */
package com.renvilix.app2app.sdk.listener;

import com.renvilix.app2app.sdk.App2AppReturnType;

public interface App2AppEventListener {
    void onSuccess(String jsonData);

    void onError(App2AppReturnType errorMessage);

    void onInfo(App2AppReturnType message);
}
