package syncguard

/** Runs one critical section at a time. */
interface SyncGuard {
    fun interface CriticalSection {
        fun dispatch(): Any?
    }

    fun runCriticalSection(section: CriticalSection): Any?
}
