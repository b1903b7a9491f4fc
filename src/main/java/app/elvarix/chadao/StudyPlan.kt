package app.elvarix.chadao

import kotlinx.serialization.Serializable

@Serializable
data class StudyPlan(
    val id: String,
    val name: String,
    val bookId: String,
    val bookName: String,
    val fromChapter: Int,
    val toChapter: Int,
    val perSession: Int,
    val start: Long,
    val weekdays: List<Int>,
    val everyNWeeks: Int,
    val minute: Int,                   // minutes since midnight (start)
    val endMinute: Int? = null,        // end time; null ⇒ minute + 120
    val done: List<String> = emptyList(),
    val remind: Boolean? = null,                  // null ⇒ on
    val remindAhead: Int? = null,                 // minutes before session; null ⇒ 60
    val members: List<Member>? = null,            // the cohort roster
    val guests: List<Member>? = null,             // visitors; no leader rotation
    val rotation: List<String>? = null,           // member ids — the rotating-leader order
    val leaderOverride: Map<String, String>? = null, // sessionKey → member id leading instead
    val tasks: Map<String, List<SessionTask>>? = null, // sessionKey → leader's task list
    val meetingURL: String? = null,               // video-conference link
    val updated: Long,
) {
    val roster: List<Member> get() = members ?: emptyList()
    val guestList: List<Member> get() = guests ?: emptyList()
    /**
     * Roster comes before guests, so member() returns the roster entry when an id appears in both.
     */
    val everyone: List<Member> get() = roster + guestList
    val remindOn: Boolean get() = remind ?: true
    val remindAheadMinutes: Int get() = remindAhead ?: 60
    val endMinuteValue: Int get() = endMinute ?: (minute + 120)
    val timeLabel: String get() = "%02d:%02d".format(minute / 60, minute % 60)
    /**
     * Only the end hour wraps past midnight: minute 1380 gives end 1500, shown as 23:00–01:00.
     */
    val timeRangeLabel: String get() = "%02d:%02d–%02d:%02d".format(
        minute / 60, minute % 60, endMinuteValue / 60 % 24, endMinuteValue % 60,
    )

    /**
     * Roster ids in rotating-leader order. Stored `rotation` entries that no
     * longer match a member are dropped; if the result is empty (nothing
     * stored yet, or every id stale) the roster order is used.
     */
    val rotationOrder: List<String>
        get() {
            // Read the roster once, since each read of the property rebuilds the list.
            val roster = roster
            // Ids kept in rotation must still match a roster member; guests never lead.
            val stored = (rotation ?: emptyList()).filter { id -> roster.any { it.id == id } }
            return stored.ifEmpty { roster.map { it.id } }
        }

    /** Cohort members in rotation order (see [rotationOrder]). */
    val leaders: List<Member>
        get() = rotationOrder.mapNotNull { id -> roster.find { it.id == id } }

    fun member(id: String?): Member? {
        if (id == null) return null
        return everyone.find { it.id == id }
    }

    /**
     * Resolve the leader for the occurrence `index` (1-based; 1 = start). An
     * explicit override wins — including an empty string, which means no
     * leader. Otherwise rotation position ((index-1) mod n).
     */
    fun leaderId(index: Int, key: String): String? {
        // An override for this key returns before the rotation is consulted; an empty-string
        // override yields null.
        leaderOverride?.get(key)?.let { return it.ifEmpty { null } }
        val order = rotationOrder
        if (order.isEmpty()) return null
        // Rotation position is (index-1) mod n, so with 3 leaders occurrence 1 gets order[0] and
        // occurrence 4 wraps back to order[0].
        return order[(index - 1) % order.size]
    }
}
