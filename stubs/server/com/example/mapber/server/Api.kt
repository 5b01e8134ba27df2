// Stands in for the app's HTTP server (services.svc): every endpoint of shared/endpoints.md, working on the Store's data.
package com.example.mapber.server

import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/** One JSON call: the request object and the session token it came with. */
internal class Call(val req: JSONObject, private val db: Store, private val token: String?) {
    /** Set by a sign-in: the new session token, sent back as a cookie. */
    var newToken: String? = null

    fun str(key: String): String = req.optString(key)
    fun need(key: String): String = str(key).also { if (it.isBlank()) refuse("$key is required.") }
    fun memberOrNull(): Row? = token?.let { db.sessions[it] }?.let { db.byId(db.members, it) }
    fun me(): Row = memberOrNull() ?: refuse("Please sign in first.")
}

/** One part of a multipart/form-data upload. */
internal class Part(val name: String, val fileName: String?, val contentType: String, val bytes: ByteArray)

private val EMAIL = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")
private val VIDEO_EXTENSIONS = setOf("mp4", "3gp", "mkv", "webm", "avi", "mov", "m4v")

/** Estate fields answered as text (E in endpoints.md, plus CreateDate). */
private val ESTATE_TEXT = listOf("Id", "CatRealEstatesTypeId", "CatRealEstatesExchangeId", "CatCountryId", "CatCityId",
    "CatDistrictId", "CatDirectionId", "CatUnitDetailId", "Title", "Address", "Area", "Width", "Length", "Price", "Contact", "Tel",
    "Description", "Content", "LegalInformation", "UsrMemberId", "Latitude", "Longitude", "CreateDate")

/** Request key -> estate field, for the id filters of a search and the save form. */
private val ID_FILTERS = listOf("CAT_REAL_ESTATES_TYPE_ID" to "CatRealEstatesTypeId", "CAT_REAL_ESTATES_EXCHANGE_ID" to "CatRealEstatesExchangeId",
    "CAT_COUNTRY_ID" to "CatCountryId", "CAT_CITY_ID" to "CatCityId", "CAT_DISTRICT_ID" to "CatDistrictId", "CAT_DIRECTION_ID" to "CatDirectionId")
private val TEXT_FILTERS = listOf("TITLE" to "Title", "ADDRESS" to "Address", "DESCRIPTION" to "Description", "CONTENT" to "Content")
private val FORM = ID_FILTERS + TEXT_FILTERS + listOf("CAT_UNIT_DETAIL_ID" to "CatUnitDetailId", "PRICE" to "Price", "AREA" to "Area",
    "LENGTH" to "Length", "WIDTH" to "Width", "LEGAL_INFORMATION" to "LegalInformation", "CONTACT" to "Contact", "TEL" to "Tel",
    "COMPLETED" to "Completed", "LATITUDE" to "Latitude", "LONGITUDE" to "Longitude", "LAT_LNG_NAME" to "LatLngName")

private val WALLET_KEYS = arrayOf("Id", "AmountVND", "TradingDate", "Code", "Title", "FullName", "AccountNumber", "AccountBank")

internal class Api(private val db: Store, private val baseUrl: () -> String) {

    val endpoints: Map<String, (Call) -> JSONArray> = mapOf(
        // Start: version, device, catalogues
        "GetApplicationVersionAvailable" to ::versionAvailable,
        "InsertUsrDevice" to ::insertDevice,
        "GetCatRealEstatesType" to { c -> catalogue(c, db.types, "Id", "Name") },
        "GetCatRealEstatesExchange" to { c -> catalogue(c, db.trades, "Id", "Name") },
        "GetDirection" to { c -> catalogue(c, db.directions, "Id", "Title") },
        "GetCatUnitDetail" to { c -> catalogue(c, db.units, "CatRealEstatesExchangedId", "Id", "Title") },
        "GetSysParameter" to { c -> catalogue(c, db.parameters, "Code", "Value") },
        "GetCataCountry" to { c -> catalogue(c, db.countries, "Id", "Code", "Name", "ShortName") },
        "GetCataCity" to { c -> catalogue(c, db.cities, "CountryId", "Id", "Code", "Name", "ShortName", filter = "CAT_COUNTRY_ID" to "CountryId") },
        "CataDistrict" to { c -> catalogue(c, db.districts, "CountryId", "CityId", "Id", "Code", "Name", "ShortName", filter = "CAT_CITY_ID" to "CityId") },
        // Account
        "GetUserMember" to ::signInWithPassword,
        "GetUserMemberByGoogleAndFacebook" to ::signInWithEmail,
        "InsertUsrRegister" to ::register,
        "ForgotPassword" to ::forgotPassword,
        "ChangePassword" to ::changePassword,
        "UpdateUserProfile" to ::updateProfile,
        "GetLogLoginsAll" to ::loginsAll,
        // Estates: lists, map, search
        "GetRealEstatesAll" to ::estatesAll,
        "GetRealEstatesMyAll" to ::estatesMine,
        "GetReRealEstesFavouriteAll" to ::favouritesAll,
        "GetRealEstatesForSearch" to ::estatesForSearch,
        "GetEstatesByCityDistrict" to ::estatesByCityDistrict,
        "GetCatUnit" to { _ -> db.currencies.map { rowOf("Id" to it.s("Id"), "Title" to db.tr(it, "Title")) }.toJsonArray() },
        // Estate detail
        "UpdateRealEstatesViewTime" to ::countView,
        "GetRealEstatesById" to { c -> JSONArray().put(estateJson(db.estate(c.need("ID")), c.memberOrNull())) },
        "InsertReRealEstesFavourite" to ::addFavourite,
        "GetRealEstatesFeedBackAll" to ::reviewsAll,
        "InsertRealEstatesFeedBack" to ::addReview,
        "InsertRealEstatesFeedBackRating" to ::rate,
        "DeleteRealEstates" to ::deleteEstate,
        // Save estate (the upload is FileUploadMultiFile/<estateId>, see upload())
        "InsertRealEstates" to ::insertEstate,
        "UpdateRealEstates" to ::updateEstate,
        // Content
        "GetNewsAll" to ::newsAll,
        "GetUserMemberTopAll" to ::brokersAll,
        "GetGuideLineAll" to ::guidesAll,
        "GetApplicationVersionAll" to ::versionsAll,
        "InsertUtilFeedBack" to ::insertFeedback,
        // Wallet
        "GetUserMemberWalletBlance" to { c -> JSONArray().put(rowOf("BlanceMoney" to balance(c.me()))) },
        "GetUserMemberWallet" to ::walletTransactions,
        "GetUserMemberWalletRequire" to ::walletRequests,
        "InsertUserMemberWalletRequire" to ::insertWalletRequest,
    )

    private fun fileUrl(name: String) = baseUrl() + "files/" + name

    /** HTML in the seed refers to served files as {files}name. */
    private fun html(text: String) = text.replace("{files}", baseUrl() + "files/")

    private fun pictures(name: String) = JSONArray().also { if (name.isNotEmpty()) it.put(rowOf("FileUrl" to fileUrl(name))) }

    private fun Row.pick(vararg keys: String): JSONObject = JSONObject().also { o -> keys.forEach { o.put(it, s(it)) } }

    private fun mine(me: Row): (Row) -> Boolean = { it.s("MemberId") == me.s("Id") }

    /** PAGE_INDEX (0-based) and PAGE_SIZE; no PAGE_SIZE = everything. */
    private fun <T> page(c: Call, rows: List<T>): List<T> {
        if (c.str("PAGE_SIZE").isBlank()) return rows
        val size = c.str("PAGE_SIZE").trim().toIntOrNull()?.takeIf { it > 0 } ?: refuse("PAGE_SIZE must be a whole number above 0.")
        val index = c.str("PAGE_INDEX").trim().ifEmpty { "0" }.toIntOrNull()?.takeIf { it >= 0 }
            ?: refuse("PAGE_INDEX must be a whole number from 0.")
        val from = index.toLong() * size
        return if (from >= rows.size) emptyList() else rows.subList(from.toInt(), minOf(rows.size.toLong(), from + size).toInt())
    }

    // ---- Start ----

    private fun language(c: Call): String = c.str("SYS_LANGUAGE_ID").also {
        if (it != "1" && it != "2") refuse("SYS_LANGUAGE_ID must be 1 (Vietnamese) or 2 (English).")
        db.lang = it
    }

    private fun catalogue(c: Call, rows: List<Row>, vararg keys: String, filter: Pair<String, String>? = null): JSONArray {
        val language = language(c)
        val wanted = filter?.let { c.str(it.first) }.orEmpty()
        return rows.filter { wanted.isEmpty() || it.s(filter!!.second) == wanted }
            .map { r -> JSONObject().also { o -> keys.forEach { o.put(it, db.tr(r, it, language)) } } }.toJsonArray()
    }

    private fun platformVersions(c: Call): List<Row> {
        val platform = c.need("CODE")
        return db.versions.filter { it.s("Platform").equals(platform, ignoreCase = true) }.sortedByDescending { it.s("Id").toIntOrNull() ?: 0 }
    }

    private fun versionAvailable(c: Call) =
        platformVersions(c).take(1).map { it.pick("Id", "Verion", "Code", "ForceDate", "RequireUpdate") }.toJsonArray()

    private fun insertDevice(c: Call): JSONArray {
        val language = language(c)
        val deviceId = c.str("DEVICE_ID")
        val row = db.devices.find { it.s("DEVICE_ID") == deviceId }
            ?: rowOf("Id" to db.nextId(db.devices), "CreateDate" to now()).also { db.devices.add(it) }
        c.req.keys().forEach { row.put(it, c.str(it)) }   // the DEV fields, position and SYS_LANGUAGE_ID as sent
        row.put("SYS_LANGUAGE_ID", language).put("UpdateDate", now())
        return JSONArray().put(rowOf("Id" to row.s("Id")))
    }

    // ---- Account ----

    private fun memberJson(m: Row) = m.pick("Id", "FullName", "Email", "Tel", "UserName", "CatCurrencyId")

    /** The app keeps the member as comma-joined text, so these fields may hold no comma. */
    private fun noComma(vararg values: String) {
        if (values.any { it.contains(',') }) refuse("The user name, full name, e-mail and phone may not contain a comma.")
    }

    private fun signIn(c: Call, m: Row): JSONArray {
        val token = UUID.randomUUID().toString().replace("-", "")
        db.sessions[token] = m.s("Id")
        c.newToken = token
        db.logins.add(rowOf("Id" to db.nextId(db.logins), "MemberId" to m.s("Id"), "CreateDate" to now(),
            "Latitude" to c.str("LATITUDE"), "Longitude" to c.str("LONGITUDE"), "DeviceName" to c.str("DEVICE_NAME"),
            "IMEI" to c.str("IMEI"), "DeviceId" to c.str("DEVICE_ID"), "Manufacture" to c.str("MANUFACTURE")))
        return JSONArray().put(memberJson(m))
    }

    private fun signInWithPassword(c: Call): JSONArray {
        val userName = c.need("USER_NAME").trim()
        val password = c.need("PASSWORD")
        val m = db.members.find { it.s("UserName").equals(userName, ignoreCase = true) && it.s("Password") == password }
            ?: refuse("Wrong user name or password.")
        return signIn(c, m)
    }

    /** Google / Facebook: a known e-mail signs in; an unknown (or missing) one answers [] so the app offers sign-up. */
    private fun signInWithEmail(c: Call): JSONArray {
        val email = c.str("EMAIL").trim()
        val m = db.members.find { email.isNotEmpty() && it.s("Email").equals(email, ignoreCase = true) } ?: return JSONArray()
        return signIn(c, m)
    }

    private fun register(c: Call): JSONArray {
        val userName = c.need("MEM_USER_NAME").trim()
        val password = c.need("MEM_PASSWORD")
        val fullName = c.need("MEM_FULL_NAME").trim()
        val email = c.need("MEM_EMAIL").trim()
        val mobile = c.str("MEM_MOBILE").trim()
        if (!EMAIL.matches(email)) refuse("The e-mail address is not valid.")
        noComma(userName, fullName, email, mobile)
        if (db.members.any { it.s("UserName").equals(userName, ignoreCase = true) }) refuse("The user name \"$userName\" is already taken.")
        if (db.members.any { it.s("Email").equals(email, ignoreCase = true) }) refuse("An account with the e-mail $email already exists.")
        val m = rowOf("Id" to db.nextId(db.members), "UserName" to userName, "Password" to password, "FullName" to fullName,
            "Email" to email, "Tel" to mobile, "CatCurrencyId" to "1", "Top" to false, "Picture" to "", "Address" to "",
            "Profile" to "", "DeviceId" to c.str("DEVICE_ID"), "CreateDate" to now())
        db.members.add(m)
        return JSONArray().put(rowOf("Id" to m.s("Id")))
    }

    /** Checks the phone / e-mail pair; no mail can be sent here, so the password stays as it is. */
    private fun forgotPassword(c: Call): JSONArray {
        val tel = c.need("TEL").filter { it.isDigit() }
        val email = c.need("EMAIL").trim()
        val m = db.members.find { it.s("Email").equals(email, ignoreCase = true) && it.s("Tel").filter { d -> d.isDigit() } == tel }
            ?: refuse("No member has this phone number and e-mail address.")
        return JSONArray().put(rowOf("Id" to m.s("Id"), "Message" to "Password instructions have been sent to ${m.s("Email")}."))
    }

    private fun changePassword(c: Call): JSONArray {
        val m = db.member(c.need("MEMBERID"))
        val old = c.need("PASSWORDOLD")
        val new = c.need("PASSWORDNEW")
        if (m.s("Password") != old) refuse("The old password is wrong.")
        m.put("Password", new)
        return JSONArray().put(rowOf("Id" to m.s("Id")))
    }

    private fun updateProfile(c: Call): JSONArray {
        val m = db.member(c.need("ID"))
        val fullName = c.need("FULL_NAME").trim()
        val phone = c.str("PHONE").trim()
        noComma(fullName, phone)
        m.put("FullName", fullName)
        if (c.req.has("PHONE")) m.put("Tel", phone)
        return JSONArray().put(memberJson(m))
    }

    private fun loginsAll(c: Call): JSONArray {
        val me = c.me()
        return page(c, newestFirst(db.logins.filter(mine(me)), "CreateDate"))
            .map { it.pick("Id", "CreateDate", "Latitude", "Longitude", "DeviceName", "IMEI") }.toJsonArray()
    }

    // ---- Estates ----

    private fun estateJson(e: Row, me: Row?): JSONObject {
        val id = e.s("Id")
        val o = e.pick(*ESTATE_TEXT.toTypedArray())
        val icon = db.byId(db.types, e.s("CatRealEstatesTypeId"))?.s("Icon").orEmpty().ifEmpty { "marker_1.png" }
        o.put("ICON", JSONArray().put(rowOf("FileUrl" to fileUrl(icon))))
        o.put("IsVerify", e.s("IsVerify").toIntOrNull() ?: 1)
        o.put("ViewTimes", e.s("ViewTimes").toIntOrNull() ?: 0)
        o.put("Completed", e.s("Completed").toIntOrNull() ?: 1)
        o.put("CatRealEstatesExchangeNameSold", db.byId(db.trades, e.s("CatRealEstatesExchangeId"))?.let { db.tr(it, "NameSold") } ?: "")
        val points = db.ratings.filter { it.s("RealEstateId") == id }.map { it.s("Point").toDouble() }
        o.put("EvaluationNumber", points.size)
        o.put("EvaluationPoint", if (points.isEmpty()) 0.0 else Math.round(points.average() * 10) / 10.0)
        o.put("IsFavorite", me != null && db.favourites.any { it.s("MemberId") == me.s("Id") && it.s("RealEstateId") == id })
        for ((key, field) in listOf("ObjUtilAttachmentImage" to "Images", "ObjUtilAttachmentVideo" to "Videos")) {
            val names = db.media(e, field)
            o.put(key, (0 until names.length()).map { rowOf("FileUrl" to fileUrl(names.getString(it))) }.toJsonArray())
        }
        return o
    }

    private fun idSet(c: Call, key: String): Set<String> = c.str(key).split(',').map { it.trim() }.filter { it.isNotEmpty() }.toSet()

    private fun number(c: Call, key: String): Double? =
        c.str(key).trim().ifEmpty { return null }.toDoubleOrNull() ?: refuse("$key must be a number.")

    private fun inRange(value: String, from: Double?, to: Double?): Boolean {
        if (from == null && to == null) return true
        val v = value.toDoubleOrNull() ?: return false
        return (from == null || v >= from) && (to == null || v <= to)
    }

    /** The estate's price in the GetCatUnit currency, as the form's range is: "" when its unit or a number is missing. */
    private fun priceInCurrency(e: Row): String {
        val unit = db.byId(db.units, e.s("CatUnitDetailId")) ?: return ""
        val area = if (unit.optBoolean("PerM2")) e.s("Area").toDoubleOrNull() ?: return "" else 1.0
        return ((e.s("Price").toDoubleOrNull() ?: return "") * unit.getDouble("Factor") * area).toString()
    }

    private fun distanceKm(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLng = Math.toRadians(lng2 - lng1)
        val a = sin(dLat / 2).pow(2) + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLng / 2).pow(2)
        return 6371.0 * 2 * atan2(sqrt(a), sqrt(1 - a))
    }

    /** Every field of the stored search query and of the map request; an empty value filters nothing. */
    private fun estateFilter(c: Call): (Row) -> Boolean {
        val ids = ID_FILTERS.map { (key, field) -> field to idSet(c, key) }.filter { it.second.isNotEmpty() }
        val texts = TEXT_FILTERS.map { (key, field) -> field to c.str(key) }
        val price = if (c.req.has("PRICE")) c.str("PRICE") else null   // null: any, "": contact for price, "1": range
        val priceFrom = number(c, "PRICEFROM")
        val priceTo = number(c, "PRICETO")
        val areaFrom = number(c, "AREAFROM")
        val areaTo = number(c, "AREATO")
        val lat = number(c, "LATITUDE")
        val lng = number(c, "LONGITUDE")
        val radius = number(c, "RADIUS")   // km
        return { e ->
            ids.all { (field, wanted) -> e.s(field) in wanted } &&
                texts.all { (field, query) -> textMatches(e.s(field), query) } &&
                when (price) {
                    "" -> e.s("Price").isEmpty()
                    "1" -> e.s("Price").isNotEmpty() && inRange(priceInCurrency(e), priceFrom, priceTo)
                    else -> true
                } &&
                inRange(e.s("Area"), areaFrom, areaTo) &&
                (lat == null || lng == null || radius == null || run {
                    val eLat = e.s("Latitude").toDoubleOrNull()
                    val eLng = e.s("Longitude").toDoubleOrNull()
                    eLat != null && eLng != null && distanceKm(lat, lng, eLat, eLng) <= radius
                })
        }
    }

    private fun estatesAll(c: Call): JSONArray {
        val me = c.memberOrNull()
        return page(c, newestFirst(db.estates.filter(estateFilter(c)), "CreateDate")).map { estateJson(it, me) }.toJsonArray()
    }

    private fun estatesMine(c: Call): JSONArray {
        val me = c.me()
        val types = idSet(c, "CAT_REAL_ESTATES_TYPE_ID")
        val rows = db.estates.filter { it.s("UsrMemberId") == me.s("Id") && (types.isEmpty() || it.s("CatRealEstatesTypeId") in types) }
        return page(c, newestFirst(rows, "CreateDate")).map { estateJson(it, me) }.toJsonArray()
    }

    private fun favouritesAll(c: Call): JSONArray {
        val me = c.me()
        val types = idSet(c, "CAT_REAL_ESTATES_TYPE_ID")
        val rows = newestFirst(db.favourites.filter(mine(me)), "CreateDate")
            .mapNotNull { f -> db.byId(db.estates, f.s("RealEstateId"))?.let { f to it } }
            .filter { (_, e) -> types.isEmpty() || e.s("CatRealEstatesTypeId") in types }
        return page(c, rows).map { (f, e) ->
            rowOf("Id" to f.s("Id"), "CatRealEstatesId" to e.s("Id"), "CityId" to e.s("CatCityId"), "Title" to e.s("Title"),
                "Area" to e.s("Area"), "Price" to e.s("Price"), "Description" to e.s("Description"))
        }.toJsonArray()
    }

    private fun estatesForSearch(c: Call): JSONArray {
        val query = c.str("TITLE")
        if (query.isBlank()) return JSONArray()
        val rows = newestFirst(db.estates.filter { textMatches(it.s("Title"), query) }, "CreateDate")
        return page(c, rows).map { it.pick("Id", "Title") }.toJsonArray()
    }

    private fun estatesByCityDistrict(c: Call): JSONArray {
        val country = db.byId(db.countries, c.need("CAT_COUNTRY_ID")) ?: refuse("There is no country with Id \"${c.str("CAT_COUNTRY_ID")}\".", 404)
        fun count(field: String, id: String) = db.estates.count { it.s(field) == id }.toString()
        return db.cities.filter { it.s("CountryId") == country.s("Id") }.map { city ->
            val districts = db.districts.filter { it.s("CityId") == city.s("Id") }
                .map { d -> rowOf("Id" to d.s("Id"), "Name" to db.tr(d, "Name"), "CountEstate" to count("CatDistrictId", d.s("Id"))) }
            rowOf("Id" to city.s("Id"), "Name" to db.tr(city, "Name"), "CountEstate" to count("CatCityId", city.s("Id")),
                "Result" to districts.toJsonArray())
        }.toJsonArray()
    }

    // ---- Estate detail ----

    private fun countView(c: Call): JSONArray {
        val e = db.estate(c.need("ID"))
        val views = (e.s("ViewTimes").toIntOrNull() ?: 0) + 1
        e.put("ViewTimes", views.toString())
        return JSONArray().put(rowOf("Id" to e.s("Id"), "ViewTimes" to views))
    }

    private fun addFavourite(c: Call): JSONArray {
        val me = c.me()
        val e = db.estate(c.need("RE_REAL_ESTATES_ID"))
        if (e.s("UsrMemberId") == me.s("Id")) refuse("You cannot add your own estate to your favourites.")
        val fav = db.favourites.find { it.s("MemberId") == me.s("Id") && it.s("RealEstateId") == e.s("Id") }
            ?: rowOf("Id" to db.nextId(db.favourites), "MemberId" to me.s("Id"), "RealEstateId" to e.s("Id"), "CreateDate" to now())
                .also { db.favourites.add(it) }
        return JSONArray().put(rowOf("Id" to fav.s("Id")))
    }

    private fun reviewsAll(c: Call): JSONArray {
        val e = db.estate(c.need("RE_REAL_ESTATES_ID"))
        return page(c, newestFirst(db.reviews.filter { it.s("RealEstateId") == e.s("Id") }, "CreateDate"))
            .map { it.pick("Id", "FullName", "CreateDate", "Content") }.toJsonArray()
    }

    private fun addReview(c: Call): JSONArray {
        val e = db.estate(c.need("RE_REAL_ESTATES_ID"))
        val row = rowOf("Id" to db.nextId(db.reviews), "RealEstateId" to e.s("Id"), "FullName" to c.need("FULL_NAME").trim(),
            "Email" to c.str("EMAIL"), "Tel" to c.str("TEL"), "Content" to c.need("CONTENT").trim(), "CreateDate" to now(),
            "MemberId" to (c.memberOrNull()?.s("Id") ?: ""))
        db.reviews.add(row)
        return JSONArray().put(rowOf("Id" to row.s("Id")))
    }

    /** One rating per member and estate: a second one replaces the first. */
    private fun rate(c: Call): JSONArray {
        val me = c.me()
        val e = db.estate(c.need("RE_REAL_ESTATES_ID"))
        val point = c.need("EVALUATION_POINT").trim().toIntOrNull()?.takeIf { it in 1..5 }
            ?: refuse("EVALUATION_POINT must be a whole number from 1 to 5.")
        if (e.s("UsrMemberId") == me.s("Id")) refuse("You cannot rate your own estate.")
        val row = db.ratings.find { it.s("MemberId") == me.s("Id") && it.s("RealEstateId") == e.s("Id") }
            ?: rowOf("Id" to db.nextId(db.ratings), "MemberId" to me.s("Id"), "RealEstateId" to e.s("Id")).also { db.ratings.add(it) }
        row.put("Point", point.toString())
        val o = estateJson(e, me)
        return JSONArray().put(rowOf("EvaluationNumber" to o.getInt("EvaluationNumber"), "EvaluationPoint" to o.getDouble("EvaluationPoint")))
    }

    /** The estate whose Id is in [key], which must be the signed-in member's. */
    private fun ownEstate(c: Call, key: String): Row {
        val me = c.me()
        val e = db.estate(c.need(key))
        if (e.s("UsrMemberId") != me.s("Id")) refuse("Only the owner may change this estate.")
        return e
    }

    private fun deleteEstate(c: Call): JSONArray {
        val e = ownEstate(c, "ID")
        db.estates.remove(e)
        listOf(db.favourites, db.ratings, db.reviews).forEach { t -> t.removeAll { it.s("RealEstateId") == e.s("Id") } }
        return JSONArray().put(rowOf("Id" to e.s("Id")))
    }

    // ---- Save estate ----

    /** Copies the form's keys that are present into [e], then checks the result (refusing leaves the stored estate as it was). */
    private fun applyForm(e: Row, c: Call): Row {
        for ((key, field) in FORM) if (c.req.has(key)) e.put(field, c.str(key).trim())
        if (e.s("Price").isEmpty()) e.put("CatUnitDetailId", "")
        if (e.s("Title").isBlank()) refuse("TITLE is required.")
        fun known(rows: List<Row>, field: String, what: String, required: Boolean = false): Row? {
            val id = e.s(field)
            if (id.isEmpty()) return if (required) refuse("The $what is required.") else null
            return db.byId(rows, id) ?: refuse("There is no $what with Id \"$id\".", 404)
        }
        known(db.types, "CatRealEstatesTypeId", "estate type", required = true)
        val trade = known(db.trades, "CatRealEstatesExchangeId", "trade", required = true)!!
        known(db.directions, "CatDirectionId", "direction")
        val country = known(db.countries, "CatCountryId", "country")
        val city = known(db.cities, "CatCityId", "city")
        val district = known(db.districts, "CatDistrictId", "district")
        if (country != null && city != null && city.s("CountryId") != country.s("Id")) refuse("The city is not in the chosen country.")
        if (city != null && district != null && district.s("CityId") != city.s("Id")) refuse("The district is not in the chosen city.")
        for (f in listOf("Price", "Area", "Width", "Length", "Latitude", "Longitude")) {
            if (e.s(f).isNotEmpty() && e.s(f).toDoubleOrNull() == null) refuse("$f must be a number.")
        }
        if (e.s("Price").isNotEmpty()) {
            val unit = known(db.units, "CatUnitDetailId", "price unit", required = true)!!
            if (unit.s("CatRealEstatesExchangedId") != trade.s("Id")) refuse("The price unit does not belong to the chosen trade.")
        }
        if (e.s("Completed") != "1" && e.s("Completed") != "2") refuse("COMPLETED must be 1 or 2.")
        return e
    }

    private fun insertEstate(c: Call): JSONArray {
        val me = c.me()
        val e = JSONObject()
        ESTATE_TEXT.forEach { e.put(it, "") }
        e.put("Id", db.nextId(db.estates)).put("UsrMemberId", me.s("Id")).put("IsVerify", "1").put("ViewTimes", "0")
            .put("Completed", "1").put("CreateDate", now()).put("Images", JSONArray()).put("Videos", JSONArray())
        db.estates.add(applyForm(e, c))
        return JSONArray().put(estateJson(e, me))
    }

    private fun updateEstate(c: Call): JSONArray {
        val e = ownEstate(c, "ID")
        val updated = applyForm(JSONObject(e.toString()), c)
        db.estates[db.estates.indexOf(e)] = updated
        return JSONArray().put(estateJson(updated, c.me()))
    }

    /** FileUploadMultiFile/<estateId>: stores each file part and sorts it into the estate's photos or videos. */
    fun upload(c: Call, estateId: String, parts: List<Part>): JSONArray {
        val me = c.me()
        val e = db.estate(estateId)
        if (e.s("UsrMemberId") != me.s("Id")) refuse("Only the owner may add files to this estate.")
        val files = parts.filter { it.fileName != null }
        if (files.isEmpty()) refuse("The upload holds no file.")
        val maxCount = db.parameter("FILE_UPLOAD_COUNT", 5)
        val maxBytes = db.parameter("FILE_UPLOAD_MAX_SIZE", 10) * 1024L * 1024L
        if (files.size > maxCount) refuse("At most $maxCount files can be uploaded at once.")
        for (p in files) {
            if (p.fileName.isNullOrBlank() || p.bytes.isEmpty()) refuse("The file \"${p.fileName}\" is empty or has no name.")
            if (p.bytes.size > maxBytes) refuse("The file \"${p.fileName}\" is larger than ${maxBytes / 1024 / 1024} MB.")
        }
        return files.map { p ->
            val name = "e${e.s("Id")}-${db.uploads.size + 1}-" + p.fileName!!.replace(Regex("[^A-Za-z0-9._-]"), "_")
            db.uploads[name] = p.bytes
            val video = p.contentType.startsWith("video/") || name.substringAfterLast('.', "").lowercase() in VIDEO_EXTENSIONS ||
                (!p.contentType.startsWith("image/") && looksLikeVideo(p.bytes))
            db.media(e, if (video) "Videos" else "Images").put(name)
            rowOf("FileUrl" to fileUrl(name), "Kind" to if (video) "video" else "image")
        }.toJsonArray()
    }

    /** For a name without a known extension: an MP4/3GP/MOV box ("ftyp", not a HEIF/AVIF image brand) or a WebM/MKV header. */
    private fun looksLikeVideo(bytes: ByteArray): Boolean {
        val head = String(bytes, 0, minOf(bytes.size, 12), Charsets.ISO_8859_1)
        return (head.length == 12 && head.substring(4, 8) == "ftyp" && head.substring(8, 12) !in setOf("heic", "heix", "mif1", "msf1", "avif")) ||
            head.startsWith("\u001A\u0045\u00DF\u00A3")
    }

    // ---- Content ----

    private fun newsAll(c: Call) = page(c, newestFirst(db.news, "PublishDate")).map { n ->
        n.pick("Id", "Title", "Description", "PublishDate").put("Contents", html(n.s("Contents"))).put("ObjUtilAttachment", pictures(n.s("Picture")))
    }.toJsonArray()

    private fun brokersAll(c: Call) = page(c, db.members.filter { it.optBoolean("Top") }).map { m ->
        m.pick("Id", "FullName", "Tel", "Email", "Address").put("Profile", html(m.s("Profile"))).put("ObjUtilAttachment", pictures(m.s("Picture")))
    }.toJsonArray()

    private fun guidesAll(c: Call) = page(c, db.guides).map { g ->
        val children = g.optJSONArray("ObjGuideLine")?.rows().orEmpty()
        g.pick("Id", "Title").put("Content", html(g.s("Content"))).put("ObjGuideLine",
            children.map { it.pick("Id", "Title").put("Content", html(it.s("Content"))).put("ObjGuideLine", JSONArray()) }.toJsonArray())
    }.toJsonArray()

    private fun versionsAll(c: Call) =
        page(c, platformVersions(c)).map { it.pick("Id", "Verion", "Code", "ForceDate", "CreateDate").put("Description", html(it.s("Description"))) }.toJsonArray()

    private fun insertFeedback(c: Call): JSONArray {
        val fullName = c.need("FULL_NAME").trim()
        val email = c.need("EMAIL").trim()
        val content = c.need("CONTENT").trim()
        if (!EMAIL.matches(email)) refuse("The e-mail address is not valid.")
        val row = rowOf("Id" to db.nextId(db.feedbacks), "FullName" to fullName, "Email" to email, "Content" to content,
            "CreateDate" to now(), "MemberId" to (c.memberOrNull()?.s("Id") ?: ""))
        db.feedbacks.add(row)
        return JSONArray().put(rowOf("Id" to row.s("Id")))
    }

    // ---- Wallet ----

    /** The member's transactions added up, less the withdrawal requests still pending (Valid 1). */
    private fun balance(me: Row): Long =
        db.transactions.filter(mine(me)).sumOf { it.s("AmountVND").toLong() } -
            db.withdrawals.filter { mine(me)(it) && it.s("Valid") == "1" }.sumOf { it.s("AmountVND").toLong() }

    private fun inDays(c: Call, fromKey: String, toKey: String): (Row) -> Boolean {
        val from = pickedDay(c.str(fromKey), fromKey)
        val to = pickedDay(c.str(toKey), toKey)
        return { r -> parseDate(r.s("TradingDate")).toLocalDate().let { d -> (from == null || !d.isBefore(from)) && (to == null || !d.isAfter(to)) } }
    }

    private fun walletTransactions(c: Call): JSONArray {
        val me = c.me()
        val days = inDays(c, "TRADING_DATEFROM", "TRADING_DATETO")
        return page(c, newestFirst(db.transactions.filter { mine(me)(it) && days(it) }, "TradingDate"))
            .map { it.pick(*WALLET_KEYS) }.toJsonArray()
    }

    /** Withdrawal requests; Valid 1 = pending, 2 = approved, 3 = refused (with a Reason). */
    private fun walletRequests(c: Call): JSONArray {
        val me = c.me()
        val days = inDays(c, "CREATE_DATEFROM", "CREATE_DATETO")
        val valid = c.str("VALID").trim()
        val rows = db.withdrawals.filter { mine(me)(it) && days(it) && (valid.isEmpty() || it.s("Valid") == valid) }
        return page(c, newestFirst(rows, "TradingDate")).map { it.pick(*WALLET_KEYS, "Valid", "Reason") }.toJsonArray()
    }

    private fun insertWalletRequest(c: Call): JSONArray {
        val me = c.me()
        val title = c.need("TITLE").trim()
        val amount = c.need("AMOUNT").trim().toLongOrNull() ?: refuse("AMOUNT must be a whole number of VND.")
        val fullName = c.need("FULL_NAME").trim()
        val accountNumber = c.need("ACCOUNT_NUMBER").trim()
        val bank = c.need("ACCOUNT_BANK").trim()
        if (amount <= 0) refuse("The amount must be above 0.")
        val left = balance(me)
        if (amount > left) refuse("The amount is over your balance ($left VND).")
        val id = db.nextId(db.withdrawals)
        val row = rowOf("Id" to id, "MemberId" to me.s("Id"), "AmountVND" to amount.toString(), "TradingDate" to now(),
            "Code" to "WR" + id.padStart(4, '0'), "Title" to title, "FullName" to fullName, "AccountNumber" to accountNumber,
            "AccountBank" to bank, "CatCurrencyId" to c.str("CAT_CURRENCY_ID").ifEmpty { me.s("CatCurrencyId") }, "Valid" to "1", "Reason" to "")
        db.withdrawals.add(row)
        return JSONArray().put(row.pick("Id", "Code", "Valid"))
    }
}
