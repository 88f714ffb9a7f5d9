package com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The device's part for the services the screens use: AudioService and AudioCacheService are
 * created and handed to the screens' bindService calls, and each intent the app starts goes to
 * the real service (the bound ones to their instance, any other service to a new one).
 */
class StartedServices {
    final ServiceController<AudioService> audio;
    final ServiceController<AudioCacheService> cache;
    private final Application app;
    private final List<Service> started = new ArrayList<>();
    private int startId;
    private int delivered;

    StartedServices(Application app) {
        this.app = app;
        audio = Robolectric.buildService(AudioService.class).create();
        cache = Robolectric.buildService(AudioCacheService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.get().onBind(new Intent()));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.get().onBind(new Intent()));
    }

    /** Hands each started service its intent and idles the main thread, until done; fails after 15 s. */
    void runUntil(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            Intent next;
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                delivered++;
                String name = next.getComponent().getClassName();
                if (name.equals(AudioService.class.getName())) {
                    if (!next.getAction().endsWith("audio.action.START")) { // the bind intent: bound, not started
                        audio.withIntent(next).startCommand(0, ++startId);
                    }
                } else if (name.equals(AudioCacheService.class.getName())) {
                    if (next.getAction() != null) { // the bind intent has none
                        cache.withIntent(next).startCommand(0, ++startId);
                    }
                } else {
                    started.add(Robolectric.buildService(Class.forName(name).asSubclass(Service.class), next)
                            .create().startCommand(0, 1).get());
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(10);
        }
    }

    /** Runs until each service started has stopped itself and the main thread started no other. */
    void runAll() throws Exception {
        int[] stoppedAt = {-1};
        runUntil(() -> {
            // Checked one round late: what a service sent before it stopped has been idled through.
            boolean settled = stoppedAt[0] == delivered && shadowOf(app).peekNextStartedService() == null;
            stoppedAt[0] = started.stream().allMatch(service -> shadowOf(service).isStoppedBySelf()) ? delivered : -1;
            return settled;
        });
    }

    void destroy() {
        cache.destroy();
        audio.destroy();
    }
}
