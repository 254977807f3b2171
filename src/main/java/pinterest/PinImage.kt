/*
 * Value type for an image URL with width and height kept as strings; equality, hashCode and
 * toString all cover the three fields.
 */
package pinterest

import java.io.Serializable

class PinImage(
    val url: String,
    val width: String,
    val height: String
) : Serializable {
    override fun equals(other: Any?): Boolean {
        // && binds tighter than ||, so this reads as identity, or else a type check plus all three
        // fields equal.
        return this === other || (other is PinImage)
                && url == other.url && width == other.width && height == other.height
    }

    override fun hashCode(): Int {
        var result = url.hashCode()
        result = 31 * result + width.hashCode()
        result = 31 * result + height.hashCode()
        return result
    }

    override fun toString(): String {
        return "Pinterest(url=$url, width=$width, height=$height)"
    }

}
