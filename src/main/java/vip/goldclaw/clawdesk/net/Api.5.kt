package vip.goldclaw.clawdesk.net

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object Api {
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS)   // 0 = 不限读取超时
        .writeTimeout(30, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    private val HTML_TAG = Regex("<[^>]*>")
    private val HTML_BLOCK = Regex("(?i)</(p|div|tr|h[1-6]|li)>|<br\\s*/?>")

    /** 发起请求时捕获的会话(基址与版本号)。 */
    class FollowupSession(internal val baseUrl: String, internal val revision: Long)

    fun planCatalog(): List<PlanCatalogItem> {
        val resp = request("GET", "/api/plans", timeout = 15)
        val plans = resp.optJSONArray("plans") ?: JSONArray()
        return buildList {
            for (i in 0 until plans.length()) {
                val p = plans.optJSONObject(i) ?: continue
                add(
                    PlanCatalogItem(
                        id = p.str("id"),
                        name = p.str("name"),
                        monthlyCreditQuota = if (p.isNull("monthly_credit_quota")) null else p.optDouble("monthly_credit_quota").takeUnless { it.isNaN() } ?: p.str("monthly_credit_quota").toDoubleOrNull(),
                        maxConcurrency = if (p.isNull("max_concurrency")) null else p.optInt("max_concurrency").takeIf { it > 0 },
                        features = buildList {
                            val features = p.optJSONArray("features") ?: JSONArray()
                            for (j in 0 until features.length()) {
                                val feature = features.optString(j)
                                // org.json's optString renders a JSON null as the text "null", so
                                // that value is filtered out here along with blank entries.
                                if (feature.isNotBlank() && feature != "null") add(feature)
                            }
                        },
                    ),
                )
            }
        }
    }

    private fun parseFiles(d: JSONObject): List<RemoteFile> {
        // The list is read from either "files" or "items"; when neither is present the result is
        // empty.
        val arr = d.optJSONArray("files") ?: d.optJSONArray("items") ?: JSONArray()
        return buildList {
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                // Entries with neither an id nor a file_id are skipped.
                val id = o.str("id").ifEmpty { o.str("file_id") }
                if (id.isEmpty()) continue
                add(
                    RemoteFile(
                        id = id,
                        name = o.str("display_name").ifEmpty { o.str("original_name").ifEmpty { o.str("name").ifEmpty { "未命名" } } },
                        sizeBytes = o.optLong("size_bytes").takeIf { it > 0 },
                        createdAt = o.strOrNull("created_at"),
                        mimeType = o.strOrNull("mime_type"),
                        category = o.strOrNull("category"),
                        thumbnailPath = o.strOrNull("thumbnail_path"),
                    )
                )
            }
        }
    }

    /** 单个动态 URL 路径段编码为 URI 语义(空格 %20,非表单 +)。 */
    fun encodePathSegment(value: String): String =
        URLEncoder.encode(value, "UTF-8").replace("+", "%20")

    /** Delete a file in the given area (`inbound` or `outbound`). */
    fun deleteFile(fileId: String, area: String) {
        request("DELETE", "/api/files/$area/${encodePathSegment(fileId)}")
    }

    /**
     * Stream an already encoded API path to disk, keeping its exact path/query
     * and retrying once after a 401 session refresh.
     */
    fun downloadPath(path: String, target: File) {
        // The session is captured once so that the refresh and the retry both use the same base
        // URL and revision as the first attempt.
        val session = captureRequestSession()
        val built = client.newCall(buildSessionRequest(session, "GET", path, null)).execute()
        // Only one retry is made after a 401. A second 401 is not refreshed again; it fails the
        // isSuccessful check below and surfaces as DOWNLOAD_FAILED.
        val resp = if (built.code != 401) {
            built
        } else {
            // The 401 response is closed before the retry so its connection is released back to
            // the client.
            built.close()
            if (!refreshSession(session)) throw ApiError(401, "UNAUTHORIZED", "登录已过期,请重新登录")
            client.newCall(buildSessionRequest(session, "GET", path, null)).execute()
        }
        resp.use {
            if (!it.isSuccessful) throw ApiError(it.code, "DOWNLOAD_FAILED", "下载失败(${it.code})")
            val body = it.body ?: throw ApiError(0, "DOWNLOAD_FAILED", "下载失败(空响应)")
            FileOutputStream(target).use { out -> body.byteStream().copyTo(out) }
        }
    }

    /** AI→我的列表(outbound)。 */
    fun outputs(): List<RemoteFile> = parseFiles(request("GET", "/api/files/outbound"))

    /** 我→AI 列表(进件)。 */
    fun inboundFiles(): List<RemoteFile> = parseFiles(request("GET", "/api/files/inbound"))

    /** 下载指定文件到本机 target;area 为 "inbound"/"outbound",其他值走统一 /api/files。 */
    fun downloadFile(fileId: String, area: String?, target: File) {
        val session = captureRequestSession()
        val encodedFileId = encodePathSegment(fileId)
        val path = when (area) {
            "outbound" -> "/api/files/outbound/$encodedFileId/download"
            "inbound" -> "/api/files/inbound/$encodedFileId/download"
            else -> "/api/files/$encodedFileId/download"
        }
        val built = client.newCall(buildSessionRequest(session, "GET", path, null)).execute()
        val resp = if (built.code != 401) built else {
            built.close()
            if (!refreshSession(session)) throw ApiError(401, "UNAUTHORIZED", "登录已过期,请重新登录")
            client.newCall(buildSessionRequest(session, "GET", path, null)).execute()
        }
        resp.use {
            if (!it.isSuccessful) throw ApiError(it.code, "DOWNLOAD_FAILED", "下载失败(${it.code})")
            val body = it.body ?: throw ApiError(0, "DOWNLOAD_FAILED", "下载失败(空响应)")
            // 流式写文件,不整文件读进内存
            FileOutputStream(target).use { out -> body.byteStream().copyTo(out) }
        }
    }

    // ===== /api/mailbox:系统邮箱(入信/发信) =====

    fun mailboxInfo(): MailboxInfo {
        val d = request("GET", "/api/mailbox")
        // The mailbox counts as enabled when the flag is absent.
        return MailboxInfo(d.strOrNull("address"), d.optBoolean("enabled", true))
    }

    fun mails(folder: String = "inbox", q: String = "", limit: Int = 50): List<MailItem> {
        val base = "/api/mailbox/messages?limit=$limit&folder=$folder"
        // The search term is trimmed and then encoded; a blank term leaves q out of the query
        // entirely.
        val path = if (q.isBlank()) base else base + "&q=" + encodePathSegment(q.trim())
        val d = request("GET", path)
        val arr = d.optJSONArray("items") ?: d.optJSONArray("messages") ?: JSONArray()
        return buildList {
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                add(MailItem(o.optInt("uid"), o.str("from"), o.str("to"), o.str("subject").ifEmpty { "(无主题)" }, o.str("date"), o.optBoolean("seen")))
            }
        }
    }

    @Throws(JSONException::class)
    fun translateMail(uid: Int, folder: String = "inbox"): MailTranslation {
        val d = request("POST", "/api/mailbox/messages/$uid/translate", JSONObject().put("folder", folder))
        return MailTranslation(d.str("subject"), d.str("text"), d.optBoolean("truncated"))
    }

    fun mail(uid: Int, folder: String = "inbox"): MailDetail {
        val d = request("GET", "/api/mailbox/messages/$uid?folder=$folder")
        val ats = d.optJSONArray("attachments") ?: JSONArray()
        return MailDetail(
            uid = d.optInt("uid", uid),
            subject = d.str("subject").ifEmpty { "(无主题)" },
            from = d.str("from"),
            to = d.str("to"),
            date = d.str("date"),
            text = d.str("text").ifEmpty { htmlToPlain(d.str("html")) },
            attachments = buildList {
                for (i in 0 until ats.length()) {
                    val a = ats.optJSONObject(i) ?: continue
                    // Unnamed attachments are numbered from 1, so index 0 becomes "附件1". An empty
                    // content type and a non-positive size both become null.
                    add(MailAttachment(a.str("filename").ifEmpty { "附件${i + 1}" }, a.str("contentType").ifEmpty { null }, a.optInt("size").takeIf { it > 0 }))
                }
            },
        )
    }

    @Throws(IOException::class, InterruptedException::class, ApiError::class)
    fun downloadMailAttachment(uid: Int, index: Int, folder: String, target: File) {
        val session = captureRequestSession()
        val path = "/api/mailbox/messages/$uid/attachments/$index?folder=$folder"
        val built = client.newCall(buildSessionRequest(session, "GET", path, null)).execute()
        val resp = if (built.code != 401) built else {
            built.close()
            if (!refreshSession(session)) throw ApiError(401, "UNAUTHORIZED", "登录已过期,请重新登录")
            client.newCall(buildSessionRequest(session, "GET", path, null)).execute()
        }
        resp.use {
            if (!it.isSuccessful) throw ApiError(it.code, "DOWNLOAD_FAILED", "附件下载失败(${it.code})")
            val body = it.body ?: throw ApiError(0, "DOWNLOAD_FAILED", "附件下载失败(空响应)")
            FileOutputStream(target).use { out -> body.byteStream().copyTo(out) }
        }
    }

    /** 极简去标签,供无 text 的仅-HTML 邮件兜底阅读(不做沙箱渲染)。 */
    private fun htmlToPlain(html: String): String {
        if (html.isEmpty()) return ""
        return html
            .replace(Regex("(?is)<(script|style)[^>]*>.*?</\\1>"), "")
            .replace(HTML_BLOCK, "\n")
            .replace(HTML_TAG, "")
            .replace("&nbsp;", " ").replace("&amp;", "&").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'")
            .lines().map { it.trim() }.filter { it.isNotEmpty() }.joinToString("\n")
    }
}
