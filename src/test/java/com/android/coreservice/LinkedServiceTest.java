package com.android.coreservice;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/** A created CoreService linked to a FakeHost. */
abstract class LinkedServiceTest {
    FakeHost host;
    ServiceController<CoreService> controller;
    CoreService service;

    @Before
    public void setUp() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        host = new FakeHost();
        controller = Robolectric.buildService(CoreService.class).create();
        service = controller.get();
        host.accept();
    }

    @After
    public void tearDown() throws Exception {
        controller.destroy();
        host.close();
    }

    void start(Intent intent) {
        service.onStartCommand(intent, 0, 1);
    }

    static Intent cmd(int cmd) {
        return new Intent().putExtra("Cmd", cmd);
    }
}
