// Stands in for the app's HTTP server (services.svc): its in-memory data, loaded from stubs/server/seed.json.
package com.example.mapber.server

import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.text.Normalizer
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException

/** A refusal: answered as HTTP [status] with the message as plain text (what the app's onError shows). */
internal class Refusal(val status: Int, message: String) : Exception(message)

internal fun refuse(message: String, status: Int = 400): Nothing = throw Refusal(status, message)

/** A stored record: a JSON object whose values are strings (plus a few arrays), as in seed.json. */
internal typealias Row = JSONObject

/** The value as text, "" when missing. */
internal fun Row.s(key: String): String = optString(key)

internal fun rowOf(vararg pairs: Pair<String, Any>): JSONObject = JSONObject().also { o -> pairs.forEach { o.put(it.first, it.second) } }

internal fun JSONArray.rows(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }

internal fun Iterable<JSONObject>.toJsonArray(): JSONArray = JSONArray().also { a -> forEach { a.put(it) } }

/** The date-time format of every stored and answered date ("05/06/2024 09:45:00"). */
internal val DATE_TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss")
private val DAY: DateTimeFormatter = DateTimeFormatter.ofPattern("dd/MM/yyyy")
/** The app's date-picker text ("5/6/2024", not zero-padded) used by the wallet filters. */
private val PICKED_DAY: DateTimeFormatter = DateTimeFormatter.ofPattern("d/M/uuuu")

internal fun now(): String = LocalDateTime.now().format(DATE_TIME)

/** Parses a stored date: "dd/MM/yyyy HH:mm:ss" or a bare "dd/MM/yyyy". */
internal fun parseDate(text: String): LocalDateTime =
    try { LocalDateTime.parse(text, DATE_TIME) } catch (e: DateTimeParseException) { LocalDate.parse(text, DAY).atStartOfDay() }

/** A date filter value as the app sends it, null when empty. */
internal fun pickedDay(text: String, key: String): LocalDate? =
    if (text.isBlank()) null
    else try { LocalDate.parse(text.trim(), PICKED_DAY) } catch (e: DateTimeParseException) { refuse("$key must be a date like 5/6/2024") }

/** Lower case without accents, so "Hoan Kiem" finds "Hoàn Kiếm". */
internal fun fold(text: String): String =
    Normalizer.normalize(text.lowercase(), Normalizer.Form.NFD).replace(Regex("\\p{M}"), "").replace('đ', 'd')

/** Text filter: an empty query matches everything. */
internal fun textMatches(value: String, query: String): Boolean = query.isBlank() || fold(value).contains(fold(query.trim()))

/** Newest first by the date in [dateKey], then by Id. */
internal fun newestFirst(rows: List<Row>, dateKey: String): List<Row> =
    rows.sortedWith(compareByDescending<Row> { parseDate(it.s(dateKey)) }.thenByDescending { it.s("Id").toIntOrNull() ?: 0 })

internal class Store(seedFile: File) {
    private val seed = JSONObject(seedFile.readText())
    val filesDir = File(seedFile.absoluteFile.parentFile, "files")
    val tables = LinkedHashMap<String, MutableList<Row>>()

    private fun table(name: String): MutableList<Row> =
        (seed.optJSONArray(name)?.rows()?.toMutableList() ?: mutableListOf()).also { tables[name] = it }

    // Catalogues (localised values are {"1": vi, "2": en})
    val types = table("types")
    val trades = table("trades")
    val directions = table("directions")
    val units = table("units")
    val parameters = table("parameters")
    val currencies = table("currencies")
    val versions = table("versions")
    val countries = table("countries")
    val cities = table("cities")
    val districts = table("districts")
    // Members and what they did
    val members = table("members")
    val logins = table("logins")
    val devices = table("devices")
    val estates = table("estates")
    val favourites = table("favourites")
    val ratings = table("ratings")
    val reviews = table("reviews")
    val feedbacks = table("feedbacks")
    val transactions = table("transactions")
    val withdrawals = table("withdrawals")
    // Content
    val news = table("news")
    val guides = table("guides")

    /** Language of the latest catalogue / device call; used for names the content endpoints answer. */
    var lang = "1"
    /** Session token -> member Id. */
    val sessions = HashMap<String, String>()
    /** Uploaded files by stored name (seed files are read from [filesDir]). */
    val uploads = HashMap<String, ByteArray>()

    fun nextId(rows: List<Row>): String = ((rows.maxOfOrNull { it.s("Id").toIntOrNull() ?: 0 } ?: 0) + 1).toString()

    /** A value that may be localised: {"1": "...", "2": "..."} or plain text. */
    fun tr(row: Row, key: String, language: String = lang): String =
        row.optJSONObject(key)?.let { it.optString(language).ifEmpty { it.optString("2") } } ?: row.s(key)

    fun byId(rows: List<Row>, id: String): Row? = rows.find { it.s("Id") == id }

    fun estate(id: String): Row = byId(estates, id) ?: refuse("There is no estate with Id \"$id\".", 404)

    fun member(id: String): Row = byId(members, id) ?: refuse("There is no member with Id \"$id\".", 404)

    fun parameter(code: String, default: Int): Int = parameters.find { it.s("Code") == code }?.s("Value")?.toIntOrNull() ?: default

    /** An estate's list of file names ("Images" or "Videos"), created when missing. */
    fun media(estate: Row, key: String): JSONArray = estate.optJSONArray(key) ?: JSONArray().also { estate.put(key, it) }
}
