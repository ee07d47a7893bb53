// Stand-in for Play Core's com.google.android.play.core.install.model.InstallErrorCode.
package com.google.android.play.core.install.model;

public interface InstallErrorCode {
    int NO_ERROR = 0;
    int ERROR_API_NOT_AVAILABLE = -3;
    int ERROR_PLAY_STORE_NOT_FOUND = -9;
}
