package com.belsatec.imusic.mp3.player.storage.ads;

class AdController$1 extends com.google.android.gms.ads.a {
    final AdController controller;
    
    AdController$1(AdController adcontroller) {
        controller = adcontroller;
    }

    public void a() {
        long now = System.currentTimeMillis();
        AdController.lastAdShownTime = now;
        AdController.lastLoadedTime = now;
        AdController.lastRequestTime = 0L;
        controller.setViewVisible(false);
        controller.checkDeadline();
    }

    public void a(int i) {
        AdController.lastAdShownTime = -1L;
        controller.checkDeadline();
    }

    public void b() {
    }

    public void d() {
    }

    public void c() {
        controller.recordShown(true);
    }
}
