package com.quaridor.ccmd.ui;

import apiserver.StubApiServer;

import app.actiondata.AppConfig;
import app.actiondata.AppDataStore;
import app.modules.ModuleRegistry;

import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melvero.common.event.EventManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A test of the running app with the stub API server, stopped after each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected final StubApiServer server = new StubApiServer();

    @After
    public void stopServer() throws ReflectiveOperationException {
        server.stop();
        // the next test is a new start of the app, as in a new process: no event has happened or waits,
        Field tasks = EventManager.class.getDeclaredField("tasks");
        Field happened = EventManager.class.getDeclaredField("happened");
        tasks.setAccessible(true);
        happened.setAccessible(true);
        ((Map<?, ?>) tasks.get(null)).clear();
        ((Set<?>) happened.get(null)).clear();
        // and no receiver of this test's pages gets the next test's broadcasts
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        // nor a module loaded by this test's start
        ModuleRegistry.getModules().clear();
        ModuleRegistry.getActionHandlers().clear();
        ModuleRegistry.getPermissionModules().clear();
        // and the data store reads the next start's stored data, not this one's
        Field preferences = AppDataStore.class.getDeclaredField("preferences");
        preferences.setAccessible(true);
        preferences.set(AppDataStore.getInstance(), null);
        // nor a configuration loaded before the content is
        AppConfig.loadConfig(new ArrayList<>());
        // and background work goes to the next start's job scheduler
        Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        enqueuers.setAccessible(true);
        ((Map<?, ?>) enqueuers.get(null)).clear();
    }
}
