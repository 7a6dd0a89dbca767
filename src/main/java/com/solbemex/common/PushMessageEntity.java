package com.solbemex.common;

/**
 * A page that a push message asks to open: its title, url and POST param.
 */
public class PushMessageEntity {
    public String urltitle;
    public String url;
    public String param;
}
