package zalridex.router.annotation;

/**
 * One route, as a generated ERMap class puts it in the map.
 */
public class RouteM {

    public final String className;
    public final String path;
    public final String container;
    public final String name;

    public RouteM(String className, String path, String container, String name) {
        this.className = className;
        this.path = path;
        this.container = container;
        this.name = name;
    }
}
