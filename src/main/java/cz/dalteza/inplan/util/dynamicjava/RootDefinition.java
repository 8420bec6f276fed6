/*
 * Pairs a directory root with include and exclude path matchers applied to root-relative paths; a
 * file is used only when some include matches and no exclude does.
 */
package cz.dalteza.inplan.util.dynamicjava;

import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.util.List;

public class RootDefinition {
  private Path root;
  private List<PathMatcher> includes;
  private List<PathMatcher> excludes;

  public RootDefinition(Path root, List<PathMatcher> includes, List<PathMatcher> excludes) {
    this.root = root;
    this.includes = includes;
    this.excludes = excludes;
  }

  public Path getRoot() {
    return root;
  }

  public List<PathMatcher> getIncludes() {
    return includes;
  }

  public List<PathMatcher> getExcludes() {
    return excludes;
  }
}
