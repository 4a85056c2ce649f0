package app.hook

import android.content.Context

/**
 * 账号Manager
 */
class AccountManagerHook(hostContext: Context) :
    ServiceHook("android.accounts.IAccountManager", "account", hostContext)
