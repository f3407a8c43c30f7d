// Stand-in for PdfiumAndroid (a native library that is not served): opens PDFs through PDFBox.
package com.shockwave.pdfium

import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument

class PdfiumCore {
    fun i(password: String?, bytes: ByteArray) = PdfDocument(Loader.loadPDF(bytes, password ?: ""))
}

class PdfDocument(@JvmField val document: PDDocument)
