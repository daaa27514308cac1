package gps.bluetooth

import app.geo.AppLog
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader

/**
 * Task to read from an InputStream. Typically a serial port.
 */
class SerialReaderThread(inStream: InputStream, private val messageHandler: RawDataListener) : Thread() {
    private val reader = BufferedReader(InputStreamReader(inStream))

    /**
     * Blocks the caller until run has returned, and only then closes the reader.
     */
    fun shutdown() {
        interrupt()
        join()
        reader.close()
    }

    override fun run() {
        AppLog.info("Starting serial loop")
        while (!isInterrupted) {
            try {
                val line: String? = reader.readLine()
                // At end of stream the loop polls every 100 ms instead of exiting. An interrupt
                // during the sleep ends it.
                if (line == null) {
                    try {
                        sleep(100)
                    } catch (e: InterruptedException) {
                        break
                    }

                    continue
                }
                AppLog.info("line: $line")
                messageHandler.onLine(line)
            } catch (e: Exception) {
                AppLog.logError(e)
            }
        }
        AppLog.info("Shutting serial loop")
    }
}
