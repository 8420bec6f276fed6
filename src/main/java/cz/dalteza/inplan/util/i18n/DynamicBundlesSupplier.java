package cz.dalteza.inplan.util.i18n;

import java.nio.file.Path;

/**
 * Supplier of resource bundles that can change at run time, registered in the Localizer under a name.
 */
public interface DynamicBundlesSupplier {

    /** One bundle: its file path (without the locale suffix and extension) and the prefix of its keys. */
    interface DynamicBundleInfo {

        Path getPath();

        String getIdPrefix();
    }

    /**
     * Bundles of this supplier; each is found from its path with a locale suffix and extension
     * added.
     */
    Iterable<? extends DynamicBundleInfo> getDynamicBundles();
}
