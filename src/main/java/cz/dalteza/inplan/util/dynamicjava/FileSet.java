package cz.dalteza.inplan.util.dynamicjava;

import com.google.common.collect.ImmutableList;

import java.nio.file.FileSystem;
import java.nio.file.PathMatcher;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A directory with glob patterns (relative to the directory) of the files to
 * include and to exclude, e.g. {@code src} with includes {@code **.java}.
 * With no include pattern, every file is included.
 */
public class FileSet {
  private final String dir;
  private final List<String> includes;
  private final List<String> excludes;

  public FileSet(@Nonnull String dir, @Nullable List<String> includes, @Nullable List<String> excludes) {
    this.dir = dir;
    this.includes = includes == null ? ImmutableList.of() : ImmutableList.copyOf(includes);
    this.excludes = excludes == null ? ImmutableList.of() : ImmutableList.copyOf(excludes);
  }

  /**
   * Resolves the directory and the patterns in the given file system.
   */
  public RootDefinition toRootDefinition(@Nonnull FileSystem fsys) {
    final List<String> inc = includes.isEmpty() ? ImmutableList.of("**") : includes;
    return new RootDefinition(fsys.getPath(dir), toMatchers(fsys, inc), toMatchers(fsys, excludes));
  }

  private static List<PathMatcher> toMatchers(FileSystem fsys, List<String> globs) {
    return globs.stream().map(g -> fsys.getPathMatcher("glob:" + g)).collect(Collectors.toList());
  }
}
