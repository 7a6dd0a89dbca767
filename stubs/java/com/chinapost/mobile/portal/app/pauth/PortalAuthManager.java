// Stand-in for the mobile-portal sign-in SDK (PortalAuthManager), which no registry serves. A sign-in
// service is not rebuilt here: this plain stand-in reports the portal app as not installed, so the
// login screens' portal button ends in their NameNotFoundException branch.
package com.chinapost.mobile.portal.app.pauth;

import android.content.pm.PackageManager;

import com.chinapost.mobile.portal.app.pauth.model.PortalScope;

public final class PortalAuthManager {
    public static final PortalAuthManager INSTANCE = new PortalAuthManager();

    private PortalAuthManager() {
    }

    /** Would ask the portal app for an auth code; the portal app is never installed here. */
    public String generatePAuthCode(PortalScope scope) throws PackageManager.NameNotFoundException {
        throw new PackageManager.NameNotFoundException("portal app not installed");
    }

    /** Would hand the code to the portal app; with no portal app there is nothing to start. */
    public void startPortalAuthCode(String authCode) {
    }
}
