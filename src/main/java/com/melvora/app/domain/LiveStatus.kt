package com.melvora.app.domain

/** Whether a departure is backed by realtime data or schedule alone. */
enum class LiveStatus {
    /** Realtime feed matched this trip. */
    LIVE,
    /** Static schedule only. */
    SCHEDULED,
}
