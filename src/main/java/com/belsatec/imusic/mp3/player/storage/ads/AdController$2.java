package com.belsatec.imusic.mp3.player.storage.ads;

class AdController$2 extends com.google.android.gms.ads.a {
    final AdController controller;
    
    AdController$2(AdController adcontroller) {
        controller = adcontroller;
    }

    public void a() {
        controller.checkDeadline();
    }

    public void a(int i) {
        controller.checkDeadline();
    }

    public void b() {
    }

    public void d() {
    }

    public void c() {
        controller.requestAd();
    }
}
