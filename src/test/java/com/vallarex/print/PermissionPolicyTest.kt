/*
 * Checks how PermissionPolicy filters requested resources against granted permissions, and which
 * flag combinations allow location.
 */
package com.vallarex.print

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PermissionPolicyTest {
    @Test fun allowedResourcesKeepsRequestedOrderOfGrantedOnes() {
        val mapping = mapOf("camera" to "CAMERA", "photos" to "READ_MEDIA", "place" to "LOCATION")
        val allowed = PermissionPolicy.allowedResources(
            listOf("place", "unmapped", "photos", "camera"), mapping, setOf("CAMERA", "LOCATION"))
        // "unmapped" has no entry and "photos" maps to READ_MEDIA, which was not granted, so both
        // drop out. The survivors follow the request list's order, not the mapping's order.
        assertEquals(listOf("place", "camera"), allowed)
    }

    @Test fun locationNeedsEitherPermission() {
        assertTrue(PermissionPolicy.locationAllowed(fine = true, coarse = false))
        assertTrue(PermissionPolicy.locationAllowed(fine = false, coarse = true))
        assertFalse(PermissionPolicy.locationAllowed(fine = false, coarse = false))
    }
}
