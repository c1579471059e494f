/*
 * Records whether a crash reporter has subscribed; the tests read subscribed after launch.
 */
package remoteconfig

class RolloutsInterop {
    @JvmField var subscribed = false

    // Subscribes the crash reporter to rollouts.
    fun registerSubscriber() {
        subscribed = true
    }
}
