/*
 * Wraps the server's task clarification endpoints on top of Api.request, each call passing the
 * caller's FollowupSession and a timeout of 15. list turns the JSON response into
 * ClarificationItem objects with nested questions and options, answer serializes
 * ClarificationAnswer values into a POST body, and cancel sends a DELETE. The object keeps no
 * state, so calls need no order, and every caller-supplied id is URL-encoded before it goes into
 * the path or query.
 */
package vip.goldclaw.clawdesk.net

import org.json.JSONObject
import java.net.URLEncoder

// 任务澄清请求：list 拉取会话的澄清问题，answer 提交答案，cancel 取消澄清请求。
object Clarifications {
    // 拉取指定会话下的澄清问题清单；版本、问题数或选项数不符时抛出 IllegalArgumentException。
    fun list(conversationId: String, session: Api.FollowupSession): List<ClarificationItem> {
        // The conversation id is encoded so characters such as & or spaces cannot split the query
        // string, and a GET sends no body.
        val response = Api.request(
            "GET",
            "/api/tasks/clarifications?conversation_id=${URLEncoder.encode(conversationId, "UTF-8")}",
            null,
            15,
            session,
        )
        // getJSONArray and the other get calls throw JSONException when a key is missing or has
        // the wrong type, so one malformed item aborts the whole list rather than returning
        // partial results.
        val array = response.getJSONArray("clarifications")
        val result = mutableListOf<ClarificationItem>()
        for (i in 0 until array.length()) {
            val item = array.getJSONObject(i)
            val request = item.getJSONObject("request")
            val questionArray = request.getJSONArray("questions")
            // A failed require rejects every item, not just this one: for example, version 2, or a
            // request with 0 or 4 questions, makes list throw.
            require(request.getInt("version") == 1 && questionArray.length() in 1..3)
            val questions = mutableListOf<ClarificationQuestion>()
            for (questionIndex in 0 until questionArray.length()) {
                val questionObject = questionArray.getJSONObject(questionIndex)
                val optionArray = questionObject.getJSONArray("options")
                // Zero options also passes, so a question may offer only free text when
                // allowFreeText is true.
                require(optionArray.length() <= 5)
                val options = mutableListOf<ClarificationOption>()
                for (optionIndex in 0 until optionArray.length()) {
                    val optionObject = optionArray.getJSONObject(optionIndex)
                    options.add(
                        ClarificationOption(
                            optionObject.getString("id"),
                            optionObject.getString("label"),
                        )
                    )
                }
                questions.add(
                    ClarificationQuestion(
                        questionObject.getString("id"),
                        questionObject.getString("prompt"),
                        options,
                        questionObject.getBoolean("allowFreeText"),
                    )
                )
            }
            // mode and questions come from the nested request object, while id, task_id and status
            // are read from the item itself.
            result.add(
                ClarificationItem(
                    id = item.getString("id"),
                    taskId = item.getString("task_id"),
                    status = item.getString("status"),
                    mode = request.getString("mode"),
                    questions = questions,
                )
            )
        }
        return result
    }

    // 向服务端提交一组澄清答案。
    fun answer(id: String, answers: List<ClarificationAnswer>, session: Api.FollowupSession) {
        val answersArray = org.json.JSONArray()
        answers.forEach { answer ->
            answersArray.put(
                org.json.JSONObject()
                    .put("questionId", answer.questionId)
                    .apply {
                        // Copying to locals lets the nullable fields smart-cast; a null field is
                        // left out of the object rather than written as JSON null.
                        val optionId = answer.optionId
                        if (optionId != null) put("optionId", optionId)
                        val text = answer.text
                        if (text != null) put("text", text)
                    }
            )
        }
        val encodedId = URLEncoder.encode(id, "UTF-8")
        // answer_id is built from the raw, unencoded id, so id c1 gives answer-c1 and resubmitting
        // for the same id reuses the same value.
        val payload = JSONObject()
            .put("answer_id", "answer-$id")
            .put("answers", answersArray)
        Api.request("POST", "/api/tasks/clarifications/$encodedId/answer", payload, 15, session)
    }

    // 取消指定的澄清请求。
    fun cancel(id: String, session: Api.FollowupSession) {
        val encodedId = URLEncoder.encode(id, "UTF-8")
        // The response of the DELETE is not read; failures surface only as exceptions from
        // Api.request.
        Api.request("DELETE", "/api/tasks/clarifications/$encodedId", null, 15, session)
    }
}
