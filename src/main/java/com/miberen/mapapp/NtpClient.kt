package com.miberen.mapapp

import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException

/**
 * A small SNTP client (RFC 4330): asks a time server for the current time.
 */
class NtpClient {

    /**
     * Requests the time from [host]. The first request waits [timeoutMs] for the answer; if none
     * comes, one more request waits [retryTimeoutMs].
     *
     * @return the server time in milliseconds since 1970 (corrected by half the round trip) and
     * the round trip in milliseconds.
     * @throws IOException when the host can't be reached or answers nothing usable.
     */
    @Throws(IOException::class)
    fun requestTime(host: String, timeoutMs: Int, retryTimeoutMs: Int): LongArray {
        val address = InetAddress.getByName(host)
        return try {
            query(address, timeoutMs)
        } catch (e: SocketTimeoutException) {
            query(address, retryTimeoutMs)
        }
    }

    private fun query(address: InetAddress, timeoutMs: Int): LongArray {
        DatagramSocket().use { socket ->
            socket.soTimeout = timeoutMs
            val buffer = ByteArray(NTP_PACKET_SIZE)
            // LI 0, version 3, mode 3 (client)
            buffer[0] = (3 shl 3 or 3).toByte()
            val requestTime = System.currentTimeMillis()
            writeTimestamp(buffer, TRANSMIT_TIME_OFFSET, requestTime)
            socket.send(DatagramPacket(buffer, buffer.size, address, NTP_PORT))

            val response = DatagramPacket(buffer, buffer.size)
            socket.receive(response)
            val responseTime = System.currentTimeMillis()

            val mode = buffer[0].toInt() and 0x7
            if (mode != 4 && mode != 5) throw IOException("Unexpected NTP mode $mode")
            val receiveTime = readTimestamp(buffer, RECEIVE_TIME_OFFSET)
            val transmitTime = readTimestamp(buffer, TRANSMIT_TIME_OFFSET)
            if (transmitTime == 0L) throw IOException("NTP server sent no time")

            val roundTrip = (responseTime - requestTime) - (transmitTime - receiveTime)
            return longArrayOf(transmitTime + roundTrip / 2, roundTrip)
        }
    }

    private fun readTimestamp(buffer: ByteArray, offset: Int): Long {
        val seconds = readUnsigned32(buffer, offset)
        val fraction = readUnsigned32(buffer, offset + 4)
        if (seconds == 0L && fraction == 0L) return 0L
        return (seconds - OFFSET_1900_TO_1970) * 1000 + fraction * 1000L / 0x100000000L
    }

    private fun readUnsigned32(buffer: ByteArray, offset: Int): Long {
        var value = 0L
        for (i in 0 until 4) {
            value = (value shl 8) or (buffer[offset + i].toLong() and 0xff)
        }
        return value
    }

    private fun writeTimestamp(buffer: ByteArray, offset: Int, time: Long) {
        val seconds = time / 1000 + OFFSET_1900_TO_1970
        val fraction = (time % 1000) * 0x100000000L / 1000
        for (i in 0 until 4) {
            buffer[offset + i] = (seconds shr (24 - 8 * i)).toByte()
            buffer[offset + 4 + i] = (fraction shr (24 - 8 * i)).toByte()
        }
    }

    companion object {
        private const val NTP_PORT = 123
        private const val NTP_PACKET_SIZE = 48
        private const val RECEIVE_TIME_OFFSET = 32
        private const val TRANSMIT_TIME_OFFSET = 40
        /** Seconds from 1900 (NTP's epoch) to 1970. */
        private const val OFFSET_1900_TO_1970 = (365L * 70 + 17) * 24 * 60 * 60
    }
}
