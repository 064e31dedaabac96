/*
 * Release lookup and package download as AppUpdater uses them; AppUpdater treats onBytes values as
 * bytes received so far.
 */
package vip.goldclaw.clawdesk.update

import java.io.File

interface UpdateSource {
    suspend fun latest(): AppRelease
    suspend fun download(release: AppRelease, directory: File, onBytes: (Long) -> Unit): File
}
