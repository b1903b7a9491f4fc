/*
 * Encodes booleans normally but decodes them forgivingly, so a property using this serializer does
 * not fail on a malformed value.
 */
package app.elvarix.chadao

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

// Lenient boolean: any JSON value that isn't a boolean (or a non-JSON decoder) yields true
// instead of throwing.
object LenientBool : KSerializer<Boolean> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("LenientBool", PrimitiveKind.BOOLEAN)
    override fun serialize(encoder: Encoder, value: Boolean) = encoder.encodeBoolean(value)
    override fun deserialize(decoder: Decoder): Boolean {
        // Outside JSON nothing is read from the decoder; the result is simply true.
        val jsonDecoder = decoder as? JsonDecoder ?: return true
        // Objects and arrays are not primitives, so they become null here and end up as true.
        val primitive = jsonDecoder.decodeJsonElement() as? JsonPrimitive
        // JsonNull or a number like 1 gives true; the string "false" still decodes to false, since
        // only the content is checked.
        return primitive?.booleanOrNull ?: true
    }
}
