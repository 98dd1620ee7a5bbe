/*
 * Stand-in for Cloud Firestore's document snapshot (see FirebaseFirestore in this folder).
 * toObject fills a class with a no-argument constructor from the stored fields, each by the name
 * of the class's field (isAdmin, isCompleted, ...), numbers converted to the field's type.
 */
package com.google.firebase.firestore;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;

public class DocumentSnapshot {
    private final DocumentReference reference;
    private final Map<String, Object> data;

    DocumentSnapshot(DocumentReference reference, Map<String, Object> data) {
        this.reference = reference;
        this.data = data;
    }

    public boolean exists() {
        return data != null;
    }

    public String getId() {
        return reference.getId();
    }

    public DocumentReference getReference() {
        return reference;
    }

    Object get(String field) {
        return data == null ? null : data.get(field);
    }

    public Boolean getBoolean(String field) {
        return (Boolean) get(field);
    }

    /**
     * Fields are set directly by their Java name, private ones included, whereas Firestore's
     * mapper works through setters or public fields.
     */
    public <T> T toObject(Class<T> valueType) {
        if (data == null) {
            return null;
        }
        try {
            Constructor<T> constructor = valueType.getDeclaredConstructor();
            constructor.setAccessible(true);
            T object = constructor.newInstance();
            for (Field field : valueType.getDeclaredFields()) {
                Object value = convert(data.get(field.getName()), field.getType());
                if (Modifier.isStatic(field.getModifiers()) || value == null) {
                    continue;
                }
                field.setAccessible(true);
                field.set(object, value);
            }
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot map document " + getId() + " to " + valueType.getName(), e);
        }
    }

    /**
     * Narrowing to int uses intValue, so an out-of-range long wraps, whereas Firestore's mapper
     * throws instead.
     */
    private static Object convert(Object value, Class<?> type) {
        if (!(value instanceof Number)) {
            return value;
        }
        Number number = (Number) value;
        if (type == int.class || type == Integer.class) {
            return number.intValue();
        }
        if (type == long.class || type == Long.class) {
            return number.longValue();
        }
        if (type == double.class || type == Double.class) {
            return number.doubleValue();
        }
        return value;
    }
}
