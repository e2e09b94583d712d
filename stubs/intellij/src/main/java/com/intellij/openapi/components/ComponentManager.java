/* Stand-in for the IntelliJ Platform: a container of lazily created services and a message bus. */
package com.intellij.openapi.components;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
import com.intellij.util.messages.MessageBus;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base of the application, projects and modules. A service is any class with a constructor taking
 * this container (e.g. {@code Project}) or none; it is created once, on first request, and
 * disposed with the container when it implements {@link Disposable}.
 */
public abstract class ComponentManager implements Disposable {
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

    public @NotNull MessageBus getMessageBus() {
        return messageBus;
    }

    public boolean isDisposed() {
        return disposed;
    }

    /** Marks the container disposed, then disposes its services, newest first, and its bus. */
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
        messageBus.dispose();
    }
}
