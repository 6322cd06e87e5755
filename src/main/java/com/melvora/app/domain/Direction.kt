package com.melvora.app.domain

/** Which commute is being planned. */
enum class Direction {
    /**
     * Order of constants matters if ordinal is ever persisted.
     */
    TO_WORK,
    TO_HOME,
}
