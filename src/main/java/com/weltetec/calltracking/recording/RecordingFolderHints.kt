package com.weltetec.calltracking.recording

import com.weltetec.calltracking.compliance.OemBackgroundGuide

/**
 * Where each phone family's own Phone app keeps its call recordings, to guide the folder picker.
 * Document ids are for the primary shared storage of com.android.externalstorage.documents.
 */
object RecordingFolderHints {

    /** A short hint for the user, or null when nothing is known for [brand]. */
    fun describe(brand: OemBackgroundGuide.Brand): String? = when (brand) {
        OemBackgroundGuide.Brand.SAMSUNG ->
            "Samsung phones save call recordings in Recordings › Call."
        OemBackgroundGuide.Brand.XIAOMI ->
            "Xiaomi, Redmi and POCO phones save call recordings in MIUI › sound_recorder › call_rec."
        OemBackgroundGuide.Brand.OPPO, OemBackgroundGuide.Brand.REALME ->
            "This phone saves call recordings in Music › Recordings › Call Recordings."
        OemBackgroundGuide.Brand.VIVO ->
            "Vivo and iQOO phones save call recordings in Record › Call."
        OemBackgroundGuide.Brand.HUAWEI ->
            "Huawei and Honor phones save call recordings in Sounds › CallRecord."
        OemBackgroundGuide.Brand.ONEPLUS ->
            "OnePlus phones save call recordings in Record › PhoneRecord."
        // These phones use the Google Phone app, which keeps recordings inside the app itself.
        OemBackgroundGuide.Brand.GOOGLE, OemBackgroundGuide.Brand.MOTOROLA ->
            "The Google Phone app keeps call recordings inside the app, where no folder can be selected."
        OemBackgroundGuide.Brand.OTHER -> null
    }

    /** The document id the folder picker should open at, or null when unknown for [brand]. */
    fun initialDocumentId(brand: OemBackgroundGuide.Brand): String? = when (brand) {
        OemBackgroundGuide.Brand.SAMSUNG -> "primary:Recordings/Call"
        OemBackgroundGuide.Brand.XIAOMI -> "primary:MIUI/sound_recorder/call_rec"
        OemBackgroundGuide.Brand.OPPO, OemBackgroundGuide.Brand.REALME -> "primary:Music/Recordings/Call Recordings"
        OemBackgroundGuide.Brand.VIVO -> "primary:Record/Call"
        OemBackgroundGuide.Brand.HUAWEI -> "primary:Sounds/CallRecord"
        OemBackgroundGuide.Brand.ONEPLUS -> "primary:Record/PhoneRecord"
        OemBackgroundGuide.Brand.GOOGLE, OemBackgroundGuide.Brand.MOTOROLA, OemBackgroundGuide.Brand.OTHER -> null
    }
}
