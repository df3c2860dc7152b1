// Stand-in for React Native (see README): the phone's JavaScript engine that real React Native
// needs is not on the JVM. Marks a module method that JavaScript may call; only a blocking
// synchronous one hands a value back to JavaScript.
package com.facebook.react.bridge;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ReactMethod {
    boolean isBlockingSynchronousMethod() default false;
}
