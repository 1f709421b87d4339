/*
 * Implements SessionDependencies by delegating each property to its generated provider's get on
 * every access. It also fills a SessionEndDetectorTask's c and d fields from the session and
 * app-state providers.
 */
package app.session.wiring

import di.SessionDependencies
import ir.dorravo.session.Session
import ir.dorravo.session.SentryDataProvider
import ir.dorravo.session.SessionProvider
import ir.dorravo.session.Session_Provider
import ir.dorravo.session.SentryDataProvider_Provider
import ir.dorravo.session.SessionProvider_Provider
import ir.dorravo.session.di.AppState_Provider
import ir.dorravo.session.tasks.SessionEndDetectorTask

/**
 * Supplies session objects from the generated providers and injects [SessionEndDetectorTask].
 */
class SessionProviders : SessionDependencies {
    override val session: Session
        get() = Session_Provider.get()
    override val sessionProvider: SessionProvider
        get() = SessionProvider_Provider.get()
    override val sentryDataProvider: SentryDataProvider
        get() = SentryDataProvider_Provider.get()

    /**
     * Fetches the provider results when called, so calling it again overwrites both fields.
     */
    override fun inject(task: SessionEndDetectorTask) {
        task.c = SessionProvider_Provider.get()
        task.d = AppState_Provider.get()
    }
}
