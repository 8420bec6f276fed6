package cz.dalteza.inplan.util;

import java.util.Map;

/**
 * A localization key alias provider. Has to be implemented by components that have their definitions of
 * localization keys located outside <code>inplan-framework</code>, but still want to use {@link Localizer}.
 *
 */
public interface LocalizationAliasProvider {

    /**
     * Returns key aliases, i.e. pairs of key whose value is the first's item new key and the second item is the old key.
     * Both keys are used:
     * <ol>
     *   <li>User can use both the old and the new alias key</li>
     *   <li>Missing property resource for the new key will result in using the new key, but the framework will look for the old key value as well.</li>
     * </ol>
     *
     * @return A map with the key arg's new key as value.
     */
    Map<String, String> getKeyAliases();

}
