/*
 * Two callbacks: onShow receives a marquee plus its display config, and onClose takes no
 * arguments.
 */
package com.tapsdk.billboard;

import com.tapsdk.billboard.entities.Marquee;
import com.tapsdk.billboard.entities.MarqueeConfig;

public interface MarqueeListener {
    void onShow(Marquee marquee, MarqueeConfig config);
    void onClose();
}
