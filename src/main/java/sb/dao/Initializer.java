/*
 * Walks an object graph inside an open session and forces each Hibernate proxy and lazy collection
 * to load, so the graph can be used after the session closes. The walk enters collection elements,
 * map keys and values, and the non-static, non-primitive fields of classes that carry Entity,
 * Embeddable or MappedSuperclass, on the class or on a superclass. Other objects are initialized
 * but not entered. A shared identity set of visited objects ends cycles and repeat visits.
 */
package sb.dao;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import javax.persistence.Embeddable;
import javax.persistence.Entity;
import javax.persistence.MappedSuperclass;

import org.hibernate.Hibernate;
import org.hibernate.proxy.HibernateProxy;

/**
 * Loads every lazy part reachable from a persistent object (proxies and collections of mapped
 * classes), so the object can be used after its session has closed. Must run inside the session.
 */
public class Initializer {

    private Initializer() {
    }

    public static void initialize(Object entity) {
        // An identity set calls no equals or hashCode, and it walks two distinct but equal objects
        // separately.
        initialize(entity, Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>()));
    }

    private static void initialize(Object object, Set<Object> seen) {
        if (object == null) {
            return;
        }
        Hibernate.initialize(object);
        if (object instanceof HibernateProxy) {
            // The proxy is replaced by its loaded target, so the fields read are the real
            // object's.
            object = ((HibernateProxy) object).getHibernateLazyInitializer().getImplementation();
        }
        // The check comes after unwrapping, so a proxy and its target count as one visit.
        if (!seen.add(object)) {
            return;
        }
        if (object instanceof Collection) {
            for (Object element : (Collection<?>) object) {
                initialize(element, seen);
            }
        } else if (object instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) object).entrySet()) {
                initialize(entry.getKey(), seen);
                initialize(entry.getValue(), seen);
            }
        } else if (isMapped(object.getClass())) {
            // Fields are read from each class up to Object, so inherited mapped fields are reached
            // too.
            for (Class<?> c = object.getClass(); c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    if (!Modifier.isStatic(field.getModifiers()) && !field.getType().isPrimitive()) {
                        field.setAccessible(true);
                        try {
                            initialize(field.get(object), seen);
                        } catch (IllegalAccessException e) {
                            throw new DaoException(e);
                        }
                    }
                }
            }
        }
    }

    private static boolean isMapped(Class<?> c) {
        for (; c != null; c = c.getSuperclass()) {
            if (c.isAnnotationPresent(Entity.class) || c.isAnnotationPresent(Embeddable.class)
                    || c.isAnnotationPresent(MappedSuperclass.class)) {
                return true;
            }
        }
        return false;
    }
}
