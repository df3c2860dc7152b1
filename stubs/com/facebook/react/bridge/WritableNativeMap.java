// Stand-in for React Native (see README): the phone's JavaScript engine that real React Native
// needs is not on the JVM. A map of plain Java values, keys kept in the order given.
package com.facebook.react.bridge;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps the values in a Java map and reads them back with type checks, numbers stored as Double.
 */
public class WritableNativeMap implements WritableMap {
    private final Map<String, Object> mValues = new LinkedHashMap<>();

    private <T> T get(String name, Class<T> type) {
        // A missing key or a value of another type throws IllegalArgumentException or
        // ClassCastException here, where React Native throws its own NoSuchKeyException or
        // UnexpectedNativeTypeException.
        if (!mValues.containsKey(name)) {
            throw new IllegalArgumentException("No such key: " + name);
        }
        Object value = mValues.get(name);
        if (value != null && !type.isInstance(value)) {
            throw new ClassCastException("Value for " + name + " is not a " + type.getSimpleName() + ": " + value);
        }
        return type.cast(value);
    }

    private <T> T getNonNull(String name, Class<T> type) {
        T value = get(name, type);
        if (value == null) {
            throw new ClassCastException("Value for " + name + " is null, not a " + type.getSimpleName());
        }
        return value;
    }

    @Override
    public boolean hasKey(String name) {
        return mValues.containsKey(name);
    }

    @Override
    public boolean isNull(String name) {
        // A missing key reads as null here, unlike React Native, which throws.
        return mValues.get(name) == null;
    }

    @Override
    public boolean getBoolean(String name) {
        return getNonNull(name, Boolean.class);
    }

    @Override
    public double getDouble(String name) {
        return getNonNull(name, Double.class);
    }

    @Override
    public int getInt(String name) {
        return getNonNull(name, Double.class).intValue();
    }

    @Override
    public String getString(String name) {
        return get(name, String.class);
    }

    @Override
    public ReadableMap getMap(String name) {
        return get(name, ReadableMap.class);
    }

    @Override
    public ReadableMapKeySetIterator keySetIterator() {
        final Iterator<String> keys = mValues.keySet().iterator();
        return new ReadableMapKeySetIterator() {
            @Override
            public boolean hasNextKey() {
                return keys.hasNext();
            }

            @Override
            public String nextKey() {
                return keys.next();
            }
        };
    }

    @Override
    public void putBoolean(String key, boolean value) {
        mValues.put(key, value);
    }

    @Override
    public void putDouble(String key, double value) {
        mValues.put(key, value);
    }

    @Override
    public void putInt(String key, int value) {
        mValues.put(key, (double) value);
    }

    @Override
    public void putString(String key, String value) {
        mValues.put(key, value);
    }

    @Override
    public void putMap(String key, ReadableMap value) {
        mValues.put(key, value);
    }

    @Override
    public void putArray(String key, ReadableArray value) {
        mValues.put(key, value);
    }

    /** The values as a Java map, nested maps and arrays as they were put. */
    public Map<String, Object> toHashMap() {
        return new LinkedHashMap<>(mValues);
    }

    @Override
    public String toString() {
        return mValues.toString();
    }
}
