package app.reminder

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle
import java.time.temporal.ChronoUnit
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

internal object PlanningStore {
    private const val WIDGET_FILE = "planning-widget-v1.json"
    private const val VISUAL_FILE = "widget-visual-v1.json"
    private const val ACTIONS_FILE = "planning-actions-v1.json"
    /**
     * Only the existence of this file matters: completeTodo refuses to queue while it exists.
     */
    private const val PAUSED_FILE = "planning-actions-paused"

    /**
     * STRICT resolving rejects impossible dates such as the 30th of February; 'uuuu' is the
     * proleptic year, which STRICT needs because 'yyyy' would also require an era.
     */
    private val DATE_FORMAT = DateTimeFormatter.ofPattern("uuuu-MM-dd").withResolverStyle(ResolverStyle.STRICT)
    private val ID_PATTERN = Regex("^[A-Za-z0-9._-]{1,128}$")
    /**
     * 24-hour HH:mm, so "09:05" passes and "24:00" or "9:05" fail.
     */
    private val TIME_PATTERN = Regex("^([01][0-9]|2[0-3]):[0-5][0-9]$")
    private val ALLOWED_COLORS = setOf("purple", "indigo", "blue", "teal", "green", "orange", "red", "pink", "gray")

    fun saveWidgetState(context: Context, snapshotJson: String, visual: Map<String, Any?>) = synchronized(this) {
        // Parsing comes first, so an invalid snapshot throws before either file changes. A
        // snapshot with a different contextId is always accepted, and an equal sequence is
        // allowed.
        val parsed = parseWidgetState(snapshotJson)
        // Reject an older snapshot of the same context.
        loadWidgetState(context)?.let { current ->
            require(current.contextId != parsed.contextId || parsed.sequence >= current.sequence)
        }
        // The map must serialize to under 4096 characters and hold an Int 1 under "version"; a
        // Long 1 does not compare equal here.
        val visualJson = JSONObject(visual).toString(); require(visualJson.length < 4 * 1024 && visual["version"] == 1)
        // The snapshot is written before the visual file, so if the second write fails the new
        // snapshot stays paired with the old visual settings.
        writeFile(context, WIDGET_FILE, snapshotJson)
        writeFile(context, VISUAL_FILE, visualJson)
    }

    fun completeTodo(revision: Int, context: Context, todoId: String, datasetId: String) = synchronized(this) {
        check(!File(context.noBackupFilesDir, PAUSED_FILE).exists())
        val dataset = checkNotNull(loadWidgetState(context))
        check(dataset.datasetId == datasetId)
        val current = dataset.days.asSequence().flatMap { it.todos.asSequence() }
            .firstOrNull { it.id == todoId && it.revision == revision }
        check(current != null)
        val actions = loadActions(context).toMutableList()
        // The same completion is already queued.
        if (actions.any { it.getString("todoId") == todoId && it.getString("datasetId") == datasetId && it.getInt("revision") == revision }) return@synchronized
        // Capping the queue at 128 here keeps the queue within the 128-entry limit that
        // loadActions enforces.
        check(actions.size < 128)
        // The random actionId is the key that removeActions uses to drop this entry once it is
        // consumed.
        actions.add(JSONObject()
            .put("version", 1)
            .put("action", "complete")
            .put("source", "androidWidget")
            .put("actionId", UUID.randomUUID().toString())
            .put("todoId", todoId)
            .put("datasetId", datasetId)
            .put("revision", revision)
            .put("occurredAtMs", System.currentTimeMillis()))
        writeFile(context, ACTIONS_FILE, JSONArray(actions).toString())
    }

    fun loadActions(context: Context): MutableList<JSONObject> = synchronized(this) {
        // A missing queue file reads as an empty list. Malformed JSON or more than 128 entries
        // throws here rather than being caught.
        val text = readFile(context, ACTIONS_FILE) ?: "[]"
        val array = JSONArray(text); require(array.length() <= 128)
        MutableList(array.length()) { array.getJSONObject(it) }
    }

    fun removeActions(context: Context, consumedIds: Set<String>) = synchronized(this) {
        // Ids that match no entry are ignored, so an empty set rewrites the queue unchanged.
        val remaining = loadActions(context).filter { it.getString("actionId") !in consumedIds }
        writeFile(context, ACTIONS_FILE, JSONArray(remaining).toString())
    }

    fun setPaused(context: Context, paused: Boolean) = synchronized(this) {
        if (paused) writeFile(context, PAUSED_FILE, "paused")
        else File(context.noBackupFilesDir, PAUSED_FILE).let { if (it.exists()) check(it.delete()) }
    }

    fun loadWidgetState(context: Context): PlanningDataset? = synchronized(this) {
        // A read failure or a rejected snapshot yields null, just like a missing file.
        runCatching { readFile(context, WIDGET_FILE)?.let(::parseWidgetState) }.getOrNull()
    }

    fun loadWidgetVisual(context: Context): JSONObject = synchronized(this) {
        runCatching { JSONObject(readFile(context, VISUAL_FILE) ?: "{}") }.getOrDefault(JSONObject())
    }

    fun getTodoIds(context: Context): Set<String> = synchronized(this) {
        val datasetId = loadWidgetState(context)?.datasetId ?: return@synchronized emptySet()
        runCatching {
            // Revisions are ignored here, so a queued completion of an outdated revision still
            // counts, unlike in getCompletedTodoIds.
            loadActions(context)
                .filter { it.getString("datasetId") == datasetId }
                .map { it.getString("todoId") }
                .toSet()
        }.getOrDefault(emptySet())
    }

    fun getCompletedTodoIds(
        context: Context,
        dataset: PlanningDataset?,
    ): Set<String> = synchronized(this) {
        if (dataset == null) return@synchronized emptySet()
        val todosById = dataset.days
            .asSequence()
            .flatMap { it.todos.asSequence() }
            .associate { it.id to it.revision }
        runCatching {
            loadActions(context)
                .filter { action ->
                    action.getString("datasetId") == dataset.datasetId &&
                        todosById[action.getString("todoId")] == action.getInt("revision")
                }
                .map { it.getString("todoId") }
                .toSet()
        }.getOrDefault(emptySet())
    }

    private fun parseWidgetState(text: String): PlanningDataset {
        // Bounds the encoded size at 512 KiB before any JSON parsing.
        require(text.toByteArray().size <= 512 * 1024)
        val json = JSONObject(text)
        require(json.int("version") == 1)
        val datasetId = json.getString("datasetId")
        val contextId = json.getString("contextId")
        require(ID_PATTERN.matches(datasetId) && ID_PATTERN.matches(contextId))
        val sequence = json.long("sequence")
        val generatedAtMs = json.long("generatedAtMs")
        require(sequence > 0 && generatedAtMs > 0)
        val displayStart = parseDate(json.getString("displayStart"))
        val displayEnd = parseDate(json.getString("displayEnd"))
        // The display window spans 90 days inclusive, since between() excludes the end day.
        require(ChronoUnit.DAYS.between(displayStart, displayEnd) == 89L)
        val coverageStart = parseDate(json.getString("coverageStart"))
        val coverageEnd = parseDate(json.getString("coverageEnd"))
        val rows = json.getJSONArray("days")
        // The row count is 124 plus the start's offset from Monday minus the end's offset, which
        // is 119 or 126. With a Monday start, the window ends on a Saturday 89 days later. That
        // week's Monday is 84 days after the start, plus 34 gives 118, so there are 119 rows.
        require(rows.length() in 119..126)
        // Coverage starts on the Monday of the first displayed week.
        require(coverageStart == displayStart.minusDays((displayStart.dayOfWeek.value - 1).toLong()))
        val coverageEndWeekday = displayEnd.minusDays((displayEnd.dayOfWeek.value - 1).toLong())
        // Monday plus 34 days is a Sunday, so coverage ends on the Sunday four weeks after the
        // last displayed week.
        require(coverageEnd == coverageEndWeekday.plusDays(34))

        // Todo ids must be unique across the whole dataset.
        val ids = mutableSetOf<String>()
        val days = MutableList(rows.length()) { index ->
            val row = rows.getJSONObject(index)
            val date = parseDate(row.getString("date"))
            // Rows must be consecutive days from coverageStart. Together with the last-row check,
            // this pins the row count to the exact span.
            require(date == coverageStart.plusDays(index.toLong()))
            val todoRows = row.getJSONArray("todos")
            val completedCount = row.int("count")
            require(todoRows.length() <= 24 && completedCount >= todoRows.length())
            val todos = MutableList(todoRows.length()) { parseTodo(todoRows.getJSONObject(it), ids) }
            val completedRows =
                if (row.has("completedTodos")) row.getJSONArray("completedTodos") else JSONArray()
            require(todoRows.length() + completedRows.length() <= 24)
            val completedTodos = MutableList(completedRows.length()) {
                parseTodo(completedRows.getJSONObject(it), ids)
            }
            val shift = row.optJSONObject("shift")?.let {
                val name = it.getString("name")
                val color = it.getString("color")
                require(name.length in 1..12 && color in ALLOWED_COLORS)
                // A non-boolean "rest" throws ClassCastException, not IllegalArgumentException.
                // loadWidgetState still catches it, but saveWidgetState passes it to the caller.
                Shift(name, color, it.get("rest") as Boolean)
            }
            // isNull is true both for a missing key and for an explicit JSON null.
            val calendarLabel = if (row.isNull("calendarLabel")) {
                null
            } else {
                val label = row.get("calendarLabel")
                require(label is String && label.length in 1..8)
                // Labels may not have leading or trailing whitespace or control characters.
                require(label == label.trim() && label.none(Char::isISOControl))
                label
            }
            DayEntry(date, completedCount, todos, shift, completedTodos, calendarLabel)
        }
        require(days.last().date == coverageEnd)
        // A non-boolean scheduleEnabled also fails through the cast.
        return PlanningDataset(datasetId, contextId, sequence, generatedAtMs, displayStart, displayEnd, json.get("scheduleEnabled") as Boolean, days)
    }

    private fun parseTodo(json: JSONObject, ids: MutableSet<String>): TodoItem {
        val id = json.getString("id")
        val revision = json.int("revision")
        val title = json.getString("title")
        val color = json.getString("color")
        val time = if (json.isNull("time")) null else json.getString("time")
        require(ID_PATTERN.matches(id) && revision > 0 && title.length in 1..120 && color in ALLOWED_COLORS)
        require(time == null || TIME_PATTERN.matches(time))
        // add returns false for an id already seen on any day or in either list, so a repeat
        // throws.
        require(ids.add(id))
        return TodoItem(id, revision, title, color, time)
    }

    @JvmStatic
    fun parseDate(text: String): LocalDate {
        // With this length check, only plain four-digit years pass, such as "2024-05-06", because
        // 'uuuu' alone would also accept signed years longer than four digits.
        require(text.length == 10)
        return LocalDate.parse(text, DATE_FORMAT)
    }

    /**
     * A number such as 3000000000 passes long() but fails this range check.
     */
    private fun JSONObject.int(name: String): Int = long(name).also { require(it in Int.MIN_VALUE..Int.MAX_VALUE) }.toInt()

    // Only integral JSON numbers are accepted.
    private fun JSONObject.long(name: String): Long {
        val value = get(name)
        // Rejects doubles such as 1.5 and quoted numbers.
        require(value is Int || value is Long)
        return (value as Number).toLong()
    }

    private fun readFile(context: Context, name: String): String? {
        val file = File(context.noBackupFilesDir, name)
        if (!file.exists()) return null
        // Checks the file size before reading, so an oversized file is never loaded into memory.
        require(file.length() <= 512 * 1024)
        // If a backup left by an interrupted write exists, AtomicFile reads from that backup.
        return AtomicFile(file).readFully().toString(Charsets.UTF_8)
    }

    private fun writeFile(context: Context, name: String, text: String) {
        val file = AtomicFile(File(context.noBackupFilesDir, name))
        val output = file.startWrite()
        // If the write fails, failWrite discards the partial data and keeps the previous file, and
        // the exception is rethrown to the caller.
        try {
            output.write(text.toByteArray(Charsets.UTF_8))
            file.finishWrite(output)
        } catch (e: Exception) {
            file.failWrite(output)
            throw e
        }
    }
}
