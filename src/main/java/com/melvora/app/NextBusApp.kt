package com.melvora.app

import android.app.Application
import com.melvora.app.di.AppContainer
import com.melvora.app.worker.LeaveNowWorker

/** Application entry point: builds the manual dependency container and schedules the worker. */
class NextBusApp : Application() {

    /**
     * Assigned once in onCreate; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this)
        // Runs on every process start, after the container is assigned.
        LeaveNowWorker.schedule(this)
    }
}
