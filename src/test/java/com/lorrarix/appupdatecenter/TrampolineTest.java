/*
 * Checks that asking the rollback manager to start the adapter service goes through two hops of
 * SdkEmptyActivity: first this app's copy, then the same class in the adapter package, which then
 * starts the adapter's service. Robolectric only records started activities and services and does
 * not run them, so the test builds each recorded activity itself to move the chain one step
 * forward.
 */
package com.lorrarix.appupdatecenter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.lorrarix.aipal.AppRun;
import com.lorrarix.appupdatecenter.manager.RollbackManager;
import com.lorrarix.ui.activity.SdkEmptyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrampolineTest {

    @Test
    public void adapterServiceStartsThroughBothEmptyActivities() throws Exception {
        AppRun run = new AppRun();
        RollbackManager.getInstance().startAdapterService();
        // The first hop must stay inside this app, so both the class and the package of the
        // recorded intent are checked.
        Intent own = shadowOf(run.app).getNextStartedActivity();
        assertEquals(SdkEmptyActivity.class.getName(), own.getComponent().getClassName());
        assertEquals(run.app.getPackageName(), own.getComponent().getPackageName());

        // this app's trampoline starts the adapter's one ...
        Robolectric.buildActivity(SdkEmptyActivity.class, own).setup();
        Intent adapter = shadowOf(run.app).getNextStartedActivity();
        assertEquals("com.lorrarix.smartadapter", adapter.getComponent().getPackageName());
        assertEquals(SdkEmptyActivity.class.getName(), adapter.getComponent().getClassName());

        // ... which (the same class, in the adapter app) starts the adapter's service
        Robolectric.buildActivity(SdkEmptyActivity.class, adapter).setup();
        Intent service = shadowOf(run.app).getNextStartedService();
        // Other services may have been started earlier; the loop skips them until it reaches the
        // one carrying the adapter service action. If none matches, service ends up null and the
        // package check below throws.
        while (service != null && !"com.lorrarix.smartadapter.service.TXZService".equals(service.getAction())) {
            service = shadowOf(run.app).getNextStartedService();
        }
        assertEquals("com.lorrarix.smartadapter", service.getPackage());
    }
}
