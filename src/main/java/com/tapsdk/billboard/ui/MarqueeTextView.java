/*
 * A single-line TextView that scrolls its text sideways by posting itself as a Runnable every 20
 * ms and moving scrollX by scrollSpeed pixels on each tick. When the text has fully left one side
 * it wraps to the other side and counts down repeatTimes, and at zero it stops and calls
 * onScrollFinish. setRichText colors the content and can prefix it with an icon that is loaded by
 * URL and centered vertically. resetText swaps the new text in while the view is transparent,
 * restarts scrolling and leaves width measurement to the next onDraw, and run restores the alpha.
 */
package com.tapsdk.billboard.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import com.tapsdk.billboard.R;
import com.tapsdk.billboard.entities.Marquee;
import com.tapsdk.billboard.utils.FontCacheUtil;
import com.tapsdk.billboard.utils.TapBillboardLogger;
import com.tds.common.utils.UIUtils;
import com.tds.common.widgets.image.ImageTarget;
import com.tds.common.widgets.image.TdsImage;

import java.lang.ref.WeakReference;

/**
 * The view is its own scroll Runnable, so scheduling and cancelling use post and removeCallbacks
 * with this.
 */
public class MarqueeTextView extends TextView implements Runnable {

    /**
     * Values accepted by setScrollDirection. Any value other than 0 scrolls right to left.
     */
    public static final int SCROLL_DIRECTION_LEFT_TO_RIGHT = 0;
    public static final int SCROLL_DIRECTION_RIGHT_TO_LEFT = 1;

    /**
     * 当前滚动位置
     */
    private int currentScrollPosition;

    /**
     * 滚动速度
     */
    private int scrollSpeed = 3;

    /**
     * 文字宽度
     */
    private int textWidth;

    /**
     * 是否停止滚动
     */
    private boolean isStop;

    /**
     * 滚动方向
     */
    private int scrollDirection = SCROLL_DIRECTION_RIGHT_TO_LEFT;

    /**
     * 动画结束监听
     */
    private ScrollStateChangeListener scrollStateChangeListener;


    /**
     * 字体颜色
     */
    private int textColor;

    /**
     * 滚动重复次数
     */
    private int repeatTimes = 5;

    /**
     * Single-line mode keeps the text on one row so that horizontal scrolling shows all of it.
     */
    public MarqueeTextView(Context context) {
        super(context);
        setSingleLine(true);
    }

    /**
     * Same single-line setup as the code-only constructor, for views inflated from layout
     * attributes.
     */
    public MarqueeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSingleLine(true);
    }

    /**
     * 文字宽度未知时在绘制后测量
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // The text is drawn first and measured after, so the new width is ready for later run
        // ticks.
        super.onDraw(canvas);
        // resetText sets textWidth to 0 with the new text, so that text is measured on its first
        // draw. Until then, run() wraps against width 0.
        if (textWidth <= 0) {
            measureTextWidth();
        }
    }

    /**
     * 获得文字宽度
     */
    private void measureTextWidth() {
        // Measures the plain characters with the view's paint. Spans are not consulted, so the
        // icon's placeholder characters count at the font's width.
        Paint paint = this.getPaint();
        this.textWidth = (int) paint.measureText(this.getText().toString());
    }

    /**
     * One animation step. It moves the text by scrollSpeed, wraps at the edge, counts passes and
     * reschedules itself 20 ms later.
     */
    @Override
    public void run() {

        // Stops a tick that was queued before stopScroll ran.
        if (isStop) {
            return;
        }

        // A falling scrollX moves the content right. It wraps once the text has passed the right
        // edge, at minus the view width, and jumps to textWidth, just left of the view. For
        // example, with a width of 300 and a speed of 3, starting at 0 takes 100 ticks to wrap.
        if (scrollDirection == SCROLL_DIRECTION_LEFT_TO_RIGHT) {
            this.scrollTo(currentScrollPosition -= scrollSpeed, 0);
            if (getScrollX() <= -this.getWidth()) {
                this.scrollTo(textWidth, 0);
                currentScrollPosition = textWidth;
                // Counts completed passes. With 5, the fifth wrap stops the scroll. A value of 0
                // or less still plays one pass, because the check only runs at a wrap.
                repeatTimes -= 1;
                if (repeatTimes <= 0) {
                    stopScroll();
                    if (scrollStateChangeListener != null) {
                        scrollStateChangeListener.onScrollFinish();
                    }
                    return;
                }
            }
        } else {
            // A rising scrollX moves the content left. It wraps once the text has left the left
            // edge and restarts just beyond the right edge. For example, with a width of 300,
            // textWidth 600 and speed 3, going from -300 to 600 takes 300 ticks, about 6 s.
            this.scrollTo(currentScrollPosition += scrollSpeed, 0);
            if (getScrollX() >= textWidth) {
                this.scrollTo(-this.getWidth(), 0);
                currentScrollPosition = -this.getWidth();
                repeatTimes -= 1;
                if (repeatTimes <= 0) {
                    stopScroll();
                    if (scrollStateChangeListener != null) {
                        scrollStateChangeListener.onScrollFinish();
                    }
                    return;
                }
            }
        }

        // resetText hides the view while the text changes. The first tick after that makes it
        // visible again, now at the reset position.
        if (getAlpha() == 0.0f) {
            setAlpha(1f);
        }

        if (!isStop) {
            // About 50 steps a second. Moving scrollSpeed pixels per step sets the on-screen
            // speed.
            postDelayed(this, 20);
        }
    }


    /**
     * 开始滚动
     */
    public void startScroll() {

        // Empty text never starts the loop.
        if (getText().length() == 0) {
            return;
        }

        isStop = false;
        // Dropping any pending tick first prevents two loops from running at once, which would
        // double the speed.
        this.removeCallbacks(this);
        this.post(this);
    }

    /**
     * 停止滚动
     */
    public void stopScroll() {
        // Both the flag and the removal are needed: the flag stops a run that is already executing
        // from posting again.
        isStop = true;
        this.removeCallbacks(this);
    }


    /**
     * Set when the download starts, not when it succeeds, so setRichText requests a font only once
     * in the view's life.
     */
    private boolean isFontDownloaded;

    /**
     * Applies the typeface when the font cache delivers it. A failure keeps the current typeface
     * and is only logged.
     */
    public void setFontUrl(String fontUrl) {
        isFontDownloaded = true;
        FontCacheUtil.getInstance().getTypeFaceByFontUrl(fontUrl, new FontCacheUtil.FontCallback() {
            @Override
            public void onSuccess(Typeface typeface) {
                if (typeface != null) {
                    setTypeface(typeface);
                }
            }

            @Override
            public void onFail(Throwable throwable) {
                TapBillboardLogger.d("marquee get font file fail " + throwable.getMessage());
            }
        });
    }

    /**
     * 重置滚动位置并开始滚动
     */
    public void resetScroll(int width) {
        // A negative offset of the view width puts the text just past the right edge. Left to
        // right starts at the left edge, since the wrap there comes at -width.
        currentScrollPosition = scrollDirection == SCROLL_DIRECTION_LEFT_TO_RIGHT ? 0 : -width;
        // Moves the view to the start offset, and startScroll then posts the first tick.
        scrollTo(currentScrollPosition, 0);
        startScroll();
    }


    /**
     * 重置数据
     *
     * @param charSequence spannable string
     */
    private void resetText(final CharSequence charSequence) {
        // Null or empty text leaves the current text and scroll state as they are.
        if (charSequence == null || charSequence.length() == 0) {
            return;
        }

        // The 20 ms delay matches the tick interval. The new text is set with alpha 0 so it is not
        // seen at the old offset.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                setAlpha(0);
                setText(charSequence);
                // Zero forces onDraw to measure the new text. Until then, right-to-left wraps on
                // the first tick that scrollX reaches 0.
                textWidth = 0;
                startScroll();
            }
        }, 20);
    }

    /**
     * 设置速度
     */
    public void setScrollSpeed(int speed) {
        // The speed is given in dp and stored in pixels, moved once per 20 ms tick.
        this.scrollSpeed = UIUtils.dp2px(getContext(), speed);
    }

    /**
     * 设置滚动方向
     */
    public void setScrollDirection(int scrollDirection) {
        // Read at the next reset, in resetScroll or setRichText, to pick the start offset and the
        // wrap rules.
        this.scrollDirection = scrollDirection;
    }


    /**
     * 设置动画结束的监听器
     */
    public void setScrollStateChangeListener(ScrollStateChangeListener scrollStateChangeListener) {
        // A single listener; a new call replaces the old one.
        this.scrollStateChangeListener = scrollStateChangeListener;
    }

    /**
     * Called once per item, when repeatTimes reaches zero.
     */
    public interface ScrollStateChangeListener {

        /**
         * when the marquee has finished its repeated scrolling, invoked this callback
         */
        void onScrollFinish();
    }


    /**
     * 设置文字、图标、字体和颜色
     *
     * @param detail marquee detail info
     * @param icon   marquee icon
     * @param font   marquee font url
     * @param repeatTimes repeat times
     * @param color  marquee color
     */
    public void setRichText(
            final Marquee detail,
            final String icon,
            final String font,
            int repeatTimes,
            int color) {

        // A null item changes nothing, not even the repeat count or the color.
        if (detail == null) {
            return;
        }

        // Stored right away, while textColor is read later by loadImage when the icon arrives.
        this.repeatTimes = repeatTimes;
        this.textColor = color;

        // Posted so the work runs on the UI thread after layout, when getWidth has the real width.
        this.post(new Runnable() {
            @Override
            public void run() {
                // The start offset uses the same rule as resetScroll: 0 for left to right, minus
                // the width for right to left.
                currentScrollPosition = scrollDirection == SCROLL_DIRECTION_LEFT_TO_RIGHT ? 0 : -getWidth();
                // The old text stops scrolling before the new text or icon load begins.
                stopScroll();
                scrollTo(currentScrollPosition, 0);

                // The font request happens only on the first call that names a font. Later calls
                // with other URLs do not load them.
                if (!TextUtils.isEmpty(font) && !isFontDownloaded) {
                    setFontUrl(font);
                }

                // Empty content stops here, leaving the old text stopped at its reset position.
                if (TextUtils.isEmpty(detail.content)) {
                    return;
                }

                // The color covers the whole content, because no icon prefix is added on this
                // path.
                SpannableString spannableString = new SpannableString(detail.content);
                // 颜色
                ForegroundColorSpan contentColorSpan = new ForegroundColorSpan(color);
                spannableString.setSpan(contentColorSpan,
                        0,
                        detail.content.length(),
                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

                // Without an icon the colored text is shown right away. Otherwise showing waits
                // for a drawable.
                if (TextUtils.isEmpty(icon)) {
                    resetText(spannableString);
                } else {
                    // show icon
                    // lazy load
                    if (cachedIcon != null && cachedIcon.get() != null && icon.equals(cachedIconUrl)) {
                        // The cache is reused only while the drawable is still alive and the URL
                        // is the one it came from.
                        loadImage(cachedIcon.get(), detail.content);
                    } else {
                        TdsImage.get(getContext())
                                .load(icon)
                                .into(new ImageTarget() {
                                    @Override
                                    public void onSuccess(Bitmap bitmap) {
                                        Drawable drawable = new BitmapDrawable(bitmap);
                                        // Held weakly, so a collected drawable just causes a
                                        // reload on the next item.
                                        cachedIcon = new WeakReference<>(drawable);
                                        cachedIconUrl = icon;
                                        loadImage(drawable, detail.content);
                                    }

                                    @Override
                                    public void onFailure(Throwable throwable) {
                                        // On failure the bundled default icon is shown in place of
                                        // the requested one.
                                        Drawable drawable = getResources().getDrawable(R.drawable.tds_billboard_ic_default_marquee);
                                        cachedIcon = new WeakReference<>(drawable);
                                        // the default stands in until a later load succeeds
                                        cachedIconUrl = null;
                                        loadImage(drawable, detail.content);
                                    }
                                });
                    }
                }
            }
        });
    }

    private WeakReference<Drawable> cachedIcon;
    private String cachedIconUrl;


    /**
     * Prefixes the content with two placeholder characters and a space. The icon span covers the
     * two characters and the color span covers the content.
     */
    private void loadImage(Drawable drawable, String content) {
        if (drawable == null || TextUtils.isEmpty(content)) {
            return;
        }

        // 前两个字符作为图标占位
        String fullText = "\u56fe\u7247 " + content;

        SpannableString spannableString = new SpannableString(fullText);

        // The span covers indexes 0 to 2, the two placeholder characters. Each draw sizes the
        // drawable to 12 dp square.
        spannableString.setSpan(new CenterDrawableSpan() {
            @Override
            public Drawable getDrawable() {
                int width = UIUtils.dp2px(getContext(), 12);
                drawable.setBounds(0, 0, width, width);
                return drawable;
            }
        }, 0, 2, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        ForegroundColorSpan contentColorSpan = new ForegroundColorSpan(textColor);

        // The color starts after the placeholders and the space. For content "Hi", the full text
        // has length 5 and the color covers 3 to 5.
        spannableString.setSpan(contentColorSpan,
                3,
                content.length() + 3,
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        // The result goes through the same delayed, hidden swap as plain text.
        resetText(spannableString);

    }


    /**
     * Supplies the drawable through getDrawable and draws it centered vertically between the
     * line's top and bottom, not on the baseline.
     */
    abstract static class CenterDrawableSpan extends DynamicDrawableSpan {

        private WeakReference<Drawable> customDrawableRef;

        public abstract Drawable getDrawable();

        /**
         * Keeps the drawable weakly and calls getDrawable again only after it has been collected.
         */
        private Drawable getCustomCachedDrawable() {
            Drawable customDrawable = customDrawableRef != null ? customDrawableRef.get() : null;
            if (null == customDrawable) {
                customDrawable = getDrawable();
                customDrawableRef = new WeakReference<>(customDrawable);
            }
            return customDrawable;
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start,
                         int end, float x, int top, int y, int bottom, Paint paint) {
            // 图标在行内垂直居中
            Drawable drawable = getCustomCachedDrawable();
            canvas.save();
            // Half the line height minus half the icon height. For example, top 0, bottom 40 and a
            // 24 px icon give an offset of 8.
            int offsetY = (bottom - top) / 2 - drawable.getBounds().height() / 2;
            // Translates to the span's x and the centered y, so the drawable draws at its own 0,0
            // bounds. save and restore undo the translation.
            canvas.translate(x, top + offsetY);
            drawable.draw(canvas);
            canvas.restore();
        }
    }

}
