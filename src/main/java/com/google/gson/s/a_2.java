package com.google.gson.s;

import com.google.gson.internal.b_2;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 Gson type token
 @param <T> type
 */
public class a_2<T> {

    /**
     Raw class
     */
    final Class<? super T> a;

    /**
     Type
     */
    final Type b;

    /**
     Hash
     */
    final int c;

    /**
     Captures the type argument of an anonymous subclass
     */
    protected a_2() {
        // getClass() must be a subclass that names T, such as an anonymous `new
        // a_2<List<String>>() {}`; a subclass that names no type argument fails in b(Class).
        this.b = b(getClass());
        this.a = (Class<? super T>) b_2.e(b);
        // The hash is computed once; b is final, so it cannot go stale.
        this.c = b.hashCode();
    }

    /**
     Internal c'tor
     @param type the type to wrap
     */
    a_2(Type type) {
        com.google.gson.internal.a_2.a(type);
        // b is assigned first because a and c are both derived from it.
        this.b = b_2.b(type);
        this.a = (Class<? super T>) b_2.e(this.b);
        this.c = this.b.hashCode();
    }

    /**
     Get of raw type
     @param rawType
     @param <T>
     @return Type token
     */
    public static <T> a_2<T> a(Class<T> rawType) {
        return new a_2<>(rawType);
    }

    public static a_2<?> a(Type type) {
        return new a_2<>(type);
    }

    /**
     Type argument of the generic superclass
     @param subclass class whose generic superclass is read
     @return Type argument
     */
    static Type b(Class<?> subclass) {
        Type superclass = subclass.getGenericSuperclass();
        // A plain Class superclass means the subclass gave no type argument, so there is nothing
        // to capture.
        if (superclass instanceof Class) {
            throw new RuntimeException("Missing type parameter.");
        }
        ParameterizedType parameterized = (ParameterizedType) superclass;
        // Only the first type argument is read; a_2 declares exactly one.
        return b_2.b(parameterized.getActualTypeArguments()[0]);
    }

    /**
     Get raw type
     @return The raw type
     */
    public final Class<? super T> a() {
        return a;
    }

    /**
     Get type
     @return the type
     */
    public final Type b() {
        return b;
    }

    /**
     Test for equality
     @return true if equal
     */
    @Override public final boolean equals(Object o) {
        // Only b is compared, because a and c are derived from it.
        return o instanceof a_2
                && b_2.a(b, ((a_2<?>) o).b);
    }

    /**
     Hash for type
     @return hash
     */
    @Override public final int hashCode() {
        return c;
    }

    /**
     To type string representation
     @return string
     */
    @Override public final String toString() {
        return b_2.h(b);
    }
}
