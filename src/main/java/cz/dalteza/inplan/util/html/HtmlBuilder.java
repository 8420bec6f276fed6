/*
 * Renders a tree of HtmlTag objects either as a flat list of HtmlPart chunks or as one
 * newline-joined string. Both walk each tag depth-first, emitting its front text, then its
 * children in order, then its end text.
 */
package cz.dalteza.inplan.util.html;

import static com.google.common.base.Preconditions.checkNotNull;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

public class HtmlBuilder {

    public static List<HtmlPart> toHtmlParts(@Nonnull final List<HtmlTag> tags) {
        checkNotNull(tags);

        List<HtmlPart> parts = new ArrayList<>();
        // All top-level tags append into one shared list in order, so the parts keep document
        // order.
        tags.forEach(t -> parseTag(t, parts));
        return parts;
    }

    public static String toString(@Nonnull final List<HtmlTag> tags) {
        checkNotNull(tags);

        return tags.stream().map(HtmlBuilder::parseTagToText).collect(Collectors.joining("\n"));
    }

    private static void parseTag(final HtmlTag tag, final List<HtmlPart> parts) {
        // An FTL tag becomes one part flagged true that carries only its name; its children are
        // not visited.
        if (tag.isFtl()) {
            parts.add(new HtmlPart(true, tag.getName()));

        } else if (tag.getChildren().isEmpty()) {
            // A childless tag's front and end are merged into a single part rather than two.
            parts.add(new HtmlPart(false, tag.getFront() + tag.getEnd()));

        } else {
            parts.add(new HtmlPart(false, tag.getFront()));
            tag.getChildren().forEach(t -> parseTag(t, parts));
            parts.add(new HtmlPart(false, tag.getEnd()));
        }
    }

    private static String parseTagToText(final HtmlTag tag) {
        // FTL tags have no plain-text form, so one at any depth aborts the whole conversion.
        if (tag.isFtl()) throw new IllegalStateException();

        if (tag.getChildren().isEmpty()) {
            return tag.getFront() + tag.getEnd();
        } else {
            // Children are separated by newlines, with none added before the first child or after
            // the last.
            return tag.getFront() + tag.getChildren().stream().map(HtmlBuilder::parseTagToText).collect(Collectors.joining("\n")) + tag.getEnd();
        }
    }

}
