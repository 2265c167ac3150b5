// Stand-in for the app's REST server: the one analysis rule (see StubServer.kt's header) and what is computed from it.
package stubs.server

import com.google.gson.JsonObject
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

/** One run of readings in the same state: erectionStatus 1 = event, 0 = none. */
internal class Segment(val start: Date, val seconds: Long, val status: Int, val score: Int)

/** One uploaded recording (the app's taskId is its id). */
internal class Session(
    val id: Long,
    val userId: Long,
    val startId: Long,
    val mac: String?,
    val firmwareVersion: String?,
    val hardwareVersion: String?,
    val start: Date,
    val end: Date,
    val hex: String,
    val readings: List<Long>,
    val segments: List<Segment>,
    val score: Int,
) {
    /** Set by data/showScore. */
    var scored = false

    /** Set by ask/addQuestionAnswer: the questionnaire's total score. */
    var answerScore: Int? = null

    val events: List<Segment> get() = segments.filter { it.status == 1 }
    val eventSeconds: Long get() = events.sumOf { it.seconds }
    val seconds: Long get() = (end.time - start.time) / 1000

    /** A recording belongs to the day it ends on (the morning after the night). */
    val day: Date get() = dayOf(end)

    /** -1 no readings, 0 not yet shown as a score, 1 scored. */
    val scoreStatus: Int get() = if (readings.isEmpty()) -1 else if (scored) 1 else 0

    /** 0 no questionnaire, 1 questionnaire offered (scored, not answered), 2 answered. */
    val questionStatus: Int get() = if (answerScore != null) 2 else if (scored) 1 else 0
}

internal class Analysis(cfg: JsonObject) {
    private val threshold = cfg.get("threshold").asLong
    private val sessionTargetMinutes = cfg.get("sessionTargetMinutes").asLong
    private val eventTargetMinutes = cfg.get("eventTargetMinutes").asLong
    private val goodScore = cfg.get("goodScore").asInt
    private val fairScore = cfg.get("fairScore").asInt

    /** Level names by grade: 0 poor, 1 fair, 2 good. */
    private val gradeNames = listOf("异常", "一般", "良好")

    fun session(id: Long, userId: Long, startId: Long, mac: String?, fw: String?, hw: String?, start: Date, end: Date, hex: String): Session {
        val clean = hex.filter { !it.isWhitespace() }
        val readings = (0 until clean.length / 8).map { clean.substring(it * 8, it * 8 + 8).toLong(16) }
        val n = readings.size
        // The readings share the recording's time evenly; an end not after the start gives each one minute.
        val totalMs = if (end.time > start.time) end.time - start.time else n * 60_000L
        fun at(i: Int) = start.time + totalMs * i / maxOf(n, 1)
        val segments = mutableListOf<Segment>()
        var i = 0
        while (i < n) {
            val status = if (readings[i] >= threshold) 1 else 0
            var j = i
            while (j < n && (readings[j] >= threshold) == (status == 1)) j++
            val seconds = (at(j) - at(i)) / 1000
            val score = if (status == 1) capped(seconds, eventTargetMinutes) else 0
            segments.add(Segment(Date(at(i)), seconds, status, score))
            i = j
        }
        val eventSeconds = segments.filter { it.status == 1 }.sumOf { it.seconds }
        return Session(id, userId, startId, mac, fw, hw, start, Date(start.time + totalMs), clean, readings, segments,
            capped(eventSeconds, sessionTargetMinutes))
    }

    private fun capped(seconds: Long, targetMinutes: Long) = minOf(100L, 100 * seconds / (60 * targetMinutes)).toInt()

    /** 0 poor, 1 fair, 2 good. */
    fun grade(score: Double): Int = if (score >= goodScore) 2 else if (score >= fairScore) 1 else 0

    /**
     * Percentage of all stored recordings with readings (every user's) that score higher than this score when it is
     * poor, else lower: the screens show it as "低于 N%" for a poor result and "优于 N%" for a good one.
     */
    fun compare(score: Double, all: Collection<Session>): Float {
        val withData = all.filter { it.readings.isNotEmpty() }
        if (withData.isEmpty()) return 0f
        val count = if (grade(score) == 0) withData.count { it.score > score } else withData.count { it.score < score }
        return (100.0 * count / withData.size).toFloat()
    }

    /**
     * A recording as BodyDataDaily / BodyDataListItem. The session level counts 0 good, 1 fair, 2 poor; an event's
     * scoreLevel is its score / 20 (0..4, the app's one to five stars). Segments newest first.
     */
    fun sessionJson(s: Session, all: Collection<Session>): Map<String, Any?> {
        val level = 2 - grade(s.score.toDouble())
        val events = s.events
        return linkedMapOf(
            "id" to s.id,
            "dayStr" to formatDay(s.day),
            "startTime" to s.start,
            "endTime" to s.end,
            "totalDuration" to s.seconds,
            // Shown by the day screens as the average duration (平均时长), rounded up to minutes.
            "durationTotal" to if (events.isEmpty()) 0L else s.eventSeconds / events.size,
            "erectionTotal" to events.size,
            "times" to events.size,
            "score" to s.score.toFloat(),
            "scoreLevel" to level,
            "scoreLevelName" to gradeNames[2 - level],
            "weightingScore" to s.score.toFloat(),
            "weightingScoreLevel" to level,
            "weightingScoreLevelName" to gradeNames[2 - level],
            "compareWithUser" to compare(s.score.toDouble(), all),
            "scoreStatus" to s.scoreStatus,
            "showScore" to s.scored,
            "showReport" to if (s.scored) 1 else 0,
            "questionStatus" to s.questionStatus,
            "bodyDataDailyList" to s.segments.reversed().map {
                linkedMapOf(
                    "startTime" to it.start,
                    "score" to it.score.toFloat(),
                    "duration" to it.seconds,
                    "erectionStatus" to it.status,
                    "scoreLevel" to minOf(4, it.score / 20),
                )
            },
        )
    }

    /**
     * WeekOrMonthBodyData for the days from..to (inclusive): totals over the recordings with readings whose day is
     * in range, one item per day. Here levels count 0 poor, 1 fair, 2 good, and -1 ("未监测") for a day without data.
     */
    fun periodJson(minDate: Date, from: Date, to: Date, mine: Collection<Session>, all: Collection<Session>): Map<String, Any?> {
        val inRange = mine.filter { it.readings.isNotEmpty() && it.day >= from && it.day <= to }
        val events = inRange.flatMap { it.events }
        val score = if (inRange.isEmpty()) 0.0 else inRange.map { it.score }.average()
        val days = daysBetween(from, to).map { day ->
            val daySessions = inRange.filter { it.day == day }
            val dayLevel = if (daySessions.isEmpty()) -1 else grade(daySessions.map { it.score }.average())
            linkedMapOf(
                "day" to day,
                "duration" to daySessions.sumOf { it.seconds },
                "erectionDuration" to daySessions.sumOf { it.eventSeconds },
                "status" to if (daySessions.isEmpty()) 0 else 1,
                "scoreLevel" to dayLevel,
                "scoreLevelName" to if (dayLevel == -1) "未监测" else gradeNames[dayLevel],
            )
        }
        val level = if (inRange.isEmpty()) -1 else grade(score)
        return linkedMapOf(
            "minDate" to minDate,
            "erectionTotal" to events.size,
            "avgErectionDuration" to if (events.isEmpty()) 0L else events.sumOf { it.seconds } / events.size,
            "score" to score.toFloat(),
            "scoreLevel" to level,
            "scoreLevelName" to if (level == -1) "未监测" else gradeNames[level],
            "compareWithUser" to if (inRange.isEmpty()) 0f else compare(score, all),
            "isCheck" to inRange.isNotEmpty(),
            "showReport" to if (inRange.isEmpty()) 0 else 1,
            "bodyDataDailyList" to days,
        )
    }

    /** An HTML report of the recordings in from..to (or only taskId's), with a questionnaire link per scored one not answered. */
    fun reportPage(title: String, sessions: List<Session>, all: Collection<Session>, questionnaireLink: String?): String {
        val withData = sessions.filter { it.readings.isNotEmpty() }
        val events = withData.flatMap { it.events }
        val score = if (withData.isEmpty()) 0.0 else withData.map { it.score }.average()
        val html = StringBuilder()
        html.append("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>").append(title).append("</title></head><body>")
        html.append("<h1>").append(title).append("</h1>")
        if (withData.isEmpty()) {
            html.append("<p>暂无数据</p>")
        } else {
            html.append("<p>记录 ").append(withData.size).append(" 次，事件 ").append(events.size).append(" 次，共 ")
                .append(events.sumOf { it.seconds } / 60).append(" 分钟；平均得分 ").append(score.toInt())
                .append("（").append(gradeNames[grade(score)]).append("），").append(if (grade(score) == 0) "低于 " else "高于 ")
                .append(compare(score, all).toInt()).append("% 的记录</p>")
            html.append("<table border=\"1\"><tr><th>开始</th><th>结束</th><th>事件</th><th>事件分钟</th><th>得分</th><th>问卷</th></tr>")
            for (s in withData) {
                html.append("<tr><td>").append(formatTime(s.start)).append("</td><td>").append(formatTime(s.end))
                    .append("</td><td>").append(s.events.size).append("</td><td>").append(s.eventSeconds / 60)
                    .append("</td><td>").append(s.score).append("</td><td>")
                when {
                    s.answerScore != null -> html.append("已填写（").append(s.answerScore).append(" 分）")
                    s.scored && questionnaireLink != null -> html.append("<a href=\"").append(questionnaireLink)
                        .append(s.id).append("\">填写问卷</a>")
                    else -> html.append("-")
                }
                html.append("</td></tr>")
            }
            html.append("</table>")
        }
        return html.append("</body></html>").toString()
    }
}

internal fun formatDay(date: Date): String = SimpleDateFormat("yyyy-MM-dd").format(date)

internal fun formatTime(date: Date): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date)

internal fun parseDay(text: String): Date = try {
    SimpleDateFormat("yyyy-MM-dd").parse(text.trim())
} catch (e: Exception) {
    throw ApiError(404, "参数检验失败: $text")
}

internal fun parseTime(text: String): Date = try {
    SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(text.trim())
} catch (e: Exception) {
    throw ApiError(404, "参数检验失败: $text")
}

internal fun dayOf(date: Date): Date = parseDay(formatDay(date))

internal fun addDays(date: Date, days: Int): Date = Calendar.getInstance().let {
    it.time = date
    it.add(Calendar.DAY_OF_MONTH, days)
    it.time
}

internal fun daysBetween(from: Date, to: Date): List<Date> {
    val days = mutableListOf<Date>()
    var day = dayOf(from)
    while (day <= to) {
        days.add(day)
        day = addDays(day, 1)
    }
    return days
}

/** First and last day of the month "yyyy-MM" (or of the month of a "yyyy-MM-dd"). */
internal fun monthRange(text: String): Pair<Date, Date> {
    val first = parseDay(text.trim().take(7) + "-01")
    val last = Calendar.getInstance().let {
        it.time = first
        it.set(Calendar.DAY_OF_MONTH, it.getActualMaximum(Calendar.DAY_OF_MONTH))
        it.time
    }
    return first to last
}
