// Stand-in for the summer framework's check of a required head field of a service's input.
package cn.cerc.mis.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@Repeatable(DataValidates.class)
public @interface DataValidate {
    /** The head field that must hold a value. */
    String value();

    /** The field's name in the message. */
    String name() default "";

    /** The message, with %s for the name. */
    String message() default "%s 不允许为空";
}
