// Stand-in for the two live stream servers (media.example and stream.example, port 1935), which
// can't be had here. For any path ending in playlist.m3u8 it serves a live HLS playlist that grows
// by one segment every segmentSeconds, and each segment it names: silent AAC audio in ADTS frames,
// made by this code. A run points the two host names at this machine (stubs/hosts).
package stubs

import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList

class StreamServer(port: Int = 1935, private val segmentSeconds: Int = 2) {
    /** Every request as "host path", in order. */
    val requests = CopyOnWriteArrayList<String>()

    private val started = System.currentTimeMillis()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    init {
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path
            requests.add(exchange.requestHeaders.getFirst("Host").substringBefore(":") + " " + path)
            exchange.send(when {
                path.endsWith("playlist.m3u8") -> playlist().toByteArray()
                path.endsWith(".aac") -> segment(path.substringAfterLast("segment").removeSuffix(".aac").toLong())
                else -> null
            })
        }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    /** Three segments at start, then one more for every segmentSeconds that have passed. */
    private fun playlist(): String {
        val count = 3 + (System.currentTimeMillis() - started) / 1000 / segmentSeconds
        val text = StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:$segmentSeconds\n#EXT-X-MEDIA-SEQUENCE:0\n")
        for (i in 0 until count) {
            text.append("#EXTINF:$segmentSeconds.0,\nsegment$i.aac\n")
        }
        return text.toString()
    }

    /**
     * segmentSeconds of silence: 44.1 kHz mono AAC-LC, 1024 samples a frame, each in an ADTS header,
     * after the ID3 tag whose PRIV frame gives the segment's start as a 90 kHz timestamp, as HLS
     * asks of packed audio.
     */
    private fun segment(index: Long): ByteArray {
        val owner = "com.apple.streaming.transportStreamTimestamp\u0000".toByteArray()
        val frameSize = owner.size + 8
        val id3 = ByteBuffer.allocate(20 + frameSize)
            .put("ID3".toByteArray()).put(4).put(0).put(0).putInt(10 + frameSize) // v2.4, sizes below 128
            .put("PRIV".toByteArray()).putInt(frameSize).putShort(0)
            .put(owner).putLong(index * segmentSeconds * 90000)
        val silence = byteArrayOf(0x00, 0x00, 0x00, 0x07) // one mono channel element, no spectral data, end
        val length = 7 + silence.size
        val header = byteArrayOf(
            0xFF.toByte(), 0xF1.toByte(),                          // sync word, MPEG-4, no CRC
            (0x40 or (4 shl 2)).toByte(),                          // AAC-LC, 44.1 kHz
            (0x40 or (length shr 11)).toByte(),                    // one channel
            (length shr 3).toByte(),
            ((length and 7) shl 5 or 0x1F).toByte(), 0xFC.toByte()) // buffer fullness 0x7FF, one block
        val out = ByteArrayOutputStream()
        out.write(id3.array())
        repeat(segmentSeconds * 44100 / 1024) {
            out.write(header)
            out.write(silence)
        }
        return out.toByteArray()
    }
}
