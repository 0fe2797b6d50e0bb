/*
 * Parses the combined pattern response, which holds the close-button image URL for the navigation
 * page and the marquee style. It can also persist that raw JSON in SharedPreferences and rebuild
 * it later. The Context constructor parses and then stores the string. getCache reads the stored
 * string back through the plain constructor, so a cached config parses exactly as a fresh one
 * does. Parse failures are logged and leave getters returning null.
 */
package com.tapsdk.billboard.entities;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.tapsdk.billboard.utils.TapBillboardLogger;

import org.json.JSONObject;

public class PatternAllConfig {

    /**
     * 导航页关闭图片
     */
    private String navigateCloseImgUrl;

    /**
     * 跑马灯样式
     */
    private MarqueeConfig marqueeConfig;

    private static final String CACHE_NAME = "pattern_config";
    private static final String CACHE_KEY = "pattern_all_config";

    /**
     * Fields are assigned in order. If "navigate" or its nested keys are missing, both fields stay
     * null. If only "marquee" is missing or bad, the URL is kept and the marquee config stays
     * null. The catch covers parseColor errors from MarqueeConfig as well.
     */
    public PatternAllConfig(String configJson) {
        if (!TextUtils.isEmpty(configJson)) {
            try {
                JSONObject jsonObj = new JSONObject(configJson);
                navigateCloseImgUrl = jsonObj.getJSONObject("navigate").getJSONObject("close_btn_img").getString("url");
                marqueeConfig = new MarqueeConfig(jsonObj.getJSONObject("marquee"));
            } catch (Exception e) {
                TapBillboardLogger.d("parse pattern's config fail error = " + e + ";\n origin data = " + configJson);
            }
        }
    }

    /**
     * Any non-empty string is cached, even one that failed to parse. The cached copy then fails
     * the same way on each later read.
     */
    public PatternAllConfig(Context context, String configJson) {
        this(configJson);
        if (!TextUtils.isEmpty(configJson)) {
            saveCache(context, configJson);
        }
    }

    public String getNavigateCloseImgUrl() {
        return navigateCloseImgUrl;
    }

    public MarqueeConfig getMarqueeConfig() {
        return marqueeConfig;
    }

    /**
     * apply() writes to disk in the background, so a getCache right after this call still sees the
     * new value in memory.
     */
    private void saveCache(Context context, String configJson) {
        if (!TextUtils.isEmpty(configJson) && context != null) {
            SharedPreferences sp = context.getApplicationContext().getSharedPreferences(CACHE_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString(CACHE_KEY, configJson);
            editor.apply();
        }
    }

    /**
     * With nothing cached, the "" default skips parsing, and both getters return null. A null
     * context returns null instead of an empty config.
     */
    public static PatternAllConfig getCache(Context context) {
        if (context == null) {
            return null;
        }
        SharedPreferences sp = context.getApplicationContext().getSharedPreferences(CACHE_NAME, Context.MODE_PRIVATE);
        return new PatternAllConfig(sp.getString(CACHE_KEY, ""));
    }
}
