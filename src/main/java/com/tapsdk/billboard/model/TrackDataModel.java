/*
 * Sends fire-and-forget tracking events for the billboard to a log endpoint. A lazily created
 * shared instance builds query parameters from the Activity orientation, region, device details
 * and a packed XUA string. Extra parameters from the caller are merged in, and the GET is sent on
 * the IO scheduler. The result and any error are discarded, so a failure never reaches the caller.
 */
package com.tapsdk.billboard.model;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Build;

import com.tds.common.entities.TapConfig;
import com.tds.common.localize.LocalizeManager;
import com.tds.common.net.Skynet;
import com.tds.common.net.TdsApiClient;
import com.tds.common.oauth.RegionType;
import com.tds.common.oauth.utils.RegionUtil;
import com.tds.common.utils.ActivityUtils;
import com.tds.common.utils.DeviceUtils;
import com.tds.common.utils.GUIDHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class TrackDataModel {
    private static TrackDataModel instance;

    /**
     * Creates the instance on first call and returns the same one afterwards.
     */
    public static TrackDataModel getInstance() {
        if (instance == null) {
            instance = new TrackDataModel();
        }
        return instance;
    }

    /**
     * Returns without sending anything when the activity or config is null or the activity is no
     * longer alive.
     */
    public void submitEvent(Activity activity, TapConfig tapConfig, Map<String, String> extraParams) {
        if (activity == null) {
            return;
        }
        if (tapConfig == null) {
            return;
        }

        if (ActivityUtils.isActivityNotAlive(activity)) {
            return;
        }

        TdsApiClient tdsApiClient = Skynet.getInstance().getTdsApiClient("TapBillboardTrackSDK");
        Map<String, String> query = new HashMap<>();
        try {
            query.put("APIVersion", "0.6.0");
            query.put("client_id", tapConfig.clientId);
            query.put("os", "Android");
            // Only portrait gives "1". Landscape and an undefined orientation both give "2".
            query.put("orientation", activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? "1" : "2");
            query.put("area", RegionUtil.getRegionType(tapConfig.regionType).equals(RegionType.CN) ? "cn" : "intl");
            query.put("log_type", "events");
            query.put("time", String.valueOf(System.currentTimeMillis()));
            // A new random id is made for each event, so repeated sends of the same event are
            // never deduplicated here.
            query.put("t_log_id", UUID.randomUUID().toString());

            query.put("sdk_vc", "32701001");
            query.put("sv", Build.VERSION.RELEASE);
            query.put("dv", DeviceUtils.getManufacturer());
            query.put("md", DeviceUtils.getModel());

            query.put("XUA", getXUA(tapConfig));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Extra parameters are merged last, so they overwrite any built-in key of the same name,
        // including client_id or time.
        if (extraParams != null) {
            for (Map.Entry<String, String> entry : extraParams.entrySet()) {
                query.put(entry.getKey(), entry.getValue());
            }
        }

        // Subscribes straight away on the IO scheduler. Both callbacks are empty, so errors never
        // reach onError handling or the caller.
        tdsApiClient.getAsync("/logstores/web_tds_logs/track",
                query, new HashMap<String, String>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<String>() {
                    @Override
                    public void call(String s) {
                        //不做处理
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        //不做处理
                    }
                });
    }

    /**
     * Packs the client identity into one key=value string joined by "&", for example
     * "V=1&PLT=Android&…". HashMap iteration order is not defined, so the pair order can change.
     * Values are appended without URL encoding.
     */
    private String getXUA(TapConfig tapConfig) {
        Map<String, String> map = new HashMap<>();
        map.put("V", "1");
        // Region 0 gives "tdsBillboard", and any other region type gives "tdsBillboardIntl".
        map.put("PN", tapConfig.regionType == 0 ? "tdsBillboard" : "tdsBillboardIntl");
        try {
            map.put("LANG", LocalizeManager.getPreferredLanguageString());
            map.put("UID", GUIDHelper.INSTANCE.getUID());
            map.put("PLT", "Android");
            map.put("SDKVC", "32701001");
            map.put("CID", tapConfig.clientId);
            map.put("DEB", Build.MANUFACTURER);
            map.put("DEM", Build.MODEL);
            map.put("OSV", Build.VERSION.RELEASE);
        } catch (Exception e) {
            e.printStackTrace();
        }


        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (sb.length() != 0) {
                sb.append("&");
            }
            sb.append(entry.getKey());
            sb.append("=");
            sb.append(entry.getValue());
        }
        return sb.toString();
    }

}
