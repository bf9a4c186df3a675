package com.altavo.app

/** Starts the next queued download if the engine is ready and nothing is running. */
class ResumeQueuedAction(private val activity: MainActivity) : () -> Unit {

    override fun invoke() {
        // The running check keeps a second download from starting alongside the active one.
        if (activity.ready && !activity.downloadQueue.isEmpty() && !DownloadBus.state.running) {
            activity.status.setTextColor(UiStyle.color(UiStyle.ACCENT))
            activity.status.text = "فيه تحميلات محفوظة في الطابور — جارٍ بدءها..."
            activity.startNextQueued()
        }
    }
}
