package com.pm.api.compat;

import android.content.Context;

/**
 * A patch that installs itself for the given context.
 */
public interface Compat {
    void compat(Context context);
}
