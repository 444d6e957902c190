package il.co.dalrevik.driver

import androidx.work.testing.WorkManagerTestInitHelper

/**
 * Robolectric runs this in App's place (its Test<App> convention). On a device, androidx.startup's
 * provider initialises WorkManager before App.onCreate; Robolectric installs no providers, so the
 * test WorkManager stands in for it.
 */
class TestApp : App() {
    override fun onCreate() {
        WorkManagerTestInitHelper.initializeTestWorkManager(this)
        super.onCreate()
    }
}
