package com.example.game

import android.app.Activity
import android.app.ActivityTaskManager
import android.app.ActivityThread
import android.app.Notification
import android.app.NotificationManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Icon
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.IDeviceIdentifiersPolicyService
import android.os.ServiceManager
import android.os.storage.IStorageManager
import com.android.internal.telephony.IPhoneSubInfo

/** The example game's code (src/test/games/game1): Robolectric loads a game's classes from the class path. */
class MainActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = "Example game"
    }
}

class SecondActivity : Activity()

/** The game's provider (com.example.game.provider): two rows, each with the package it runs under and the path asked for. */
class GameProvider : ContentProvider() {
    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor =
        MatrixCursor(arrayOf("row", "package", "path")).apply { for (row in 1..2) addRow(arrayOf(row, context!!.packageName, uri.path)) }

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
}

/**
 * What the game asks the framework for. It calls the services that the framework's managers call
 * on a device (Robolectric's managers answer from their own state instead).
 */
object FrameworkQuestions {
    fun ask(game: Context): String {
        val pkg = game.packageName
        val info = ActivityThread.getPackageManager().getPackageInfo(pkg, 0L, 0)
        val volume = IStorageManager.Stub.asInterface(ServiceManager.getService("mount"))
            .getVolumeList(game.applicationInfo.uid, pkg, 0).firstOrNull()
        val serial = IDeviceIdentifiersPolicyService.Stub.asInterface(ServiceManager.getService("device_identifiers"))
            .getSerialForPackage(pkg, null)
        val deviceId = IPhoneSubInfo.Stub.asInterface(ServiceManager.getService("iphonesubinfo"))
            .getDeviceIdWithFeature(pkg, null)
        NotificationManager.getService().enqueueNotificationWithTag(pkg, pkg, null, 1, notification(game), 0)
        return "package=${info.packageName} ${info.versionName} files=${game.filesDir} external=${game.getExternalFilesDir(null)} " +
            "volume=${volume?.pathFile} serial='$serial' deviceId='$deviceId'"
    }

    /** The game asks the game center to log its player in, as its login SDK does. */
    fun logIn(game: Context): Intent {
        val login = Intent("com.m4399.gamecenter.action.OAUTH").putExtra("game", game.packageName)
        ActivityTaskManager.getService().startActivity(null, game.packageName, null, login, null, null, null, 0, 0, null, null)
        return login
    }

    fun notification(game: Context): Notification =
        Notification.Builder(game, "game").setSmallIcon(Icon.createWithResource(game.packageName, 1)).setContentTitle("Example game").build()
}
