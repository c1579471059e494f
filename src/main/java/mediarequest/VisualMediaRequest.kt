/*
 * Holds a mutable MIME type read by the picker's intent builder; null leaves the intent untyped.
 */
package mediarequest

class VisualMediaRequest {
    @JvmField var mediaType: String? = null
}
