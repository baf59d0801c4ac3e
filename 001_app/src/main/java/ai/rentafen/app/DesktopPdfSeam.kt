package ai.rentafen.app

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import java.awt.Desktop
import java.awt.GraphicsEnvironment
import java.awt.print.PrinterJob
import java.io.File
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.printing.PDFPageable
import org.apache.pdfbox.rendering.ImageType
import org.apache.pdfbox.rendering.PDFRenderer

/**
 * The DESKTOP PdfSeam (JVM).
 *
 *  - OPEN / RENDER: Apache PDFBox + PDFRenderer (pure Java). A PDF opens, counts its
 *    pages, and draws here, with no Apple / Google framework.
 *  - SHARE: there is no share sheet on a desktop/CLI, so the engineer's own document is
 *    OPENED in their default viewer (java.awt.Desktop.open).
 *  - SAVE: write the PDF into Downloads directly (no picker needed on desktop).
 *  - PRINT: PrinterJob with a PDFPageable — opens the native print dialog.
 *
 * HEADLESS mode: when `headlessDir` is set OR the JVM reports headless, the write seams
 * (share/save) write the PDF to that directory (or a temp folder) instead of opening a
 * GUI, and print only rasterises the pages off-screen. A desktop with a display that
 * passes headlessDir = null gets the real Desktop.open / Downloads / print-dialog behaviour.
 */
class DesktopPdfSeam(private val headlessDir: File? = null) : PdfSeam {

    /**
     * Read on every access, so a non-null headlessDir forces headless behaviour even on a machine
     * with a display.
     */
    private val headless: Boolean
        get() = GraphicsEnvironment.isHeadless() || headlessDir != null

    override fun open(pdf: ByteArray): PdfHandle? {
        // A PDF that PDFBox cannot parse yields null instead of an exception.
        val doc = runCatching { Loader.loadPDF(pdf) }.getOrNull() ?: return null
        val renderer = PDFRenderer(doc)
        return object : PdfHandle {
            override val pageCount: Int = doc.numberOfPages
            // All access to the shared document is serialised on doc, so pageSize, render and
            // close never overlap.
            override fun pageSize(index: Int): Pair<Float, Float> = synchronized(doc) {
                val r = doc.getPage(index).mediaBox
                r.width to r.height
            }
            override fun render(index: Int, widthPx: Int): ImageBitmap = synchronized(doc) {
                // Scale the page to the requested pixel width, keeping its aspect.
                val pageWidthPt = doc.getPage(index).mediaBox.width
                // The scale is pixels per PDF point. For example, a 612 pt wide page rendered at
                // 1224 px gives scale 2.0, and the height follows the same ratio.
                val scale = widthPx / pageWidthPt
                val img = renderer.renderImage(index, scale, ImageType.RGB)
                img.toComposeImageBitmap()
            }
            // A failure while closing is swallowed, so close never throws.
            override fun close() { synchronized(doc) { runCatching { doc.close() } } }
        }
    }

    /**
     * If the name is taken, it tries "report (2).pdf", then "report (3).pdf", until a name is
     * free. A name with no dot is tried as given first, and the numbered retries then add ".pdf".
     */
    private fun uniqueIn(dir: File, filename: String): File {
        dir.mkdirs()
        val stem = filename.substringBeforeLast('.')
        val ext = filename.substringAfterLast('.', "pdf")
        var f = File(dir, filename); var n = 2
        while (f.exists()) { f = File(dir, "$stem ($n).$ext"); n++ }
        return f
    }

    override fun share(pdf: ByteArray, filename: String, onResult: (DocOutcome) -> Unit) {
        if (headless) {
            // No GUI, so the "share" artefact lands on disk for inspection.
            val dir = headlessDir ?: File(System.getProperty("java.io.tmpdir"), "rentafen-share")
            val f = uniqueIn(dir, filename)
            f.writeBytes(pdf)
            onResult(DocOutcome(true, "saved", "Saved a copy to open in another app."))
            return
        }
        // A real desktop has no share sheet: OPEN the engineer's own PDF in their viewer.
        val tmp = File.createTempFile("rentafen-", "-$filename").apply { deleteOnExit() }
        // The temp name ends with the filename, so the viewer is chosen by its extension. The file
        // is removed only when the JVM exits, which gives the viewer time to read it.
        tmp.writeBytes(pdf)
        // Where Desktop or its open action is unsupported, the call throws, and that is reported
        // as "unavailable".
        runCatching { Desktop.getDesktop().open(tmp) }
            .onSuccess { onResult(DocOutcome(true, "share_opened", "Opened in your PDF app.")) }
            .onFailure { onResult(DocOutcome(false, "unavailable", "No app on this computer opens PDFs. Use Save instead.")) }
    }

    override fun save(pdf: ByteArray, filename: String, onResult: (DocOutcome) -> Unit) {
        val dir = if (headless) headlessDir ?: File(System.getProperty("java.io.tmpdir"), "rentafen-save")
        else File(System.getProperty("user.home"), "Downloads")
        val out = runCatching {
            val f = uniqueIn(dir, filename)
            f.writeBytes(pdf)
            f
        }
        out.onSuccess { f ->
            val where = if (headless) "the proof folder" else "Downloads"
            onResult(DocOutcome(true, "saved", "Saved to $where as ${f.name}."))
        }.onFailure {
            onResult(DocOutcome(false, "failed", "Could not save it. Check there is space in Downloads."))
        }
    }

    override fun print(pdf: ByteArray, jobName: String, onResult: (DocOutcome) -> Unit) {
        // Print loads its own copy and closes it on every path once the load succeeds.
        val doc = runCatching { Loader.loadPDF(pdf) }.getOrNull()
        if (doc == null) {
            onResult(DocOutcome(false, "failed", "This file cannot be printed."))
            return
        }
        val pageable = PDFPageable(doc)

        if (headless) {
            // Prove the printable is built by rasterising each page to an off-screen
            // image (a real print would spool this same Printable to the printer).
            val ok = runCatching {
                for (i in 0 until pageable.numberOfPages) {
                    val fmt = pageable.getPageFormat(i)
                    // The page format is measured in points, so this is one pixel per point. Each
                    // size is kept at least 1 because BufferedImage rejects zero.
                    val img = java.awt.image.BufferedImage(
                        fmt.width.toInt().coerceAtLeast(1),
                        fmt.height.toInt().coerceAtLeast(1),
                        java.awt.image.BufferedImage.TYPE_INT_RGB,
                    )
                    // Software rasterisation of the page into the print-space canvas,
                    // headless-safe.
                    val g = img.createGraphics()
                    pageable.getPrintable(i).print(g, fmt, 0)
                    g.dispose()
                }
            }.isSuccess
            doc.close()
            onResult(
                if (ok) DocOutcome(true, "print_prepared", "Ready to print (${pageable.numberOfPages} pages).")
                else DocOutcome(false, "failed", "This file cannot be printed.")
            )
            return
        }

        // Real desktop: the print DIALOG must not block the UI thread, so run it on its
        // own; `onResult` fires from this worker.
        Thread({
            val job = PrinterJob.getPrinterJob()
            job.jobName = jobName
            job.setPageable(pageable)
            val outcome = runCatching {
                // A false result means the dialog was dismissed, and no printing happens.
                if (job.printDialog()) {
                    job.print()
                    DocOutcome(true, "print_opened", "Sent to the printer.")
                } else {
                    DocOutcome(false, "cancelled", null)
                }
            }.getOrDefault(DocOutcome(false, "failed", "Printing did not work. Use Save, then print the copy."))
            // The document is closed only after printing finishes, because the pageable reads from
            // it until then.
            doc.close()
            onResult(outcome)
        }, "rentafen-print").start()
    }
}
