// Stands in for the project's Supabase server (your-project.supabase.example): e-mail code sign-in
// (/auth/v1/otp, /verify, /user, /logout, /authorize for the Google callback), the table
// chadao_sync_documents (one document per user, only for that user's bearer token, upsert on user_id)
// and the function delete-account. The sign-in service is a plain stand-in: it makes a random 6-digit
// code per e-mail, prints it, and answers GET /standin/code?email=… so a person or a test can read it.
package app.elvarix.chadao.stubs

import com.sun.net.httpserver.HttpExchange
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.random.Random
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

object SupabaseStandIn {
    private val codes = ConcurrentHashMap<String, String>()          // e-mail -> code
    private val users = ConcurrentHashMap<String, String>()          // e-mail -> user id
    private val tokens = ConcurrentHashMap<String, String>()         // access token -> user id
    private val documents = ConcurrentHashMap<String, JsonObject>()  // user id -> row

    fun handle(x: HttpExchange) {
        val path = x.requestURI.path
        val uid = x.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.let { tokens[it] }
        when ("${x.requestMethod} $path") {
            "POST /auth/v1/otp" -> {
                val mail = field(x.bodyText(), "email").lowercase()
                val code = "%06d".format(Random.nextInt(1_000_000))
                codes[mail] = code
                println("[stand-in] sign-in code for $mail: $code")
                x.reply(200, "{}")
            }
            "GET /standin/code" -> x.reply(200, codes[x.query()["email"].orEmpty().lowercase()].orEmpty(), "text/plain")
            "POST /auth/v1/verify" -> {
                val body = x.bodyText()
                val mail = field(body, "email").lowercase()
                if (codes[mail] == null || codes[mail] != field(body, "token"))
                    return x.reply(403, """{"code":403,"error_code":"otp_expired","msg":"Token has expired or is invalid"}""")
                codes.remove(mail)
                x.reply(200, session(mail))
            }
            "GET /auth/v1/authorize" -> {
                // Google's round trip, shortened: back to redirect_to with a session for a fixed test user.
                val access = newToken("google.user@example.com")
                x.responseHeaders.set("Location", "${x.query()["redirect_to"]}#access_token=$access&token_type=bearer")
                x.reply(302, "")
            }
            "GET /auth/v1/user" -> if (uid == null) x.reply(401, """{"msg":"invalid JWT"}""") else x.reply(200, user(uid).toString())
            "POST /auth/v1/logout" -> {
                x.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.let { tokens.remove(it) }
                x.reply(204, "")
            }
            "DELETE /functions/v1/delete-account" -> {
                if (uid == null) return x.reply(401, """{"error":"unauthorized"}""")
                documents.remove(uid); users.values.remove(uid); tokens.values.removeAll { it == uid }
                x.reply(200, """{"deleted":true}""")
            }
            "GET /rest/v1/chadao_sync_documents" -> {
                if (uid == null) return x.reply(401, """{"message":"JWT expired"}""")
                // Row-level security: only the caller's own row is visible.
                val asked = x.query()["user_id"]?.removePrefix("eq.")
                val row = documents[uid]?.takeIf { asked == uid }
                x.reply(200, JsonArray(listOfNotNull(row?.let { JsonObject(mapOf("blobs" to it["blobs"]!!)) })).toString())
            }
            "POST /rest/v1/chadao_sync_documents" -> {
                if (uid == null) return x.reply(401, """{"message":"JWT expired"}""")
                val row = Json.parseToJsonElement(x.bodyText()).jsonObject
                if (row["user_id"]?.jsonPrimitive?.content != uid)
                    return x.reply(403, """{"message":"new row violates row-level security policy"}""")
                documents[uid] = row
                x.reply(201, "")
            }
            else -> x.reply(404, """{"msg":"no route"}""")
        }
    }

    private fun field(body: String, name: String) = Json.parseToJsonElement(body).jsonObject[name]?.jsonPrimitive?.content.orEmpty()

    private fun newToken(mail: String): String {
        val id = users.getOrPut(mail) { UUID.randomUUID().toString() }
        return UUID.randomUUID().toString().also { tokens[it] = id }
    }

    private fun user(id: String) = buildJsonObject {
        put("id", id); put("email", users.entries.firstOrNull { it.value == id }?.key.orEmpty())
    }

    private fun session(mail: String): String {
        val access = newToken(mail)
        return buildJsonObject {
            put("access_token", access); put("token_type", "bearer"); put("expires_in", 3600)
            put("refresh_token", UUID.randomUUID().toString())
            put("user", user(tokens[access]!!))
        }.toString()
    }
}
