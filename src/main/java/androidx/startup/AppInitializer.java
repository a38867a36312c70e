package androidx.startup;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Bundle;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import startup.ConfigKeys;
import startup.Initializer;
import startup.StartupException;

import tracing.Trace;

/**
 * Contains the implementation that is required to discover and initialize
 * components at app startup.
 * <p>
 * Performs discovery of components listed in the metadata of the
 * InitializationProvider, and executes their `Initializer#create(Context)`.
 * <p>
 * * It also ensure a component is resolved only once.
 * * Detects circular dependencies, and throws an
 * `IllegalStateException` if any are found.
 *
 * @see Initializer
 */
public final class AppInitializer {
    /**
     * Lock shared by getInstance and c, so the singleton is built once and lazy component creation
     * runs one caller at a time.
     */
    private static final Object e = new Object();
    /**
     * Volatile so the unlocked check in getInstance never sees a half-built instance.
     */
    private static volatile AppInitializer sInstance;
    final Context c;
    final Set b;
    final Map a;

    AppInitializer(Context context) {
        // Keeps the application context, so an Activity passed in is not held for the life of the
        // process.
        c = context.getApplicationContext();
        b = new HashSet();
        a = new HashMap();
    }

    /**
     * Returns an instance of `AppInitializer`
     *
     * @param context The application context.
     * @return An instance of `AppInitializer`
     */
    public static AppInitializer getInstance(Context context) {
        // Only the first caller's context is used; later calls get the same instance whatever
        // context they pass.
        if (sInstance == null) {
            synchronized (e) {
                if (sInstance == null) {
                    sInstance = new AppInitializer(context);
                }
            }
        }
        return sInstance;
    }

    /**
     * Discovers and initializes all the `Initializer`
     * components listed in the metadata of the InitializationProvider.
     */
    void discoverAndInitialize() {
        try {
            Trace.beginSection("Startup");
            ComponentName provider = new ComponentName(c.getPackageName(), InitializationProvider.class.getName());
            ProviderInfo providerInfo = c.getPackageManager().getProviderInfo(provider, PackageManager.GET_META_DATA);
            Bundle metadata = providerInfo.metaData;
            b(metadata);
        } catch (PackageManager.NameNotFoundException exception) {
            throw new StartupException(exception);
        } finally {
            Trace.endSection();
        }
    }

    /**
     * A null bundle does nothing. Only entries whose value equals the STARTUP_VALUE string and
     * whose key names an Initializer class are taken; other entries are skipped.
     */
    void b(Bundle metadata) {
        String startup = c.getString(ConfigKeys.STARTUP_VALUE);
        if (metadata != null) {
            try {
                Set<Class<?>> initializing = new HashSet<>();
                Set<String> keys = metadata.keySet();
                for (String key : keys) {
                    String value = metadata.getString(key, null);
                    if (startup.equals(value)) {
                        // A key naming a missing class aborts the whole pass with
                        // StartupException.
                        Class clazz = Class.forName(key);
                        if (Initializer.class.isAssignableFrom(clazz)) {
                            b.add(clazz);
                        }
                    }
                }
                // Every component is collected before any is created, so g already reports all of
                // them while the first ones are being created.
                for (Class component : (Set<Class>) b) {
                    doInitialize(component, initializing);
                }
            } catch (ClassNotFoundException exception) {
                throw new StartupException(exception);
            }
        }
    }

    /**
     * Returns the stored result if there is one; otherwise creates it under the lock with a fresh
     * cycle set.
     */
    Object c(Class component) {
        synchronized (e) {
            Object instance = a.get(component);
            if (instance == null) {
                instance = doInitialize(component, new HashSet<>());
            }
            return instance;
        }
    }

    /**
     * Initializes an component and all of its dependencies.
     */
    private Object doInitialize(Class component, Set initializing) {
        boolean traceEnabled = Trace.isEnabled();
        try {
            if (traceEnabled) {
                Trace.beginSection(component.getSimpleName());
            }
            // initializing holds the components on the current dependency path, so meeting one
            // again means it depends on itself, directly or through others.
            if (initializing.contains(component)) {
                String message = String.format(
                        "Cannot initialize %s. Cycle detected.", component.getName()
                );
                throw new IllegalStateException(message);
            }
            Object result;
            if (!a.containsKey(component)) {
                initializing.add(component);
                try {
                    // Needs a no-argument constructor. Any failure here, in dependencies() or in
                    // create() is wrapped in StartupException, including a cycle error thrown
                    // deeper down.
                    Object current = component.getDeclaredConstructor().newInstance();
                    Initializer initializer = (Initializer) current;
                    List dependencies = initializer.dependencies();
                    // Dependencies are created depth first, so they are already in a when create()
                    // runs.
                    if (!dependencies.isEmpty()) {
                        for (Object clazz : dependencies) {
                            if (!a.containsKey(clazz)) {
                                doInitialize((Class<?>) clazz, initializing);
                            }
                        }
                    }
                    result = initializer.create(c);
                    // A component leaves the path only on success; after a failure the set is
                    // dropped along with the exception.
                    initializing.remove(component);
                    // containsKey marks the component done even when create() returned null, so it
                    // is never created twice.
                    a.put(component, result);
                } catch (Throwable throwable) {
                    throw new StartupException(throwable);
                }
            } else {
                result = a.get(component);
            }
            return result;
        } finally {
            Trace.endSection();
        }
    }

    /**
     * Initialize a component and it's dependencies lazily.
     */
    public Object f(Class component) {
        return c(component);
    }

    /**
     * Returns `true` if the component was discovered in the metadata
     * of the InitializationProvider.
     */
    public boolean g(Class component) {
        return b.contains(component);
    }
}
