package app.elvarix.chadao

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject
import kotlin.math.abs
import kotlin.math.roundToLong

/**
 * Converts this app's UserFile model to and from the cloud JSON shape.
 * On the wire timestamps are Apple's reference date (2001-01-01) in seconds;
 * this app stores them internally as Unix milliseconds.
 */
object CloudShape {
    private const val REF = 978307200.0 // 2001-01-01 in Unix seconds

    /** Unix milliseconds -> Apple reference date (seconds since 2001). */
    fun msToApple(ms: Long): Double = ms / 1000.0 - REF

    /**
     * Apple reference date -> Unix milliseconds, tolerant of a value that is
     * already Unix-ms (>1e11). Anything that is not a number yields 0.
     */
    fun toMs(e: JsonElement?): Long {
        // A missing element, JSON null, or non-numeric content yields 0 rather than throwing.
        val d = (e as? JsonPrimitive)?.doubleOrNull ?: return 0L
        // Values above 1e11 are taken as Unix milliseconds already, because current Apple-second
        // dates are near 1e9. Otherwise 1.0 becomes (1 + 978307200) * 1000 = 978307201000 ms.
        return if (abs(d) > 1e11) d.roundToLong() else ((d + REF) * 1000).roundToLong()
    }

    // ------------------------------------------------------------------
    // Encode our UserFile -> Apple-shaped JSON.
    // ------------------------------------------------------------------

    /** Encodes default values, omits nulls. */
    private val out = Json { encodeDefaults = true; explicitNulls = false }

    /** Encode an object to JsonObject, re-mapping `updated` to Apple time. */
    private fun <T> rec(v: T, s: KSerializer<T>): JsonObject {
        val o = out.encodeToJsonElement(s, v).jsonObject
        // Only an `updated` whose content parses as a whole Long is converted; any other value is
        // kept as encoded.
        val u = (o["updated"] as? JsonPrimitive)?.content?.toLongOrNull()
        // The map `+` replaces the existing `updated` entry, so every other field is unchanged.
        return if (u != null) JsonObject(o + ("updated" to JsonPrimitive(msToApple(u)))) else o
    }

    /**
     * Flattens into [key1, value1, key2, value2, …], the alternating shape that decoding detects.
     */
    private fun pairs(l: List<Pair<JsonElement, JsonElement>>): JsonArray =
        JsonArray(l.flatMap { listOf(it.first, it.second) })

    /**
     * If two records share an id, the later one wins.
     */
    private fun dict(l: List<Pair<String, JsonElement>>): JsonObject = JsonObject(l.toMap())

    fun encode(f: UserFile): JsonObject = buildJsonObject {
        put("favorites", pairs(f.favorites.map {
            out.encodeToJsonElement(VerseKey.serializer(), it.key) to JsonPrimitive(msToApple(it.added))
        }))
        put("notes", pairs(f.notes.map {
            out.encodeToJsonElement(VerseKey.serializer(), it.key) to rec(it, Note.serializer())
        }))
        put("marks", dict(f.marks.map { it.lessonId to rec(it, ReadMark.serializer()) }))
        put("highlights", pairs(f.highlights.map {
            // "key" is removed from the value because the key element just before it already
            // carries it.
            out.encodeToJsonElement(VerseKey.serializer(), it.key) to JsonObject(rec(it, VerseMark.serializer()) - "key")
        }))
        put("questions", pairs(f.questions.map {
            out.encodeToJsonElement(QKey.serializer(), it.key) to rec(it, QuestionCard.serializer())
        }))
        put("visits", dict(f.visits.map { it.id to rec(it, ChapterVisit.serializer()) }))
        put("chapterFavs", dict(f.chapterFavs.map { it.id to rec(it, ChapterFav.serializer()) }))
        put("plans", dict(f.plans.map { it.id to plan(it) }))
        put("people", out.encodeToJsonElement(ListSerializer(Member.serializer()), f.people))
        put("deleted", JsonObject(f.deleted.mapValues { JsonPrimitive(msToApple(it.value)) }))
        put("insights", dict(f.insights.map { it.id to rec(it, Insight.serializer()) }))
    }

    /** Encodes a plan, with its `start` also converted to Apple time. */
    private fun plan(p: StudyPlan): JsonObject {
        val o = rec(p, StudyPlan.serializer())
        // Overwrites `start`, which `rec` leaves in milliseconds.
        return JsonObject(o + ("start" to JsonPrimitive(msToApple(p.start))))
    }

    // ------------------------------------------------------------------
    // Decode Apple-shaped JSON -> our UserFile.
    // ------------------------------------------------------------------

    /** True when the array looks like [key, value, key, value] pairs rather than full records. */
    private fun isAlternating(a: JsonArray): Boolean {
        val f = a.firstOrNull() as? JsonObject ?: return false
        // An empty array or a non-object first element counts as not alternating. A bare key has
        // book or lessonId but no "key" field.
        return "key" !in f && ("book" in f || "lessonId" in f)
    }

    /**
     * Records come as an alternating array, an object keyed by its own id, or
     * a plain array; Apple timestamps are rescaled at [tsFields]. Built as a
     * JsonElement tree and decoded to our model via the app json.
     */
    private fun decodeRecs(
        o: JsonObject,
        k: String,
        tsFields: List<String> = listOf("updated"),
        keyField: String? = null
    ): JsonArray {
        // For an object, its keys are dropped, so each record must carry its own id.
        val arr: List<JsonElement> = when (val v = o[k]) {
            is JsonObject -> v.values.toList()
            is JsonArray -> {
                if (keyField != null && isAlternating(v))
                    // A trailing key with no value is dropped. Non-object values pass through here
                    // and are filtered out below.
                    v.chunked(2).filter { it.size == 2 }.map { (kk, vv) ->
                        if (vv is JsonObject) JsonObject(vv + (keyField to kk)) else vv
                    }
                else v.toList()
            }
            else -> emptyList()
        }
        // Non-object entries are dropped. Timestamp fields that are absent stay absent instead of
        // becoming 0.
        return JsonArray(arr.filterIsInstance<JsonObject>().map { rec ->
            val extra = tsFields.filter { it in rec }
                .associate { it to JsonPrimitive(toMs(rec[it])) }
            JsonObject(rec + extra)
        })
    }

    fun decode(e: JsonElement): UserFile {
        // Throws if the root is not a JSON object.
        val s = e.jsonObject

        // favorites -> adds `added`
        val favs: JsonArray = when (val fv = s["favorites"]) {
            is JsonArray -> {
                // Bare pairs become {key, added}. Full records always get `added`, which is 0 when
                // missing.
                if (isAlternating(fv)) {
                    JsonArray(fv.chunked(2).filter { it.size == 2 }
                        .map { (kk, vv) -> buildJsonObject { put("key", kk); put("added", JsonPrimitive(toMs(vv))) } })
                } else {
                    JsonArray(fv.filterIsInstance<JsonObject>()
                        .map { rec -> JsonObject(rec + ("added" to JsonPrimitive(toMs(rec["added"])))) })
                }
            }
            else -> JsonArray(emptyList())
        }

        // deleted tombstones: { key: appleDate } -> ms
        val delObj = s["deleted"] as? JsonObject
        // A missing or non-object `deleted` yields no tombstones.
        val deleted: Map<String, JsonElement> = delObj?.mapValues { JsonPrimitive(toMs(it.value)) } ?: emptyMap()

        val people = s["people"]

        val shaped = buildJsonObject {
            put("favorites", favs)
            put("notes", decodeRecs(s, "notes", keyField = "key"))
            put("marks", decodeRecs(s, "marks"))
            put("highlights", decodeRecs(s, "highlights", keyField = "key"))
            put("questions", decodeRecs(s, "questions", keyField = "key"))
            put("visits", decodeRecs(s, "visits"))
            put("chapterFavs", decodeRecs(s, "chapterFavs"))
            put("plans", decodeRecs(s, "plans", tsFields = listOf("updated", "start")))
            // Left out when absent, rather than written as null.
            if (people != null) put("people", people)
            put("deleted", JsonObject(deleted))
            put("insights", decodeRecs(s, "insights"))
        }
        // Unknown fields are ignored, but a missing required field or wrong type still throws.
        return json.decodeFromJsonElement(UserFile.serializer(), shaped)
    }
}
