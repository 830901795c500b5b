/*
 * Stand-in for the two outside subtitle services the app searches, which can't be reached here: one
 * HTTP server on 127.0.0.1 over a catalogue folder of videos with their subtitles as NAME.LANG.srt.
 * It hashes each video itself and answers from the catalogue:
 * - subDbUrl: ?action=search&hash=MD5 -> "en,no" (404 and nothing when it has none);
 *   ?action=download&hash=MD5&language=en -> the .srt text.
 * - restUrl: /search/moviebytesize-SIZE/moviehash-HASH -> a JSON array of {ISO639, SubFormat,
 *   ZipDownloadLink}, the links pointing back at this server, which answers them with a zip of the .srt.
 * Used by the tests and the README's start, not by the app.
 */
package subtitleservices

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.RandomAccessFile
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class SubtitleServer(private val catalogue: File) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val address = "http://127.0.0.1:${server.address.port}"
    val subDbUrl = "$address/subdb/"
    val restUrl = "$address/rest"

    init {
        server.createContext("/subdb/") { exchange ->
            val query = exchange.requestURI.query.orEmpty().split("&")
                .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
            val subtitles = videos().find { md5(it) == query["hash"] }?.let { subtitles(it) }.orEmpty()
            when (query["action"]) {
                "search" -> reply(exchange, subtitles.keys.sorted().joinToString(",").toByteArray())
                "download" -> reply(exchange, subtitles[query["language"]]?.readBytes())
                else -> reply(exchange, null)
            }
        }
        server.createContext("/rest/search/") { exchange ->
            val (size, hash) = Regex("moviebytesize-(\\d+)/moviehash-(\\w+)").find(exchange.requestURI.path)!!.destructured
            val video = videos().find { it.length().toString() == size && sizeHash(it) == hash }
            val items = video?.let { subtitles(it) }.orEmpty().keys.map {
                val link = "$address/zip/${URLEncoder.encode(video!!.name, "UTF-8").replace("+", "%20")}/$it"
                """{"ISO639":"$it","SubFormat":"srt","ZipDownloadLink":"$link"}"""
            }
            reply(exchange, items.joinToString(",", "[", "]").toByteArray())
        }
        server.createContext("/zip/") { exchange ->
            val (name, language) = exchange.requestURI.path.removePrefix("/zip/").split("/")
            val srt = videos().find { it.name == name }?.let { subtitles(it)[language] }
            reply(exchange, srt?.let { zip(it) })
        }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun videos() = catalogue.listFiles { file -> file.isFile && file.extension != "srt" }.orEmpty()

    /** Language code -> NAME.LANG.srt for the video NAME.EXT. */
    private fun subtitles(video: File): Map<String, File> {
        val pattern = Regex(Regex.escape(video.nameWithoutExtension) + "\\.(\\w+)\\.srt")
        return catalogue.listFiles().orEmpty().mapNotNull { file ->
            pattern.matchEntire(file.name)?.let { it.groupValues[1] to file }
        }.toMap()
    }

    private fun reply(exchange: HttpExchange, body: ByteArray?) {
        val found = body != null && body.isNotEmpty()
        exchange.sendResponseHeaders(if (found) 200 else 404, if (found) body!!.size.toLong() else -1)
        if (found) exchange.responseBody.write(body)
        exchange.close()
    }

    private fun zip(srt: File): ByteArray {
        val bytes = ByteArrayOutputStream()
        ZipOutputStream(bytes).use {
            it.putNextEntry(ZipEntry(srt.name))
            it.write(srt.readBytes())
            it.closeEntry()
        }
        return bytes.toByteArray()
    }

    /** The first and the last 64 KiB of the file. */
    private fun ends(file: File): List<ByteArray> = RandomAccessFile(file, "r").use { input ->
        val size = minOf(65536L, input.length()).toInt()
        listOf(0L, input.length() - size).map { start ->
            ByteArray(size).also { input.seek(start); input.readFully(it) }
        }
    }

    private fun md5(file: File): String {
        val digest = MessageDigest.getInstance("MD5")
        ends(file).forEach { digest.update(it) }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    private fun sizeHash(file: File): String {
        var sum = file.length()
        ends(file).forEach { chunk ->
            val words = ByteBuffer.wrap(chunk).order(ByteOrder.LITTLE_ENDIAN).asLongBuffer()
            while (words.hasRemaining()) sum += words.get()
        }
        return "%016x".format(sum)
    }
}
