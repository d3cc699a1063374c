/*
 * Supplies the User-Agent value for requests. Once the SDK has started, it polls the user-agent
 * manager every 100 ms up to 25 times, about 2.5 seconds in all, swallowing interrupts, then
 * returns the manager's value whether or not it became ready. Before the start it logs and returns
 * an empty string, which HttpRequest then skips. Calling it on the main thread can block that
 * thread for the full wait.
 */
package com.fyber.fairbid.request;

import androidx.annotation.NonNull;

import com.fyber.FairBid;
import com.fyber.fairbid.internal.Logger;
import com.fyber.inneractive.sdk.config.IAConfigManager;

public final class DefaultUserAgentProvider implements UserAgentProvider {

    @NonNull
    @Override
    public final String getUserAgent() {
        if (FairBid.hasStarted()) {
            int ctr = 0;
            while (!IAConfigManager.instance.userAgentManager.initialized.get() && ctr < 25) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ignore) {}
                ctr++;
            }
            return IAConfigManager.instance.userAgentManager.getUserAgent();
        } else {
            Logger.debug("DefaultUserAgentProvider - " +
                    "Not possible to add User-Agent to the header request because the SDK is " +
                    "not initialized yet");
            return "";
        }
    }
}
