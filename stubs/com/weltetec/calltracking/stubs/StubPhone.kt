// Stands in for the phone around the app under Robolectric: its SIMs (SubscriptionManager active
// subscriptions with slot indexes), their line numbers (TelephonyManager per subscription and per
// phone account), their call accounts (TelecomManager phone accounts), the runtime permissions the
// user grants, and the providers for the call log, MediaStore audio and the folder picker's
// documents, all over one stand-in shared-storage folder.
package com.weltetec.calltracking.stubs

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.content.ContentValues
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.CallLog
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.telephony.SubscriptionInfo
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import java.io.File
import java.nio.file.Files
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder

/**
 * Call [install] inside a Robolectric test before the app reads the phone; then add SIMs, calls
 * and recordings, and grant permissions as the user would.
 */
class StubPhone private constructor(private val app: Application, val storage: File) {

    /** One SIM: its slot, subscription, line number (null when the SIM hides it) and call account. */
    class Sim(
        val slot: Int,
        val subscriptionId: Int,
        val number: String?,
        val carrierName: String,
        val phoneAccount: PhoneAccountHandle,
        internal val info: SubscriptionInfo,
    )

    /** A recording file in shared storage; [mediaUri] is null when MediaStore does not list it. */
    class Recording(val file: File, val mediaUri: Uri?, val documentUri: Uri)

    private val sims = mutableListOf<Sim>()
    private var lastSubscriptionId = 0
    private val subscriptionManager = app.getSystemService(SubscriptionManager::class.java)
    private val telephonyManager = app.getSystemService(TelephonyManager::class.java)
    private val telecomManager = app.getSystemService(TelecomManager::class.java)

    /**
     * Puts a new SIM with [number] (null: the SIM hides it) into [slot]; each new SIM gets its own
     * subscription id and ICCID, and its call account is telephony's, named by the ICCID.
     */
    fun addSim(slot: Int, number: String?, carrierName: String = "Carrier ${slot + 1}"): Sim {
        val subscriptionId = ++lastSubscriptionId
        val iccId = "8901260%013d".format(subscriptionId)
        val handle = PhoneAccountHandle(TELEPHONY_SERVICE, iccId)
        val info = SubscriptionInfoBuilder.newBuilder()
            .setId(subscriptionId)
            .setSimSlotIndex(slot)
            .setIccId(iccId)
            .setDisplayName(carrierName)
            .setCarrierName(carrierName)
            .setNumber(number.orEmpty())
            .buildSubscriptionInfo()
        return Sim(slot, subscriptionId, number, carrierName, handle, info).also { insertSim(it) }
    }

    /** Puts [sim] (back) into its slot, as the same subscription and call account. */
    fun insertSim(sim: Sim) {
        val subscriptionId = sim.subscriptionId
        val handle = sim.phoneAccount
        val number = sim.number
        // The subscription's own TelephonyManager: its line number, and the network specifier that
        // ties the phone account to the subscription id.
        val subscriptionTelephony = TelephonyManager(app, subscriptionId)
        shadowOf(subscriptionTelephony).setLine1Number(number)
        shadowOf(subscriptionTelephony).setNetworkSpecifier(subscriptionId.toString())
        shadowOf(telephonyManager).setTelephonyManagerForSubscriptionId(subscriptionId, subscriptionTelephony)
        shadowOf(telephonyManager).setTelephonyManagerForHandle(handle, subscriptionTelephony)
        shadowOf(telephonyManager).setPhoneAccountHandleSubscriptionId(handle, subscriptionId)

        telecomManager.registerPhoneAccount(
            PhoneAccount.builder(handle, sim.carrierName)
                .setCapabilities(PhoneAccount.CAPABILITY_CALL_PROVIDER or PhoneAccount.CAPABILITY_SIM_SUBSCRIPTION)
                .setIsEnabled(true)
                .apply { if (number != null) setAddress(Uri.fromParts(PhoneAccount.SCHEME_TEL, number, null)) }
                .build()
        )
        shadowOf(telecomManager).setLine1Number(handle, number)

        sims += sim
        // Setting the list tells the subscription listeners, as a SIM change does.
        shadowOf(subscriptionManager).setActiveSubscriptionInfoList(sims.map { it.info })
    }

    /** Takes [sim] out: its subscription and its call account are gone. */
    fun removeSim(sim: Sim) {
        sims.remove(sim)
        telecomManager.unregisterPhoneAccount(sim.phoneAccount)
        shadowOf(subscriptionManager).setActiveSubscriptionInfoList(sims.map { it.info })
    }

    /** The user allows [permissions] (e.g. READ_PHONE_STATE, READ_CALL_LOG, READ_MEDIA_AUDIO). */
    fun grantPermissions(vararg permissions: String) {
        shadowOf(app).grantPermissions(*permissions)
        syncPhoneStatePermission()
    }

    fun denyPermissions(vararg permissions: String) {
        shadowOf(app).denyPermissions(*permissions)
        syncPhoneStatePermission()
    }

    /**
     * A finished call in the call log, through [sim]'s call account (null: no SIM account, e.g.
     * an internet call); [type] is a CallLog.Calls type. Returns the call log _id.
     */
    fun addCall(
        sim: Sim?,
        number: String,
        type: Int,
        startedAtMillis: Long,
        durationSeconds: Long,
        cachedName: String? = null,
    ): Long {
        val values = ContentValues().apply {
            put(CallLog.Calls.NUMBER, number)
            put(CallLog.Calls.CACHED_NAME, cachedName)
            put(CallLog.Calls.TYPE, type)
            put(CallLog.Calls.DATE, startedAtMillis)
            put(CallLog.Calls.DURATION, durationSeconds)
            put(CallLog.Calls.PHONE_ACCOUNT_COMPONENT_NAME, sim?.phoneAccount?.componentName?.flattenToString())
            put(CallLog.Calls.PHONE_ACCOUNT_ID, sim?.phoneAccount?.id)
        }
        return app.contentResolver.insert(CallLog.Calls.CONTENT_URI, values)!!.lastPathSegment!!.toLong()
    }

    /**
     * A recorder's file at [relativePath] ("Recordings/Call/") in shared storage, modified at
     * [modifiedAtMillis]; MediaStore lists it unless [inMediaStore] is false.
     */
    fun addRecording(
        relativePath: String,
        displayName: String,
        bytes: ByteArray,
        modifiedAtMillis: Long,
        inMediaStore: Boolean = true,
    ): Recording {
        val folder = relativePath.trim('/')
        val file = File(storage, "$folder/$displayName").apply {
            parentFile!!.mkdirs()
            writeBytes(bytes)
            setLastModified(modifiedAtMillis)
        }
        val mediaUri = if (!inMediaStore) null else app.contentResolver.insert(
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
            ContentValues().apply {
                put(MediaStore.Audio.Media.DISPLAY_NAME, displayName)
                put(MediaStore.Audio.Media.TITLE, displayName.substringBeforeLast('.'))
                put(MediaStore.Audio.Media.MIME_TYPE, StubDocumentsProvider.mimeTypeOf(displayName))
                put(MediaStore.Audio.Media.SIZE, bytes.size.toLong())
                put(MediaStore.Audio.Media.DATE_MODIFIED, modifiedAtMillis / 1000L)
                put(MediaStore.Audio.Media.DATE_ADDED, modifiedAtMillis / 1000L)
                put(MediaStore.Audio.Media.RELATIVE_PATH, "$folder/")
                put(MediaStore.Audio.Media.DATA, file.absolutePath)
            },
        )
        val documentUri = DocumentsContract.buildDocumentUri(
            StubDocumentsProvider.AUTHORITY,
            StubDocumentsProvider.ROOT_DOCUMENT_ID + "$folder/$displayName",
        )
        return Recording(file, mediaUri, documentUri)
    }

    /** The tree URI the folder picker returns when the user picks [relativePath] ("" for the root). */
    fun folderTreeUri(relativePath: String): Uri {
        File(storage, relativePath.trim('/')).mkdirs()
        return DocumentsContract.buildTreeDocumentUri(
            StubDocumentsProvider.AUTHORITY,
            StubDocumentsProvider.ROOT_DOCUMENT_ID + relativePath.trim('/'),
        )
    }

    /** Robolectric's telephony shadows keep their own READ_PHONE_STATE switch; it follows the grant. */
    private fun syncPhoneStatePermission() {
        val granted = app.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
        shadowOf(subscriptionManager).setReadPhoneStatePermission(granted)
        shadowOf(telephonyManager).setReadPhoneStatePermission(granted)
        shadowOf(telecomManager).setReadPhoneStatePermission(granted)
    }

    companion object {
        private val TELEPHONY_SERVICE =
            ComponentName("com.android.phone", "com.android.services.telephony.TelephonyConnectionService")

        /** Registers the providers over a fresh storage folder; no SIMs, calls or permissions yet. */
        fun install(): StubPhone {
            val app = RuntimeEnvironment.getApplication()
            val storage = File(Files.createTempDirectory("stub-phone").toFile(), "emulated/0").apply { mkdirs() }
            Robolectric.setupContentProvider(StubCallLogProvider::class.java, CallLog.AUTHORITY)
            Robolectric.setupContentProvider(StubMediaProvider::class.java, MediaStore.AUTHORITY).storage = storage
            Robolectric.setupContentProvider(StubDocumentsProvider::class.java, StubDocumentsProvider.AUTHORITY)
                .storage = storage
            return StubPhone(app, storage).apply { syncPhoneStatePermission() }
        }
    }
}
