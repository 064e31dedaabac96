package vip.goldclaw.clawdesk.ui

import android.Manifest
import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Returns a function that saves an image file to the device gallery. When
 * `GallerySave.needsPermission` says so, WRITE_EXTERNAL_STORAGE is requested first and a denial
 * reports failure. `onResult(true)` = saved.
 */
@Composable
fun rememberGallerySaver(onResult: (Boolean) -> Unit): (File, String) -> Unit {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Read through State so the remembered saver and the permission callback always call the
    // latest onResult, not the one from first composition.
    val currentOnResult = rememberUpdatedState(onResult)
    // One remembered slot carries the request across the permission dialog; a second save before
    // the result arrives overwrites the first, which then never reports.
    val pending = remember { arrayOfNulls<Pair<File, String>>(1) }
    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        val req = pending[0]
        // Cleared before acting so a later permission result cannot replay an old request.
        pending[0] = null
        // A result with no pending request reports failure.
        if (granted && req != null) {
            runGallerySave(scope, currentOnResult, context, req.first, req.second)
        } else {
            currentOnResult.value(false)
        }
    }
    return remember {
        { file, displayName ->
            if (GallerySave.needsPermission(context)) {
                pending[0] = file to displayName
                permLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            } else {
                runGallerySave(scope, currentOnResult, context, file, displayName)
            }
        }
    }
}

private fun runGallerySave(
    scope: CoroutineScope,
    onResult: State<(Boolean) -> Unit>,
    context: Context,
    file: File,
    displayName: String,
) {
    // Launched in the composition's scope: leaving composition cancels the save and onResult is
    // not called.
    scope.launch {
        // File copying runs on IO; the result returns on the scope's dispatcher.
        val saved = withContext(Dispatchers.IO) {
            GallerySave.saveImageFile(context, file, displayName)
        }
        onResult.value(saved)
    }
}
