package gps.bluetooth

import app.geo.AppLog
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader

/**
 * Task to read from an InputStream. Typically a serial port.
 */
class SerialReaderThread(private val inStream: InputStream, private val messageHandler: RawDataListener) : Thread() {
    private val reader = BufferedReader(InputStreamReader(inStream))

    /**
     * Closes the stream to release a pending read, blocks the caller until run has returned, then closes the reader.
     */
    fun shutdown() {
        interrupt()
        inStream.close()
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
            } catch (e: IOException) {
                AppLog.logError(e)
                break
            } catch (e: Exception) {
                AppLog.logError(e)
            }
        }
        AppLog.info("Shutting serial loop")
    }
}
