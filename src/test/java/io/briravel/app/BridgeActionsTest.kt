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
        val answers = mutableListOf<List<Uri>?>()
        activity.webViewHost.filePathCallback = ValueCallback { answers += it?.toList() }
        activity.send("""{"type":"PICK_MEDIA"}""")
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        val picked = Uri.parse("content://media/external/images/1")
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(picked))
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(picked))
        assertEquals(listOf(listOf(picked)), answers)
        assertNull(activity.webViewHost.filePathCallback)
    }

    @Test
    fun downloadUrlIsEnqueuedWithTheBearerToken() {
        // The system's download provider, which the download manager asks to make the public Downloads folder.
        ShadowContentResolver.registerProviderInternal("downloads", androidx.core.content.FileProvider())
        activity.send("""{"type":"download_url","url":"https://f.example/report.pdf","access":"tok-9"}""")
        val manager = shadowOf(activity.getSystemService(DownloadManager::class.java))
        val request = shadowOf(manager.getRequest(manager.requestCount - 1L))
        assertEquals(Uri.parse("https://f.example/report.pdf"), request.uri)
        assertEquals("Download/report.pdf", request.destination.path!!.takeLast(19))
        assertEquals(listOf("Authorization" to "Bearer tok-9"), request.requestHeaders.map { it.first to it.second })
    }

    @Test
    fun shareBase64ImageSharesTheDecodedBytes() {
        val png = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 1, 2, 3)
        val data = "data:image/png;base64," + Base64.getEncoder().encodeToString(png)
        activity.send("""{"type":"share_base64_image","imageData":"$data","imageUrl":"https://app.example/i/1"}""")
        val chooser = shadowOf(activity).nextStartedActivity
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("https://app.example/i/1", send.getStringExtra(Intent.EXTRA_TEXT))
        val stream = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertArrayEquals(png, activity.contentResolver.openInputStream(stream)!!.readBytes())
    }

    @Test
    fun googleSignInTellsThePageThereIsNoAccount() {
        activity.send("""{"type":"SIGN_IN_GOOGLE"}""")
        assertEquals("javascript: window?.onGoogleSignIn?.(null)", activity.lastScript)
    }

    @Test
    fun grantedPermissionIsReportedAtOnce() {
        app.grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        activity.send("""{"type":"permission","payload":"write_file"}""")
        assertEquals("javascript: window?.onPermissionResult?.('write_file', true)", activity.lastScript)
        activity.send("""{"type":"permission","payload":"record_video"}""")
        assertEquals("javascript: window?.onPermissionResult?.('record_video', true)", activity.lastScript)
    }

    @Test
    fun missingPermissionIsRequestedAndItsResultReachesThePage() {
        activity.send("""{"type":"permission","payload":"camera"}""")
        assertEquals(201, shadowOf(activity).lastRequestedPermission.requestCode)
        app.grantPermissions(Manifest.permission.CAMERA)
        activity.send("""{"type":"permission","payload":"record_video"}""")
        assertEquals(206, shadowOf(activity).lastRequestedPermission.requestCode)
        activity.onRequestPermissionsResult(206, arrayOf(Manifest.permission.RECORD_AUDIO), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("javascript: window?.onPermissionResult?.('record_video', false)", activity.lastScript)
        activity.send("""{"type":"permission","payload":"write_file"}""")
        assertEquals(202, shadowOf(activity).lastRequestedPermission.requestCode)
        activity.onRequestPermissionsResult(202, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals("javascript: window?.onPermissionResult?.('write_file', true)", activity.lastScript)
    }

    @Test
    fun rationaleDialogConfirmRequestsAndCancelDoesNot() {
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true)
        activity.send("""{"type":"permission","payload":"camera"}""")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idleMain()
        assertNull(shadowOf(activity).lastRequestedPermission)
        activity.send("""{"type":"permission","payload":"camera"}""")
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(activity.getString(R.string.camera_rationale), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleMain()
        assertEquals(201, shadowOf(activity).lastRequestedPermission.requestCode)
    }
}
