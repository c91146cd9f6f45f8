package zalridex.router.annotation;

import java.util.HashMap;

/**
 * Implemented by each generated ERMap$$module_name class.
 */
public interface Module {

    void collect(HashMap<String, RouteM> map);
}
