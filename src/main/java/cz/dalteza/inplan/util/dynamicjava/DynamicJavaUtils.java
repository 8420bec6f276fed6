package cz.dalteza.inplan.util.dynamicjava;

import com.google.common.collect.Lists;

import cz.dalteza.inplan.util.FileUtils;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utilities for creating and using Java classes dynamically, compiled in runtime.
 * 
 */
public class DynamicJavaUtils {
  private static final Logger LOG = LoggerFactory.getLogger(DynamicJavaUtils.class);
  
  
  private DynamicJavaUtils() {
  }

  /**
   * Creates a new URLClassLoader for the given directory.
   * 
   * @param compiledClassesDir - The directory with compiled classes to be loaded
   * @param parent - The parent class loader
   * @return The newly created URLClassLoader
   */
  public static URLClassLoader createClassLoader(
      Path compiledClassesDir, ClassLoader parent) {
    
    final URLClassLoader classLoader;
    try {
      classLoader =
        new URLClassLoader(
            new URL[] {compiledClassesDir.toUri().toURL()}, parent);
    } catch (MalformedURLException e) {
      // A directory path converts to a valid file URL, so this is rethrown unchecked.
      throw new RuntimeException(e);
    }
    
    System.gc();

    return classLoader;
  }

  /**
   * Creates a class path root directory.
   * 
   * @param buildDir Use this directory location as a parent directory when creating the temporary
   *     directory if filesystem is provided 
   * @param prefix
   * @return Path to a temporary directory in the buildDir directory or system temp directory
   */
  public static Path createClassPathRoot(@Nullable Path buildDir, @Nullable String prefix)
      throws IOException {
    Path dir;
    if (buildDir == null) {
      dir = Files.createTempDirectory(prefix);
    } else {
      Files.createDirectories(buildDir);
      dir = Files.createTempDirectory(buildDir, prefix);
    }
    return dir;
  }
  
  /**
   * Constructs an instance of a class.
   * <p><strong>Warning:</strong> When the constructor throws an exception, this method converts it 
   * to a runtime exception and throws it upward.
   * 
   * @throws RuntimeException When the constructor throws an exception
   * @throws IllegalStateException When no usable constructor was found
   */
  public static <T> Object constructClass(Class<?> c,
                                          Class<T> constructorArgumentType,
                                          T constructorArgument)
      throws IllegalStateException, RuntimeException {
    
    Constructor<?> [] ctors = c.getConstructors();
    
    Constructor<?> ctorWithParameter = null;
    Constructor<?> ctorWithoutParameters = null;
    
    for (Constructor<?> ctor : ctors) {
      Class<?>[] parameterTypes = ctor.getParameterTypes();
      
      if (parameterTypes.length == 0) {
        ctorWithoutParameters = ctor;
        
      } else if (parameterTypes.length == 1
          && parameterTypes[0].isAssignableFrom(constructorArgumentType)) {
        ctorWithParameter = ctor;
      }
    }

    try {
      Object instance;
      if (ctorWithParameter != null) {
        instance = ctorWithParameter.newInstance(constructorArgument);
      } else if (ctorWithoutParameters != null) {
        instance = ctorWithoutParameters.newInstance();
      } else {
        // Not caught by the multi-catch below, so it reaches the caller as is.
        throw new IllegalStateException(
            "No viable constructor found, expected constructor with a parameter of type "
            + constructorArgumentType.getCanonicalName() + " or parameter-less constructor.");
      }
      
      return instance;

    } catch (InstantiationException | IllegalAccessException | InvocationTargetException e) {
      throw new RuntimeException("Cannot create an instance of the given class.", e);
    }
  }

  /**
   * Invokes the call method on a runner class instance.
   * 
   * @param o The runnable instance
   * @throws UnsupportedOperationException when the instance is not a java.util.concurrent.Callable 
   */
  @SuppressWarnings({ "rawtypes", "unchecked" })
  public static void runClass(Object o)
      throws UnsupportedOperationException, DynamicJavaExecutionException {
    
    if (!(o instanceof Callable)) {
      throw new UnsupportedOperationException(
          "Class " + o.getClass().getCanonicalName() + " is not an instance of java.util.concurrent.Callable.");
    }
    
    Callable callable = (Callable) o;
    
    try {
      callable.call();
      
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new DynamicJavaExecutionException(e);
    }
  }

  /**
   * Generates a list of RootDefinition instances from given FileSet instances.
   * 
   * @param roots - The list of FileSet instances
   * @return The list of RootDefinition instances
   */
  public static List<RootDefinition> parseRoots(List<FileSet> roots) {
    List<RootDefinition> res = Lists.newArrayList();
    
    FileSystem fsys = FileSystems.getDefault();
    
    for (FileSet fs : roots) {
      RootDefinition rootDef = fs.toRootDefinition(fsys);
      res.add(rootDef);
    }
    
    return res;
  }
  
  /**
   * Recursively walks a list of root definitions and applies the given function to each matching
   * path.
   */
  public static void walkRoots(
      @Nonnull List<RootDefinition> rootsFiles, Consumer<PathInRoot> processPreDir, Consumer<PathInRoot> processFile)
      throws IOException {

    for (RootDefinition rd : rootsFiles) {
      final Path root = rd.getRoot();
      
      if (!Files.exists(root)) {
        continue;
      }
      
      final List<PathMatcher> includes = rd.getIncludes();
      final List<PathMatcher> excludes = rd.getExcludes();
      
      Files.walkFileTree(root, new SimpleFileVisitor<Path>() {
        
        @Override
        public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs)
            throws IOException {
          Path relativeDir = root.relativize(dir);
          if (processPreDir != null) {
            processPreDir.accept(new PathInRoot(root, dir, relativeDir));
          }
          return FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
            throws IOException {
          Path relativeFile = root.relativize(file);
          
          if (   processFile == null
              || !includes.stream().anyMatch(m -> m.matches(relativeFile))
              || excludes.stream().anyMatch(m -> m.matches(relativeFile)) ) {
              return FileVisitResult.CONTINUE;
          }
          
          processFile.accept(new PathInRoot(root, file, relativeFile));
          
          return FileVisitResult.CONTINUE;
        }
      });
      
    }
  }
  
  /**
   * Visits directories only.
   */
  public static void walkRoots(@Nonnull List<RootDefinition> rootsFiles, Consumer<PathInRoot> processPreDir)
      throws IOException {
    walkRoots(rootsFiles, processPreDir, null);
  }
  
  /**
   * Deletes p recursively when doDelete is true and does nothing otherwise.
   */
  public static void delete(Path p, boolean doDelete) {
    if (!doDelete) {
      return;
    }
    
    LOG.debug("Deleting {}", p);
    
    FileUtils.deleteDirectory(p.toFile());
  }
  
  /**
   * path is the path as visited, and pathRelativeToRoot is that path relative to root.
   */
  public static final class PathInRoot {
    public final Path root;
    public final Path path;
    public final Path pathRelativeToRoot;
    
    private PathInRoot(Path root, Path path, Path pathRelativeToRoot) {
      this.root = root;
      this.path = path;
      this.pathRelativeToRoot = pathRelativeToRoot;
    }
  }

  /**
   * Thrown in case execution of a dynamic Java object goes wrong at other than runtime level.
   * The expected cause is an Error or Exception.
   * 
   */
  public static class DynamicJavaExecutionException extends RuntimeException {
    private static final long serialVersionUID = -1L;
    
    public DynamicJavaExecutionException(Throwable cause) {
      super(cause);
    }
  }
}
