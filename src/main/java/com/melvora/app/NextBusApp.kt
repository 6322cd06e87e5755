package com.melvora.app

import android.app.Application
import androidx.work.Configuration
import com.melvora.app.di.AppContainer
import com.melvora.app.worker.LeaveNowWorker

/** Application entry point: builds the manual dependency container and schedules the worker. */
class NextBusApp : Application(), Configuration.Provider {

    /**
     * Assigned once in onCreate; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var container: AppContainer
        private set

    /**
     * Lets WorkManager.getInstance start WorkManager on demand from the app itself, where no
     * startup provider has initialised it.
     */
    override val workManagerConfiguration: Configuration get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this)
        // Runs on every process start, after the container is assigned.
        LeaveNowWorker.schedule(this)
    }
}
