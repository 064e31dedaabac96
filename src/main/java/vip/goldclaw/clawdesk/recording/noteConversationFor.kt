/*
 * Forwards to LiveRecorder.noteConversation, passing true exactly when conversationId is null.
 */
package vip.goldclaw.clawdesk.recording

internal suspend fun noteConversationFor(cid: String, conversationId: String?) = LiveRecorder.noteConversation(cid, conversationId == null)
