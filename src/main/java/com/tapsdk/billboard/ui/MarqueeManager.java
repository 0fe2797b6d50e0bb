/*
 * Polls for marquee announcements and plays them one after another in a single dialog. A Timer
 * tick first makes sure a MarqueeConfig exists, taken from memory, the network or the cache. It
 * then queries unread marquee ids, loads their details and passes the Marquee items to
 * showMarquee. dataCache and currentShowData hold the play queue: the dialog reports each finished
 * scroll to onScrollFinish, which drops the head, submits a read record, and then plays the next
 * item or dismisses the dialog. config must be called before setMarqueeConfig or
 * startFetchMarqueeData does anything useful, and registered listeners receive the dialog's show
 * and close events.
 */
package com.tapsdk.billboard.ui;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;

import com.tapsdk.billboard.Callback;
import com.tapsdk.billboard.MarqueeListener;
import com.tapsdk.billboard.entities.Announcement;
import com.tapsdk.billboard.entities.ListResponseBean;
import com.tapsdk.billboard.entities.Marquee;
import com.tapsdk.billboard.entities.MarqueeConfig;
import com.tapsdk.billboard.entities.PatternAllConfig;
import com.tapsdk.billboard.entities.UnreadItem;
import com.tapsdk.billboard.exceptions.TapBillboardException;
import com.tapsdk.billboard.model.BillboardDataModel;
import com.tapsdk.billboard.model.TrackDataModel;
import com.tapsdk.billboard.utils.FontCacheUtil;
import com.tapsdk.billboard.utils.TapBillboardLogger;
import com.tds.common.entities.TapConfig;
import com.tds.common.localize.LocalizeManager;
import com.tds.common.widgets.image.ImageTarget;
import com.tds.common.widgets.image.TdsImage;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArraySet;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * marquee 管理器
 */
public class MarqueeManager implements MarqueeTextView.ScrollStateChangeListener,
        MarqueeDialog.DialogShowStateListener {

    /**
     * Set only by config. When null, setMarqueeConfig, fetchTemplateDetail and submitReadingRecord
     * return early. fetchMarqueeDataAndShow reads it without a check, but it is reached only after
     * fetchTemplateDetail has succeeded, which needs it non-null.
     */
    private TapConfig tapConfig;
    /**
     * Every assignment in this class stores a non-null value, so once set it stays set and
     * fetchTemplateDetail stops fetching from the network.
     */
    private MarqueeConfig marqueeConfig;

    /**
     * device identity
     */
    private String deviceId;

    /**
     * 定时拉取配置与数据并显示
     */
    private Timer timer;
    /**
     * Created and cleared together with timer. A non-null timer is what marks polling as already
     * running.
     */
    private TimerTask timerTask;

    /**
     * dialog 在后台时不执行 marquee 拉取和显示的 task
     */
    private volatile boolean runInBackground = false;
    /**
     * Becomes true on every start and false only in stopFetchMarqueeData(true). showMarquee drops
     * results while it is false, so a request still in flight after a full stop cannot reopen the
     * dialog.
     */
    private boolean needShowing = false;


    /**
     * Weak references keep this process-wide singleton from holding the activity or dialog alive.
     * Once either is collected, showing and dismissing quietly do nothing.
     */
    private WeakReference<Activity> activityWeakReference;
    /**
     * Cleared after each dismiss. Polling skips a tick only while this still yields a dialog that
     * has reported going to the background.
     */
    private WeakReference<MarqueeDialog> dialogWeakReference;

    /**
     * Copy-on-write lets the show and close fan-out iterate while listeners register or unregister
     * on other threads. Adding the same listener twice keeps one entry.
     */
    private final Set<MarqueeListener> marqueeListenerSet = new CopyOnWriteArraySet<>();

    /**
     * 待显示的 marquee 列表
     */
    private final ArrayList<Marquee> dataCache = new ArrayList<>();

    /**
     * The head of dataCache that the dialog is scrolling. onScrollFinish removes it and marks it
     * read.
     */
    private Marquee currentShowData;

    private final BillboardDataModel marqueeDataModel = new BillboardDataModel();


    /**
     * Instances come only from Single, so all callers share one manager.
     */
    private MarqueeManager() {
    }

    /**
     * The enum constant is built on first access to Single, and the JVM initializes it
     * thread-safely, which makes getInstance a lazy singleton.
     */
    enum Single {
        INSTANCE;
        MarqueeManager marqueeManager;

        Single() {
            this.marqueeManager = new MarqueeManager();
        }
    }

    public static MarqueeManager getInstance() {
        return Single.INSTANCE.marqueeManager;
    }

    /**
     * 配置必要的config
     *
     * @param config       global config
     * @param uniqueDevice uniqueDevice
     */
    public void config(TapConfig config, String uniqueDevice) {
        // Stored without validation. A null config keeps the manager inert, as each user of
        // tapConfig checks it first.
        this.tapConfig = config;
        this.deviceId = uniqueDevice;
    }


    /**
     * Ignored until config has run and when given null. Otherwise it replaces the template config,
     * so timer ticks skip the network fetch, and it warms the font and icon caches for the
     * dialog's later loads.
     */
    public void setMarqueeConfig(MarqueeConfig marqueeConfig) {
        if (tapConfig == null) {
            return;
        }

        if (marqueeConfig == null) {
            return;
        }

        this.marqueeConfig = marqueeConfig;

        preloadFontFile(marqueeConfig);

        preloadIcon(tapConfig.appContext, marqueeConfig);
    }

    /**
     * 开始轮训marquee
     *
     * @param activity current activity
     */
    public void startFetchMarqueeData(Activity activity, MarqueeListener listener) {

        // startFetchAndTask timer
        needShowing = true;

        // needShowing is set even when the activity is null, but in that case no activity is
        // stored and no timer is started.
        if (activity == null) {
            return;
        }

        // Replaced on every call, even while a timer already runs, so the next show uses the
        // latest activity.
        activityWeakReference = new WeakReference<>(activity);

        // Each call adds its listener; startFetchAndTask returns while a timer exists.
        if (listener != null) {
            marqueeListenerSet.add(listener);
        }
        // Does nothing when polling is already running, so repeat calls only add the listener and
        // swap the activity.
        startFetchAndTask();
    }

    /**
     * 预下载 font file
     *
     * @param marqueeConfig marqueeConfig
     */
    private void preloadFontFile(MarqueeConfig marqueeConfig) {
        // download or cache
        if (marqueeConfig == null || marqueeConfig.useSystemFont) {
            // A system font or a missing config needs no download.
            return;
        }

        String fontUrl = marqueeConfig.customFont;
        if (!TextUtils.isEmpty(fontUrl)) {
            // Only warms the font cache. The outcome is just logged, and the text view requests
            // the same URL again when it renders.
            FontCacheUtil.getInstance().getTypeFaceByFontUrl(fontUrl, new FontCacheUtil.FontCallback() {
                @Override
                public void onSuccess(Typeface typeface) {
                    TapBillboardLogger.d(" preload billboard marquee font success");
                }

                @Override
                public void onFail(Throwable throwable) {
                    TapBillboardLogger.d(" preload billboard marquee font fail" + throwable.getMessage());
                }
            });
        }
    }

    /**
     * 预下载图标
     *
     * @param context       context
     * @param marqueeConfig marqueeConfig
     */
    private void preloadIcon(Context context, MarqueeConfig marqueeConfig) {
        if (context == null || marqueeConfig == null) {
            return;
        }

        // Without an icon URL there is nothing to preload.
        if (marqueeConfig.icon == null || TextUtils.isEmpty(marqueeConfig.icon.url)) {
            return;
        }

        // Loads the icon into TdsImage's cache. The bitmap itself is not kept here.
        TdsImage.get(context)
                .load(marqueeConfig.icon.url)
                .into(new ImageTarget() {
                    @Override
                    public void onSuccess(Bitmap bitmap) {
                        TapBillboardLogger.d(" preload billboard marquee icon success");
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        TapBillboardLogger.d(" preload billboard marquee icon fail");
                    }
                });
    }


    /**
     * 获取 template 配置
     *
     * @param callback callback
     */
    private void fetchTemplateDetail(Callback<Void> callback) {
        // Reports success once marqueeConfig is usable and reports an error when no config can be
        // found. The early paths call back synchronously on the caller's thread, while the network
        // path calls back on the main thread.
        if (tapConfig == null) {
            if (callback != null) {
                callback.onError(new TapBillboardException(-1,
                        "params error : tapConfig is null"));
            }
            return;
        }

        // A config already present short-circuits, so only ticks before the first success hit the
        // network.
        if (marqueeConfig != null) {
            if (callback != null) {
                callback.onSuccess(null);
            }
            return;
        }

        // Runs the request on the io scheduler and delivers the result on the main thread.
        marqueeDataModel.getAllPatternDetail(tapConfig.appContext, tapConfig.clientId, deviceId, tapConfig.clientToken)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<PatternAllConfig>() {
                    @Override
                    public void call(PatternAllConfig patternAllConfig) {
                        // A response without a marquee section is treated like a failure and falls
                        // back to the stored copy.
                        if (patternAllConfig == null || patternAllConfig.getMarqueeConfig() == null) {
                            // get from cache
                            getCacheConfig(callback);
                        } else {
                            marqueeConfig = patternAllConfig.getMarqueeConfig();
                            if (callback != null) {
                                callback.onSuccess(null);
                            }
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // Network failures also fall back to the cached config rather than failing
                        // the tick.
                        throwable.printStackTrace();
                        // get from cache
                        getCacheConfig(callback);
                    }
                });
    }

    /**
     * 获取template配置缓存
     *
     * @param callback callback
     */
    private void getCacheConfig(Callback<Void> callback) {
        // Reads the stored PatternAllConfig. Only its marquee part is used, and only when present.
        PatternAllConfig patternAllConfig = PatternAllConfig.getCache(tapConfig.appContext);
        if (patternAllConfig == null || patternAllConfig.getMarqueeConfig() == null) {
            if (callback != null) {
                callback.onError(new TapBillboardException(-1,
                        "no valid marqueeConfig"));
            }
        } else {
            marqueeConfig = patternAllConfig.getMarqueeConfig();
            if (callback != null) {
                callback.onSuccess(null);
            }
        }
    }

    /**
     * Creates the polling timer. Cancelling it is left to stopFetchMarqueeData.
     */
    private void startFetchAndTask() {
        // Makes repeated starts harmless, since only one timer and task pair exists at a time.
        if (timer != null) {
            return;
        }

        // java.util.Timer runs the task on its own background thread, not on the main thread.
        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                // The tick is skipped only when a live dialog has reported going to the
                // background. With no dialog, polling continues either way.
                if (dialogWeakReference != null && dialogWeakReference.get() != null && runInBackground) {
                    return;
                }

                // fetch配置 & 数据列表（查询+拉取）
                fetchTemplateDetail(new Callback<Void>() {
                    @Override
                    public void onSuccess(Void data) {
                        // 配置获取成功，开始获取数据
                        fetchMarqueeDataAndShow();
                    }

                    @Override
                    public void onError(TapBillboardException e) {
                        // 没有配置，只记录日志
                        TapBillboardLogger.d(" fetch marquee config fail "
                                + (e == null ? "" : e.message));
                    }
                });
            }
        };

        // 立即执行一次，之后每五分钟拉取一次
        timer.schedule(timerTask, 0, 5 * 60 * 1000L);
    }

    /**
     * Chains two requests: first the unread ids, then their localized details. Results arrive on
     * the main thread, and errors are only printed.
     */
    private void fetchMarqueeDataAndShow() {
        marqueeDataModel.queryUnreadItemAsync(tapConfig.clientId,
                        deviceId,
                        tapConfig.tapBillboardConfig.dimensionSet,
                        "marquee",
                tapConfig.clientToken
                )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<ListResponseBean<UnreadItem>>() {
                    @Override
                    public void call(ListResponseBean<UnreadItem> itemListResponseBean) {
                        // An unsuccessful response or an empty list ends the tick without touching
                        // the current queue.
                        if (itemListResponseBean.success) {
                            List<UnreadItem> dataList = itemListResponseBean.dataList;
                            if (dataList != null && dataList.size() > 0) {
                                // Ids keep the server's order. For example, items 7, 3 and 9 are
                                // sent as [7, 3, 9] to the detail query.
                                List<Integer> unreadItemIds = new ArrayList<>();
                                for (UnreadItem item : dataList) {
                                    unreadItemIds.add(item.id);
                                }
                                // 批量获取未读的列表
                                marqueeDataModel.queryUnreadDetailsAsync(tapConfig.clientId, deviceId, unreadItemIds, tapConfig.clientToken, LocalizeManager.getPreferredLanguageString())
                                        .subscribeOn(Schedulers.io())
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribe(new Action1<ListResponseBean<Announcement>>() {
                                            @Override
                                            public void call(ListResponseBean<Announcement> announcementListResponseBean) {
                                                // A failed or empty detail response leaves the
                                                // running dialog and its queue as they are.
                                                if (announcementListResponseBean.success) {
                                                    List<Announcement> dataList = announcementListResponseBean.dataList;
                                                    if (dataList != null && dataList.size() > 0) {
                                                        ArrayList<Marquee> list = new ArrayList<>();
                                                        for (Announcement announcement : dataList) {
                                                            // Only Marquee instances are kept, and other
                                                            // announcement kinds are dropped.
                                                            if (announcement instanceof Marquee) {
                                                                list.add((Marquee) announcement);
                                                            }
                                                        }
                                                        // showMarquee is called only when at least one
                                                        // marquee remains after filtering.
                                                        if (list.size() > 0) {
                                                            showMarquee(list);
                                                        }
                                                    }
                                                }
                                            }
                                        }, new Action1<Throwable>() {
                                            @Override
                                            public void call(Throwable throwable) {
                                                throwable.printStackTrace();
                                            }
                                        });
                            }
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        throwable.printStackTrace();
                    }
                });
    }

    /**
     * 结束轮训,此时清空显示列表
     *
     * @param clearAllData clearAllData
     */
    public void stopFetchMarqueeData(boolean clearAllData) {
        // With false, only polling stops and the dialog keeps playing its queue. With true, later
        // shows are blocked as well and a showing dialog is dismissed.
        if (clearAllData) {
            needShowing = false;
            dismissMarqueeDialog();
        }

        // Both references are nulled so that a later start builds a new Timer, since a cancelled
        // java.util.Timer cannot schedule again.
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }

        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Dismisses only a dialog that is alive and showing, then drops the reference so the next show
     * creates a fresh one.
     */
    private void dismissMarqueeDialog() {
        if (dialogWeakReference != null && dialogWeakReference.get() != null &&
                dialogWeakReference.get().getDialog() != null &&
                dialogWeakReference.get().getDialog().isShowing()) {
            dialogWeakReference.get().clearAndDismiss();
            dialogWeakReference.clear();
        }
    }

    /**
     * Replaces the queue rather than appending to it. If three items were queued, one had played
     * and the next tick returns four, the queue becomes those four and playback restarts at their
     * first.
     */
    private void showMarquee(ArrayList<Marquee> announcements) {
        if (announcements == null || announcements.size() == 0) {
            return;
        }

        if (!needShowing) {
            return;
        }

        if (activityWeakReference == null || activityWeakReference.get() == null) {
            return;
        }

        // The old queue is cleared before the new list is copied in, so earlier items that were
        // not played are dropped.
        dataCache.clear();
        dataCache.addAll(announcements);
        currentShowData = dataCache.get(0);

        // submit log
        Map<String, String> params = new HashMap<>();
        params.put("template", "marquee");
        params.put("action", "app_init");
        params.put("init_from", "sdk");
        // A tracking event is sent on every show that carries data, whether the dialog is reused
        // or new.
        TrackDataModel.getInstance().submitEvent(activityWeakReference.get(), tapConfig, params);

        //show
        if (dialogWeakReference != null && dialogWeakReference.get() != null &&
                dialogWeakReference.get().getDialog() != null &&
                dialogWeakReference.get().getDialog().isShowing()) {
            // 是则更换数据。
            dialogWeakReference.get().resetMarqueData(currentShowData);
        } else {
            // No showing dialog is available, so a new one is built and given its first item plus
            // the config.
            Activity activity = activityWeakReference.get();
            final MarqueeDialog dialogFragment = new MarqueeDialog();
            final Bundle bundle = new Bundle();
            // The item and the config go in as Serializable arguments, so they can be restored
            // with the fragment.
            bundle.putSerializable("detail", currentShowData);
            bundle.putSerializable("marqueeConfig", marqueeConfig);
            dialogFragment.setArguments(bundle);
            dialogFragment.setStyle(MarqueeDialog.STYLE_NO_TITLE, android.R.style.Theme_Dialog);
            // Routes scroll completion back to onScrollFinish, which drives the queue.
            dialogFragment.setScrollStateChangeListener(this);

            // Background and foreground reports from the dialog toggle runInBackground, which
            // gates timer ticks.
            dialogFragment.registerShowStateListener(this);

            // Fans the dialog's show and close events out to every registered listener.
            dialogFragment.setMarqueeListener(new MarqueeListener() {
                @Override
                public void onShow(Marquee marquee, MarqueeConfig marqueeConfig) {
                    for (MarqueeListener listener : marqueeListenerSet) {
                        listener.onShow(marquee, marqueeConfig);
                    }
                }

                @Override
                public void onClose() {
                    for (MarqueeListener listener : marqueeListenerSet) {
                        listener.onClose();
                    }
                }
            });

            // The dialog is added as a headless fragment through the activity's framework
            // FragmentManager.
            FragmentTransaction transaction = activity.getFragmentManager().beginTransaction();
            transaction.add(dialogFragment, dialogFragment.getClass().getSimpleName());
            // Allows the commit even after the activity's state has been saved, where a plain
            // commit would throw.
            transaction.commitAllowingStateLoss();

            // Kept weakly so later ticks can reuse the showing dialog instead of stacking a new
            // one.
            this.dialogWeakReference = new WeakReference<>(dialogFragment);
        }
    }


    /**
     * 一次动画结束回调
     */
    @Override
    public void onScrollFinish() {
        // Marks the item just scrolled as read and removes it from the queue before deciding what
        // to play next.
        if (currentShowData != null) {
            // Removal goes through equals, so the first matching entry leaves the queue.
            dataCache.remove(currentShowData);

            // 阅读一条就提交一条，不考虑一次性提交全部
            submitReadingRecord(currentShowData.id);
        }

        // The queue advances only while the dialog is still alive.
        if (dialogWeakReference != null && dialogWeakReference.get() != null &&
                dialogWeakReference.get().getDialog().isShowing()) {

            // An empty queue closes the dialog and forgets it, so the next data creates a new
            // dialog.
            if (dataCache.size() == 0) {
                // 关闭Dialog
                dialogWeakReference.get().clearAndDismiss();

                dialogWeakReference.clear();

            } else {
                // The next head becomes current, so the following finish marks it as read.
                currentShowData = dataCache.get(0);
                //传递新的value
                dialogWeakReference.get().resetMarqueData(dataCache.get(0));
            }
        }
    }


    /**
     * 提交已阅读的通知
     *
     * @param itemId announcement id
     */
    private void submitReadingRecord(int itemId) {
        // Does nothing until config has run. Each call sends a single id.
        if (tapConfig == null) {
            return;
        }

        ArrayList<Integer> itemIds = new ArrayList<>();
        itemIds.add(itemId);
        // Both the request and its result stay on the io scheduler, since the outcome is only
        // logged.
        marqueeDataModel.submitMarqueeReadingRecord(tapConfig.clientId, deviceId, itemIds, tapConfig.clientToken)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(new Action1<String>() {
                    @Override
                    public void call(String s) {
                        TapBillboardLogger.d("submit marquee result success");
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        TapBillboardLogger.d("submit marquee result fail : "
                                + throwable.getMessage());
                    }
                });
    }

    /**
     * dialog状态 进入到后台
     */
    @Override
    public void onEnterBackground() {
        // Written by dialog callbacks and read on the Timer thread, which is why the field is
        // volatile.
        this.runInBackground = true;
    }


    /**
     * dialog状态 返回前台
     */
    @Override
    public void onEnterForeground() {
        // Polling resumes showing on the next tick. Ticks skipped in the background are not
        // replayed.
        this.runInBackground = false;
    }


    /**
     * 注册公告显示的监听器
     *
     * @param listener listener
     */
    public void registerMarqueeListener(MarqueeListener listener) {
        // Listeners take effect on the next fan-out, including for a dialog that is already
        // showing.
        marqueeListenerSet.add(listener);
    }

    /**
     * Removing a listener that was never registered changes nothing.
     */
    public void unRegisterMarqueeListener(MarqueeListener listener) {
        marqueeListenerSet.remove(listener);
    }

    /**
     * Clears every listener, including those added through startFetchMarqueeData.
     */
    public void unRegisterAllMarqueeListeners() {
        marqueeListenerSet.clear();
    }

}
