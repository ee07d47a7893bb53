/*
 * Holds a process-wide AppLogger, obtained once when the class loads, and a per-instance map named
 * entries that starts empty and can be used from several threads.
 */
package app.perf;

import android.os.Bundle;

import com.google.firebase.perf.config.RemoteConfigManager;
import com.google.firebase.perf.session.SessionManager;

import java.util.concurrent.ConcurrentHashMap;

import bundles.BundleWrapper;
import core.AppInstance;
import identity.IdentityService;
import inject.DependencyProvider;
import logging.AppLogger;
import settings.SettingsResolver;

public final class PerfManager {

    public static final AppLogger logger = AppLogger.getInstance();
    /**
     * ConcurrentHashMap rejects null keys and values, so any caller storing into entries must
     * avoid nulls.
     */
    public final ConcurrentHashMap entries = new ConcurrentHashMap<>();

    public PerfManager(AppInstance appInstance, DependencyProvider firstProvider, IdentityService identityService,
                       DependencyProvider secondProvider, RemoteConfigManager remoteConfigManager,
                       SettingsResolver settingsResolver, SessionManager sessionManager) {
        new BundleWrapper(new Bundle());
    }

}
