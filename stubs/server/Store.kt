// Stand-in for the app's REST server: its state in memory and the answer to each RestApi path.
package stubs.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.security.MessageDigest
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date

internal class User(val id: Long, val telephone: String, val created: Date) {
    var nickname: String? = "用户" + telephone.takeLast(4)
    var birthday: String? = null
    var bodyWeight = 0f
    var userHeight = 0f
    var gender = 0
    var avatar: String? = null
    var deviceToken: String? = null
    var onlyCode: String = ""
    val devices = mutableListOf<Device>()
}

internal class Device(val id: Long, val macAddress: String, var nickname: String?, var priority: Boolean, val created: Date)

/** A start told by data/addStartReportDate; open until reset or until its recording is uploaded. */
internal class StartRecord(val id: Long, val userId: Long, val macAddress: String?, val startTime: Date) {
    var open = true
}

internal class Token(val userId: Long, val expires: Long, val refreshToken: String) {
    var expired = false
}

internal class Store(private val dir: File) {

    companion object {
        private val apiPaths = setOf(
            "sso/getAuthCode", "sso/login", "sso/logout", "sso/refreshToken", "sso/sendCancelCode", "sso/cancelAccount",
            "userInfo/getUserInfo", "userInfo/updateUserInfo",
            "device/getDeviceList", "device/addBindDevice", "device/delDevice", "device/modifyDefaultDevice",
            "data/addStartReportDate", "data/checkDate", "data/addReportData", "data/getDailyBodyData",
            "data/getManyDayBodyDate", "data/getWeekBodyData", "data/getMonthBodyData", "data/showScore",
            "ask/getQuestionnaire", "ask/addQuestionAnswer", "myReport/reportUrl", "myReport/getDateRangeReport",
            "upgrade/appUpgradeInfo", "upgrade/appFirmwareInfo", "webContent/list",
        )

        fun isApiPath(path: String) = path in apiPaths
    }

    private val settings = readJson("settings.json")
    private val questionnaire = readJson("questionnaire.json")
    private val analysis = Analysis(settings.getAsJsonObject("analysis"))
    private val random = SecureRandom()
    private var nextId = 1L

    private val users = LinkedHashMap<Long, User>()
    private val tokens = HashMap<String, Token>()
    private val refreshTokens = HashMap<String, String>()
    private val authCodes = HashMap<String, Pair<String, Long>>()
    private val cancelCodes = HashMap<Long, String>()
    private val smsCodes = HashMap<String, String>()
    private var lastCode: String? = null
    private val starts = LinkedHashMap<Long, StartRecord>()
    private val sessions = LinkedHashMap<Long, Session>()
    private val avatars = HashMap<String, ByteArray>()

    private fun readJson(name: String): JsonObject = JsonParser.parseString(File(dir, name).readText()).asJsonObject

    // Wall-clock time through Date, whatever clock a test host substitutes for System.currentTimeMillis.
    private fun now() = Date().time

    private fun minutes(name: String) = settings.get(name).asLong * 60_000

    @Synchronized
    fun lastSmsCode(telephone: String?): String? = if (telephone == null) lastCode else smsCodes[telephone]

    @Synchronized
    fun expireTokens() {
        tokens.values.forEach { it.expired = true }
    }

    // ---------------------------------------------------------------- API

    @Synchronized
    fun api(c: Call): Any? {
        when (c.path) {
            "sso/getAuthCode" -> return getAuthCode(c)
            "sso/login" -> return login(c)
            "sso/refreshToken" -> return refreshToken(c)
        }
        if (!isApiPath(c.path)) throw ApiError(404, "接口不存在: ${c.path}")
        val user = auth(c)
        return when (c.path) {
            "sso/logout" -> logout(c)
            "sso/sendCancelCode" -> sendCancelCode(user)
            "sso/cancelAccount" -> cancelAccount(c, user)
            "userInfo/getUserInfo" -> userJson(user, c.base)
            "userInfo/updateUserInfo" -> updateUserInfo(c, user)
            "device/getDeviceList" -> user.devices.sortedByDescending { it.priority }.map { deviceJson(it) }
            "device/addBindDevice" -> addBindDevice(c, user)
            "device/delDevice" -> delDevice(c, user)
            "device/modifyDefaultDevice" -> modifyDefaultDevice(c, user)
            "data/addStartReportDate" -> addStartReportDate(c, user)
            "data/checkDate" -> mapOf("isValidRange" to inSleepWindow(c.needQuery("timeStr")))
            "data/addReportData" -> addReportData(c, user)
            "data/getDailyBodyData" -> parseDay(c.needQuery("dateStr")).let { day ->
                mine(user).filter { it.day == day }.map { analysis.sessionJson(it, sessions.values) }
            }
            "data/getManyDayBodyDate" -> manyDays(c, user)
            "data/getWeekBodyData" -> range(c.needQuery("dateRangeStr")).let {
                analysis.periodJson(minDate(user), it.first, it.second, mine(user), sessions.values)
            }
            "data/getMonthBodyData" -> monthRange(c.needQuery("dateStr")).let {
                analysis.periodJson(minDate(user), it.first, it.second, mine(user), sessions.values)
            }
            "data/showScore" -> session(c, user).let {
                it.scored = true
                it.score
            }
            "ask/getQuestionnaire" -> questionnaire
            "ask/addQuestionAnswer" -> addQuestionAnswer(c, user)
            "myReport/reportUrl" -> reportUrl(c, user)
            "myReport/getDateRangeReport" -> dateRangeReport(c, user)
            "upgrade/appUpgradeInfo" -> updateInfo(settings.getAsJsonObject("app"), c.versionName, c.base)
            "upgrade/appFirmwareInfo" -> updateInfo(settings.getAsJsonObject("firmware"), c.string("firmwareVersion"), c.base)
            "webContent/list" -> webContent(c)
            else -> throw ApiError(404, "接口不存在: ${c.path}")
        }
    }

    private fun auth(c: Call): User {
        val token = tokens[c.token ?: throw ApiError(401, "暂未登录或token已经过期")]
        if (token == null || token.expired || token.expires <= now()) throw ApiError(401, "暂未登录或token已经过期")
        return users[token.userId] ?: throw ApiError(401, "暂未登录或token已经过期")
    }

    private fun code(): String = (100000 + random.nextInt(900000)).toString()

    /** The stand-in for the SMS: printed, and kept for lastSmsCode. */
    private fun sms(telephone: String, code: String, purpose: String) {
        lastCode = code
        smsCodes[telephone] = code
        println("[StubServer] SMS to $telephone ($purpose): $code")
    }

    private fun getAuthCode(c: Call): String {
        val telephone = c.needQuery("telephone")
        val code = code()
        authCodes[telephone] = code to now() + minutes("authCodeMinutes")
        sms(telephone, code, "登录验证码")
        return "验证码已发送至 $telephone"
    }

    private fun login(c: Call): Map<String, Any?> {
        val telephone = c.need("telephone")
        val sent = authCodes[telephone]
        if (sent == null || sent.first != c.need("authCode") || sent.second < now()) throw ApiError(503, "验证码错误或已过期")
        authCodes.remove(telephone)
        var user = users.values.find { it.telephone == telephone }
        val isNewUser = user == null
        if (user == null) {
            user = User(nextId++, telephone, Date())
            user.onlyCode = hex(16)
            users[user.id] = user
        }
        return issue(user, isNewUser)
    }

    private fun hex(bytes: Int) = ByteArray(bytes).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    private fun issue(user: User, isNewUser: Boolean): Map<String, Any?> {
        val token = hex(16)
        val refreshToken = hex(16)
        tokens[token] = Token(user.id, now() + minutes("tokenMinutes"), refreshToken)
        refreshTokens[refreshToken] = token
        return linkedMapOf("isNewUser" to isNewUser, "token" to token, "refreshToken" to refreshToken, "onlyCode" to user.onlyCode)
    }

    /**
     * A refresh token is used once; an unknown one answers 403, not 401: the app's TokenInterceptor would take a 401
     * on its own refresh call for another expired token.
     */
    private fun refreshToken(c: Call): Map<String, Any?> {
        val oldToken = refreshTokens.remove(c.need("refreshToken")) ?: throw ApiError(403, "refresh token 无效")
        val user = tokens.remove(oldToken)?.let { users[it.userId] } ?: throw ApiError(403, "用户不存在")
        return issue(user, false)
    }

    private fun logout(c: Call): String? {
        tokens.remove(c.token)?.let { refreshTokens.remove(it.refreshToken) }
        return null
    }

    private fun sendCancelCode(user: User): String {
        val code = code()
        cancelCodes[user.id] = code
        sms(user.telephone, code, "注销验证码")
        return "验证码已发送至 ${user.telephone}"
    }

    private fun cancelAccount(c: Call, user: User): Long {
        if (cancelCodes[user.id] != c.needQuery("cancelCode")) throw ApiError(503, "验证码错误")
        cancelCodes.remove(user.id)
        users.remove(user.id)
        tokens.entries.removeIf { (_, token) -> (token.userId == user.id).also { if (it) refreshTokens.remove(token.refreshToken) } }
        starts.values.removeIf { it.userId == user.id }
        sessions.values.removeIf { it.userId == user.id }
        return user.id
    }

    // ---------------------------------------------------------------- user and devices

    private fun mine(user: User) = sessions.values.filter { it.userId == user.id }.sortedBy { it.start }

    /** The first day the user has: the day of the first login or of the earliest recording, whichever is earlier. */
    private fun minDate(user: User): Date = (mine(user).map { it.day } + dayOf(user.created)).minOrNull()!!

    private fun userJson(user: User, base: String): Map<String, Any?> = linkedMapOf(
        "id" to user.id,
        "telephone" to user.telephone,
        "nickname" to user.nickname,
        "birthday" to user.birthday,
        "bodyWeight" to user.bodyWeight,
        "userHeight" to user.userHeight,
        "gender" to user.gender,
        "icon" to user.avatar?.let { base + "avatar/" + it },
        "minDate" to minDate(user),
        "device" to user.devices.find { it.priority }?.let { deviceJson(it) },
    )

    /** Answers how many fields were stored. */
    private fun updateUserInfo(c: Call, user: User): Int {
        var changed = 0
        c.string("nickname")?.let { user.nickname = it; changed++ }
        c.string("birthday")?.let { user.birthday = it; changed++ }
        c.body.get("bodyWeight")?.let { user.bodyWeight = it.asFloat; changed++ }
        c.body.get("userHeight")?.let { user.userHeight = it.asFloat; changed++ }
        c.body.get("gender")?.let { user.gender = it.asInt; changed++ }
        c.string("deviceToken")?.let { user.deviceToken = it; changed++ }
        c.string("imgBaseStr")?.let {
            val bytes = try {
                Base64.getMimeDecoder().decode(it.substringAfter("base64,"))
            } catch (e: IllegalArgumentException) {
                throw ApiError(404, "参数检验失败: imgBaseStr")
            }
            val suffix = (c.string("imgSuffix") ?: "png").filter { ch -> ch.isLetterOrDigit() }
            val name = "${user.id}-${nextId++}.$suffix"
            avatars[name] = bytes
            user.avatar = name
            changed++
        }
        if (changed == 0) throw ApiError(404, "参数检验失败")
        return changed
    }

    private fun deviceJson(d: Device): Map<String, Any?> = linkedMapOf(
        "id" to d.id.toString(), "macAddress" to d.macAddress, "nickname" to d.nickname,
        "status" to true, "priority" to d.priority, "creatDatetime" to d.created,
    )

    private fun findDevice(c: Call, user: User): Device =
        user.devices.find { it.id.toString() == c.string("id") }
            ?: user.devices.find { it.macAddress.equals(c.string("macAddress"), ignoreCase = true) }
            ?: throw ApiError(404, "设备不存在")

    /** Binds the MAC (or renames it when bound); it becomes the default when asked or when there is none. Answers its id. */
    private fun addBindDevice(c: Call, user: User): Long {
        val mac = c.need("macAddress")
        val device = user.devices.find { it.macAddress.equals(mac, ignoreCase = true) }
            ?: Device(nextId++, mac, null, false, Date()).also { user.devices.add(it) }
        c.string("nickname")?.let { device.nickname = it }
        if (c.body.get("priority")?.asBoolean == true || user.devices.none { it.priority }) {
            user.devices.forEach { it.priority = it === device }
        }
        return device.id
    }

    /** Unbinds; when it was the default, the earliest bound device left becomes the default. Answers its id. */
    private fun delDevice(c: Call, user: User): Long {
        val device = findDevice(c, user)
        user.devices.remove(device)
        if (device.priority) user.devices.firstOrNull()?.priority = true
        return device.id
    }

    private fun modifyDefaultDevice(c: Call, user: User): Long {
        val device = findDevice(c, user)
        user.devices.forEach { it.priority = it === device }
        return device.id
    }

    // ---------------------------------------------------------------- recordings

    /** operationType 0 records a start (startTime, else now), 2 answers the open start, 3 closes it. */
    private fun addStartReportDate(c: Call, user: User): Map<String, Any?> {
        val mac = c.string("macAddress")
        val open = starts.values.filter { it.userId == user.id && it.open && it.macAddress.equals(mac, ignoreCase = true) }
        val record: StartRecord? = when (c.long("operationType")) {
            0L -> {
                open.forEach { it.open = false }
                val startTime = c.string("startTime")?.let { parseTime(it) } ?: Date()
                StartRecord(nextId++, user.id, mac, startTime).also { starts[it.id] = it }
            }
            2L -> open.lastOrNull()
            3L -> {
                open.forEach { it.open = false }
                null
            }
            else -> throw ApiError(404, "参数检验失败: operationType")
        }
        return linkedMapOf("startTimeId" to record?.id, "startTime" to record?.startTime)
    }

    /** Turns the hex into a recording by the rule (StubServer.kt), closes its start; answers the number of readings. */
    private fun addReportData(c: Call, user: User): Int {
        val start = c.long("startTimeId")?.let { starts[it] }?.takeIf { it.userId == user.id }
            ?: throw ApiError(404, "开始记录不存在: ${c.string("startTimeId")}")
        val hex = c.string("bodyDataStr") ?: ""
        if (!hex.all { it.isWhitespace() || it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }) {
            throw ApiError(404, "参数检验失败: bodyDataStr")
        }
        // A second upload for the same start replaces the first one's recording and keeps its taskId.
        val id = sessions.values.find { it.startId == start.id }?.id ?: nextId++
        val session = analysis.session(id, user.id, start.id, start.macAddress, c.string("firmwareVersion"),
            c.string("hardwareVersion"), start.startTime, parseTime(c.need("endTime")), hex)
        sessions[id] = session
        start.open = false
        return session.readings.size
    }

    private fun session(c: Call, user: User): Session =
        c.long("taskId")?.let { sessions[it] }?.takeIf { it.userId == user.id }
            ?: throw ApiError(404, "记录不存在: ${c.string("taskId")}")

    /** The sleep window of settings.json, which may pass midnight. */
    private fun inSleepWindow(timeStr: String): Boolean {
        fun seconds(text: String) = try {
            text.trim().split(':').map { it.toInt() }.let { it[0] * 3600 + it.getOrElse(1) { 0 } * 60 + it.getOrElse(2) { 0 } }
        } catch (e: Exception) {
            throw ApiError(404, "参数检验失败: $text")
        }
        val window = settings.getAsJsonObject("sleepWindow")
        val t = seconds(timeStr)
        val from = seconds(window.get("start").asString)
        val to = seconds(window.get("end").asString)
        return if (from <= to) t in from..to else t >= from || t <= to
    }

    /** "yyyy-MM-dd,yyyy-MM-dd" */
    private fun range(text: String): Pair<Date, Date> {
        val parts = text.split(',')
        if (parts.size != 2) throw ApiError(404, "参数检验失败: $text")
        return parseDay(parts[0]) to parseDay(parts[1])
    }

    /** The days in range that have recordings, newest first, each with its recordings. */
    private fun manyDays(c: Call, user: User): Map<String, Any?> {
        val (from, to) = range(c.needQuery("dateRangeStr"))
        val byDay = mine(user).filter { it.day >= from && it.day <= to }.groupBy { it.day }
        return linkedMapOf(
            "minDate" to minDate(user),
            "manyDayBodyList" to byDay.keys.sortedDescending().map { day ->
                linkedMapOf("day" to day, "bodyDataList" to byDay.getValue(day).map { analysis.sessionJson(it, sessions.values) })
            },
        )
    }

    // ---------------------------------------------------------------- questionnaire and reports

    /** answerList [{questionId, index}]: each answer's score from questionnaire.json; answers the result page. */
    private fun addQuestionAnswer(c: Call, user: User): Map<String, Any?> {
        val session = session(c, user)
        val answers = c.body.get("answerList")?.takeIf { it.isJsonArray }?.asJsonArray ?: throw ApiError(404, "参数检验失败: answerList")
        var total = 0
        for (answer in answers) {
            val a = answer.asJsonObject
            val question = questionnaire.getAsJsonArray("questionList").map { it.asJsonObject }
                .find { it.get("id").asInt == a.get("questionId")?.asInt }
                ?: throw ApiError(404, "问题不存在: ${a.get("questionId")}")
            total += question.getAsJsonArray("answerList").map { it.asJsonObject }
                .find { it.get("index").asInt == a.get("index")?.asInt }?.get("score")?.asInt
                ?: throw ApiError(404, "答案不存在: ${a.get("index")}")
        }
        session.answerScore = total
        return mapOf("webUrl" to "${c.base}questionnaire-result?user=${user.id}&taskId=${session.id}")
    }

    /** nowDate, type (0 week ending nowDate, 1 month of nowDate, 2 day), recently, taskId: a report page served here. */
    private fun reportUrl(c: Call, user: User): Map<String, Any?> {
        val date = formatDay(parseDay(c.need("nowDate")))
        val type = c.long("type") ?: 2
        if (type !in 0..2) throw ApiError(404, "参数检验失败: type")
        val taskId = c.long("taskId")?.let { session(c, user).id }
        val url = "${c.base}report?user=${user.id}&type=$type&date=$date&recently=${c.long("recently") ?: 0}" +
            (taskId?.let { "&taskId=$it" } ?: "")
        return mapOf("reportUrl" to url)
    }

    /**
     * Every day of the month "yyyy-MM": reportType 1 on the month's last day when the month has recordings, else 0
     * on a Sunday when its week (Monday to Sunday) has recordings, else 2 on a day with recordings, else -1.
     */
    private fun dateRangeReport(c: Call, user: User): Map<String, Any?> {
        val (first, last) = monthRange(c.needQuery("dateStr"))
        val days = mine(user).filter { it.readings.isNotEmpty() }.map { it.day }.toSet()
        return linkedMapOf(
            "minDate" to minDate(user),
            "daySelectorList" to daysBetween(first, last).map { day ->
                val type = when {
                    day == last && days.any { it >= first && it <= last } -> 1
                    SimpleDateFormat("u").format(day) == "7" && days.any { it >= addDays(day, -6) && it <= day } -> 0
                    day in days -> 2
                    else -> -1
                }
                linkedMapOf("dateStr" to day, "reportType" to type)
            },
        )
    }

    // ---------------------------------------------------------------- updates and web content

    /** The entry of settings.json when its appVersion is newer than the version sent, else an empty UpdateAppInfo. */
    private fun updateInfo(entry: JsonObject, version: String?, base: String): Map<String, Any?> {
        val latest = entry.get("appVersion").asString
        if (compareVersions(latest, version ?: "0") <= 0) return mapOf("isForced" to false)
        val file = entry.get("file").asString
        return linkedMapOf(
            "id" to entry.get("id").asLong,
            "versionName" to entry.get("versionName").asString,
            "appVersion" to latest,
            "md5" to md5(File(dir, "files/$file").readBytes()),
            "fileUrl" to "${base}files/$file",
            "details" to entry.get("details").asString,
            "isForced" to entry.get("isForced").asBoolean,
        )
    }

    private fun compareVersions(a: String, b: String): Int {
        val x = a.split('.').map { part -> part.filter { it.isDigit() }.toIntOrNull() ?: 0 }
        val y = b.split('.').map { part -> part.filter { it.isDigit() }.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(x.size, y.size)) {
            val d = x.getOrElse(i) { 0 }.compareTo(y.getOrElse(i) { 0 })
            if (d != 0) return d
        }
        return 0
    }

    private fun md5(bytes: ByteArray) = MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }

    private fun webContent(c: Call): Map<String, Any?> {
        val links = settings.getAsJsonObject("webContent").getAsJsonArray(c.needQuery("type")) ?: JsonArray()
        return mapOf("datalist" to links.map { it.asJsonObject }.map {
            mapOf("title" to it.get("title").asString, "webUrl" to "${c.base}pages/${it.get("page").asString}")
        })
    }

    // ---------------------------------------------------------------- pages and files (no token: the web view has none)

    @Synchronized
    fun page(c: Call): Page? {
        val html = "text/html; charset=utf-8"
        return when {
            c.path.startsWith("pages/") -> file("pages", c.path.removePrefix("pages/"), html)
            c.path.startsWith("files/") -> file("files", c.path.removePrefix("files/"), "application/octet-stream")
            c.path.startsWith("avatar/") -> avatars[c.path.removePrefix("avatar/")]?.let {
                Page(200, "image/" + c.path.substringAfterLast('.'), it)
            } ?: Page(404, html, "not found".toByteArray())
            c.path == "report" -> Page(200, html, reportPage(c).toByteArray())
            c.path == "questionnaire-result" -> Page(200, html, resultPage(c).toByteArray())
            else -> null
        }
    }

    private fun file(folder: String, name: String, type: String): Page {
        val file = File(dir, "$folder/$name")
        return if (name.matches(Regex("[A-Za-z0-9._-]+")) && file.isFile) Page(200, type, file.readBytes())
        else Page(404, "text/plain", "not found".toByteArray())
    }

    private fun reportPage(c: Call): String {
        val user = c.query["user"]?.toLongOrNull()?.let { users[it] } ?: return "<html><body><p>用户不存在</p></body></html>"
        val date = parseDay(c.query["date"] ?: formatDay(Date()))
        val type = c.query["type"]?.toIntOrNull() ?: 2
        val (from, to) = when (type) {
            0 -> addDays(date, -6) to date
            1 -> monthRange(formatDay(date))
            else -> date to date
        }
        val taskId = c.query["taskId"]?.toLongOrNull()
        val chosen = mine(user).filter { if (taskId != null) it.id == taskId else it.day >= from && it.day <= to }
        val title = when (type) {
            0 -> "周报 ${formatDay(from)} 至 ${formatDay(to)}"
            1 -> "月报 ${formatDay(from).take(7)}"
            else -> "日报 ${formatDay(date)}"
        }
        // Questionnaire links only on day reports: the screens showing those take the link over (recently 1: the
        // report tab, 0: a report picked by date), each for its own host.
        val link = if (type != 2) null else settings.getAsJsonObject("questionnaireLink").get(c.query["recently"] ?: "0")?.asString
        return analysis.reportPage(title, chosen, sessions.values, link)
    }

    private fun resultPage(c: Call): String {
        val session = c.query["taskId"]?.toLongOrNull()?.let { sessions[it] }
        val score = session?.takeIf { it.userId.toString() == c.query["user"] }?.answerScore
            ?: return "<html><body><p>暂无问卷结果</p></body></html>"
        val text = questionnaire.getAsJsonArray("resultLevels").map { it.asJsonObject }
            .filter { it.get("minScore").asInt <= score }.maxByOrNull { it.get("minScore").asInt }?.get("text")?.asString ?: ""
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>问卷结果</title></head><body>" +
            "<h1>问卷结果</h1><p>记录 ${formatTime(session.start)} 至 ${formatTime(session.end)}</p>" +
            "<p>得分 $score</p><p>$text</p></body></html>"
    }
}
