/*
 * Keeps versioned content packs and cached radio MP3s under a "content" folder below the given
 * root. Each pack is downloaded to a temporary file and checked against its expected size and
 * SHA-256. It is then unpacked or copied into a staging folder and renamed into place, with a
 * ".ok" marker written last. sync installs only packs that lack that marker and then prunes old
 * versions. syncRadio mirrors a program list into the "radio" subfolder by hash, deleting files no
 * longer listed.
 */
package org.branora.agent

import java.io.File
import java.security.MessageDigest
import java.util.zip.ZipInputStream
import org.branora.agent.net.Api
import org.branora.agent.net.ContentPack
import org.branora.agent.net.RadioProgram

/**
 * Lokaler Content-Store für Content-Packs: download-to-temp, SHA-256 +
 * Größe prüfen, entpacken, atomar per Rename einchecken, alte Versionen räumen.
 * Zip-Slip-sicher. .zip-Pakete werden entpackt, andere Pakete bleiben als eine Datei.
 */
class ContentManager(root: File) {

    private val base = File(root, "content").apply { mkdirs() }

    /** Zielordner für ein Pack: content/<name>_<lang>/v<version>. */
    private fun dir(p: ContentPack) = File(base, "${p.name}_${p.lang}/v${p.version}")

    /**
     * The marker is written only after all content is in staging, so a partly written folder never
     * counts as installed.
     */
    fun installed(p: ContentPack) = File(dir(p), ".ok").exists()

    /** Nur fehlende Packs laden, danach alte Versionen räumen. Rückgabe: Fehler pro Pack-ID. */
    fun sync(api: Api, packs: List<ContentPack>): Map<String, String> {
        val failed = mutableMapOf<String, String>()
        packs.forEach { p ->
            if (!installed(p)) {
                // A failure is recorded under the pack ID and the loop continues with the other
                // packs; the message falls back to the exception's class name.
                runCatching { install(api, p) }.onFailure { failed[p.id] = it.message ?: it.javaClass.simpleName }
            }
        }
        // Prune runs even when installs failed, using the versions from the requested list.
        prune(packs)
        return failed
    }

    private fun install(api: Api, p: ContentPack) {
        val tmp = File(base, ".download-${p.id}")
        try {
            api.download(p.url, tmp)
            // Size is checked before hashing, so a truncated download fails without reading the
            // whole file twice.
            require(tmp.length() == p.sizeBytes) { "size ${tmp.length()} != ${p.sizeBytes}" }
            require(sha256(tmp) == p.sha256) { "sha256 mismatch" }
            val target = dir(p)
            val staging = File(target.parentFile, "${target.name}.staging")
            staging.deleteRecursively()
            staging.mkdirs()
            // Non-zip packs are stored under the last path segment of the URL.
            if (p.url.endsWith(".zip")) unzip(tmp, staging)
            else tmp.copyTo(File(staging, p.url.substringAfterLast('/')), overwrite = true)
            File(staging, ".ok").writeText(p.sha256)
            // Any existing folder for the same version is removed first so the rename has a free
            // target.
            target.deleteRecursively()
            if (!staging.renameTo(target)) error("rename failed")
        } finally {
            // Runs on success and failure alike, so no download file is left behind.
            tmp.delete()
        }
    }

    /** Neuestes installiertes Portal-Modul, sonst null. */
    fun portalDir(packs: List<ContentPack>): File? =
        packs.filter { it.kind == "portal" && installed(it) }
            .maxByOrNull { it.version }?.let { dir(it) }

    /** Rollback-Fenster: je Pack die aktuelle und die eine vorige Version behalten. */
    private fun prune(packs: List<ContentPack>) {
        // Example: current version 5 keeps v4 and v5 and deletes v3. It also deletes any entry
        // whose name is not "v" plus an integer, such as a leftover ".staging" folder. Pack
        // folders that are not in the list are left untouched.
        val keep = packs.associate { "${it.name}_${it.lang}" to it.version }
        base.listFiles()?.filter { it.isDirectory }?.forEach { packDir ->
            val current = keep[packDir.name] ?: return@forEach
            packDir.listFiles()?.forEach { v ->
                val n = v.name.removePrefix("v").toIntOrNull()
                if (n == null || n < current - 1) v.deleteRecursively()
            }
        }
    }

    /** Komplettes lokales Inhaltsverzeichnis löschen. */
    fun wipe(): Boolean {
        val ok = base.deleteRecursively()
        // The folder is recreated so that later installs and radio syncs have their parent.
        base.mkdirs()
        return ok
    }

    // ---- Radio ----

    private val radioDir get() = File(base, "radio").apply { mkdirs() }
    /**
     * Restricting IDs to this form keeps slashes, dots and other characters out of the derived
     * file names.
     */
    private val programId = Regex("^prg_[0-9a-f]{16}$")

    /** Lokale MP3 eines Sendungsschnipsels oder null, wenn nicht gecacht. */
    fun radioFile(id: String): File? {
        if (!programId.matches(id)) return null
        val f = File(radioDir, "$id.mp3")
        return f.takeIf { it.isFile }
    }

    /** Katalog abgleichen: neue/geänderte laden, entfernte löschen. Rückgabe: Fehler je ID. */
    fun syncRadio(api: Api, programs: List<RadioProgram>): Map<String, String> {
        val failed = mutableMapOf<String, String>()
        val keep = HashSet<String>()
        programs.forEach { p ->
            if (!programId.matches(p.id)) return@forEach
            keep.add("${p.id}.mp3")
            val dst = File(radioDir, "${p.id}.mp3")
            // An existing file with the expected hash is kept without downloading it again.
            if (dst.isFile && sha256(dst) == p.sha256) return@forEach
            val tmp = File(radioDir, "${p.id}.part")
            runCatching {
                api.download(p.url, tmp)
                require(sha256(tmp) == p.sha256) { "sha256 mismatch" }
                if (!tmp.renameTo(dst)) error("rename failed")
            }.onFailure {
                // If a changed program fails to download, its old MP3 stays, because its name is
                // already in keep.
                failed[p.id] = it.message ?: "error"
                tmp.delete()
            }
        }
        // Nicht mehr in der Liste → weg damit
        radioDir.listFiles()?.filter { it.name !in keep }?.forEach { it.delete() }
        return failed
    }

    private fun unzip(zip: File, into: File) {
        // The trailing separator stops a sibling such as "v3.stagingX" from passing the prefix
        // check.
        val root = into.canonicalPath + File.separator
        ZipInputStream(zip.inputStream().buffered()).use { zis ->
            generateSequence { zis.nextEntry }.forEach { e ->
                val out = File(into, e.name)
                // An escaping entry throws, which aborts the install. The finally block in install
                // still deletes the download.
                require(out.canonicalPath.startsWith(root)) { "zip slip: ${e.name}" }
                if (e.isDirectory) out.mkdirs()
                else {
                    out.parentFile?.mkdirs()
                    out.outputStream().use { zis.copyTo(it) }
                }
            }
        }
    }

    private fun sha256(f: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        f.inputStream().use { s ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = s.read(buf)
                if (n < 0) break
                md.update(buf, 0, n)
            }
        }
        // Produces 64 lowercase hex characters, so the expected hash must also be lowercase to
        // match.
        return md.digest().joinToString("") { "%02x".format(it) }
    }
}
