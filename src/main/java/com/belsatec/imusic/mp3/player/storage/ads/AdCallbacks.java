/*
 * Listener contracts for ad-active and blocked-state changes and for ad-closed notices.
 */
package com.belsatec.imusic.mp3.player.storage.ads;

public interface AdCallbacks {

    public interface AdStateListener {
        void onAdActiveChanged(boolean adActive);

        void onAdBlockedChanged(boolean blocked);
    }

    public interface AdClosedListener {
        void onAdClosed();
    }
}
