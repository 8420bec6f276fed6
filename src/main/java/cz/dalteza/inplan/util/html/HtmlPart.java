package cz.dalteza.inplan.util.html;

/**
 * Represents an HTML element or block of text
 *
 * @param isFtl whether this part is FreeMarker content
 * @param html either a HTML element (eg <code>&lt;span&gt;</code>) or HTML tag or plaintext
 */
public record HtmlPart(boolean isFtl, String html) {
}
