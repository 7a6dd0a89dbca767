// Stand-in for the mobile-portal sign-in SDK's scope type (see PortalAuthManager).
package com.chinapost.mobile.portal.app.pauth.model;

public enum PortalScope {
    USER
}
