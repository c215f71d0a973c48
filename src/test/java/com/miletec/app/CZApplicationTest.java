/*
 * A Robolectric test that saved config survives a fresh onCreate, while a value put after saveCfg
 * is gone once onCreate runs again.
 */
package com.miletec.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CZApplicationTest {

    @Test
    public void savedConfigIsWhatTheNextStartReads() {
        CZApplication app = (CZApplication) RuntimeEnvironment.getApplication();
        app.putCfgStringProperty("strongconnect_name", "car1");
        app.putCfgBooleanProperty("sound_on_connect", true);
        app.saveCfg();
        app.putCfgIntProperty("unsaved", 7);

        // onCreate reloads config, so what the asserts see is what a new start of the app would
        // read.
        app.onCreate();

        assertEquals("car1", app.getCfgStringProperty("strongconnect_name", null));
        assertEquals(true, app.getCfgBooleanProperty("sound_on_connect", false));
        // "unsaved" was put only after saveCfg, so the reload drops it.
        assertNull(app.getCfgStringProperty("unsaved", null));
    }
}
