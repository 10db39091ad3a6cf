// Stand-in for the summer framework's mark of an entity field whose changes are kept in the entity's history; master marks the field that names the row there.
package cn.cerc.db.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface History {
    boolean master() default false;
}
