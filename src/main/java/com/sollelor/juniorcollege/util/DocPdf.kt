/*
 * Lays out a certificate as a list of Parts and renders that same list for every format. page()
 * draws the Parts onto a white 1240×1754 bitmap and returns JPEG bytes. writeJpg saves those bytes
 * as they are, and writePdf wraps them as the only image of a one-page PDF. writeWord turns the
 * same Parts into docx paragraphs. All three go through write(), which decodes the photo, saves
 * the file in the cache folder and returns a FileProvider Uri, or null on any failure.
 */
package com.sollelor.juniorcollege.util

import android.content.Context
import android.graphics.*
import android.graphics.Paint.Align.*
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.*
import java.util.zip.*

// One A4 page as PDF, Word (.docx) or JPG.
object DocPdf {
    // photo holds a Uri string or null. With letterhead false the heading lines are kept, but
    // their text is blank.
    data class CertificatePrint(
        val collegeName: String, val collegeAddress: String, val title: String, val body: String,
        val place: String, val date: String, val letterhead: Boolean, val photo: String?
    )

    // A line of the page from the top; a null text is the photo.
    private class Part(val text: String?, val size: Int = 28, val align: Paint.Align = LEFT)

    private const val WIDTH = 1240 // A4 at 150 dpi
    private const val MARGIN = 110f

    // The page for every format; without the letterhead its space stays blank for printed paper.
    private fun parts(p: CertificatePrint, photo: Bitmap?) = listOfNotNull(
        Part(if (p.letterhead) p.collegeName else "", 44, CENTER), Part(if (p.letterhead) p.collegeAddress else "", 26, CENTER),
        Part(""), photo?.let { Part(null, 0, RIGHT) }, Part(p.title.uppercase(), 40, CENTER), Part("")
    ) + "${p.body}\n\nPlace: ${p.place}\nDate: ${p.date}\n".split("\n").map { Part(it) } + listOf("____________________", "Principal").map { Part(it, 28, RIGHT) }

    private fun jpeg(bitmap: Bitmap) = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()

    private fun page(p: CertificatePrint, photo: Bitmap?): ByteArray {
        // The height 1754 must match /Height in writePdf, which embeds these JPEG bytes unchanged.
        val bitmap = Bitmap.createBitmap(WIDTH, 1754, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap).apply { drawColor(Color.WHITE) }
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        // y holds the last baseline. Each line adds size × 1.6 before it is drawn, so a first line
        // of size 44 sits at 110 + 70.4 = 180.4.
        var y = MARGIN
        // A blank text still splits into one empty line, so it moves y down by size × 1.6, which
        // is 44.8 at size 28.
        for (part in parts(p, photo)) {
            paint.textSize = part.size.toFloat()
            paint.isFakeBoldText = part.size >= 40
            paint.textAlign = part.align
            // With textAlign set, x is the left edge, the centre or the right edge: 110, 620 or
            // 1130.
            val x = when (part.align) { CENTER -> WIDTH / 2f; RIGHT -> WIDTH - MARGIN; else -> MARGIN }
            // The photo in a passport-size box, text wrapped to the page width.
            if (part.text == null) canvas.drawBitmap(photo!!, null, RectF(x - 207, y, x, (y + 266).also { y = it }), null)
            else part.text.split(" ").fold(mutableListOf("")) { lines, word ->
                val joined = (lines.last() + " " + word).trim()
                // A word that would push the line past 1240 − 220 = 1020 px starts a new line. An
                // empty line always takes the next word, so a single over-long word is still drawn
                // on a line of its own.
                if (lines.last().isEmpty() || paint.measureText(joined) <= WIDTH - 2 * MARGIN) lines[lines.lastIndex] = joined else lines += word
                lines
            }.forEach { y += part.size * 1.6f; canvas.drawText(it, x, y, paint) }
        }
        return jpeg(bitmap)
    }

    // The file in the cache, as a FileProvider Uri, or null. A photo (a Uri) that can't be read is left out.
    private fun write(context: Context, p: CertificatePrint, extension: String, content: (Bitmap?) -> ByteArray) = try {
        // A null photo string, or any failure opening or decoding the photo, gives null, and the
        // document is made without a photo.
        val photo = runCatching { context.contentResolver.openInputStream(Uri.parse(p.photo))!!.use { BitmapFactory.decodeStream(it) } }.getOrNull()
        val file = File(context.cacheDir, p.title.replace(Regex("\\W+"), "_") + "." + extension).apply { writeBytes(content(photo)) }
        FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    } catch (_: Exception) { null }

    fun writeJpg(context: Context, p: CertificatePrint) = write(context, p, "jpg") { page(p, it) }

    // The page as a JPEG on one PDF page.
    fun writePdf(context: Context, p: CertificatePrint) = write(context, p, "pdf") { photo ->
        val image = String(page(p, photo), Charsets.ISO_8859_1)
        // ISO-8859-1 maps each byte to one char, so string lengths are byte counts and the offsets
        // below are exact.
        val pdf = StringBuilder("%PDF-1.4\n")
        // Each object's start offset is recorded before the object is appended, and the objects
        // are numbered 1 to 5 in list order. /Length 28 is the exact length of the drawing
        // command, which scales the image over the 595 × 842 point page.
        val offsets = listOf("/Type/Catalog/Pages 2 0 R>>", "/Type/Pages/Kids[3 0 R]/Count 1>>",
            "/Type/Page/Parent 2 0 R/MediaBox[0 0 595 842]/Resources<</XObject<</P 4 0 R>>>>/Contents 5 0 R>>",
            "/Subtype/Image/Width $WIDTH/Height 1754/ColorSpace/DeviceRGB/BitsPerComponent 8/Filter/DCTDecode/Length ${image.length}>>stream\n$image\nendstream",
            "/Length 28>>stream\nq 595 0 0 842 0 0 cm /P Do Q\nendstream"
        ).mapIndexed { i, o -> pdf.length.also { pdf.append("${i + 1} 0 obj\n<<$o\nendobj\n") } }
        // Each xref entry is exactly 20 bytes: one for object 0 and one for each of the five
        // objects. pdf.length in startxref is read before this append, so startxref points at the
        // xref table.
        pdf.append("xref\n0 6\n0000000000 65535 f \n${offsets.joinToString("") { "%010d 00000 n \n".format(it) }}trailer\n<</Size 6/Root 1 0 R>>\nstartxref\n${pdf.length}\n%%EOF\n")
        pdf.toString().toByteArray(Charsets.ISO_8859_1)
    }

    // The parts as paragraphs, the photo as a picture.
    fun writeWord(context: Context, p: CertificatePrint) = write(context, p, "docx") { photo ->
        val ns = "http://schemas.openxmlformats.org"
        val rels = "<Relationships xmlns=\"$ns/package/2006/relationships\"><Relationship Type=\"$ns/officeDocument/2006/relationships/"
        // Only & and < are escaped in text. A Part with null text becomes a VML picture bound to
        // the relationship id photo.
        val body = parts(p, photo).joinToString("") { part ->
            "<w:p><w:r>" + (part.text?.let { "<w:t>" + it.replace("&", "&amp;").replace("<", "&lt;") + "</w:t>" } ?: "<w:pict><v:shape style=\"width:99pt;height:128pt\"><v:imagedata r:id=\"photo\"/></v:shape></w:pict>") + "</w:r></w:p>"
        }
        val docx = ByteArrayOutputStream()
        ZipOutputStream(docx).use { zip ->
            mapOf("[Content_Types].xml" to "<Types xmlns=\"$ns/package/2006/content-types\"><Default Extension=\"rels\" ContentType=\"application/vnd.openxmlformats-" +
                "package.relationships+xml\"/><Default Extension=\"jpeg\" ContentType=\"image/jpeg\"/><Override PartName=\"/word/document.xml\" " +
                "ContentType=\"application/vnd.openxmlformats-officedocument.wordprocessingml.document.main+xml\"/></Types>",
                "_rels/.rels" to "${rels}officeDocument\" Id=\"document\" Target=\"word/document.xml\"/></Relationships>",
                "word/_rels/document.xml.rels" to "${rels}image\" Id=\"photo\" Target=\"media/photo.jpeg\"/></Relationships>",
                "word/document.xml" to "<w:document xmlns:w=\"$ns/wordprocessingml/2006/main\" xmlns:r=\"$ns/officeDocument/2006/relationships\" " +
                    "xmlns:v=\"urn:schemas-microsoft-com:vml\"><w:body>$body</w:body></w:document>"
            ).mapValues { it.value.toByteArray() }.plus(listOfNotNull(photo?.let { "word/media/photo.jpeg" to jpeg(it) })).forEach { (name, bytes) ->
                zip.putNextEntry(ZipEntry(name))
                zip.write(bytes)
            }
        }
        // The bytes are read only after use closes the ZipOutputStream, which writes the zip's
        // central directory last.
        docx.toByteArray()
    }
}
