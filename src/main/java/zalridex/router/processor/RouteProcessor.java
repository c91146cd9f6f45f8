/*
 * Gathers every class annotated with Route in a round and generates one class, ERMap$$ plus the
 * module name, that implements Module. Its collect method fills a caller's HashMap with one RouteM
 * per path. Each annotated class must be a subtype of one of the Activity or Fragment types found
 * on the compile classpath. Paths must be unique, and at most one page may set web = true. init
 * must run first: it resolves those types and requires the module_name option. mCachePath keeps
 * the paths seen across rounds.
 */
package zalridex.router.processor;

import com.squareup.javapoet.CodeBlock;
import com.squareup.javapoet.FieldSpec;
import com.squareup.javapoet.JavaFile;
import com.squareup.javapoet.MethodSpec;
import com.squareup.javapoet.ParameterizedTypeName;
import com.squareup.javapoet.TypeSpec;

import zalridex.router.annotation.Module;
import zalridex.router.annotation.Route;
import zalridex.router.annotation.RouteM;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.processing.AbstractProcessor;
import javax.annotation.processing.Filer;
import javax.annotation.processing.Messager;
import javax.annotation.processing.ProcessingEnvironment;
import javax.annotation.processing.RoundEnvironment;
import javax.lang.model.SourceVersion;
import javax.lang.model.element.Element;
import javax.lang.model.element.Modifier;
import javax.lang.model.element.TypeElement;
import javax.lang.model.type.TypeMirror;
import javax.lang.model.util.Elements;
import javax.lang.model.util.Types;
import javax.tools.Diagnostic;

public class RouteProcessor extends AbstractProcessor {

    /**
     * Holds every path seen so far by this processor instance, so a path repeated in a later round
     * is also rejected.
     */
    private Set<String> mCachePath;
    private Filer mFiler;
    /**
     * Has one entry per name in classesName, and an entry is null where that type is not on the
     * compile classpath.
     */
    private TypeMirror[] mAcceptableClasses;
    private Types mTypes;
    private Messager mMessager;

    private String moduleName;

    @Override
    public synchronized void init(ProcessingEnvironment processingEnv) {
        super.init(processingEnv);
        mCachePath = new HashSet<>();
        mMessager = processingEnv.getMessager();
        mFiler = processingEnv.getFiler();
        mTypes = processingEnv.getTypeUtils();

        Elements elementUtils = processingEnv.getElementUtils();
        String[] classesName = new String[] { "android.app.Activity",
                "android.support.v4.app.Fragment", "androidx.fragment.app.Fragment",
                "android.app.Fragment" };
        mAcceptableClasses = new TypeMirror[classesName.length];
        for (int i = 0; i < mAcceptableClasses.length; i++) {
            TypeElement typeElement = elementUtils.getTypeElement(classesName[i]);
            // A null entry keeps the indexes aligned with classesName. For example, a project with
            // AndroidX but without the support library gets null at index 1.
            mAcceptableClasses[i] = typeElement == null ? null : typeElement.asType();
        }
        // A missing or empty option stops the processor in init, so no class is generated with a
        // name ending in null.
        moduleName = processingEnv.getOptions().get("module_name");
        if (moduleName == null || moduleName.length() == 0) {
            throw new IllegalArgumentException("module name is empty");
        }

        print("start processing " + moduleName);

    }

    @Override
    public SourceVersion getSupportedSourceVersion() {
        return SourceVersion.latestSupported();
    }

    @Override
    public Set<String> getSupportedAnnotationTypes() {
        Set<String> types = new HashSet<>();
        types.add(Route.class.getName());
        return types;
    }

    @Override
    public Set<String> getSupportedOptions() {
        HashSet<String> options = new HashSet<>();
        options.add("module_name");
        return options;
    }

    @Override
    public boolean process(Set<? extends TypeElement> annotations, RoundEnvironment env) {
        // A round with no Route annotations generates nothing and returns false, leaving those
        // annotations unclaimed.
        if (null == annotations || annotations.isEmpty()) {
            return false;
        }

        Set<? extends Element> annotationElements = env.getElementsAnnotatedWith(Route.class);
        createClass(annotationElements);

        // Returning true claims Route, so no later processor is asked to handle it.
        return true;
    }


    private void createClass(Set<? extends Element> annotationElements) {

        CodeBlock.Builder blockBuilder = CodeBlock.builder();
        // Becomes the qualified name of the single class marked web = true; it stays null if there
        // is none.
        String webName = null;

        for (Element ele : annotationElements) {
            Route route = ele.getAnnotation(Route.class);
            if (route != null) {

                // The check runs before the add and compares paths only, so two different classes
                // with the same path fail the build.
                if (mCachePath.contains(route.path())) {
                    throw new RuntimeException("duplicate path found:" + route.path());
                }
                mCachePath.add(route.path());
                // The cast relies on Route sitting on a type. verify throws if the class is not an
                // Activity or Fragment subtype.
                verify((TypeElement) ele);
                print("Route path=" + route.path() + " name=" + route.name());
                // For path "/a" on class com.x.A this emits map.put("/a", new
                // zalridex.router.annotation.RouteM("com.x.A","/a",container,name)); the path is both
                // the key and a constructor argument.
                blockBuilder.add("map.put($S, new zalridex.router.annotation.RouteM($S,$S,$S,$S));",
                        route.path(),
                        ((TypeElement) ele).getQualifiedName().toString(),
                        route.path(),
                        route.container(),
                        route.name()
                );
                blockBuilder.add("\n");

                // A second web page throws and names both classes, so at most one name ever
                // reaches sWebPage.
                if (route.web()) {
                    if (webName == null) {
                        webName = ((TypeElement) ele).getQualifiedName().toString();
                    } else {
                        throw new IllegalArgumentException(
                                "only one page can be annotated with web = true, now have "
                                + webName + ", " + ((TypeElement) ele).getQualifiedName().toString());
                    }
                }
            }
        }

        MethodSpec collect = MethodSpec.methodBuilder("collect")
                .addModifiers(Modifier.PUBLIC)
                .addParameter(
                        ParameterizedTypeName.get(HashMap.class, String.class, RouteM.class)
                        , "map")
                .addCode(blockBuilder.build())
                .build();

        // The module name keeps each module's generated class distinct, since all of them share
        // the package "zalridex.router.processor".
        TypeSpec.Builder classBuilder = TypeSpec.classBuilder("ERMap$$" + moduleName)
                .addModifiers(Modifier.PUBLIC)
                .addSuperinterface(Module.class)
                .addMethod(collect);

        // The sWebPage field is emitted only when a web page was found. It is an instance field
        // initialised with the class name as a string literal.
        if (webName != null) {
            FieldSpec.Builder fieldBuild = FieldSpec
                    .builder(String.class, "sWebPage")
                    .addModifiers(Modifier.PUBLIC, Modifier.FINAL)
                    .initializer("$S", webName);
            classBuilder.addField(fieldBuild.build());
        }

        JavaFile finalClass = JavaFile.builder("zalridex.router.processor", classBuilder.build())
                .build();

        try {
            // An IOException from the Filer is rethrown unchecked, which aborts processing instead
            // of leaving a partly generated registry.
            finalClass.writeTo(mFiler);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }


    private void print(String msg) {
        // Null or empty messages are dropped rather than sent to the Messager as empty notes.
        if (msg == null || msg.length() <= 0) {
            return;
        }
        mMessager.printMessage(Diagnostic.Kind.NOTE, msg);
    }

    /**
     * Takes the element's declared type and fails with the qualified class name when it matches
     * none of the acceptable types.
     */
    private void verify(TypeElement element) {
        String type = element.getQualifiedName().toString();
        print("verify class:" + type);
        if (!checkAnnotationElement(element.asType())) {
            throw new IllegalArgumentException("class " + type + " is unable to route");
        }
    }


    /**
     * isSubtype is true for the type itself and for any subclass. A class extending
     * androidx.fragment.app.Fragment matches at index 2. If every entry is null, the method
     * returns false and every class is rejected.
     */
    private boolean checkAnnotationElement(TypeMirror annotationElement) {
        for (int i = 0; i < mAcceptableClasses.length; i++) {
            if (mAcceptableClasses[i] != null
                && mTypes.isSubtype(annotationElement, mAcceptableClasses[i])) {
                return true;
            }
        }
        return false;
    }
}
