/*
 * Holds one credits entry as five non-null strings fixed at construction; Credits.getCredits
 * builds one from each semicolon-separated line with exactly five fields, in name, version, url,
 * license, license-url order.
 */
package cz.dalteza.inplan.util.credits;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * An immutable data transfer object describing a credits list item. Includes name, version, url
 * and license.
 * 
 */
public class CreditItem {
  
  private final String name;
  private final String version;
  private final String url;
  private final String license;
  private final String licenseUrl;
  
  
  /**
   * Each argument is checked eagerly, so a null fails here with a NullPointerException rather than
   * later in a getter.
   */
  protected CreditItem(
      @Nonnull String name, @Nonnull String version, @Nonnull String url,
      @Nonnull String license, @Nonnull String licenseUrl) {
    this.name = Preconditions.checkNotNull(name);
    this.version = Preconditions.checkNotNull(version);
    this.url = Preconditions.checkNotNull(url);
    this.license = Preconditions.checkNotNull(license);
    this.licenseUrl = Preconditions.checkNotNull(licenseUrl);
  }
  

  @Nonnull
  public String getName() {
    return name;
  }

  @Nonnull
  public String getVersion() {
    return version;
  }

  @Nonnull
  public String getUrl() {
    return url;
  }

  @Nonnull
  public String getLicense() {
    return license;
  }

  @Nonnull
  public String getLicenseUrl() {
    return licenseUrl;
  }

  /**
   * Only name and url go into the text; version and both license fields are left out.
   */
  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("name", name)
        .add("url", url)
        .toString();
  }
}
