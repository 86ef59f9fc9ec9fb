package com.quaridor.ccmd.ui;

import apiserver.StubApiServer;

import com.melvero.common.event.EventManager;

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
        // the next test is a new start of the app: events of this one (the configuration pages' ones) have not happened
        EventManager.clearEvent("AppConfigurationSFMCConfigAvailable");
        EventManager.clearEvent("AppConfigurationAuth0ConfigAvailable");
    }
}
