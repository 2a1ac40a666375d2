/*
 * Host setup, not app code: on a device WorkManager is initialised by androidx.startup from the
 * merged manifest, which Robolectric does not run. Robolectric picks this class for the manifest's
 * FenteToApplication by its name and package; it gives WorkManager's test initialisation and
 * nothing more.
 */
package kr.fenteto.app

import androidx.work.testing.WorkManagerTestInitHelper

class TestFenteToApplication : FenteToApplication() {
    override fun onCreate() {
        WorkManagerTestInitHelper.initializeTestWorkManager(this)
        super.onCreate()
    }
}
