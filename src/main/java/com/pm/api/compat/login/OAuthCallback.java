package com.pm.api.compat.login;

import android.content.ComponentName;
import android.content.Intent;

/**
 * Answers a game's login and switch-user intents with the host's own components.
 */
public interface OAuthCallback {
    ComponentName replaceLoginInfo(Intent intent);

    ComponentName switchUser(Intent intent);
}
