package de.obvetec.util;

import java.lang.reflect.Member;

/**
 * Wraps an exception thrown while a class, method, field or constructor is used by reflection.
 * The message names the member and the object it was used on, where they are given.
 */
public class ReflectionException extends Exception {

    public ReflectionException(Throwable cause) {
        super(cause);
    }

    public ReflectionException(Throwable cause, Member member) {
        super(member + ": " + cause, cause);
    }

    public ReflectionException(Throwable cause, Member member, Object object) {
        super(member + " on " + object + ": " + cause, cause);
    }
}
