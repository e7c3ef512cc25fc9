// Stands in for starting the app on a phone: starts StubServer (an employee with a registered
// business number and a fresh enrollment code) and StubPhone (two SIMs, a few calls), launches
// MainActivity, and writes what the first screen shows to target/start/screen.txt and
// target/start/screen.png. Not a test (its name does not end in Test): run it with
//     mvn -q test -Dtest=AppStart
package com.weltetec.calltracking.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.provider.CallLog
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.printToString
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.weltetec.calltracking.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h914dp")
class AppStart {

    private lateinit var server: StubServer

    /** The server and the phone are ready before the compose rule launches MainActivity. */
    @get:Rule(order = 0)
    val stubs = object : ExternalResource() {
        override fun before() {
            server = StubServer.start()
            server.addEmployee(EMPLOYEE_CODE, "Maya Okafor", "+1 555 010 4242")
            val code = server.issueEnrollmentCode(EMPLOYEE_CODE, validForMillis = 60 * 60_000L)
            println("StubServer: employee Maya Okafor ($EMPLOYEE_CODE), business number +1 555 010 4242")
            println("StubServer: enrollment code $code (one use, 60 minutes)")

            val phone = StubPhone.install()
            val business = phone.addSim(slot = 0, number = "+15550104242", carrierName = "Northwind Mobile")
            val personal = phone.addSim(slot = 1, number = "+15550107788", carrierName = "Contoso Telecom")
            val now = System.currentTimeMillis()
            phone.addCall(business, "+15550161234", CallLog.Calls.INCOMING_TYPE, now - 3 * HOUR, 184, "Priya Nair")
            phone.addCall(business, "+15550169876", CallLog.Calls.OUTGOING_TYPE, now - 2 * HOUR, 62)
            phone.addCall(business, "+15550165555", CallLog.Calls.MISSED_TYPE, now - HOUR, 0)
            phone.addCall(personal, "+15550162020", CallLog.Calls.INCOMING_TYPE, now - 30 * 60_000L, 305)
            println("StubPhone: SIM 1 ${business.carrierName} ${business.number}, SIM 2 ${personal.carrierName} ${personal.number}, 4 calls")
        }

        override fun after() {
            server.close()
        }
    }

    @get:Rule(order = 1)
    val composeRule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        composeRule.waitForIdle()
        val out = File("target/start").apply { mkdirs() }

        val roots = composeRule.onAllNodes(isRoot())
        val texts = mutableListOf<String>()
        roots.fetchSemanticsNodes(atLeastOneRootRequired = true).forEach { collectTexts(it, texts) }
        File(out, "screen.txt").writeText(
            texts.joinToString("\n", postfix = "\n\n") + roots.printToString(Int.MAX_VALUE) + "\n"
        )

        // onRoot().captureToImage() times out under Robolectric; draw the window instead.
        val root = composeRule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File(out, "screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }

        println("AppStart: the first screen shows:")
        texts.forEach { println("  $it") }
        println("AppStart: wrote ${File(out, "screen.txt").path} and ${File(out, "screen.png").path}")
    }

    /** The visible words of [node] and its children, in order: texts, field contents, descriptions. */
    private fun collectTexts(node: SemanticsNode, into: MutableList<String>) {
        node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { into += "[$it]" }
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { into += "<${it.text}>" }
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { into += it.text }
        node.children.forEach { collectTexts(it, into) }
    }

    private companion object {
        const val EMPLOYEE_CODE = "EMP-1042"
        const val HOUR = 60 * 60_000L
    }
}
