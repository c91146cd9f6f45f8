package zalridex.router.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marks an Activity or Fragment as reachable by path; RouteProcessor reads it at compile time.
 */
@Target(ElementType.TYPE)
public @interface Route {

    String path();

    String name() default "";

    String container() default "";

    boolean web() default false;
}
