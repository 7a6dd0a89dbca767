/*
 * Data holder for one index row shown by PlayerIndexAdapter.
 */
package com.alvilix.common.player;

public class PlayerIndexItem {
    public String caption;
    public int level;
    public int subitems;
    public String value;
}
