/*
 * Parses a JSON object into six string fields; missing keys become empty strings, except positive
 * and negative, which fall back to fixed labels. A copy constructor duplicates an existing
 * instance.
 */
package com.solbemex.common;

import org.json.JSONObject;

public class BaseWebViewEntity {
    public String function = "";

    public String title = "";
    public String message = "";
    public String defaultvalue = "";
    public String positive = "";
    public String negative = "";

    /**
     * Returns null instead of throwing when the input is not a valid JSON object; optString
     * converts any non-string value found under a key to its string form.
     */
    static public BaseWebViewEntity CreateFromJsonString(String jsonString) {
        try {
            JSONObject json = new JSONObject(jsonString);
            BaseWebViewEntity entity = new BaseWebViewEntity();

            entity.function = json.optString("function", "");
            entity.title = json.optString("title", "");
            entity.message = json.optString("message", "");
            entity.defaultvalue = json.optString("defaultvalue", "");
            entity.positive = json.optString("positive", "确定");
            entity.negative = json.optString("negative", "取消");

            return entity;
        } catch (Exception e) {
            return null;
        }
    }

    public BaseWebViewEntity() {
    }

    /**
     * Copies the field references; strings are immutable, so changing one instance's fields later
     * does not affect the other.
     */
    public BaseWebViewEntity(BaseWebViewEntity other) {
        this.function = other.function;
        this.title = other.title;
        this.message = other.message;
        this.defaultvalue = other.defaultvalue;
        this.positive = other.positive;
        this.negative = other.negative;
    }
}
