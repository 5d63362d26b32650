package com.vallarex.print

/** Pure policy helpers kept separate from Android APIs. */
object PermissionPolicy {
    /** Keeps only requested resources whose mapped permission is granted. */
    fun allowedResources(
        requested: List<String>,
        mapping: Map<String, String>,
        granted: Set<String>,
    ): List<String> = requested.filter { mapping[it]?.let(granted::contains) == true }

    /** Location requires either one granted fix permission; both is never necessary. */
    fun locationAllowed(fine: Boolean, coarse: Boolean): Boolean = fine || coarse
}
