/*
 * Creates a PdfDocument from a context and PdfiumCore, with an optional password.
 */
package pdf

import android.content.Context
import com.shockwave.pdfium.PdfDocument
import com.shockwave.pdfium.PdfiumCore

interface PdfSource {
    fun createDocument(context: Context, core: PdfiumCore, password: String?): PdfDocument
}
