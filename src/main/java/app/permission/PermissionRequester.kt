package app.permission

import android.Manifest
import android.content.pm.PackageManager
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import io.briravel.app.R

object PermissionRequester {

    /**
     * Check camera permission and take action correspond ot permission states
     * @param startCamera Action to be executed in case that permission state is granted
     * */
    fun FragmentActivity.requestCamera(startCamera: () -> Unit) {
        when {
            checkSelfPermissionCompat(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED -> startCamera()
            // Shows the rationale first when the system asks for it; Cancel dismisses without
            // requesting.
            shouldShowRationale(Manifest.permission.CAMERA) -> {
                AlertDialog.Builder(this)
                    .setMessage(R.string.camera_rationale)
                    .setNegativeButton(R.string.cancel, { dialog, _ -> dialog.dismiss() })
                    .setPositiveButton(R.string.confirm, { _, _ ->
                        requestPermissionsCompat(arrayOf(Manifest.permission.CAMERA), 201)
                    })
                    .show()
            }
            else -> {
                // Uses the same code, 201, as the dialog path, so one result handler covers both.
                requestPermissionsCompat(arrayOf(Manifest.permission.CAMERA), 201)
            }
        }
    }

    /**
     * Check recording audio permission and take action correspond ot permission states
     * @param startRecordAudio Action to be executed in case that permission state is granted
     * */
    fun FragmentActivity.requestRecordAudio(startRecordAudio: () -> Unit) {
        when {
            checkSelfPermissionCompat(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED -> startRecordAudio()
            shouldShowRationale(Manifest.permission.RECORD_AUDIO) -> {
                AlertDialog.Builder(this)
                    .setMessage(R.string.record_audio_rationale)
                    .setNegativeButton(R.string.cancel, { dialog, _ -> dialog.dismiss() })
                    .setPositiveButton(R.string.confirm, { _, _ ->
                        requestPermissionsCompat(arrayOf(Manifest.permission.RECORD_AUDIO), 206)
                    })
                    .show()
            }
            else -> {
                requestPermissionsCompat(arrayOf(Manifest.permission.RECORD_AUDIO), 206)
            }
        }
    }

    /**
     * Check external storage permission and take action correspond ot permission states
     * @param startStorage Action to be executed in case that permission state is granted
     * */
    fun FragmentActivity.requestStorage(startStorage: () -> Unit) {
        when {
            checkSelfPermissionCompat(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED -> startStorage()
            shouldShowRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE) -> {
                AlertDialog.Builder(this)
                    .setMessage(R.string.storage_rationale)
                    .setNegativeButton(R.string.cancel, { dialog, _ -> dialog.dismiss() })
                    .setPositiveButton(R.string.confirm, { _, _ ->
                        requestPermissionsCompat(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 202)
                    })
                    .show()
            }
            else -> {
                requestPermissionsCompat(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 202)
            }
        }
    }


}
