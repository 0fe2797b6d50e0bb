/*
 * Turns an announcement whose content is a JSON array of rich-text nodes into plain text for a
 * scrolling marquee. Both constructors let the parent fill the shared fields first. They then
 * parse the inherited raw content string as an array and flatten it into this class's own content
 * field, which hides the parent's field. The parent field keeps the raw JSON. The text is built
 * from the children of paragraph nodes, and toJSON writes out this parsed text.
 */
package com.tapsdk.billboard.entities;

import com.tapsdk.billboard.utils.TapBillboardLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 默认跑马灯样式数据
 */
public class Marquee extends Announcement {

    //解析后的content字段
    public String content;

    /**
     * Used by the data model to upgrade a generic announcement whose template is "marquee".
     */
    public Marquee(Announcement ann) {
        super(ann);
        try {
            // super.content is the unparsed server string. If it is null or not a JSON array, the
            // JSONException is caught, and the parsed content stays null rather than "".
            JSONArray textList = new JSONArray(super.content);
            content = parseContent(textList);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public Marquee(JSONObject data) {
        super(data);
        try {
            JSONArray textList = new JSONArray(super.content);
            content = parseContent(textList);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Concatenates every "text" child of every "paragraph" node in order, with no separator. For
     * example, [{"type":"paragraph","children":[{"text":"Hi "},{"text":"all"}]},{"type":"image"}]
     * gives "Hi all", and the image node is ignored. A null or empty array gives "".
     */
    private String parseContent(JSONArray data) {
        if (data == null || data.length() == 0) {
            return "";
        }
        final StringBuilder sb = new StringBuilder();
        try {
            for (int i = 0; i < data.length(); i++) {
                JSONObject value = data.getJSONObject(i);
                // Nodes of any other type, or with no type, are skipped silently. A paragraph with
                // no children array throws, which is handled by the catch below.
                if (value.optString("type", "").equals("paragraph")) {
                    JSONArray children = value.getJSONArray("children");
                    for (int k = 0; k < children.length(); k++) {
                        JSONObject child = children.getJSONObject(k);
                        if (child.has("text")) {
                            String text = child.getString("text");
                            sb.append(text);
                        } else {
                            TapBillboardLogger.d("billboard invalid marquee data is " + child);
                        }
                    }
                }
            }
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    @Override
    public JSONObject toJSON() {
        // Overwrites the raw content the parent wrote with the flattened text.
        JSONObject ret = super.toJSON();
        try {
            ret.put("content", content);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ret;
    }

    @Override
    public String toString() {
        return "Marquee{" + "id=" + id +
                ", type='" + type + '\'' +
                ", content='" + content + '\'' +
                ", content='" + content + '\'' +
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
