/*
 * Hands out the referrer component's lifecycle from ComponentHolder, looked up again on each call.
 */
package ir.dorravo.attribution.di

import T2.ComponentHolder
import z3.ReferrerLifecycle

object ReferrerLifecycle_Provider {
    /**
     * Gives the same value as getReferrerLifecycle, typed only as Any.
     */
    fun get(): Any {
        return getReferrerLifecycle()
    }

    fun getReferrerLifecycle(): ReferrerLifecycle {
        return ComponentHolder.referrerComponent.lifecycle()
    }
}
