/*
 * Runs on a plain JVM: it records one consent source by code -30 and one by
 * ConsentSource.MANIFEST, then prints font style and JSON.
 */
package example

import app.bridge.CompatAdapter
import app.glue.DispatchAdapter
import encoders.JsonEncoderConfig
import fonts.FontInfo
import measurement.ConsentSource
import measurement.ConsentType

// Builds three adapters for roles that need no Android runtime and prints what they compute.
fun main() {
    val consent = CompatAdapter(20)
    consent.putSourceForCode(ConsentType.AD_STORAGE, -30)
    consent.putSource(ConsentType.ANALYTICS_STORAGE, ConsentSource.MANIFEST)
    println("consent: $consent")

    val font = FontInfo(700, true)
    val styles = CompatAdapter(0, null)
    println("font: weight ${styles.getWeight(font)}, italic ${styles.isItalic(font)}")

    val json = DispatchAdapter(JsonEncoderConfig(mapOf(), mapOf(), { mapOf("type" to it.javaClass.simpleName) }, true), 0)
    // The null note is dropped, the list keeps its null, and font, which has no encoder, becomes
    // {"type":"FontInfo"}.
    println("json: " + json.serialize(mapOf("weight" to 700, "tags" to listOf("bold", null), "note" to null, "font" to font)))
}
