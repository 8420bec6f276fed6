package cz.dalteza.inplan.util.html;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.collect.ImmutableList;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * A node of an HTML tree: an element with child tags, or a FreeMarker (FTL) part, see {@link HtmlBuilder}.
 */
public class HtmlTag {

    private final boolean ftl;
    private final String name;
    private final List<HtmlTag> children;

    /**
     * @param ftl whether the tag is FreeMarker content
     * @param name element name (eg <code>span</code>), or the FreeMarker content for an FTL tag
     * @param children child tags, empty for an FTL tag
     */
    public HtmlTag(boolean ftl, @Nonnull String name, @Nonnull List<HtmlTag> children) {
        this.ftl = ftl;
        this.name = checkNotNull(name);
        this.children = ImmutableList.copyOf(children);
    }

    public boolean isFtl() {
        return ftl;
    }

    public String getName() {
        return name;
    }

    public List<HtmlTag> getChildren() {
        return children;
    }

    /**
     * @return the opening tag, eg <code>&lt;span&gt;</code>
     */
    public String getFront() {
        return "<" + name + ">";
    }

    /**
     * @return the closing tag, eg <code>&lt;/span&gt;</code>
     */
    public String getEnd() {
        return "</" + name + ">";
    }
}
