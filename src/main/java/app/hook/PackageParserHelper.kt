package app.hook

import android.content.pm.PackageParser
import android.os.Build
import java.io.File

object PackageParserHelper {

    /**
     * 创建 PackageParser 解析 apk
     *
     * @param packageFile apk 文件
     */
    fun createPackageParser(packageFile: File): PackageParser {
        return PackageParserRef.newInstance() as PackageParser
    }

    /**
     * 解析安装包
     *
     * @param packageParser PackageParser
     * @param packageFile apk 文件
     * @param flag 解析模式
     * @return 安装包信息
     */
    @Throws(Throwable::class)
    fun parsePackage(packageParser: PackageParser, packageFile: File?, flag: Int): PackageParser.Package {
        // The plain PackageParser is viewed through PackageParserRef to reach parsePackage. Any
        // exception it throws propagates to the caller.
        val refParser = TypeConverter.decode(PackageParserRef::class.java, packageParser) as PackageParserRef
        return refParser.parsePackage(packageFile, flag)
    }

    /**
     * 收集兼容模式的签名
     *
     * @param packageParser PackageParser
     * @param pkg 安装包信息
     * @param flags 解析模式
     */
    @Throws(Throwable::class)
    fun applyParsedPackage(packageParser: PackageParser, pkg: PackageParser.Package?, flags: Int) {
        // Android P 及以上（含 P 预览版）
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1 ||
            (Build.VERSION.SDK_INT == Build.VERSION_CODES.O_MR1 && VersionCheck.previewSdkInt() > 0)
        ) {
            val packageParserRef = TypeConverter.decode(
                PackageParserCertRef::class.java,
                packageParser
            ) as PackageParserCertRef
            // On this branch flags is ignored. Certificates are collected with the boolean set to
            // true.
            packageParserRef.collectCertificates(pkg, true)
        } else {
            val packageParserRef = TypeConverter.decode(PackageParserRef::class.java, packageParser) as PackageParserRef
            // Before P, applyParsed receives the caller's flags.
            packageParserRef.applyParsed(pkg, flags)
        }
    }


}
