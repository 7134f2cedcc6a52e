// Stand-in for the billing (premium purchase) service: it answers unpaid, so the premium-only
// "+" of the home tab strip stays hidden.
package com.appyet.manager;

public class PremiumManager {
    public boolean isPremium() {
        return false;
    }
}
