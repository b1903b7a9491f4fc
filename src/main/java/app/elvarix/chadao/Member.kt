package app.elvarix.chadao

import kotlinx.serialization.Serializable
import java.util.UUID

/**
 * Fields with null defaults may be absent in serialized input and decode as null.
 */
@Serializable
data class Member(
    val id: String,
    val name: String,
    val note: String? = null,
    val phone: String? = null,
    val contact: String? = null,
    val birthYear: Int? = null,
    val birthMonth: Int? = null,
    val birthDay: Int? = null,
    val birthLunar: Boolean? = null,
    val role: String? = null,
    /** When the person was added; 0 for entries from before this was kept. */
    val added: Long = 0L,
) {
    companion object {
        /**
         * Each call gets a fresh random UUID id and the current time as added, and every optional
         * field starts as null.
         */
        fun new(name: String) = Member(
            id = UUID.randomUUID().toString(),
            name = name,
            added = System.currentTimeMillis(),
        )
    }
}

/** A member's role as shown beside the name; no role reads as a plain member. */
fun roleLabel(role: String?): String = if (role.isNullOrBlank()) tr("成员") else role
