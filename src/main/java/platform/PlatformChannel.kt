/*
 * Declares only an empty callback marker interface with no members.
 */
package platform

object PlatformChannel {
    interface Callback
}
