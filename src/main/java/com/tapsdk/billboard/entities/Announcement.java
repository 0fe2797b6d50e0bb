/*
 * Holds one announcement as parsed from a server JSON object, and can copy it or write it back out
 * as JSON. The JSON constructor is the entry point for network data. The copy constructor lets a
 * subclass such as the marquee type be built from an already parsed announcement. The toJSON
 * output uses camelCase keys, while the parser reads snake_case keys.
 */
package com.tapsdk.billboard.entities;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 公告基础信息
 */
public class Announcement implements Serializable {

    /**
     * 公告ID
     */
    public int id;

    /**
     * 公告类型
     */
    public String type;

    /**
     * 公告内容
     */
    public String content;

    /**
     * 公告模板
     */
    public String template;

    /**
     * 短标题
     */
    public String shortTitle;

    /**
     * 长标题
     */
    public String longTitle;

    /**
     * 跳转位置
     */
    public String jumpLocation;

    /**
     * 跳转链接
     */
    public String jumpLink;

    /**
     * 发布时间
     */
    public long publishTime;

    /**
     * 过期时间
     */
    public long expireTime;

    /**
     * A null object leaves every field at its Java default: 0 for numbers and null for strings.
     * The same happens for every field after a failed required read.
     */
    public Announcement(JSONObject data) {
        if (data == null) {
            return;
        }
        try {
            // Only id and content are required. getInt and getString throw when either is missing,
            // and the catch below then leaves all later fields unset. The opt* reads never throw
            // and fall back to "" or 0.
            id = data.getInt("id");
            content = data.getString("content");
            type = data.optString("type");
            template = data.optString("template");
            shortTitle = data.optString("short_title");
            longTitle = data.optString("long_title");
            jumpLocation = data.optString("jump_location");
            jumpLink = data.optString("jump_link");
            publishTime = data.optLong("publish_time");
            expireTime = data.optLong("expire_time");
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * Copies each field one by one. The String fields share the same immutable instances as the
     * source.
     */
    public Announcement(Announcement ann ) {
        id = ann.id;
        type = ann.type;
        content = ann.content;
        template = ann.template;
        shortTitle = ann.shortTitle;
        longTitle = ann.longTitle;
        jumpLocation = ann.jumpLocation;
        jumpLink = ann.jumpLink;
        publishTime = ann.publishTime;
        expireTime = ann.expireTime;
    }

    /**
     * The keys differ from the ones the JSON constructor reads (for example shortTitle versus
     * short_title), so this output cannot be parsed back into an equal announcement. org.json
     * drops a key whose value is null.
     */
    public JSONObject toJSON() {
        JSONObject ret = new JSONObject();
        try {
            ret.put("id", id);
            ret.put("type", type);
            ret.put("content", content);
            ret.put("template", template);
            ret.put("shortTitle", shortTitle);
            ret.put("longTitle", longTitle);
            ret.put("jumpLocation", jumpLocation);
            ret.put("jumpLink", jumpLink);
            ret.put("publishTime", publishTime);
            ret.put("expireTime", expireTime);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ret;
    }

    @Override
    public String toString() {
        return "Announcement{" +
                "id=" + id +
                ", content='" + content + '\'' +
                ", type='" + type + '\'' +
                ", template='" + template + '\'' +
                ", shortTitle='" + shortTitle + '\'' +
                ", longTitle='" + longTitle + '\'' +
                ", jumpLocation='" + jumpLocation + '\'' +
                ", jumpLink='" + jumpLink + '\'' +
                ", publishTime=" + publishTime +
                ", expireTime=" + expireTime +
                '}';
    }
}
