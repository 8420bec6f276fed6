/*
 * Compiles Java sources found under include/exclude-filtered roots with the platform's system
 * compiler, then copies resources into the same output directory. compile drives the sequence: it
 * collects files per root, sets the file manager's source path and class output, runs one
 * compilation task and, only if that succeeds, copies resources. compileSingleRoot applies this to
 * one directory, compiling its .java files and copying everything else.
 */
package cz.dalteza.inplan.util.dynamicjava;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.StandardLocation;
import javax.tools.ToolProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Compiler {
  private static final Logger LOG = LoggerFactory.getLogger(Compiler.class);
  
  /**
   * Compiles the Java sources of the source roots into the build directory and copies the
   * resources of the resource roots there.
   * 
   * @param buildDir - The output directory
   * @param sourceRoots - The roots with the sources to compile
   * @param resourceRoots - The roots with the resources to copy
   * @throws IOException
   *           - Resources could not be copied
   */
  public static void compile(@Nonnull Path buildDir, @Nonnull List<RootDefinition> sourceRoots,
      @Nonnull List<RootDefinition> resourceRoots)
      throws IOException {
    // Files are keyed by their root; the linked multimap keeps walk order and holds each root/file
    // pair once. A listing failure is rethrown unchecked, unlike a copy failure below.
    Multimap<Path, File> files;
    try {
      files = getFiles(sourceRoots);
    } catch (IOException e) {
      LOG.error("Could not obtain compiled files list.");
      throw new RuntimeException(e);
    }
    
    // With nothing to compile the method returns before touching the compiler, so resources are
    // not copied either.
    if (files.isEmpty()) {
      LOG.warn("No source files in the specified root(s). Skipping compilation and resource copying.");
      return;
    }
    
    JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
    DiagnosticCollector<JavaFileObject> diagnosticsCollector = new DiagnosticCollector<>();
    
    // The file manager reads sources as UTF-8 and is closed before resources are copied.
    try (StandardJavaFileManager fileManager = compiler.getStandardFileManager(
        diagnosticsCollector, null, StandardCharsets.UTF_8)) {

      setLocations(buildDir, files, fileManager);
      
      final JavaCompiler.CompilationTask task =
          createCompilationTask(files, compiler, fileManager);

      // call returns false on any compile error; the listener has already logged each diagnostic,
      // and throwing here also skips resource copying.
      if (!task.call()) {
        diagnosticsCollector.getDiagnostics().forEach(d -> LOG.error(d.getMessage(null)));
        throw new IllegalStateException("Compilation failed.");
      }
    }
    
    try {
      copyResources(buildDir,resourceRoots);
    } catch (IOException e) {
      LOG.error("Problem with copying resources.");
      throw e;
    }
  }

  private static Multimap<Path, File> getFiles(@Nonnull List<RootDefinition> rootsFiles)
      throws IOException {
    final Multimap<Path, File> rootsFilesList = LinkedHashMultimap.create();
    
    // walkRoots skips roots that do not exist and calls back only for files matching an include
    // and no exclude.
    DynamicJavaUtils.walkRoots(rootsFiles, null, file -> rootsFilesList.put(file.root, file.path.toFile()));
    
    return rootsFilesList;
  }

  private static void setLocations(
      Path buildDir, Multimap<Path, File> files, StandardJavaFileManager fileManager) throws IOException {
    
    // Each distinct root becomes a source-path entry, so a file can reference classes in another
    // root.
    fileManager.setLocation(StandardLocation.SOURCE_PATH, files.keySet().stream()
        .map(Path::toFile).collect(Collectors.toList()));
    
    fileManager.setLocation(StandardLocation.CLASS_OUTPUT, Collections.singleton(buildDir.toFile()));
  }

  private static JavaCompiler.CompilationTask createCompilationTask(
      Multimap<Path, File> files, JavaCompiler compiler, StandardJavaFileManager fileManager) {

    // Every collected file from all roots is compiled in this single task.
    final Iterable<? extends JavaFileObject> objects = fileManager.getJavaFileObjectsFromFiles(files.values());
    // Options request full debug information and deprecation warnings.
    return compiler.getTask(
        null,
        fileManager,
        diagnostic -> {
          // Errors log as errors, both warning kinds as warnings, notes and other kinds as info.
          switch (diagnostic.getKind()) {
            case ERROR:
              LOG.error(diagnostic.toString());
              break;
            case WARNING:
              LOG.warn(diagnostic.toString());
              break;
            case MANDATORY_WARNING:
              LOG.warn(diagnostic.toString());
              break;
            case NOTE:
              LOG.info(diagnostic.toString());
              break;
            case OTHER:
              LOG.info(diagnostic.toString());
              break;
          }
        },
        Lists.newArrayList("-g", "-Xlint:deprecation"),
        null,
        objects);
  }

  private static void copyResources(@Nonnull Path buildDir, @Nonnull List<RootDefinition> resourceRoots) throws IOException {
    for (RootDefinition rd : resourceRoots) {
      final Path root = rd.getRoot();
      
      final List<PathMatcher> includes = rd.getIncludes();
      final List<PathMatcher> excludes = rd.getExcludes();
      
      Files.walkFileTree(root, new SimpleFileVisitor<Path>() {
        @Override
        public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
            throws IOException {
          Path relativeFile = root.relativize(file);
          
          // A file is copied only if some include matches its root-relative path and no exclude
          // does, so an empty include list copies nothing.
          if (   includes.stream().noneMatch(m -> m.matches(relativeFile))
              || excludes.stream().anyMatch(m -> m.matches(relativeFile)) ) {
              return FileVisitResult.CONTINUE;
          }
          
          // A top-level file has a null parent and needs no directory; a/b.properties needs
          // buildDir/a created first.
          Path dirname = relativeFile.normalize().getParent();
          if (dirname != null) {
            Files.createDirectories(buildDir.resolve(dirname));
          }
          // Without a replace option this throws FileAlreadyExistsException when the target
          // exists, e.g. the same relative path in two resource roots.
          Files.copy(file, buildDir.resolve(relativeFile));
          return FileVisitResult.CONTINUE;
        }
      });
    }
  }

  public static void compileSingleRoot(Path root, Path buildDir) throws IOException {
    FileSystem fs = FileSystems.getDefault();
    List<RootDefinition> sourceRoots =
        Collections.singletonList(new RootDefinition(root,
                                                     Collections.singletonList(fs.getPathMatcher("glob:**.java")),
                                                     Collections.emptyList()));
    // Resources are every file in the same root except .java files, so nothing is both compiled
    // and copied.
    List<RootDefinition> resourceRoots =
        Collections.singletonList(new RootDefinition(root, 
                                                     Collections.singletonList(fs.getPathMatcher("glob:**")),
                                                     Collections.singletonList(fs.getPathMatcher("glob:**.java"))));
    
    compile(buildDir, sourceRoots, resourceRoots);
  }
}
