package resources

import io.briravel.app.R

object DialogRes {
    val cameraRationale = R.string.camera_rationale
    val recordAudioRationale = R.string.record_audio_rationale
    val storageRationale = R.string.storage_rationale
    val cancel = R.string.cancel
    val confirm = R.string.confirm
}
