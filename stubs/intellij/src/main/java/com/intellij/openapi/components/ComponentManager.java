/* Stand-in for the IntelliJ Platform: a container of lazily created services, their stored states and a message bus. */
package com.intellij.openapi.components;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.Disposer;
import com.intellij.util.messages.MessageBus;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base of the application, projects and modules. A service is any class with a constructor taking
 * this container (e.g. {@code Project}) or none; it is created once, on first request, and
 * disposed with the container when it implements {@link Disposable}. The state of a
 * {@link PersistentStateComponent} with {@link State} is read from its storage file when the service
 * is created and written back when the container is disposed: the public fields of the state object,
 * by name, in {@code options/<storage>} of the config folder ({@code idea.config.path}, by default
 * {@code ~/.intellij-standin/config}).
 */
public abstract class ComponentManager implements Disposable {
    private static final Logger LOG = Logger.getInstance(ComponentManager.class);
    private final Map<Class<?>, Object> services = new LinkedHashMap<>();
    private final MessageBus messageBus;
    private volatile boolean disposed;

    protected ComponentManager(@Nullable MessageBus parentBus) {
        messageBus = new MessageBus(parentBus);
    }

    public <T> T getService(@NotNull Class<T> serviceClass) {
        synchronized (services) {
            Object service = services.get(serviceClass);
            if (service == null) {
                service = create(serviceClass);
                loadState(service);
                services.put(serviceClass, service);
            }
            return serviceClass.cast(service);
        }
    }

    public <T> @Nullable T getServiceIfCreated(@NotNull Class<T> serviceClass) {
        synchronized (services) {
            return serviceClass.cast(services.get(serviceClass));
        }
    }

    private Object create(Class<?> type) {
        try {
            for (Constructor<?> c : type.getDeclaredConstructors()) {
                if (c.getParameterCount() == 1 && c.getParameterTypes()[0].isInstance(this)) {
                    c.setAccessible(true);
                    return c.newInstance(this);
                }
            }
            Constructor<?> c = type.getDeclaredConstructor();
            c.setAccessible(true);
            return c.newInstance();
        } catch (java.lang.reflect.InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException r) {
                throw r;
            }
            throw new IllegalStateException("cannot create service " + type.getName(), e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create service " + type.getName(), e);
        }
    }

    private static @Nullable Path storage(Object service) {
        State state = service.getClass().getAnnotation(State.class);
        if (!(service instanceof PersistentStateComponent<?>) || state == null) return null;
        String config = System.getProperty("idea.config.path",
                Path.of(System.getProperty("user.home"), ".intellij-standin", "config").toString());
        return Path.of(config, "options", state.storages()[0].value());
    }

    /** A fresh state object with the stored fields, handed to {@code loadState}; no file leaves the defaults. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void loadState(Object service) {
        Path file = storage(service);
        Object defaults = file == null ? null : ((PersistentStateComponent<?>) service).getState();
        if (defaults == null || !Files.isRegularFile(file)) return;
        Properties stored = new Properties();
        try (InputStream in = Files.newInputStream(file)) {
            stored.loadFromXML(in);
            Object state = defaults.getClass().getDeclaredConstructor().newInstance();
            for (Field f : state.getClass().getFields()) {
                String v = stored.getProperty(f.getName());
                if (v == null) continue;
                f.set(state, f.getType() == int.class ? Integer.valueOf(v) : f.getType() == boolean.class ? Boolean.valueOf(v) : v);
            }
            ((PersistentStateComponent) service).loadState(state);
        } catch (IOException | ReflectiveOperationException | IllegalArgumentException e) {
            LOG.warn("cannot read " + file + "; defaults kept", e);
        }
    }

    /** Writes the state of every created service that has a storage. */
    public void saveSettings() {
        List<Object> created;
        synchronized (services) {
            created = new ArrayList<>(services.values());
        }
        for (Object service : created) {
            Path file = storage(service);
            Object state = file == null ? null : ((PersistentStateComponent<?>) service).getState();
            if (state == null) continue;
            Properties stored = new Properties();
            try {
                for (Field f : state.getClass().getFields()) stored.setProperty(f.getName(), String.valueOf(f.get(state)));
                Files.createDirectories(file.getParent());
                try (OutputStream out = Files.newOutputStream(file)) {
                    stored.storeToXML(out, service.getClass().getAnnotation(State.class).name());
                }
            } catch (IOException | IllegalAccessException e) {
                LOG.warn("cannot write " + file, e);
            }
        }
    }

    public @NotNull MessageBus getMessageBus() {
        return messageBus;
    }

    public boolean isDisposed() {
        return disposed;
    }

    /** Marks the container disposed, then disposes its services, newest first, saves their states and disposes its bus. */
    @Override
    public void dispose() {
        disposed = true;
        List<Object> created;
        synchronized (services) {
            created = new ArrayList<>(services.values());
        }
        for (int i = created.size() - 1; i >= 0; i--) {
            if (created.get(i) instanceof Disposable d) {
                Disposer.dispose(d);
            }
        }
        saveSettings();
        messageBus.dispose();
    }
}
