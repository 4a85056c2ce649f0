/*
 * Handles failures whose stack text mentions SQLiteCantOpenDatabaseException by building a
 * diagnostic report rather than repairing anything. handle lists the database path the guest
 * context resolves at failure time, then probes the path recorded in nativeOpenPath.txt together
 * with its mapped real path, then tries to create a database under a virtual and a real directory.
 * Each probe catches its own errors, so a failing probe shortens the report instead of aborting
 * handle.
 */
package app.hook

import java.io.File

/**
 * 异常处理器，用来处理数据库文件无法创建的时候的场景
 */
class DatabaseErrorHandler : ExceptionHandler {

    /**
     * 检测虚拟路径和真实路径下能否创建数据库文件
     */
    private fun dataBaseFileCreateTest(): String {

        val contextRef = AppContext
        val sb = StringBuffer()
        // The virtual path uses the guest package name, the real one sits under the host's
        // files/pluginGame tree; each line reports 是 or 否 for whether plugingame.db exists after
        // the attempt.
        val dataBasePath = "/data/data/${contextRef.context.packageName}/files/databases"
        createDataBaseFile(dataBasePath)
        val dataBaseFile = File(dataBasePath, "plugingame.db")
        createDataBaseFile(dataBasePath)
        sb.append("虚拟路径：$dataBasePath ,是否能创建数据文件:${(if (dataBaseFile.exists()) "是" else "否")}\n")


        val dataBasePath2 =
            "/data/data/${contextRef.hostContext.packageName}/files/pluginGame/${contextRef.context.packageName}/databases"
        val dataBaseFile2 = File(dataBasePath2, "plugingame.db")
        createDataBaseFile(dataBasePath2)
        sb.append("真实路径：$dataBasePath2 ,是否能创建数据文件:${(if (dataBaseFile2.exists()) "是" else "否")}")

        return sb.toString()
    }


    /**
     * 检测 nativeOpenPath.txt 中记录的路径及其对应的真实路径
     */
    private fun nativeOpenPathTest(): String {
        val sb = StringBuffer()
        try {
            val packageName = AppContext.packageName
            val hostContext = AppContextHolder.hostContext
            val dirPath =
                File(hostContext.getExternalFilesDir(null), "nativeOpenPath.txt").readText()
            sb.apply {
                append("虚拟路径:\n${dataBasesFileTest(dirPath)}")
                // Example: for package com.x and a recorded /data/user/0/com.x/databases, the real
                // path becomes <host filesDir>/pluginGame/com.x/com.x/databases.
                val realPath =
                    "${hostContext.filesDir}/pluginGame/$packageName/$packageName" + dirPath.replace(
                        "/data/user/0/$packageName",
                        ""
                    )
                append("真实路径:\n${dataBasesFileTest(realPath)}")
            }
        } catch (e: Throwable) {
            PluginLogger.printStackTrace(e)
        }
        return sb.toString()
    }

    /**
     * 设置数据库目录并创建数据库文件
     */
    private fun createDataBaseFile(dataBasePath: String) {
        runCatching {
            // The context's databases directory is set to the given path before GameDbHelper is
            // opened, and close in finally runs even when opening the writable database throws.
            val contextImpl = decode(ContextImplWrapper::class.java, AppContext.context) as ContextImplWrapper
            contextImpl.setDatabasesDir(File(dataBasePath))
            AppContext.context.getDatabasePath("plugingame")
            val dbHelper = GameDbHelper(AppContext.context)
            try {
                dbHelper.writableDatabase
            } finally {
                dbHelper.close()
            }
        }.onFailure {
            PluginLogger.debug(
                "TAG",
                "createDataBaseFile: ${PluginLogger.stackTraceString(it)}"
            )
        }
    }


    private fun dataBasesFileTest(path: String): String {
        val sb = StringBuffer()
        // Text appended before an exception stays in sb, so a failure returns a partial report
        // rather than an empty one.
        runCatching {


            val addressValue = File(path)
            sb.apply {
                append("数据库路径:\n$path\n")
                val parentFile = addressValue.parentFile
                if (parentFile != null) {
                    append("数据库路径上级文件夹是否存在:${if (parentFile.exists()) "是" else "否"}")

                }
                val fileCreateTest = File(path, "commonFile.txt")
                // Writing commonFile.txt is the write probe; if it throws, the file listing below
                // is skipped.
                fileCreateTest.writeText("test")
                append("\n数据库路径下是否可创建文件:${if (fileCreateTest.exists()) "是" else "否"}\n")

                append("数据库路径下的所有文件:\n")
                addressValue.listFiles()?.forEach {
                    append("文件名:${it.absolutePath},\n")
                    append("文件大小:${it.length()},\n")
                    if (it.length() > 0) {
                        val readText = it.readText()
                        // A file with a nonzero length whose text is blank is reported as
                        // unreadable.
                        if (readText.trim().isEmpty()) {
                            append("文件读取失败,可能没有权限\n")
                        }
                    }
                }
            }


        }.onFailure {
            PluginLogger.debug(
                "TAG",
                "dataBasesFileTest: ${PluginLogger.stackTraceString(it)}"
            )
        }

        return sb.toString()
    }


    override fun matches(t: Throwable?, stack: String): Boolean {
        // Matching is a substring test on the stack text, not on the type of t, so t may be null
        // here.
        return stack.contains("SQLiteCantOpenDatabaseException")
    }

    override fun handle(t: Throwable?, stack: String): ErrorResult {
        // The path for a blank name, trimmed and turned into a File, names the databases directory
        // at failure time; it is read before dataBaseFileCreateTest calls setDatabasesDir.
        val nativeOpenPath = AppContext.context.getDatabasePath(" ")
        val nativeOpenPathValue = nativeOpenPath.absolutePath.trim()
        if (nativeOpenPathValue.endsWith(File.separator)) {
            nativeOpenPathValue.substring(0, nativeOpenPathValue.length - 1)
        }
        val nativeOpenPathValueReal = File(nativeOpenPathValue)
        PluginLogger.debug(
            "TAG",
            "handle: nativeOpen 传回的路径: ${nativeOpenPathValueReal.absolutePath}"
        )


        val lsDataError = "ls -l ${restorePath(nativeOpenPathValueReal.absolutePath)}".exec2()
        val dataBasesFileTest = nativeOpenPathTest()
        val dataBaseFileCreate = dataBaseFileCreateTest()
        val errorMessage = "$lsDataError\n$dataBasesFileTest\n$dataBaseFileCreate"
        PluginLogger.debug(
            "TAG",
            "SQLiteExceptionHandler: $errorMessage"
        )
        return ErrorResult(
            9,
            t,
            3,
            errorMessage
        )

    }

}
