// Stand-in for the summer framework's entity key: the columns that find one row, the first being the corp when corpNo is true.
package cn.cerc.db.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface EntityKey {
    String[] fields();

    /** The first field holds the corp, filled from the handle on lookups and inserts. */
    boolean corpNo() default false;
}
