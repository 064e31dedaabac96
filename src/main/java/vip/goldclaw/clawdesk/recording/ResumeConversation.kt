/*
 * Notes a conversation id on the recorder, with the flag set to true.
 */
package vip.goldclaw.clawdesk.recording

private suspend fun resumeConversation(cid: String) {
    LiveRecorder.noteConversation(cid, true)
}
