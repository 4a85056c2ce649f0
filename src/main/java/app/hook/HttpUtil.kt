/*
 * Sends HTTP requests through one retrying helper. The download, text, JSON and signed-post
 * functions all use it, each passing headers plus lambdas that write the request body and read a
 * 200 response. Non-200 replies are logged and retried without an exception, so callers see empty
 * text or false rather than errors. Exceptions reach the caller only from the final attempt.
 */
package app.hook

import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL

object HttpUtil {
    /**
     * Inline so caller lambdas can return non-locally from the calling function, as downloadFile
     * does. With retry 0 the loop never runs. If every attempt gets a non-200 code, it returns
     * normally and never calls inputBlock.
     */
    inline fun request(
        url: String, method: String = "GET", headers: Map<String, String> = emptyMap(),
        retry: Int = 1,
        outputBlock: (out: OutputStream) -> Unit = {},
        inputBlock: (input: InputStream) -> Unit = {},
    ) {
        for (times in 0 until retry) {
            val connection = URL(url).openConnection() as HttpURLConnection
            try {
                connection.requestMethod = method
                connection.connectTimeout = 5000
                headers.forEach { (key, value) ->
                    connection.setRequestProperty(key, value)
                }
                // doOutput must be set before connect(), and only POST writes a body through
                // outputBlock.
                if (method == "POST") {
                    connection.doOutput = true
                }
                connection.connect()

                if (method == "POST") {
                    connection.outputStream.use(outputBlock)
                }

                if (connection.responseCode != 200) {
                    LogUtil.logError("request error code:%s", connection.responseCode)
                } else {
                    connection.inputStream.use(inputBlock)
                    // the response has been read, no further attempt is needed
                    break
                }
            } catch (e: Throwable) {
                // With retry 3, failures on attempts 1 and 2 are logged and retried, and the third
                // is rethrown.
                if (times + 1 >= retry) {
                    throw e
                }
                LogUtil.logDebug("request error url:$url, times:${times + 1}, $e")
            } finally {
                // Runs on every attempt, including after break or a non-local return from
                // inputBlock.
                connection.disconnect()
            }
        }
    }

    fun fetchToFile(url: String, file: File) {
        // Makes a single attempt, and FileOutputStream truncates any existing file, while a
        // non-200 reply leaves the file untouched.
        request(url, headers = mapOf("Content-Type" to "application/octet-stream"), inputBlock = {
            FileOutputStream(file).use { out ->
                it.copyTo(out)
            }
        })
    }

    fun downloadFile(md5: String, url: String, fileAbsolutePath: String): Boolean {
        val file = File(fileAbsolutePath)
        // An existing file with the expected hash skips the network entirely.
        if (file.exists() && DeviceUtils.getFileMd5(file) == md5) {
            LogUtil.logInfo("downloadFile: 文件已下载好不需要重新下载，重新执行安装和更新sp操作")
            return true
        }

        try {
            file.parentFile.mkdirs()
            request(url,
                headers = mapOf(
                    "Content-Type" to "application/octet-stream",
                    "User-Agent" to "4399GameCenter/1.0(android;Pixel 5a;12;1080x2222;WIFI;1.1;unknow)"
                ), retry = 3, inputBlock = {
                    FileOutputStream(file).use { out ->
                        it.copyTo(out)
                        // The hash is checked after copying. A mismatch throws inside request, so
                        // it counts as a failed attempt and is retried, three attempts in all,
                        // before the last throw reaches the catch below and yields false.
                        val md5_ = DeviceUtils.getFileMd5(file)
                        if (md5_ != md5) {
                            throw IllegalStateException("Download file md5 error:${md5_}")
                        }
                    }
                    return true
                })
        } catch (e: Throwable) {
            LogUtil.logException("Download file md5 error", e)
            return false
        }
        // Reached only when all three attempts got non-200 codes, because a verified download
        // returns from inside inputBlock.
        return false
    }

    fun fetchText(url: String): String {
        // Stays empty when no attempt returns 200.
        var result = ""
        request(url) {
            result = it.reader().readText()
            LogUtil.logInfo("HttpUtil url:%s, result:%s", url, result)
        }
        return result
    }

    fun postJson(url: String, body: String): String {
        var result = ""
        request(url, method = "POST",
            headers = mapOf(
                "accept" to "*/*",
                "Charset" to "UTF-8",
                "Content-Type" to "application/json;charset=utf-8",
            ),
            outputBlock = {
                it.write(body.toByteArray(Charsets.UTF_8))
            },
            inputBlock = {
                result = it.reader().readText()
            }
        )
        // Bodies over 2000 characters are replaced in the log, while results are logged in full.
        LogUtil.logInfo(
            "HttpUtil url:%s, body:%s, result:%s",
            url,
            if (body.length > 2000) "content too long" else body,
            result
        )
        return result
    }

    fun postSigned(baseUrl: String, content: String) {
        // The timestamp is in seconds, and rand falls in 1000..9999 because Math.random() is below
        // 1.
        val now = System.currentTimeMillis() / 1000
        val rand = (Math.random() * 9000).toInt() + 1000
        // token = md5(key|now|md5(rand + 4399))
        val token = DeviceUtils.getStringMd5(
            "YOUR_SECRET_KEY|" + now + "|" + DeviceUtils.getStringMd5((rand + 4399).toString())
        )
        // The report.server setting points the report and stats servers at another address, such
        // as this machine's replacement: "http://127.0.0.1:8765" keeps the path of baseUrl.
        val server = System.getProperty("report.server")
        val target = if (server.isNullOrEmpty()) baseUrl else server.trimEnd('/') + URL(baseUrl).path
        val url = "$target?token=${token}&now=${now}&rand=${rand}"
        postJson(url, content)
    }

    @SuppressLint("MissingPermission")
    fun isNetworkAvailable(context: Context): Boolean {
        // Any failure, such as a missing service, counts as available, so only a definite answer
        // from activeNetworkInfo reports no network.
        return runCatching {
            // 获取手机所有连接管理对象
            val manager =
                context.getSystemService("connectivity") as ConnectivityManager

            // 获取NetworkInfo对象
            val networkInfo = manager.activeNetworkInfo
            //判断NetworkInfo对象是否为空 并且能否连接
            networkInfo?.isAvailable ?: false
        }.getOrElse { true }
    }

}
