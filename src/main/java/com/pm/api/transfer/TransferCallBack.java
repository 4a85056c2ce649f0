package com.pm.api.transfer;

/**
 * The progress of a transfer of game data, from 0.0 to 1.0.
 */
public interface TransferCallBack {
    void transferProcess(double process);
}
