package com.weltetec.calltracking.recording

/**
 * Pure decision of whether this phone is producing call recordings the app can find, and the
 * user-facing copy for each state. Inputs come from RecordingCapabilityMonitor.
 */
object RecordingCapability {

    /** Answered calls in a row without a recording before the state needs attention. */
    private const val MISSING_RECORDINGS_THRESHOLD = 3

    /**
     * The Google Phone app keeps its recordings in app-private storage, where neither the media
     * store nor a picked folder can reach them.
     */
    private val PRIVATE_RECORDING_DIALERS = setOf("com.google.android.dialer")

    enum class State {
        /** Nothing proves or disproves recording yet; recordings are expected to arrive. */
        EXPECTED,

        /** Recordings have been uploaded and answered calls keep getting them. */
        WORKING,

        /** Answered calls keep ending without a recording the app can find. */
        NOT_RECORDING,

        /** The default phone app keeps its recordings where this app cannot read them. */
        RECORDINGS_PRIVATE,
    }

    /**
     * A null [defaultDialerPackage] (unknown) never decides the state on its own. The dialer only
     * matters once [answeredWithoutRecordingCount] shows recordings are missing.
     */
    fun classify(
        defaultDialerPackage: String?,
        hasEverUploaded: Boolean,
        answeredWithoutRecordingCount: Int,
    ): State {
        if (answeredWithoutRecordingCount < MISSING_RECORDINGS_THRESHOLD) {
            return if (hasEverUploaded) State.WORKING else State.EXPECTED
        }
        return if (defaultDialerPackage in PRIVATE_RECORDING_DIALERS) {
            State.RECORDINGS_PRIVATE
        } else {
            State.NOT_RECORDING
        }
    }

    /** True for the states the user has to act on. */
    fun needsAttention(state: State): Boolean =
        state == State.NOT_RECORDING || state == State.RECORDINGS_PRIVATE

    fun alertTitle(state: State): String = when (state) {
        State.EXPECTED, State.WORKING -> "Call recording"
        State.NOT_RECORDING -> "Call recordings are missing"
        State.RECORDINGS_PRIVATE -> "Call recordings cannot be read"
    }

    /** One line, used as the notification text and on the dashboard. */
    fun summary(state: State): String = when (state) {
        State.EXPECTED -> "Waiting for the first call recording."
        State.WORKING -> "Call recordings are synchronizing."
        State.NOT_RECORDING -> "Recent answered business calls have no recording."
        State.RECORDINGS_PRIVATE -> "The phone app keeps recordings where they cannot be synchronized."
    }

    /** The full explanation with what to do, shown in the expanded alert. */
    fun alertText(state: State): String = when (state) {
        State.EXPECTED ->
            "Recordings of business calls synchronize automatically once the phone saves them."
        State.WORKING ->
            "Recordings of business calls are synchronizing automatically."
        State.NOT_RECORDING ->
            "Recent answered business calls ended without a call recording. Turn on automatic call " +
                "recording in the phone's own Phone app, keep that app as the default phone app, and " +
                "allow access to the recordings. Recording business calls is required by the Terms & Conditions."
        State.RECORDINGS_PRIVATE ->
            "The default Phone app keeps call recordings inside the app, where they cannot be " +
                "synchronized. Use a phone app that saves recordings to the phone's storage. " +
                "Recording business calls is required by the Terms & Conditions."
    }
}
