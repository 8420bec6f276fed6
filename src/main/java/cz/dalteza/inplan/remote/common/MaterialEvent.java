package cz.dalteza.inplan.remote.common;

import com.google.common.base.MoreObjects;

import java.io.Serializable;
import java.util.Date;

import javax.annotation.Nullable;

/**
 * A material movement (receipt or issue) reported by the server. It is either
 * linked to a generalized order request or stands on its own.
 */
public class MaterialEvent implements Serializable {

  private static final long serialVersionUID = 1L;

  /** What the event is linked to. */
  public enum LinkingType {
    /** Linked to the GOR whose id is the link target. */
    GOR,
    /** Not linked to anything in the plan. */
    UNLINKED
  }

  private final String material;

  private final Date date;

  private final double qty;

  private final LinkingType linkingType;

  private final String linkTarget;

  private final String description;

  public MaterialEvent(String material, @Nullable Date date, double qty, LinkingType linkingType,
      @Nullable String linkTarget, @Nullable String description) {
    this.material = material;
    this.date = date == null ? null : new Date(date.getTime());
    this.qty = qty;
    this.linkingType = linkingType;
    this.linkTarget = linkTarget;
    this.description = description;
  }

  /** Name of the material. */
  public String getMaterial() {
    return material;
  }

  @Nullable
  public Date getDate() {
    return date == null ? null : new Date(date.getTime());
  }

  /** Signed quantity, passed as is to the store activity made from this event. */
  public double getQty() {
    return qty;
  }

  public LinkingType getLinkingType() {
    return linkingType;
  }

  /** Id of the linked GOR when the linking type is {@link LinkingType#GOR}. */
  @Nullable
  public String getLinkTarget() {
    return linkTarget;
  }

  @Nullable
  public String getDescription() {
    return description;
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this).add("material", material).add("date", date).add("qty", qty)
        .add("linkingType", linkingType).add("linkTarget", linkTarget).add("description", description)
        .toString();
  }
}
