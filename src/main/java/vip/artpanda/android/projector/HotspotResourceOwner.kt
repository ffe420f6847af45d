/*
 * Tracks which id owns a single resource slot, all under the instance lock. Claiming resets the
 * slot, and set or clear calls from any id other than the owner are ignored.
 */
package vip.artpanda.android.projector

/// One active hotspot-resource owner at a time.
class HotspotResourceOwner<T> {
    private var owner: String? = null
    private var resource: T? = null

    @Synchronized
    fun claim(id: String) {
        owner = id
        resource = null
    }

    @Synchronized
    fun owns(id: String): Boolean = owner == id

    @Synchronized
    fun set(id: String, value: T?) {
        if (owner == id) resource = value
    }

    @Synchronized
    fun clear(id: String) {
        if (owner == id) {
            owner = null
            resource = null
        }
    }

    @Synchronized
    fun current(): T? = resource
}
