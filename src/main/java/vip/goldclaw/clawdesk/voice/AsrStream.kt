/*
 * Relays raw mic PCM chunks over a WebSocket to a speech-recognition endpoint and collects the
 * replies. open() builds the request and starts connecting. send() is called for each chunk from
 * the recording thread and queues chunks in pending until the listener's onOpen drains them under
 * the same lock and sets opened. "partial" replies go to onPartial, while a "final" reply, an
 * "error" reply, a failure or a close each count down the done latch, which finish() waits on
 * after sending "stop". abort() sends "cancel" and closes the connection; finish() calls it at the
 * end, and send() calls it once the stream has failed, has a result or the session has changed.
 */
package vip.goldclaw.clawdesk.voice

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.collections.ArrayDeque
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONObject
import vip.goldclaw.clawdesk.net.Api

/**
 * Mic PCM (16kHz s16 mono) を ASR WebSocket（/api/asr/stream）へそのまま中継する。
 * 部分認識は onPartial へ、最終結果は finish() の戻り値で返す。
 */
class AsrStream(
    private val session: Api.FollowupSession,
    private val onPartial: (String) -> Unit,
) {
    companion object {
        /**
         * Shared by all instances. A read timeout of 0 disables read timeouts, so long pauses in
         * speech do not drop the socket, and 20 s pings keep the connection alive.
         */
        private val client = OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .pingInterval(20, TimeUnit.SECONDS)
            .build()
    }

    private var ws: WebSocket? = null

    /**
     * Set by an "error" reply, by onFailure, or by onClosed when no final result has arrived;
     * send() and finish() check it.
     */
    @Volatile private var failed = false

    /**
     * Holds the text of the "final" reply; once it is non-null, later send() calls abort instead
     * of sending.
     */
    @Volatile private var result: String? = null

    // onOpen までに来た PCM を貯めて接続確立時に一括送出（先頭の取りこぼし防止）。
    private val pending = ArrayDeque<ByteArray>()
    /**
     * Written only inside synchronized(pending) in onOpen, and send() reads it under the same
     * lock, so no chunk can be queued after the queue has been drained.
     */
    @Volatile private var opened = false
    /**
     * One-shot: the first terminal event releases finish(), and any later countDown has no effect.
     */
    private val done = CountDownLatch(1)

    /**
     * Returns false when building the request or starting the connection throws; true only means
     * the connection attempt has started, not that it has opened.
     */
    fun open(): Boolean {
        val req: Request = try {
            Api.sessionWebSocketRequest(session, "/api/asr/stream")
        } catch (_: Throwable) {
            null
        } ?: return false
        ws = try {
            client.newWebSocket(req, Listener())
        } catch (_: Throwable) {
            null
        }
        return ws != null
    }

    /** マイク PCM を送る（onOpen 前なら貯める。失敗済み・結果受信済み・セッション切替後は abort する）。 */
    fun send(chunk: ByteArray) {
        if (failed || result != null || !Api.isSessionCurrent(session)) {
            abort()
            return
        }
        val deferred = synchronized(pending) {
            if (opened) {
                false
            } else {
                // At most 100 chunks are queued before the connection opens; any further chunks
                // arriving before onOpen are dropped.
                if (pending.size < 100) pending.addLast(chunk)
                true
            }
        }
        if (deferred) return
        // opened 後: per-chunk を即送る（キューは onOpen の drain 専用）。
        try {
            ws?.send(chunk.toByteString(0, chunk.size))
        } catch (_: Throwable) {
        }
    }

    /** 発話終了: "stop" を送り final を最大 waitMs 待つ。失敗・空なら null。 */
    fun finish(waitMs: Long): String? {
        // Taken only when a failure arrived without a final result; if a final result came before
        // the close, the stop-and-wait path below still returns it.
        if (failed && result == null) {
            // 接続自体が通らなかった: 最終化を待たず畳む。
            abort()
            return null
        }
        try {
            ws?.send(JSONObject().put("type", "stop").toString())
        } catch (_: Throwable) {
        }
        try {
            // Returns as soon as any terminal event arrives; on timeout execution falls through
            // and result may still be null.
            done.await(waitMs, TimeUnit.MILLISECONDS)
        } catch (_: Throwable) {
        }
        val text = result
        abort()
        // An empty or blank final text is reported as null, the same as no result.
        return text?.takeIf { it.isNotBlank() }
    }

    /** まだ閉じていなければ "cancel" を送って接続を閉じる。 */
    fun abort() {
        val s = ws ?: return
        // Clearing ws first makes repeated abort() calls no-ops and stops later send() and
        // finish() calls from using the closed socket.
        ws = null
        try {
            s.send(JSONObject().put("type", "cancel").toString())
        } catch (_: Throwable) {
        }
        try {
            s.close(1000, null)
        } catch (_: Throwable) {
        }
    }

    private inner class Listener : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            // 接続中にセッションが切り替わっていたら接続を捨てる。
            if (!Api.isSessionCurrent(session)) {
                // cancel() drops the socket without a close handshake; pending keeps its chunks
                // and opened stays false.
                webSocket.cancel()
                return
            }
            // send() を排他しつつ、貯めた PCM をこの接続へ送出。
            synchronized(pending) {
                for (b in pending) {
                    try {
                        webSocket.send(b.toByteString(0, b.size))
                    } catch (_: Throwable) {
                    }
                }
                pending.clear()
                // Set after the drain and inside the lock, so a send() racing with onOpen waits
                // and then sends its chunk directly, after the queued audio.
                opened = true
            }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            // セッション切替後は部分/最終結果を流さない。
            if (!Api.isSessionCurrent(session)) {
                webSocket.cancel()
                return
            }
            val o = try {
                JSONObject(text)
            } catch (_: Throwable) {
                null
            } ?: return
            when (o.optString("type")) {
                "partial" -> {
                    val t = o.optString("text")
                    if (t.isNotEmpty()) onPartial(t)
                }
                "final" -> {
                    // optString returns "" when "text" is missing, so result becomes non-null and
                    // finish() then returns null.
                    result = o.optString("text")
                    done.countDown()
                }
                "error" -> {
                    failed = true
                    done.countDown()
                }
            }
        }

        /**
         * Binary frames from the server are ignored.
         */
        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {}

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            failed = true
            done.countDown()
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            // 最終結果を得られていなければ失敗扱い（途中で切れた/サーバが閉じた等）。
            if (result == null) failed = true
            done.countDown()
        }
    }
}
