package com.pm.api

import android.Manifest
import android.content.pm.PackageInfo
import app.hook.PackageFilter
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HostRulesTest {
    @Test
    fun aPackageIsWhitelistedByItsNameOrAPrefixButThePlayStoreIsNot() {
        TestHost.attach()
        val manager = DefaultAppManager.INSTANCE
        manager.addWhitePackageName("com.partner.app")
        manager.addWhitePackageNamePrefix("com.partner.tools")
        assertTrue(PackageFilter.isPackageWhitelisted("com.partner.app"))
        assertTrue(PackageFilter.isPackageWhitelisted("com.partner.tools.scanner"))
        assertFalse(PackageFilter.isPackageWhitelisted("com.partner.other"))
        assertTrue(PackageFilter.isPackageWhitelisted("com.android.settings"))
        assertFalse(PackageFilter.isPackageWhitelisted("com.android.vending"))
    }

    @Test
    fun aPermissionIsAnsweredByWhatTheHostHolds() {
        val app = TestHost.attach()
        val manager = DefaultAppManager.INSTANCE
        // The host requests the camera and is granted it.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).apply {
            requestedPermissions = arrayOf(Manifest.permission.CAMERA)
            requestedPermissionsFlags = intArrayOf(PackageInfo.REQUESTED_PERMISSION_GRANTED)
        }
        assertTrue(manager.permissionCheck(Manifest.permission.CAMERA))
        assertFalse(manager.permissionCheck(Manifest.permission.RECORD_AUDIO))
    }
}
