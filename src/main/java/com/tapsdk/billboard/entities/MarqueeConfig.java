/*
 * Describes how a marquee is drawn: text and background colours, font choice, repeat count, an
 * optional icon, and separate layout settings for horizontal and vertical screens. The constructor
 * reads snake_case server keys and fills defaults for missing ones. toJSON writes camelCase keys,
 * with colours as 24-bit RGB numbers. Nested Icon and Orientation objects, and the two enums, each
 * parse their own part of the JSON. Each enum maps an unknown or empty string to a fixed default.
 */
package com.tapsdk.billboard.entities;

import android.graphics.Color;
import android.text.TextUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class MarqueeConfig implements Serializable {

    /**
     * These three stay null when the matching key is absent or is not a JSON object.
     */
    public Icon icon;
    public Orientation horizontal;
    public Orientation vertical;
    //文本颜色
    public int defaultTextColor = 0xFFFFFFFF;
    //背景颜色
    public int contentBackgroundColor = 0xFF000000;

    // 是否使用系统字体
    public boolean useSystemFont = true;

    //自定义字体
    public String customFont = null;

    //每段文字播放的循环次数
    public int repeatCount = 1;

    /**
     * The field initializers are overwritten here, so the defaults that apply in practice are the
     * optX fallbacks. Color.parseColor throws IllegalArgumentException for an unparseable colour
     * string. That exception is not caught here and reaches the caller. A null data argument
     * throws NullPointerException.
     */
    public MarqueeConfig(JSONObject data) {
        defaultTextColor = Color.parseColor(data.optString("default_text_color", "#ffffff"));
        contentBackgroundColor = Color.parseColor(data.optString("content_background_color", "#000000"));
        useSystemFont = data.optBoolean("use_system_font", true);
        // With null as the fallback, a missing custom_font gives null rather than "".
        customFont = data.optString("custom_font", null);
        repeatCount = data.optInt("repeat_count", 1);

        JSONObject iconObj = data.optJSONObject("icon");
        if (iconObj != null) {
            icon = new Icon(iconObj);
        }
        JSONObject horizontalObj = data.optJSONObject("horizontal");
        if (horizontalObj != null) {
            horizontal = new Orientation(horizontalObj);
        }
        JSONObject verticalObj = data.optJSONObject("vertical");
        if (verticalObj != null) {
            vertical = new Orientation(verticalObj);
        }
    }

    public JSONObject toJSON() {
        JSONObject ret = new JSONObject();
        try {
            // The mask removes the alpha byte. For example, opaque white 0xFFFFFFFF becomes
            // 0xFFFFFF, which is 16777215.
            ret.put("defaultTextColor", defaultTextColor & 0xFFFFFF);
            ret.put("contentBackgroundColor", contentBackgroundColor & 0xFFFFFF);
            ret.put("useSystemFont", useSystemFont);
            ret.put("customFont", customFont);
            ret.put("repeatCount", repeatCount);
            if (icon != null) {
                ret.put("icon", icon.toJSON());
            }
            if (horizontal != null) {
                ret.put("horizontal", horizontal.toJSON());
            }
            if (vertical != null) {
                ret.put("vertical", vertical.toJSON());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ret;
    }

    public static class Icon implements Serializable {

        public String url;

        public Icon(JSONObject obj) {
            if (obj == null) {
                return;
            }
            url = obj.optString("url");
        }

        public JSONObject toJSON() {
            JSONObject ret = new JSONObject();
            try {
                ret.put("url", url);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return ret;
        }
    }

    /**
     * Layout for one screen orientation: width mode, width, anchor position, margins and offsets.
     */
    public static class Orientation implements Serializable {

        // 宽度类型：独占还是跟随
        public MarqueeConfig.ScrollWidthType screenWidthType = ScrollWidthType.FIXED;

        // 显示的宽度
        public int scrollWidth = 300;

        public MarqueeConfig.Position position;

        public int horizontalScrollMargin = 0;
        public int verticalScrollMargin = 0;

        public int horizontalOffset = 0;
        public int verticalOffset = 0;


        /**
         * The field initializers (FIXED, 300, null position, zero margins) survive only when obj
         * is null. A present object with missing keys gets the fallbacks below instead: width 520,
         * margins 10 and 3, position TOP.
         */
        public Orientation(JSONObject obj) {
            if (obj == null) {
                return;
            }
            screenWidthType = MarqueeConfig.ScrollWidthType.fromValue(obj.optString("scroll_width_type"));
            scrollWidth = obj.optInt("scroll_width", 520);
            position = Position.fromValue(obj.optString("position"));
            horizontalScrollMargin = obj.optInt("scroll_margin_x", 10);
            verticalScrollMargin = obj.optInt("scroll_margin_y", 3);
            horizontalOffset = obj.optInt("position_offset_x", 0);
            verticalOffset = obj.optInt("position_offset_y", 0);
        }

        public JSONObject toJSON() {
            JSONObject ret = new JSONObject();
            try {
                // Writes enum constant names such as "FIXED" or "TOP_LEFT", not the lowercase
                // strings that fromValue accepts.
                ret.put("scrollWidthType", screenWidthType.name());
                ret.put("scrollWidth", scrollWidth);
                ret.put("position", position.name());
                ret.put("horizontalScrollMargin", horizontalScrollMargin);
                ret.put("verticalScrollMargin", verticalScrollMargin);
                ret.put("horizontalOffset", horizontalOffset);
                ret.put("verticalOffset", verticalOffset);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return ret;
        }
    }

    public enum ScrollWidthType {
        FILL, FIXED;

        /**
         * Only the exact lowercase "fill" gives FILL. Empty, null, "FILL" or any other string
         * gives FIXED.
         */
        public static ScrollWidthType fromValue(String value) {
            if (TextUtils.isEmpty(value)) {
                return FIXED;
            }
            if (value.equals("fill")) {
                return FILL;
            }
            return FIXED;
        }
    }

    public enum Position {
        TOP, TOP_LEFT, TOP_RIGHT, BOTTOM, BOTTOM_LEFT, BOTTOM_RIGHT;

        /**
         * Matching is case-sensitive and uses camelCase. "top", unknown values and empty input all
         * give TOP, while "BottomLeft" would also fall back to TOP.
         */
        public static Position fromValue(String value) {
            if (TextUtils.isEmpty(value)) {
                return TOP;
            }
            switch (value) {
                case "topLeft":
                    return TOP_LEFT;
                case "topRight":
                    return TOP_RIGHT;
                case "bottom":
                    return BOTTOM;
                case "bottomLeft":
                    return BOTTOM_LEFT;
                case "bottomRight":
                    return BOTTOM_RIGHT;
                default:
                    return TOP;
            }
        }
    }
}
