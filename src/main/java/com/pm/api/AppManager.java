package com.pm.api;

import android.app.Application;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelFileDescriptor;

import com.pm.api.compat.login.OAuthCallback;
import com.pm.api.core.AppCallback;
import com.pm.api.intercept.Interceptor;
import com.pm.api.stack.StackCallBack;
import com.pm.api.transfer.TransferCallBack;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;
import java.util.List;

import app.hook.BuildConfig3;
import app.hook.LoggerFactory;

/**
 * The host's whole surface: {@link DefaultAppManager#INSTANCE} implements it and routes each call
 * to the manager of the running mode. The default methods are what a manager that does not serve
 * a call answers.
 */
public interface AppManager {

    /**
     * Where games are installed and run: in the host's own processes, in the shell app, or in
     * either one by the game's bitness. SELECTOR is no mode to attach in: it names the routing
     * manager that DefaultAppManager.INSTANCE wraps, which routes by the mode attached in.
     */
    enum Mode {
        HOST, SHELL, MIX, SELECTOR
    }

    void attachBaseContext(Application app, String launchActivity, String hostPackageName, String shellPackageName, Mode mode);

    default void onCreate(Application app) {
    }

    ContentProviderClient acquireContentProviderClient(String name);

    ContentProviderClient acquireUnstableContentProviderClient(String name);

    void addWhitePackageName(String packageName);

    void addWhitePackageNamePrefix(String packageName);

    void clearAppData(String packageName);

    boolean deleteApk(String pkg, boolean is64App);

    void deleteOldGameData(List<String> packageNames);

    long fileCRC32(File apkFile);

    void finishAllActivity(String packageName);

    ParcelFileDescriptor generateApkFD(String packageName, int cpuBit);

    File generateApkFile(String packageName, int cpuBit);

    default File generateApkFile(String packageName) {
        return generateApkFile(packageName, 0);
    }

    default RandomAccessFile generateApkRandomAccessFile(String packageName, int cpuBit) throws FileNotFoundException {
        return new RandomAccessFile(generateApkFile(packageName, cpuBit), "rw");
    }

    File generateAppDataPath(String packageName);

    File generateAppDataPath(String packageName, Bundle bundle);

    ParcelFileDescriptor generateFixDexFD(String versionName);

    File generateFixDexFile(String versionName);

    default RandomAccessFile generateFixDexRandomAccessFile(String versionName) throws FileNotFoundException {
        return new RandomAccessFile(generateFixDexFile(versionName), "rw");
    }

    String generateGoogleFrameZipPath();

    ParcelFileDescriptor generateObbFD(String packageName, String obbName, int cpuBit);

    File generateObbFile(String packageName, String obbName, int cpuBit);

    default RandomAccessFile generateObbRandomAccessFile(String packageName, String obbName, int cpuBit) throws FileNotFoundException {
        return new RandomAccessFile(generateObbFile(packageName, obbName, cpuBit), "rw");
    }

    ParcelFileDescriptor generateZipFD(String packageName, int cpuBit);

    File generateZipFile(String packageName, int cpuBit);

    default RandomAccessFile generateZipRandomAccessFile(String packageName, int cpuBit) throws FileNotFoundException {
        return new RandomAccessFile(generateZipFile(packageName, cpuBit), "rw");
    }

    List<String> getAllGame();

    default List<String> getAllGame(boolean inShell) {
        return getAllGame();
    }

    AppCallback getAppCallback();

    String getAppObbPath(String packageName, int cpuBit);

    ActivityInfo getLauncherActivityInfo(String packageName);

    /**
     * The host logger, which passes each entry on to the loggers given to registerLogger.
     */
    default Logger getLogger() {
        return LoggerFactory.INSTANCE.getLogger().getValue();
    }

    PackageInfo getPackageInfo(String packageName);

    PackageInfo getPackageInfo(String packageName, Bundle bundle);

    String getPackageName();

    default Drawable getPreviewDrawable() {
        return null;
    }

    List<String> getRunningApps(int status);

    /** Every running game, foreground and background (status 0). */
    default List<String> getRunningApps() {
        return getRunningApps(0);
    }

    Intent getStartIntent(String packageName, Bundle gameBundle);

    Intent getStartIntentByIntent(Intent gameIntent);

    Bundle getStartParam();

    default int getVersionCode() {
        return BuildConfig3.VERSION_CODE;
    }

    default String getVersionName() {
        return BuildConfig3.VERSION_NAME;
    }

    boolean hasOldGameData(String packageName);

    void install(String packageName, String apkPath, Bundle extraInfo);

    void installGoogleFrame();

    /**
     * A manager that runs games in one place only installs them there.
     */
    default Mode installMode(String packageName) {
        return Mode.HOST;
    }

    default Mode installModePre(int cpuBit, int recommendBit) {
        return Mode.HOST;
    }

    boolean is64Bit(String packageName);

    boolean isAppRunning(String packageName);

    boolean isGoogleFrameInstalled();

    boolean isInstall(String packageName);

    boolean isInstall(String packageName, Bundle bundle);

    default boolean isShortcutExit(String gamePkgName) {
        return false;
    }

    void killAllProcess();

    boolean killAllProcessInBg();

    default boolean killAllProcessInBgIfIdle() {
        return false;
    }

    void killAppByPkg(String packageName);

    void killCoreManagerProcess();

    void notifyUpgrade(String pkg, int versionCode, String versionName, String md5);

    long oldGameDataSpace(List<String> packageNames);

    boolean permissionCheck(String permission);

    void preLoadGoogleFrame();

    void preStartPlugin(String packageName);

    void registerAppCallback(AppCallback callback);

    void registerExceptionHandler(Thread.UncaughtExceptionHandler handler);

    void registerGameLoginCallback(OAuthCallback callback);

    void registerHandlerCallback(int what, Handler.Callback callback);

    default void registerLogger(Logger logger) {
        LoggerFactory.INSTANCE.getLogger().getValue().register(logger);
    }

    void registerServiceIH(String serviceName, String methodName, Interceptor interceptor);

    void registerStackCallBack(StackCallBack callback);

    default void setShieldAd(boolean isShield) {
    }

    void showLog();

    long space(String packageName);

    long space(String packageName, Bundle bundle);

    void start(String packageName, Bundle gameBundle, boolean autoInstall, int[] flags);

    void startByIntent(Intent gameIntent);

    default boolean startInstalling(Context context, String path, String pkg, int version) {
        return false;
    }

    void startProcess(String packageName, boolean init);

    default void startProcess(String packageName) {
        startProcess(packageName, false);
    }

    void stopTransform(boolean del);

    void transferGameData(TransferCallBack callback, List<String> packages, boolean deleteOldData, boolean needCheck);

    default void transferHostShellGame(TransferCallBack callback, String packageName, int cpuBit) {
        throw new UnsupportedOperationException("transferHostShellGame");
    }

    default void transformInWithWritePermission(TransferCallBack callback, String packageName, long totalSize, int cpuBit) {
        throw new UnsupportedOperationException("transformInWithWritePermission");
    }

    default long transformWithWritePermission(TransferCallBack callback, String packageName, int cpuBit) {
        throw new UnsupportedOperationException("transformWithWritePermission");
    }

    void unZipUserData(TransferCallBack callback, String packageName, int cpuBit);

    void uninstall(String packageName);

    String userDateZip(TransferCallBack callback, String packageName, int cpuBit);

    /*
     * The calls below are answered by DefaultAppManager itself; a manager behind it serves none.
     */

    default void createShortcut(Context activityContext, String gamePkgName, Intent intent) {
    }

    default void createShortcutWithLabel(Context activityContext, String label, Bitmap bitmap, String gamePkgName, Intent intent) {
    }

    default void permissionRequest(Context activityContext) {
    }

    default int shortCutPermissionCheck() {
        return 0;
    }

    default void registerInstallingActivity(Intent intent) {
    }

    default void setAppId(String appId) {
    }

    default void setPreviewDrawable(Drawable drawable) {
    }

    default void setTheForceMode(Mode mode) {
    }

    default void setUdId(String udId) {
    }

    default void startShellApp(Context context, String shellPackageName) {
    }

    default void uploadLog(String log) {
    }
}
