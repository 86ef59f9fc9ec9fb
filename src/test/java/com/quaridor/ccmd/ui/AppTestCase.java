package com.quaridor.ccmd.ui;

import apiserver.StubApiServer;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A test of the running app with the stub API server, stopped after each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected final StubApiServer server = new StubApiServer();

    @After
    public void stopServer() {
        server.stop();
    }
}
