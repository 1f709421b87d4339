/*
 * Robolectric tests that send MainActivity bridge messages as JSON and check the effects: started
 * intents, download-manager requests and the last script evaluated into the page. Each test gets a
 * fresh activity from startMain. app is its shadow application, which grants permissions. The
 * permission tests check both the order of the system requests and the final answer the page
 * receives.
 */
package io.briravel.app

import android.Manifest
import android.app.*
import android.content.*
import android.content.pm.PackageManager
import android.net.Uri
import android.webkit.ValueCallback
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.util.Base64
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*

@RunWith(RobolectricTestRunner::class)
class BridgeActionsTest {
    private val activity = startMain()
    private val app = shadowOf(activity.application)

    @Test
    fun pickMediaAnswersThePendingFileRequestOnce() {
        // Collects every callback call, recording a null answer as null, so an extra or empty
        // answer would show in the list.
        val answers = mutableListOf<List<Uri>?>()
        activity.webViewHost.filePathCallback = ValueCallback { answers += it?.toList() }
        activity.send("""{"type":"PICK_MEDIA"}""")
        // The picker is launched for a result, and receiving RESULT_OK with a data URI stands in
        // for the user picking one image.
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        val picked = Uri.parse("content://media/external/images/1")
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(picked))
        // There is exactly one answer holding the picked URI, and the callback is cleared, so no
        // second answer can follow.
        assertEquals(listOf(listOf(picked)), answers)
        assertNull(activity.webViewHost.filePathCallback)
    }

    @Test
    fun downloadUrlIsEnqueuedWithTheBearerToken() {
        // The system's download provider, which the download manager asks to make the public Downloads folder.
        ShadowContentResolver.registerProviderInternal("downloads", androidx.core.content.FileProvider())
        activity.send("""{"type":"download_url","url":"https://f.example/report.pdf","access":"tok-9"}""")
        val manager = shadowOf(activity.getSystemService(DownloadManager::class.java))
        // requestCount - 1 is the index of the request enqueued last.
        val request = shadowOf(manager.getRequest(manager.requestCount - 1L))
        assertEquals(Uri.parse("https://f.example/report.pdf"), request.uri)
        // 19 is the length of "Download/report.pdf": the Downloads directory plus the name guessed
        // from the URL, checked without depending on the absolute storage path.
        assertEquals("Download/report.pdf", request.destination.path!!.takeLast(19))
        // The bearer token is the only header added to the request.
        assertEquals(listOf("Authorization" to "Bearer tok-9"), request.requestHeaders.map { it.first to it.second })
    }

    @Test
    fun shareBase64ImageSharesTheDecodedBytes() {
        val png = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 1, 2, 3)
        // The data: prefix is included, so the activity has to strip it before decoding.
        val data = "data:image/png;base64," + Base64.getEncoder().encodeToString(png)
        activity.send("""{"type":"share_base64_image","imageData":"$data","imageUrl":"https://app.example/i/1"}""")
        // The started activity is a chooser, with the actual send intent wrapped in its
        // EXTRA_INTENT.
        val chooser = shadowOf(activity).nextStartedActivity
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("https://app.example/i/1", send.getStringExtra(Intent.EXTRA_TEXT))
        val stream = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // Reading the shared URI goes through the FileProvider to the cache file, so equal bytes
        // show both the decoding and the file write.
        assertArrayEquals(png, activity.contentResolver.openInputStream(stream)!!.readBytes())
    }

    @Test
    fun googleSignInTellsThePageThereIsNoAccount() {
        activity.send("""{"type":"SIGN_IN_GOOGLE"}""")
        // No account is signed in here, so the page receives the literal null.
        assertEquals("javascript: window?.onGoogleSignIn?.(null)", activity.lastScript)
    }

    @Test
    fun missingPermissionsAreRequestedInTurnAndTheResultReachesThePage() {
        // Answers the pending request as the system does, through the activity's result dispatch.
        fun answer(permission: String, granted: Boolean = true) {
            // The grant is recorded first, so later permission checks see it when the action runs
            // again.
            if (granted) app.grantPermissions(permission)
            val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
            // The permission request is recorded as an activity started for a result. Answering it
            // with the names and results extras routes through onRequestPermissionsResult.
            shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK,
                Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, arrayOf(permission))
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(result)))
        }
        // Reads the request code of the permission request made last.
        val requested = { shadowOf(activity).lastRequestedPermission.requestCode }
        activity.send("""{"type":"permission","payload":"record_video"}""")
        // record_video asks for the camera first, with code 201.
        assertEquals(201, requested())
        answer(Manifest.permission.CAMERA)
        // The camera grant runs the action again, and it now asks for record audio with code 206.
        assertEquals(206, requested())
        // While the chain is still in progress, the page has not been told anything.
        assertFalse(activity.lastScript.orEmpty().contains("onPermissionResult"))
        answer(Manifest.permission.RECORD_AUDIO, granted = false)
        // Denying audio ends the chain and reports false for record_video.
        assertEquals("javascript: window?.onPermissionResult?.('record_video', false)", activity.lastScript)
        activity.send("""{"type":"permission","payload":"record_video"}""")
        // The camera is already granted, so answering the audio request alone completes the second
        // run.
        answer(Manifest.permission.RECORD_AUDIO)
        assertEquals("javascript: window?.onPermissionResult?.('record_video', true)", activity.lastScript)
        activity.send("""{"type":"permission","payload":"write_file"}""")
        // write_file asks for storage with code 202, and one grant reports true.
        assertEquals(202, requested())
        answer(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        assertEquals("javascript: window?.onPermissionResult?.('write_file', true)", activity.lastScript)
    }

    @Test
    fun rationaleDialogConfirmRequestsAndCancelDoesNot() {
        // With the rationale flag set for the camera, a camera request shows the rationale dialog
        // before asking.
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true)
        activity.send("""{"type":"permission","payload":"camera"}""")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // Runs the main-looper work queued by the click, so any request it caused would be
        // recorded before the check.
        idleMain()
        // Cancelling the dialog leads to no permission request.
        assertNull(shadowOf(activity).lastRequestedPermission)
        activity.send("""{"type":"permission","payload":"camera"}""")
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The second dialog shows the camera_rationale string as its message.
        assertEquals(activity.getString(R.string.camera_rationale), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleMain()
        // Confirming the dialog makes the camera request with code 201.
        assertEquals(201, shadowOf(activity).lastRequestedPermission.requestCode)
    }
}
