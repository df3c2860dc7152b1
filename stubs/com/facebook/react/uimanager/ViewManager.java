// Stand-in for React Native (see README): the phone's JavaScript engine that real React Native
// needs is not on the JVM. Makes a native view and sets the properties JavaScript gives it.
package com.facebook.react.uimanager;

import android.view.View;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

public abstract class ViewManager<T extends View> {
    public abstract String getName();

    protected abstract T createViewInstance(ThemedReactContext reactContext);

    public T createView(ThemedReactContext reactContext) {
        return createViewInstance(reactContext);
    }

    /** Sets each property through the setter marked @ReactProp with its name, as the UI manager does. */
    public void updateProperties(T view, ReadableMap props) {
        Map<String, Object> values = ((WritableNativeMap) props).toHashMap();
        ReadableMapKeySetIterator keys = props.keySetIterator();
        while (keys.hasNextKey()) {
            String key = keys.nextKey();
            for (Method method : getClass().getMethods()) {
                ReactProp prop = method.getAnnotation(ReactProp.class);
                if (prop != null && prop.name().equals(key)) {
                    try {
                        // The value goes in unconverted, numbers as Double; React Native converts
                        // to the setter's parameter type.
                        method.invoke(this, view, values.get(key));
                    } catch (IllegalAccessException | InvocationTargetException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
    }
}
