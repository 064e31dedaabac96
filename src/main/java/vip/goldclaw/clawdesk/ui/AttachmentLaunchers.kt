/*
 * Groups three caller-supplied, no-argument callbacks: camera, photos and files.
 */
package vip.goldclaw.clawdesk.ui

class AttachmentLaunchers(
    val camera: () -> Unit,
    val photos: () -> Unit,
    val files: () -> Unit,
)
