package com.pm.api.stack;

/**
 * Receives the permission a game asks for, with the stack that asked.
 */
public interface StackCallBack {
    void getCheckPermissionStack(String permissionName, String stack);
}
