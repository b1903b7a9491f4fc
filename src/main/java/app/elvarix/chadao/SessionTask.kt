/*
 * Serializable to-do item, optionally tied to a member, with a done flag.
 */
package app.elvarix.chadao

import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * 简版自定义待办。
 */
@Serializable
data class SessionTask(
    val id: String,
    val text: String,
    val memberId: String? = null,
    val done: Boolean = false,
) {
    companion object {
        /**
         * Assigns a random UUID string as id; done starts false.
         */
        fun new(text: String, memberId: String?) = SessionTask(
            id = UUID.randomUUID().toString(),
            text = text,
            memberId = memberId,
        )
    }
}
