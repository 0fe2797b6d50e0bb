/*
 * Shows a Marquee as a scrolling line of text in a borderless dialog window that passes touches
 * and focus to the activity behind it. onCreateView reads the marquee and its MarqueeConfig from
 * the fragment arguments and paints the container's faded background. The first onStart picks the
 * portrait or landscape settings, then sizes and places the window through configPosition and
 * hands the text to MarqueeTextView. Each later onStart restarts scrolling and each onStop halts
 * it, and both are reported to a DialogShowStateListener. MarqueeListener hears onShow for each
 * marquee shown and onClose when the dialog goes away for good, while rotation reruns
 * configPosition and resetMarqueData swaps in new text during display.
 */
package com.tapsdk.billboard.ui;

import android.app.DialogFragment;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.tapsdk.billboard.MarqueeListener;
import com.tapsdk.billboard.R;
import com.tapsdk.billboard.entities.Marquee;
import com.tapsdk.billboard.entities.MarqueeConfig;
import com.tds.common.utils.UIUtils;

public class MarqueeDialog extends DialogFragment {

    /**
     * Both come from the arguments Bundle under the keys "detail" and "marqueeConfig"; onStart,
     * resetMarqueData and getColor read marqueeConfig without a null check, so the Bundle must
     * carry it before the view is created.
     */
    private Marquee content;
    private MarqueeConfig marqueeConfig;

    private MarqueeTextView marqueeTextView;
    private ViewGroup container;
    private DialogShowStateListener dialogShowStateListener;
    /**
     * Holds the last orientation laid out for, so onConfigurationChanged re-lays out only when the
     * orientation really differs.
     */
    private int currentOrientation;
    private MarqueeListener marqueeListener;

    /**
     * These width bounds are in the same units as scrollWidth and are scaled by the screen ratio
     * in configWidth, so they are not pixels; CONTENT_MIN_HEIGHT instead goes through dp2px and
     * limits the vertical offset.
     */
    private final int WINDOW_MIN_WIDTH = 120;
    private final int WINDOW_MAX_WIDTH = 520;
    private final int CONTENT_MIN_HEIGHT = 50;
    /**
     * Keeps a scroll listener that was set before the view existed, until onStart hands it to the
     * text view.
     */
    private MarqueeTextView.ScrollStateChangeListener listener;
    /**
     * Set after the first onStart, so a restart from the background only resumes scrolling instead
     * of reloading the text, re-laying out the window and firing onShow again.
     */
    private boolean hasInitConfigAndData = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = LayoutInflater.from(getActivity()).inflate(R.layout.billboard_marquee_dialog, container, false);
        this.container = root.findViewById(R.id.ll_marquee_container);
        marqueeTextView = root.findViewById(R.id.mtv_marquee);
        // Arguments must be parsed before setContentBackground, whose getColor reads
        // marqueeConfig.contentBackgroundColor.
        parseArgument(getArguments());
        setContentBackground();
        return root;
    }

    private void parseArgument(Bundle arguments) {
        if (arguments == null) {
            return;
        }
        content = (Marquee) arguments.getSerializable("detail");
        marqueeConfig = (MarqueeConfig) arguments.getSerializable("marqueeConfig");
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!hasInitConfigAndData) {
            currentOrientation = getResources().getConfiguration().orientation;
            // Portrait and any other non-landscape orientation use the vertical settings; only
            // ORIENTATION_LANDSCAPE picks the horizontal ones.
            MarqueeConfig.Orientation config = marqueeConfig.vertical;
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                config = marqueeConfig.horizontal;
            }
            configPosition(config);
            if (listener != null)
            marqueeTextView.setScrollStateChangeListener(listener);
            String customFont = null;
            // customFont stays null when useSystemFont is true, so setRichText gets no custom
            // font.
            if (!marqueeConfig.useSystemFont) {
                customFont = marqueeConfig.customFont;
            }
            if (marqueeListener != null) {
                marqueeListener.onShow(content, marqueeConfig);
            }
            // configPosition has already given the text view its width and reset its scroll before
            // the content is loaded here.
            marqueeTextView.setRichText(content, marqueeConfig.icon.url, customFont, marqueeConfig.repeatCount, marqueeConfig.defaultTextColor);
            hasInitConfigAndData = true;
        }
        // Runs on every start, including returns from the background, pairing with stopScroll in
        // onStop.
        marqueeTextView.startScroll();
        if (dialogShowStateListener != null) {
            dialogShowStateListener.onEnterForeground();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        marqueeTextView.stopScroll();
        if (dialogShowStateListener != null) {
            dialogShowStateListener.onEnterBackground();
        }
        // Going to the background is no close: the listener hears of it when the dialog is
        // removed or its activity finishes.
        if (marqueeListener != null && (isRemoving() || getActivity().isFinishing())) {
            marqueeListener.onClose();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Other configuration changes that keep the same orientation leave the current layout
        // untouched.
        if (newConfig.orientation != currentOrientation && marqueeConfig != null) {
            currentOrientation = newConfig.orientation;
            MarqueeConfig.Orientation config = marqueeConfig.vertical;
            if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                config = marqueeConfig.horizontal;
            }
            configPosition(config);
        }
    }

    /**
     * Needs the view to exist, since marqueeTextView is dereferenced. Both listeners are detached
     * first, so the onStop that follows sends no onEnterBackground; onClose still fires there
     * because the fragment is removing. dismissAllowingStateLoss lets this run even after the
     * activity has saved its state, where dismiss would throw.
     */
    public void clearAndDismiss() {
        marqueeTextView.setScrollStateChangeListener(null);
        listener = null;
        dialogShowStateListener = null;
        dismissAllowingStateLoss();
    }

    /**
     * Before onCreateView the listener is kept in the field and attached in the first onStart;
     * afterwards it goes straight to the view.
     */
    public void setScrollStateChangeListener(MarqueeTextView.ScrollStateChangeListener listener) {
        if (marqueeTextView != null) {
            marqueeTextView.setScrollStateChangeListener(listener);
        } else {
            this.listener = listener;
        }
    }

    public void registerShowStateListener(DialogShowStateListener listener) {
        this.dialogShowStateListener = listener;
    }

    public void setMarqueeListener(MarqueeListener listener) {
        this.marqueeListener = listener;
    }

    /**
     * Ignored unless the view exists and the dialog is showing, so a marquee passed before the
     * first show or after dismissal is dropped. Each accepted marquee fires onShow and restarts
     * scrolling without re-laying out the window.
     */
    public void resetMarqueData(Marquee marquee) {
        if (marqueeTextView != null && getDialog().isShowing()) {
            this.content = marquee;
            String customFont = null;
            if (!marqueeConfig.useSystemFont) {
                customFont = marqueeConfig.customFont;
            }
            if (marqueeListener != null) {
                marqueeListener.onShow(marquee, marqueeConfig);
            }
            marqueeTextView.setRichText(this.content, marqueeConfig.icon.url, customFont, marqueeConfig.repeatCount,
                    marqueeConfig.defaultTextColor);
            marqueeTextView.startScroll();
        }
    }

    private void configPosition(MarqueeConfig.Orientation orientation) {

        WindowManager.LayoutParams attributes = configWindowPosition(orientation);
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) this.container.getLayoutParams();

        int width;
        int rightMargin = 0;
        int leftMargin = 0;
        int textContentMarginEnd = 0;
        // FILL ignores horizontalOffset; every other width type sizes by scrollWidth through
        // configWidth and then widens the window by the offset.
        if (orientation.screenWidthType.equals(MarqueeConfig.ScrollWidthType.FILL)) {
            width = configWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        } else {
            width = configWidth(orientation.scrollWidth);
            if (orientation.horizontalOffset > 0) {
                rightMargin = UIUtils.dp2px(getActivity(), orientation.horizontalOffset);
                // Example: a 600 px width with a 100 px offset on a 650 px window gives 700 > 650,
                // so rightMargin becomes 50 and width 650; the window never exceeds the screen
                // width.
                int widthWithMargin = width + rightMargin;
                if (widthWithMargin > UIUtils.getWindowWidth(getActivity())) {
                    rightMargin = UIUtils.getWindowWidth(getActivity()) - width;
                    width = UIUtils.getWindowWidth(getActivity());
                } else {
                    width = widthWithMargin;
                }
                // Right-anchored positions keep the offset as a right margin; every other
                // position, TOP and BOTTOM included, moves it to the left margin. Either way the
                // text view is narrowed by that same amount.
                if (orientation.position.equals(MarqueeConfig.Position.BOTTOM_RIGHT) || orientation.position.equals(MarqueeConfig.Position.TOP_RIGHT)) {
                    textContentMarginEnd = rightMargin;
                } else {
                    leftMargin = rightMargin;
                    textContentMarginEnd = leftMargin;
                    rightMargin = 0;
                }
            }
        }

        layoutParams.rightMargin = rightMargin;
        layoutParams.leftMargin = leftMargin;
        int topMargin = 0;
        int bottomMargin = 0;
        if (orientation.verticalOffset > 0) {
            int offset = UIUtils.dp2px(getActivity(), orientation.verticalOffset);
            // Keeps at least CONTENT_MIN_HEIGHT of window height free: if 50 converts to 150 px on
            // a 2000 px high window, an offset of 2500 px is cut to 1850.
            offset = Math.min(offset, UIUtils.getWindowHeight(getActivity()) - UIUtils.dp2px(getActivity(), CONTENT_MIN_HEIGHT));
            if (orientation.position.equals(MarqueeConfig.Position.BOTTOM) ||
                    orientation.position.equals(MarqueeConfig.Position.BOTTOM_LEFT) ||
                    orientation.position.equals(MarqueeConfig.Position.BOTTOM_RIGHT)) {
                bottomMargin = offset;
            } else {
                topMargin = offset;
            }
        }
        layoutParams.bottomMargin = bottomMargin;
        layoutParams.topMargin = topMargin;
        container.setLayoutParams(layoutParams);

        int horizontalMargin = UIUtils.dp2px(getActivity(), orientation.horizontalScrollMargin);
        int verticalMargin = UIUtils.dp2px(getActivity(), orientation.verticalScrollMargin);
        container.setPadding(horizontalMargin, verticalMargin, horizontalMargin, verticalMargin);

        attributes.width = width;
        // Assigning flags replaces every window flag with FLAG_NOT_FOCUSABLE, so the flags below
        // must be added after setAttributes; dim-behind with a zero dimAmount leaves the activity
        // undimmed.
        attributes.dimAmount = 0;
        attributes.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        getDialog().getWindow().setAttributes(attributes);
        getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        // Example: if 20 converts to 60 px, a 650 px window with a 50 px margin leaves a 650 - 60
        // - 50 = 540 px text view.
        int textViewWidth = width - UIUtils.dp2px(getActivity(), 20) - textContentMarginEnd;
        marqueeTextView.setWidth(textViewWidth);
        // Back presses and outside taps never close the marquee.
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().setCancelable(false);

        // NOT_TOUCH_MODAL together with NOT_TOUCHABLE sends every touch to the windows behind, so
        // the marquee never blocks the activity underneath.
        getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

        setFullScreen(getDialog().getWindow());
        // Scrolling is reset only after the new width is known, so text runs across the width just
        // computed.
        marqueeTextView.resetScroll(textViewWidth);
    }

    private void setFullScreen(Window window) {
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        window.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE);

    }

    /**
     * A negative input, such as MATCH_PARENT (-1), counts as the maximum; other values clamp to
     * 120..520, then scale by the long window side over 812 and are capped at the window width.
     * Example: a long side of 1624 gives a ratio of 2.0, so 50 becomes 120 and then 240, and 600
     * becomes 520 and then 1040 unless the window is narrower.
     */
    private int configWidth(int width) {
        //conetent内部的宽度与整个屏幕长度成正比例
        float widthWindowRatio = UIUtils.getWindowLongLength(getActivity()) * 1.0f / 812;
        if (width >= 0) {
            if (width < WINDOW_MIN_WIDTH) {
                width = WINDOW_MIN_WIDTH;
            }
            else if (width > WINDOW_MAX_WIDTH) {
                width = WINDOW_MAX_WIDTH;
            }
        } else {
            width = WINDOW_MAX_WIDTH;
        }
        width = (int)(widthWindowRatio * width);
        return Math.min(UIUtils.getWindowWidth(getActivity()), width);
    }

    /**
     * Maps the configured position to window gravity, with START and END following layout
     * direction; BOTTOM_RIGHT and any unmatched value fall to END | BOTTOM. The returned object is
     * the window's current attributes, which configPosition edits and writes back.
     */
    private WindowManager.LayoutParams configWindowPosition(MarqueeConfig.Orientation orientation) {
        WindowManager.LayoutParams attributes = getDialog().getWindow().getAttributes();
        MarqueeConfig.Position position = orientation.position;
        if (position.equals(MarqueeConfig.Position.TOP)) {
            attributes.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        } else if (position.equals(MarqueeConfig.Position.TOP_LEFT)) {
            attributes.gravity = Gravity.START | Gravity.TOP;
        } else if (position.equals(MarqueeConfig.Position.TOP_RIGHT)) {
            attributes.gravity = Gravity.END | Gravity.TOP;
        } else if (position.equals(MarqueeConfig.Position.BOTTOM)) {
            attributes.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        } else if (position.equals(MarqueeConfig.Position.BOTTOM_LEFT)) {
            attributes.gravity = Gravity.START | Gravity.BOTTOM;
        } else {
            attributes.gravity = Gravity.END | Gravity.BOTTOM;
        }
        return attributes;
    }

    /**
     * Stacks three layers on the container: a fade from alpha 0 to 80 on the left, a solid
     * alpha-80 middle inset by the fade width on each side, and a mirrored fade on the right. The
     * fade width is 30.3 passed through dp2px.
     */
    private void setContentBackground() {

        int linearHeight = UIUtils.dp2px(getActivity(), 30.3f);

        int startColor = getColor(0);
        int midColor = getColor(80);
        int endColor = getColor(0);

        GradientDrawable gradientDrawableLeft = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                 new int[]{ startColor, midColor });

        gradientDrawableLeft.setSize(linearHeight, ViewGroup.LayoutParams.MATCH_PARENT);

        GradientDrawable gradientDrawableRight = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                 new int[]{ midColor, endColor });
        gradientDrawableRight.setSize(linearHeight, ViewGroup.LayoutParams.MATCH_PARENT);

        // 中间矩形
        GradientDrawable solidDrawable = new GradientDrawable();
        solidDrawable.setColor(midColor);

        LayerDrawable layerDrawable = new LayerDrawable(new Drawable[] {gradientDrawableLeft, solidDrawable, gradientDrawableRight});
        // Layer gravity needs API 23, so on older versions the two fade layers get no edge
        // gravity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            layerDrawable.setLayerGravity(0, Gravity.START);
            layerDrawable.setLayerGravity(2, Gravity.END);
        }
        layerDrawable.setLayerInset(1, linearHeight, 0, linearHeight, 0);

        container.setBackground(layerDrawable);
    }

    /**
     * Keeps the RGB of contentBackgroundColor and replaces its alpha; alpha runs 0 to 255, so 80
     * is about 31% opaque and 0 is fully transparent.
     */
    private int getColor(int alpha) {
        int color = marqueeConfig.contentBackgroundColor;
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * onEnterForeground fires from each onStart and onEnterBackground from each onStop, until
     * clearAndDismiss clears the listener.
     */
    interface DialogShowStateListener {
        void onEnterForeground();

        void onEnterBackground();
    }
}
