// Stand-in for React Native (see README): the phone's JavaScript engine that real React Native
// needs is not on the JVM. The context holds the instance's modules and view managers, the host's
// lifecycle listeners and current activity, and the events sent to JavaScript, which are logged
// and kept, in order, for whoever plays the JavaScript side.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;

import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;
import com.facebook.react.uimanager.ViewManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactContext extends ContextWrapper {
    private static final String TAG = "ReactContext";

    private final Map<String, NativeModule> mNativeModules = new LinkedHashMap<>();
    private final List<ViewManager> mViewManagers = new ArrayList<>();
    private final List<LifecycleEventListener> mLifecycleEventListeners = new CopyOnWriteArrayList<>();
    private final List<Event> mEmittedEvents = new CopyOnWriteArrayList<>();
    private NativeModuleCallExceptionHandler mExceptionHandler;
    private Activity mCurrentActivity;
    private boolean mResumed;

    /** An event sent to JavaScript through RCTDeviceEventEmitter. */
    public static final class Event {
        public final String name;
        public final Object data;

        Event(String name, Object data) {
            this.name = name;
            this.data = data;
        }

        @Override
        public String toString() {
            return name + " " + data;
        }
    }

    private final RCTDeviceEventEmitter mEventEmitter = new RCTDeviceEventEmitter() {
        @Override
        public void emit(String eventName, Object data) {
            // Nothing reaches JavaScript: the event is only logged and kept.
            Log.d(TAG, "Event to JavaScript: " + eventName + " " + data);
            mEmittedEvents.add(new Event(eventName, data));
        }
    };

    public ReactContext(Context base) {
        super(base);
    }

    @SuppressWarnings("unchecked")
    public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
        // Only the device event emitter exists here; any other JavaScript module throws, where
        // React Native gives a proxy for each registered one.
        if (jsInterface == RCTDeviceEventEmitter.class) {
            return (T) mEventEmitter;
        }
        throw new IllegalArgumentException("No JavaScript module " + jsInterface.getName());
    }

    public void addLifecycleEventListener(LifecycleEventListener listener) {
        mLifecycleEventListeners.add(listener);
        if (mResumed) {
            listener.onHostResume();
        }
    }

    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    public void setCurrentActivity(Activity activity) {
        mCurrentActivity = activity;
    }

    public void onHostResume(Activity activity) {
        mCurrentActivity = activity;
        mResumed = true;
        for (LifecycleEventListener listener : mLifecycleEventListeners) {
            listener.onHostResume();
        }
    }

    public void onHostPause() {
        mResumed = false;
        for (LifecycleEventListener listener : mLifecycleEventListeners) {
            listener.onHostPause();
        }
    }

    public void onHostDestroy() {
        mResumed = false;
        for (LifecycleEventListener listener : mLifecycleEventListeners) {
            listener.onHostDestroy();
        }
        mCurrentActivity = null;
    }

    public void setNativeModuleCallExceptionHandler(NativeModuleCallExceptionHandler handler) {
        mExceptionHandler = handler;
    }

    /** Hands an exception from a module call to the instance's handler. */
    public void handleException(Exception e) {
        if (mExceptionHandler == null) {
            throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
        }
        mExceptionHandler.handleException(e);
    }

    public void addNativeModules(List<NativeModule> modules) {
        for (NativeModule module : modules) {
            mNativeModules.put(module.getName(), module);
        }
    }

    public void addViewManagers(List<ViewManager> viewManagers) {
        mViewManagers.addAll(viewManagers);
    }

    public <T extends NativeModule> T getNativeModule(Class<T> nativeModuleInterface) {
        for (NativeModule module : mNativeModules.values()) {
            if (nativeModuleInterface.isInstance(module)) {
                return nativeModuleInterface.cast(module);
            }
        }
        return null;
    }

    /** The modules by the names JavaScript knows them under, in the order created. */
    public Map<String, NativeModule> getNativeModules() {
        return Collections.unmodifiableMap(mNativeModules);
    }

    public List<ViewManager> getViewManagers() {
        return Collections.unmodifiableList(mViewManagers);
    }

    /** The events sent to JavaScript so far, in order (read by whoever plays JavaScript). */
    public List<Event> getEmittedEvents() {
        return Collections.unmodifiableList(mEmittedEvents);
    }

    /**
     * Calls a module's @ReactMethod as the bridge does for JavaScript: by module and method name,
     * numbers narrowed to the parameter's type, and what the method throws handed to the handler.
     * JavaScript gets a value back only from a blocking synchronous method, as with the bridge.
     */
    public Object invokeNativeMethod(String moduleName, String methodName, Object... args) {
        NativeModule module = mNativeModules.get(moduleName);
        if (module == null) {
            throw new IllegalArgumentException("No native module " + moduleName);
        }
        for (Method method : module.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.isAnnotationPresent(ReactMethod.class)) {
                Class<?>[] types = method.getParameterTypes();
                Object[] values = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    values[i] = i < args.length ? toParameter(types[i], args[i]) : null;
                }
                try {
                    Object result = method.invoke(module, values);
                    return method.getAnnotation(ReactMethod.class).isBlockingSynchronousMethod() ? result : null;
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                } catch (InvocationTargetException e) {
                    Throwable cause = e.getCause();
                    if (cause instanceof Error) {
                        throw (Error) cause;
                    }
                    handleException((Exception) cause);
                    return null;
                }
            }
        }
        throw new IllegalArgumentException("No method " + moduleName + "." + methodName);
    }

    private static Object toParameter(Class<?> type, Object arg) {
        if (arg instanceof Number) {
            Number number = (Number) arg;
            if (type == int.class || type == Integer.class) {
                return number.intValue();
            }
            if (type == float.class || type == Float.class) {
                return number.floatValue();
            }
            return number.doubleValue();
        }
        return arg;
    }
}
