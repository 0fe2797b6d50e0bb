/*
 * Builds the billboard REST calls and returns them as RxJava Observables that are not yet
 * subscribed. Each call gets the API client registered under the same service name and sends
 * client_id. Most also send uuid, and all sign with headers derived from the client id and auth
 * token. The unread list gives ids, which are fetched in detail, upgraded to Marquee objects where
 * the template is "marquee", and later marked as read. The pattern calls turn the success/data
 * envelope into config objects and emit null when success is false or the body is not valid JSON.
 */
package com.tapsdk.billboard.model;

import android.content.Context;

import com.tapsdk.billboard.entities.Announcement;
import com.tapsdk.billboard.entities.ListResponseBean;
import com.tapsdk.billboard.entities.Marquee;
import com.tapsdk.billboard.entities.MarqueeConfig;
import com.tapsdk.billboard.entities.PatternAllConfig;
import com.tapsdk.billboard.entities.UnreadItem;
import com.tds.common.entities.Pair;
import com.tds.common.net.Skynet;
import com.tds.common.net.TdsApiClient;
import com.tds.common.net.json.TypeRef;
import com.tds.common.net.util.HttpUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.functions.Func1;

public class BillboardDataModel {

    public BillboardDataModel() {
    }

    /**
     * Posts the dimension filters and template to the unread endpoint and returns item summaries
     * typed through TypeRef.
     */
    public Observable<ListResponseBean<UnreadItem>> queryUnreadItemAsync(String cid, String uuid, Set<Pair<String, String>> dimensions, String template, String tdsAuthToken) {
        String serviceName = "TapBillboardSDK";
        TdsApiClient tdsApiClient = Skynet.getInstance().getTdsApiClient(serviceName);
        String url = "/billboard/rest-api/v1/announcement/unread";
        JSONObject jsonObj = new JSONObject();
        Map<String, String> query = new HashMap<>();
        query.put("client_id", cid);
        Map<String, String> headers = new HashMap<>();

        try {
            jsonObj.put("client_id", cid);
            jsonObj.put("uuid", uuid);
            JSONArray ja = new JSONArray();
            // Each pair becomes its own one-key object, so ("lang","en") and ("os","android") give
            // [{"lang":"en"},{"os":"android"}]. A null set throws inside the try, and the ignored
            // catch then leaves dimension_list and template out of the body.
            for (Pair<String, String> entry : dimensions) {
                JSONObject dimension = new JSONObject();
                dimension.put(entry.first, entry.second);
                ja.put(dimension);
            }
            jsonObj.put("dimension_list", ja);
            jsonObj.put("template", template);
        } catch (Exception ignore) {
        }
        headers.put("x-lc-id", cid);
        // The signature is derived from the auth token. Every call in this class sends it along
        // with x-lc-id.
        headers.put("x-lc-sign", HttpUtil.getLcSign(tdsAuthToken));
        return tdsApiClient.postAsync(new TypeRef<ListResponseBean<UnreadItem>>() {
        }, url, query, headers, jsonObj);
    }

    /**
     * Fetches full announcements for the given ids in one GET. Null or empty ids fail at once,
     * through the Observable's error path.
     */
    public Observable<ListResponseBean<Announcement>> queryUnreadDetailsAsync(String cid, String uuid, List<Integer> ids, String tdsAuthToken, String lang) {
        if (ids == null || ids.size() == 0) {
            return Observable.error(new RuntimeException("invalid params ids"));
        }
        StringBuilder sb = new StringBuilder();
        for (Integer id : ids) {
            sb.append(id);
            sb.append(",");
        }
        // Removes the trailing comma. For example, ids [3, 7] build "3,7," and send "3,7".
        sb.deleteCharAt(sb.length() - 1);
        String url = "/billboard/rest-api/v1/announcement/detail/multi";
        String serviceName = "TapBillboardSDK";
        TdsApiClient tdsApiClient = Skynet.getInstance().getTdsApiClient(serviceName);
        Map<String, String> params = new HashMap<>();
        params.put("client_id", cid);
        params.put("uuid", uuid);
        params.put("ids", sb.toString());
        params.put("lang", lang);

        Map<String, String> headers = new HashMap<>();
        headers.put("x-lc-id", cid);
        headers.put("x-lc-sign", HttpUtil.getLcSign(tdsAuthToken));

        return tdsApiClient.getAsync(new TypeRef<ListResponseBean<Announcement>>() {
        }, url, params, headers).map(new Func1<ListResponseBean<Announcement>, ListResponseBean<Announcement>>() {
            @Override
            public ListResponseBean<Announcement> call(ListResponseBean<Announcement> responseBean) {
                if (responseBean == null || responseBean.dataList == null || responseBean.dataList.size() == 0) {
                    return responseBean;
                }
                for (int i = 0; i < responseBean.dataList.size(); ++i) {
                    // The list is changed in place. Each "marquee" entry is replaced by a Marquee
                    // built from it, so callers can check the element type. A null template here
                    // would throw, and map turns that into an error event.
                    if (responseBean.dataList.get(i).template.equals("marquee")) {
                        responseBean.dataList.set(i, new Marquee(responseBean.dataList.get(i)));
                    }
                }
                return responseBean;
            }
        });
    }

    /**
     * Marks the given ids as read for the marquee template. Null or empty ids give an immediate
     * error Observable.
     */
    public Observable<String> submitMarqueeReadingRecord(String cid, String uuid, List<Integer> ids, String tdsAuthToken) {
        if (ids == null || ids.size() == 0) {
            return Observable.error(new RuntimeException("invalid params ids"));
        }
        JSONArray ja = new JSONArray();
        for (Integer id : ids) {
            ja.put(id);
        }
        String serviceName = "TapBillboardSDK";
        String url = "/billboard/rest-api/v1/announcement/mark";
        TdsApiClient tdsApiClient = Skynet.getInstance().getTdsApiClient(serviceName);
        JSONObject jsonObj = new JSONObject();
        Map<String, String> query = new HashMap<>();
        query.put("client_id", cid);
        try {
            jsonObj.put("uuid", uuid);
            jsonObj.put("client_id", cid);
            jsonObj.put("ids", ja);
            jsonObj.put("template", "marquee");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Map<String, String> headers = new HashMap<>();
        headers.put("x-lc-id", cid);
        headers.put("x-lc-sign", HttpUtil.getLcSign(tdsAuthToken));
        return tdsApiClient.postAsync(url, query, headers, jsonObj);
    }

    /**
     * Sends only uuid and client_id with no ids, so the request names no particular announcement.
     */
    public Observable<String> submitMarqueeUnReading(String cid, String uuid, String tdsAuthToken) {
        String serviceName = "TapBillboardSDK";
        String url = "/billboard/rest-api/v1/announcement/unmark";
        TdsApiClient tdsApiClient = Skynet.getInstance().getTdsApiClient(serviceName);
        JSONObject jsonObj = new JSONObject();
        Map<String, String> query = new HashMap<>();
        query.put("client_id", cid);
        try {
            jsonObj.put("uuid", uuid);
            jsonObj.put("client_id", cid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Map<String, String> headers = new HashMap<>();
        headers.put("x-lc-id", cid);
        headers.put("x-lc-sign", HttpUtil.getLcSign(tdsAuthToken));
        return tdsApiClient.postAsync(url, query, headers, jsonObj);
    }

    public Observable<MarqueeConfig> getMarqueePatternDetail(String cid, String uuid, String tdsAuthToken) {
        String serviceName = "TapBillboardSDK";
        String url = "/billboard/rest-api/v1/pattern/detail";
        TdsApiClient tdsApiClient = Skynet.getInstance().getTdsApiClient(serviceName);
        Map<String, String> params = new HashMap<>();
        params.put("client_id", cid);
        params.put("uuid", uuid);
        params.put("template", "marquee");
        Map<String, String> headers = new HashMap<>();
        headers.put("x-lc-id", cid);
        headers.put("x-lc-sign", HttpUtil.getLcSign(tdsAuthToken));

        // The raw body is parsed by hand. "data" is read as a string and parsed a second time, so
        // it works only when data is a JSON object or a string holding one. A missing "success"
        // throws JSONException and gives null. A bad colour string throws outside this catch and
        // ends the stream with an error.
        return tdsApiClient.getAsync(url, params, headers).map(new Func1<String, MarqueeConfig>() {
            @Override
            public MarqueeConfig call(String s) {
                MarqueeConfig marqueeConfig = null;
                try {
                    JSONObject jsonObj = new JSONObject(s);
                    if (jsonObj.getBoolean("success")) {
                        marqueeConfig = new MarqueeConfig(new JSONObject(jsonObj.getString("data")));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return marqueeConfig;
            }
        });
    }

    public Observable<PatternAllConfig> getAllPatternDetail(Context ctx, String cid, String uuid, String tdsAuthToken) {
        String serviceName = "TapBillboardSDK";
        TdsApiClient tdsApiClient = Skynet.getInstance().getTdsApiClient(serviceName);
        String url = "/billboard/rest-api/v1/pattern/detail-all";
        Map<String, String> params = new HashMap<>();
        params.put("client_id", cid);
        params.put("uuid", uuid);

        Map<String, String> headers = new HashMap<>();
        headers.put("x-lc-id", cid);
        headers.put("x-lc-sign", HttpUtil.getLcSign(tdsAuthToken));

        // Parsing here also writes the raw data string to the SharedPreferences cache through the
        // Context constructor. This happens whenever the call succeeds, even if its contents fail
        // to parse.
        return tdsApiClient.getAsync(url, params, headers).map(new Func1<String, PatternAllConfig>() {
            @Override
            public PatternAllConfig call(String res) {
                PatternAllConfig config = null;
                try {
                    JSONObject jsonObj = new JSONObject(res);
                    if (jsonObj.getBoolean("success")) {
                        config = new PatternAllConfig(ctx, jsonObj.getString("data"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return config;
            }
        });
    }
}
