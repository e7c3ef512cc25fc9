package com.weltetec.calltracking.compliance

/**
 * OEM-specific "allow background" guidance. This object only decides *what to
 * tell the user*: the steps to follow and the vendor settings pages that may help.
 */
object OemBackgroundGuide {

    /** Coarse device family. */
    enum class Brand {
        SAMSUNG,
        XIAOMI,   // Xiaomi / Redmi / POCO
        OPPO,     // Oppo
        REALME,   // shares Oppo's guidance, shown under its own name
        VIVO,     // Vivo / iQOO
        HUAWEI,   // Huawei / Honor
        ONEPLUS,
        MOTOROLA,
        GOOGLE,
        OTHER
    }

    /** One system settings page that may help, identified by package and activity class. */
    data class Page(
        /** Human label for the page, e.g. "Autostart". */
        val label: String,
        val packageName: String,
        val className: String
    )

    /** Everything the UI needs to render OEM-specific instructions for one device. */
    data class Guide(
        val brand: Brand,
        /** Brand name used in copy, e.g. "Xiaomi, Redmi or POCO", "Realme". */
        val displayName: String,
        /** Ordered, user-facing steps. Always starts with the general steps. */
        val steps: List<String>,
        /** Ordered candidate settings pages; may be empty. */
        val pages: List<Page>
    )

    /** Map a manufacturer / brand pair onto a [Brand], matching case-insensitively. */
    fun brandOf(manufacturer: String?, brand: String?): Brand {
        /**
         * Manufacturer and brand are joined so either field can match, and a null field becomes
         * empty rather than failing; both null yields OTHER. For example, ("HMD", "POCO") gives
         * "hmd poco" and classifies as XIAOMI.
         */
        val deviceName = (manufacturer.orEmpty() + " " + brand.orEmpty()).lowercase()
        /**
         * Order matters because the first substring hit wins: realme is tested before oppo so a
         * Realme device is never shown Oppo's name, and samsung is tested before everything else.
         */
        return when {
            "samsung" in deviceName -> Brand.SAMSUNG
            "xiaomi" in deviceName || "redmi" in deviceName || "poco" in deviceName -> Brand.XIAOMI
            "realme" in deviceName -> Brand.REALME
            "oppo" in deviceName -> Brand.OPPO
            "vivo" in deviceName || "iqoo" in deviceName -> Brand.VIVO
            "huawei" in deviceName || "honor" in deviceName -> Brand.HUAWEI
            "oneplus" in deviceName -> Brand.ONEPLUS
            "motorola" in deviceName || "lenovo" in deviceName -> Brand.MOTOROLA
            "google" in deviceName -> Brand.GOOGLE
            else -> Brand.OTHER
        }
    }

    /**
     * Autostart-specific guidance, only for OEMs that have an autostart /
     * launch-management list. Returns null for every other brand.
     */
    fun autostartFor(manufacturer: String?, brand: String?): Guide? {
        // Classification and guide building are reused here, so this method returns exactly the
        // guide that guideFor would give for the same brand, or null.
        val guide = guideFor(brandOf(manufacturer, brand))
        // The when is exhaustive without an else branch, so adding a Brand value forces a decision
        // here about whether it has an autostart list.
        return when (guide.brand) {
            Brand.XIAOMI, Brand.OPPO, Brand.REALME, Brand.VIVO,
            Brand.HUAWEI, Brand.ONEPLUS -> guide
            Brand.SAMSUNG, Brand.MOTOROLA, Brand.GOOGLE, Brand.OTHER -> null
        }
    }

    /** Full guidance for a classified brand. Always returns steps. */
    fun guideFor(brand: Brand): Guide = when (brand) {
        // Each guide's steps are the general steps followed by brand-specific ones, so the general
        // steps always come first.
        Brand.XIAOMI -> Guide(
            brand = brand,
            displayName = "Xiaomi, Redmi or POCO",
            steps = generalSteps + listOf(
                "Turn on Autostart for this app.",
                "In the app's Battery saver setting choose No restrictions."
            ),
            pages = listOf(
                Page("Autostart", "com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity")
            )
        )

        // Oppo and Realme share steps and pages and differ only in display name. Both pages have
        // the same label, so the UI can try them in order as fallbacks for one screen.
        Brand.OPPO, Brand.REALME -> Guide(
            brand = brand,
            displayName = if (brand == Brand.REALME) "Realme" else "Oppo",
            steps = generalSteps + listOf(
                "Turn on Auto launch (or Allow auto-start) for this app.",
                "Under the app's Battery settings choose Allow background activity."
            ),
            pages = listOf(
                Page("Startup manager", "com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
                Page("Startup manager", "com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity")
            )
        )

        Brand.VIVO -> Guide(
            brand = brand,
            displayName = "Vivo or iQOO",
            steps = generalSteps + listOf(
                "Turn on Autostart (or Allow background start) for this app.",
                "Under Battery > Background power consumption choose Allow high background power consumption for this app."
            ),
            pages = listOf(
                Page("Background startup manager", "com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"),
                Page("Whitelist", "com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity")
            )
        )

        // Both Huawei pages live in the same package and differ only in activity, so each one is a
        // separate candidate to try.
        Brand.HUAWEI -> Guide(
            brand = brand,
            displayName = "Huawei or Honor",
            steps = generalSteps + listOf(
                "Open App launch and set this app to Manage manually, then turn on Auto-launch, Secondary launch and Run in background."
            ),
            pages = listOf(
                Page("App launch", "com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
                Page("Protected apps", "com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity")
            )
        )

        Brand.ONEPLUS -> Guide(
            brand = brand,
            displayName = "OnePlus",
            steps = generalSteps + listOf(
                "Turn on Allow auto-launch for this app and do not lock or clear it from Recents with \"Clear all\"."
            ),
            pages = listOf(
                Page("Auto launch", "com.oneplus.security", "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity")
            )
        )

        Brand.SAMSUNG -> Guide(
            brand = brand,
            displayName = "Samsung",
            steps = generalSteps + listOf(
                "In Settings > Battery, turn off \"Put unused apps to sleep\" or make sure this app is not listed under Sleeping apps or Deep sleeping apps.",
                "Do not swipe the app away using \"Close all\" in Device care."
            ),
            pages = listOf(
                Page("Device care battery", "com.samsung.android.lool", "com.samsung.android.sm.battery.ui.BatteryActivity")
            )
        )

        // No vendor settings pages are offered for the remaining brands.
        Brand.MOTOROLA -> Guide(
            brand = brand,
            displayName = "Motorola",
            steps = generalSteps + listOf(
                "In Settings > Battery > Battery optimization choose Don't optimize for this app."
            ),
            pages = emptyList()
        )

        // Pixel gets only the standard battery setting, with no vendor page.
        Brand.GOOGLE -> Guide(
            brand = brand,
            displayName = "Google Pixel",
            steps = generalSteps + listOf(
                "In Settings > Apps > this app > Battery choose Unrestricted."
            ),
            pages = emptyList()
        )

        // OTHER is the fallback for any unrecognised manufacturer, including one that is null or
        // blank, so its wording stays generic.
        Brand.OTHER -> Guide(
            brand = brand,
            displayName = "your phone",
            steps = generalSteps + listOf(
                "If your phone has an Autostart, App launch or Protected apps list, turn it on for this app."
            ),
            pages = emptyList()
        )
    }

    /** Steps that apply to every OEM. */
    private val generalSteps = listOf(
        "Set this app's battery usage to Unrestricted (also called No restrictions or Allow background activity).",
        "Keep notifications for this app turned on."
    )
}
