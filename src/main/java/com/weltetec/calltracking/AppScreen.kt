package com.weltetec.calltracking

/**
 * The names map to the app's screens; the declaration order reads as the onboarding flow, but no code
 * relies on that order.
 */
enum class AppScreen {
    Welcome,
    SimSelection,
    SignIn,
    RegisteredNumber,
    Permissions,
    Dashboard,
}
