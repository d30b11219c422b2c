package ch.bridania.app

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import java.io.File
import java.util.UUID

/**
 * Imports one picked document: copy, text (OCR where needed), parse, then save each report found.
 * Every try is kept in the history and returned. step: 0 reading the document, 1 finding the values, 2 saving.
 */
internal suspend fun importLab(ctx: Context, pid: String, uri: Uri, step: (Int) -> Unit = {}): List<Upload> {
    val at = System.currentTimeMillis()
    var file: File? = null
    val ups = try {
        step(0)
        val (f, hash) = LabDocuments.copy(ctx, uri).also { file = it.first }
        val text = extractText(f, ctx)
        step(1)
        val read = readLab(text)
        if (read is LabRead.Failed) listOf(Upload(at, null, if (read.reason == "future") "date" else read.reason, read.count))
        else {
            val oks = if (read is LabRead.Many) read.reports else listOf(read as LabRead.Ok)
            step(2)
            oks.mapIndexed { i, r ->
                val id = UUID.randomUUID().toString()
                try {
                    LabsRepo.save(pid, id, r.date, r.values, if (oks.size > 1) "$hash-$i" else hash)
                    Upload(at, r.date, "saved", r.values.size, id)
                } catch (e: ApiException) { Upload(at, r.date, labOutcome(e), r.values.size) }
            }
        }
    } catch (e: Exception) { listOf(Upload(at, null, labOutcome(e)))
    } finally { file?.delete() }
    LabUploads.add(ctx, ups)
    return ups
}

// The history outcome of a failure (shown as R.string.labs_out_<outcome>).
private fun labOutcome(e: Exception): String = when {
    e is ApiException -> if (e.code == "duplicate" || e.code == "conflict") e.code else "failed"
    e.message == "document_unsupported" || e.message == "document_too_large" -> "format"
    e.message == "document_unreadable" -> "unreadable"
    else -> "failed".also { ErrorReport.report("Labs/import", e) }
}

/** Reloads the person's lab reports, newest first, and clears the message; errors reach the caller. */
internal suspend fun labsScreenRefresh(pid: String, reports: MutableState<List<LabReport>>, message: MutableState<String>) {
    reports.value = LabsRepo.list(pid).sortedByDescending { it.t }
    message.value = ""
}

/** The history: the tries kept here, less saved reports deleted since, plus reports saved elsewhere; newest first. */
internal fun labHistory(ctx: Context, reports: List<LabReport>): List<Upload> {
    val ids = reports.map { it.id }.toSet()
    val mine = LabUploads.list(ctx).filter { it.id == null || it.id in ids }
    val known = mine.mapNotNull { it.id }.toSet()
    return (mine + reports.filter { it.id !in known }.map { Upload(it.at, Z.date(it.t), "saved", it.values.size, it.id) })
        .sortedByDescending { it.at }
}
