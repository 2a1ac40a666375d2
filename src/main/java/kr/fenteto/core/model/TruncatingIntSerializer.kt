package kr.fenteto.core.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Lenient JSON serializer for a percentage value.
 *
 * Tolerates real-world inputs that strict [Int] parsing would reject:
 *   - JSON integer (`85`)             → returns 85
 *   - JSON float (`85.0`)              → truncates to 85
 *   - JSON float (`85.5`)              → floor to 85 (not 86)
 *   - JSON string (`"85"`)             → 85
 *   - JSON null / malformed / NaN      → 85
 *
 * Always serializes as a JSON integer in 1..99.
 *
 * Decoding is `JsonElement` based when paired with
 * `kotlinx.serialization.json.Json { ... }` instances; other decoders fall back
 * to a plain clamped [Decoder.decodeInt].
 */
object TruncatingIntSerializer : KSerializer<Int> {
    private const val DEFAULT_PERCENT = 85
    private const val MIN_PERCENT = 1
    private const val MAX_PERCENT = 99

    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("TruncatingInt", PrimitiveKind.INT)

    override fun serialize(encoder: Encoder, value: Int) {
        // Out-of-range values are clamped on write, so 0 encodes as 1 and 150 as 99.
        encoder.encodeInt(value.coerceIn(MIN_PERCENT, MAX_PERCENT))
    }

    /**
     * Non-JSON decoders never yield the null, string or decimal fallbacks; they only clamp.
     */
    override fun deserialize(decoder: Decoder): Int {
        // Non-JSON decoders: read a plain Int and clamp it.
        if (decoder !is JsonDecoder) {
            return decoder.decodeInt().coerceIn(MIN_PERCENT, MAX_PERCENT)
        }
        val element = decoder.decodeJsonElement()
        if (element is JsonNull) return DEFAULT_PERCENT
        // Arrays and objects have no primitive form, so they return the default instead of failing
        // the whole decode.
        val prim = runCatching { element.jsonPrimitive }.getOrNull() ?: return DEFAULT_PERCENT
        val asInt = prim.intOrNull
        if (asInt != null) return asInt.coerceIn(MIN_PERCENT, MAX_PERCENT)
        // Quoted decimals such as "85.5" fail intOrNull and are read here through the string
        // content.
        val asDbl = prim.doubleOrNull ?: prim.content.toDoubleOrNull() ?: return DEFAULT_PERCENT
        if (asDbl.isNaN()) return DEFAULT_PERCENT
        // Bounds are checked on the double before toInt, so 1e12 cannot saturate to Int.MAX_VALUE
        // first; 0.4 gives 1 and 120.7 gives 99.
        if (asDbl <= MIN_PERCENT) return MIN_PERCENT
        if (asDbl >= MAX_PERCENT) return MAX_PERCENT
        return asDbl.toInt().coerceIn(MIN_PERCENT, MAX_PERCENT)
    }
}
