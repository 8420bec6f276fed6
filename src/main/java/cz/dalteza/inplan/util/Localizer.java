/*
 * Resolves localized message strings for the current thread's language by searching a cached,
 * per-locale list of resource bundles. Registered suppliers are kept newest-first. They are
 * classpath or file bundles, or named groups of dynamically supplied bundle files. Each cache load
 * asks the suppliers in that order and then appends the built-in Messages bundle, so the first
 * bundle that contains a key wins. Keys are rewritten through an alias map, rebuilt from the
 * registered alias providers, before lookup. Changing the suppliers invalidates the cache, and
 * reset also clears the JDK bundle cache and rebuilds aliases. The usable languages, a
 * process-wide default and a per-thread current language are set through setUsedLanguages,
 * setDefaultLanguage and setLanguage.
 */
package cz.dalteza.inplan.util;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import cz.dalteza.inplan.util.i18n.CpControl;
import cz.dalteza.inplan.util.i18n.DynamicBundlesSupplier;
import cz.dalteza.inplan.util.i18n.FsControl;
import cz.dalteza.inplan.util.i18n.PropertiesResourceBundle;

import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Optional;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Localizer {

    /**
     * Serializes the used languages into the JSON string that setUsedLanguages stores.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Every language the application can offer, in preference order. findDefaultLanguage takes the
     * first of these that is also in use, and setUsedLanguages only ever keeps entries from this
     * list.
     */
    private static final List<Language> existingLanguages = ImmutableList.of(
            new Language("Čeština", "cs"),
            new Language("English", "en")
            );
	/**
	 * Process-wide default id. Threads take their first current language from it, and
	 * setUsedLanguages replaces it when it falls out of the used languages.
	 */
	private static String defaultLanguageId = "cs";
	
	private static final Logger log = LoggerFactory.getLogger(Localizer.class);

	/**
	 * MessageFormat holds a mutable pattern and locale, so each thread reuses its own instance
	 * instead of sharing one.
	 */
	private static final ThreadLocal<MessageFormat> formatter = ThreadLocal.withInitial(() -> new MessageFormat(""));

	/**
	 * Languages offered to users, keyed by id. setUsedLanguages replaces the whole map rather than
	 * mutating it.
	 */
	private static Map<String, Language> usedLanguages = ImmutableMap.of(
			"cs", new Language("Čeština", "cs"),
			"en", new Language("English", "en")
			);
    /**
     * Null until setUsedLanguages has run once.
     */
    private static String usedLanguagesJson;

	/**
	 * Each new supplier is inserted at index 0, so the most recently added bundle overrides older
	 * ones for the same key. The copy-on-write list lets cache loads iterate while suppliers are
	 * added or removed.
	 */
	private static final CopyOnWriteArrayList<BundleSupplier> bundleSuppliers = Lists.newCopyOnWriteArrayList(); // first registered last used

	/**
	 * Ties an id such as "en_US" to its display text and to a Locale parsed from that id.
	 */
	public static class Language {
		private final String id;
		private final String text;
		private final Locale locale;

		public Language(String text, String id) {
			this.text = text;
			this.id = id;
			this.locale = localeFromString(id);
		}
		
		@Nonnull
		public static Locale localeFromString(String id) {
			// Splits on underscores into at most language, country and variant. "en_US" gives
			// Locale("en", "US", ""), "cs" gives Locale("cs", "", ""), and any parts after the
			// third are ignored.
			Iterator<String> parts = Splitter.on('_').split(id).iterator();
			String language = parts.hasNext() ? parts.next() : "";
		    String country = parts.hasNext() ? parts.next() : "";
		    String variant = parts.hasNext() ? parts.next() : "";
		    return new Locale(language, country, variant);
		}

		public String getText() {
			return text;
		}

		public String getId() {
			return id;
		}
		
		public Locale getLocale() {
			return locale;
		}
	}

    /**
     * Source of one ResourceBundle per locale for the bundle cache. getName identifies the
     * supplier for grouping and removal, and a null bundle is skipped by the cache loader.
     */
    private interface BundleSupplier {
	    @Nonnull
	    String getName();
	    @Nullable
	    ResourceBundle getBundle(@Nonnull Locale locale);
    }

    /**
     * Loads one named bundle through the given Control, using the specific class loader when one
     * is given.
     */
    private static class SingleBundleSupplier implements BundleSupplier {
        private final String basename;
        private final ResourceBundle.Control control;
        private final ClassLoader loader;
        private final boolean required;

	    SingleBundleSupplier(@Nonnull String basename, @Nonnull ResourceBundle.Control control, @Nullable ClassLoader loader, boolean required) {
            this.basename = Preconditions.checkNotNull(basename, "basename");
            this.control = control;
            this.loader = loader;
            this.required = required;
        }

	    @Nonnull
        public String getName() {
            return basename;
        }

	    @Override
	    public ResourceBundle getBundle(@Nonnull Locale locale) {
            ResourceBundle b = null;
            try {
                if (loader != null) {
                    b = ResourceBundle.getBundle(basename, locale, loader, control);
                } else {
                    b = ResourceBundle.getBundle(basename, locale, control);
                }
            } catch (MissingResourceException e) {
                // Absence is tolerated only when the bundle was added as not required and its
                // Control is an FsControl; then null is returned and the cache load skips it. In
                // every other case the exception propagates out of the cache load.
                if (required || !(control instanceof FsControl)) {
                    throw e;
                } else {
                    // If not required bundle does not exist
                    log.debug(e.getMessage());
                }
            }
	        return b;
        }
    }

    /**
     * Groups dynamically supplied bundle files under one name and flattens them into a single
     * Properties-backed bundle per locale.
     */
    private static class MultipleBundleSupplier implements BundleSupplier {
	    private final String name;
	    /**
	     * Keyed by supplier name, so registering the same name again replaces the earlier
	     * supplier. A concurrent map can be iterated by getBundle while registrations happen.
	     */
	    private final Map<String, DynamicBundlesSupplier> bundleSuppliers;

	    private MultipleBundleSupplier(@Nonnull String name) {
		    this.name = Preconditions.checkNotNull(name, "name");
		    this.bundleSuppliers = Maps.newConcurrentMap();
	    }

	    private void registerSupplier(String supplierName, DynamicBundlesSupplier supplier) {
		    boolean replaced = bundleSuppliers.put(supplierName, supplier) != null;
		    log.debug("{} {}/{}", replaced ? "Re-registered" : "Registered", name, supplierName);
	    }

	    @Nonnull
	    public String getName() {
		    return name;
	    }

	    @Override
	    public ResourceBundle getBundle(@Nonnull Locale locale) {
		    // Collects every key from every file of every supplier. A key put later overwrites an
		    // earlier one, and the concurrent map defines no order between suppliers.
		    Properties props = new Properties();

		    for (Map.Entry<String, DynamicBundlesSupplier> entry : bundleSuppliers.entrySet()) {
			    String supplierName = entry.getKey();

			    log.debug("Loading bundle {}/{} {}", name, supplierName, locale);

			    DynamicBundlesSupplier supplier = entry.getValue();
			    for (DynamicBundlesSupplier.DynamicBundleInfo f : supplier.getDynamicBundles()) {
				    Path path = f.getPath();
				    // Each file is loaded as its own bundle, with the parent directory as the
				    // FsControl root and the file name as the base name.
				    FsControl fsControl = new FsControl(path.getParent().toFile());
                    try {
                        ResourceBundle tmp = ResourceBundle.getBundle(path.getFileName().toString(), locale, fsControl);
                        Enumeration<String> keys = tmp.getKeys();
                        while (keys.hasMoreElements()) {
                            String key = keys.nextElement();
                            // Keys are namespaced with the file's id prefix, so prefix "plan." and
                            // key "title" become "plan.title".
                            props.put(String.format("%s%s", f.getIdPrefix(), key), tmp.getString(key));
                        }
                    } catch (MissingResourceException e) {
                        // Missing for some language
                    }
				}
		    }

		    // Built anew on every call; the result is reused only through the per-locale bundle
		    // cache.
		    return new PropertiesResourceBundle(props);
	    }
    }
	
	/**
	 * One entry per locale, holding that locale's bundles in lookup order. Entries are dropped by
	 * invalidateAll whenever suppliers change and are rebuilt lazily on the next lookup.
	 */
	private static final LoadingCache<Locale, List<ResourceBundle>> bundleCache = CacheBuilder.newBuilder()
			.build(new CacheLoader<Locale, List<ResourceBundle>>() {
				@Override
				@Nonnull
				public List<ResourceBundle> load(@Nonnull Locale locale) {
					List<ResourceBundle> rbl = Lists.newArrayList();
					// Iterates a snapshot of the copy-on-write list, so a supplier added during a
					// load is seen only after the next invalidation.
					for (BundleSupplier supplier : bundleSuppliers) {

						log.debug("Loading bundle {} {}", supplier.getName(), locale);

						ResourceBundle b = supplier.getBundle(locale);
						if (b != null) {
                            rbl.add(b);
						}
					}
					// The built-in Messages bundle goes last, so any registered bundle can
					// override its keys. CP_CONTROL is read here at load time, after class
					// initialization has assigned it.
					rbl.add(ResourceBundle.getBundle("cz.dalteza.inplan.util.Messages", locale, CP_CONTROL));
					return rbl;
				}
			});

    private static final CpControl CP_CONTROL = new CpControl();

    /**
     * Flattened alias-to-key map, swapped atomically so that lookups see either the old map or the
     * new one as a whole.
     */
    private static final AtomicReference<Map<String, String>> aliasMap = new AtomicReference<>(ImmutableMap.of());
    /**
     * Providers whose alias maps reloadAliases merges; adding the same provider twice has no extra
     * effect.
     */
    private static final Set<LocalizationAliasProvider> aliasProviders = Sets.newConcurrentHashSet();
    /**
     * Maximum depth of alias resolution, guards against alias cycles.
     */
    private static final int ALIAS_NESTING_LIMIT = 100;

    private Localizer() {
		// Not to be instantiated
	}

    /**
     * Reset bundles cache, force reload of language bundles and reload aliases.
     */
    public static void reset() {
        bundleCache.invalidateAll();
        // Also drops the JDK's own bundle cache, so file-based bundles are read again from disk on
        // the next load.
        ResourceBundle.clearCache();

        reloadAliases();
    }

    private static void addResourceBundle(@Nonnull BundleSupplier supplier) {
        // Index 0 gives this supplier precedence over all earlier ones. The cache is cleared so
        // the next lookup rebuilds it with the new supplier.
        bundleSuppliers.add(0, supplier);
        bundleCache.invalidateAll();
    }

    private static void addResourceBundle(@Nonnull String basename, @Nonnull ResourceBundle.Control control, @Nullable ClassLoader loader, boolean required) {
        addResourceBundle(new SingleBundleSupplier(basename, control, loader, required));
    }

    /**
     * Bundle is loaded from the directory at path. When it is not required, a missing file is
     * tolerated and simply contributes no keys.
     */
    public static void addFileResourceBundle(@Nonnull String basename, @Nonnull Path path, boolean required) {
        addResourceBundle(basename, new FsControl(path.toFile()), null, required);
    }

    /**
     * Classpath bundles added here are always required, so a missing one makes the cache load
     * fail.
     */
    public static void addResourceBundle(@Nonnull String basename) {
        addResourceBundle(basename, CP_CONTROL, null, true);
    }

    public static void addResourceBundle(@Nonnull String basename, @Nonnull ClassLoader loader) {
        addResourceBundle(basename, CP_CONTROL, loader, true);
    }

    /**
     * Adds a dynamic supplier to the group with this name, creating the group at highest
     * precedence if none exists. A name already taken by a single bundle is rejected with
     * IllegalStateException. Both paths end in reset, so changed files are read again.
     */
    public static void registerBundleSupplier(@Nonnull String name, @Nonnull String supplierName, @Nonnull DynamicBundlesSupplier bundleSupplier) {
        for (BundleSupplier sup : bundleSuppliers) {
            if (name.equals(sup.getName())) {
                if (sup instanceof MultipleBundleSupplier) {
                    MultipleBundleSupplier supplier = (MultipleBundleSupplier) sup;
                    supplier.registerSupplier(supplierName, bundleSupplier);
                    reset();
                    return;
                } else {
                    throw new IllegalStateException("BundleInfo with name " + name + " is not a dynamic bundle and supplier cannot be registered with it.");
                }
            }
        }
        MultipleBundleSupplier bi = new MultipleBundleSupplier(name);
        bi.registerSupplier(supplierName, bundleSupplier);
        bundleSuppliers.add(0, bi);
        reset();
    }

    /**
     * Removes only the first supplier with this name. Removing while iterating is allowed because
     * the copy-on-write iterator works on a snapshot. An unknown name changes nothing and leaves
     * the cache intact.
     */
    public static void removeResourceBundle(@Nonnull String basename) {
		Preconditions.checkNotNull(basename);
		for (BundleSupplier sup : bundleSuppliers) {
			if (basename.equals(sup.getName())) {
				bundleSuppliers.remove(sup);
				bundleCache.invalidateAll();
				break;
			}
		}
	}

    public static void addAliasProvider(LocalizationAliasProvider aliasProvider) {
        aliasProviders.add(aliasProvider);
        reloadAliases();
    }

    public static void removeAliasProvider(LocalizationAliasProvider aliasProvider) {
        aliasProviders.remove(aliasProvider);
        reloadAliases();
    }

    /**
     * Merges the alias maps of all providers into one immutable map. Guava's builder throws
     * IllegalArgumentException at build time if two providers supply the same alias, and the
     * previous map then stays in place.
     */
    private static void reloadAliases() {
        ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();
        for (LocalizationAliasProvider provider : aliasProviders) {
            builder.putAll(provider.getKeyAliases());
        }
        aliasMap.set(builder.build());
    }

    /**
     * Gets the alias to specific key (which itself could be an alias for another key etc.).
     */
    private static String getKeyAlias(String key) {
        // Follows the chain for at most 100 hops. With a→b and b→c, "a" resolves to "c". A cycle
        // a→b, b→a stops after 100 hops and returns "a". A key with no alias comes back unchanged.
        Map<String, String> aliases = aliasMap.get();
        for (int i = 0; i < ALIAS_NESTING_LIMIT; i++) {
            String key2 = aliases.get(key);
            if (key2 == null) {
                break;
            }
            key = key2;
        }
        return key;
    }
	
	/**
	 * Loads or reuses the cached bundle list. An unchecked failure in the loader, such as a
	 * missing required bundle, surfaces as Guava's UncheckedExecutionException rather than as the
	 * IllegalStateException below.
	 */
	private static List<ResourceBundle> getBundlesForLanguage(Locale locale) {
		try {
			return bundleCache.get(locale);
		} catch (ExecutionException e) {
			throw new IllegalStateException();
		}
	}
	
	private static boolean containsKey(List<ResourceBundle> bundles, String key) {
        // Resolves the alias first, then reports whether any bundle in the list holds the resolved
        // key.
        key = getKeyAlias(key);
        for (ResourceBundle b : bundles) {
			if (b.containsKey(key)) {
				return true;
			}
		}
		return false;
	}

    public static boolean containsKey(String key) {
        Preconditions.checkNotNull(key);
        // Checks the current thread's language only.
        List<ResourceBundle> bundles = getBundlesForLanguage(getLanguage().getLocale());
        return containsKey(bundles, key);
    }

    @Nonnull
    public static List<String> getMissingLanguagesForKey(@Nonnull String key) {
        Preconditions.checkNotNull(key);
        // Returns the ids of used languages whose bundles lack the key after alias resolution, in
        // getUsedLanguages order.
        return getUsedLanguages().stream()
                .filter(language -> !containsKey(getBundlesForLanguage(language.getLocale()), key))
                .map(Language::getId)
                .toList();
    }

	public static Set<String> getAllKeys() {
		// Union of the raw keys of every bundle for every used language; aliases live only in the
		// alias map and are not included. Running this fills the cache for each used language.
		return usedLanguages.values().stream()
                .flatMap(language -> getBundlesForLanguage(language.getLocale()).stream()
                .flatMap(bundle -> new HashSet<>(Collections.list(bundle.getKeys())).stream())
                .collect(Collectors.toSet()).stream())
				.collect(Collectors.toSet());
	}
	
	/**
	 * Returns string for given key. When string is not found for key, key itself is returned.
	 */
	@Nonnull
	public static String getString(@Nonnull String key) {
		// A null or empty key short-circuits to "" without a lookup or an error log.
		if (Strings.isNullOrEmpty(key)) {
			return "";
		}
		return getStringInner(key, true);
	}

    /**
     * Returns string for given key or empty when string for key does not exist.
     */
    @Nonnull
    public static String getStringIfExists(@Nonnull String key) {
        // A null key fails with NullPointerException in getStringInner. A missing key yields ""
        // and logs nothing.
        return getStringInner(key, false);
    }

	@Nonnull
	public static String getStringOrDefault(@Nonnull String key, @Nonnull String defaultKey) {
		// Falls back to defaultKey through getString, which returns defaultKey itself and logs an
		// error when it is also missing.
		if (containsKey(key)) {
			return getString(key);
		}
		return getString(defaultKey);
	}

    private static String getStringInner(@Nonnull String key, boolean mustExist) {
        Preconditions.checkNotNull(key);
        // Uses the current thread's language, whose bundle list is built on first use and then
        // cached.
        List<ResourceBundle> rbs = getBundlesForLanguage(getLanguage().getLocale());
        return getString(rbs, key, mustExist);
    }
	
	private static String getString(List<ResourceBundle> bundles, @Nonnull String key, boolean mustExist) {
        // Searches the bundles in precedence order and returns the first match. A missing key
        // returns the alias-resolved key, not the one passed in, and is logged together with the
        // first caller frame outside this class when mustExist is set.
        key = getKeyAlias(key);
        for (ResourceBundle r : bundles) {
			if (r.containsKey(key)) {
				return r.getString(key);
			}
		}
		if (mustExist) {
			log.error("Unknown message key " + key + " requested from " + getCallerInfo() + " for locale " + getLanguage().getLocale());
		}
		return mustExist ? key : "";
	}
	
	/**
	 * Returns string for given key and formats it using supplied args. 
	 */
	@Nonnull
	public static String getString(@Nonnull String key, Object... args) {
		// The locale is set before applyPattern because MessageFormat builds its number and date
		// subformats from the locale in force when the pattern is applied. For example, "{0}
		// items" with argument 3 gives "3 items". With no args the raw string is returned
		// unformatted, so quotes and braces stay as written.
		MessageFormat f = formatter.get();
		f.setLocale(getLanguage().getLocale());
		if (args.length > 0) {
			f.applyPattern(getString(key));
			return f.format(args);
		}
		return getString(key);
	}

	/**
	 * Gets mnemonic for given key, the mnemonic key is key + ".mnemonic"
	 */
	public static char getMnemonic(@Nonnull String key) {
		Preconditions.checkNotNull(key);
		// For key "menu.file", the value of "menu.file.mnemonic" is read and its first character
		// returned. A missing or empty value gives char 0.
		String mnemKey = key + ".mnemonic";
		String mnemVal = getStringIfExists(mnemKey);
		return !Strings.isNullOrEmpty(mnemVal) ? mnemVal.charAt(0) : 0;
	}

    @Nullable
	public static Language findLanguageById(String id) {
		// Looks only at used languages; an id outside them returns null.
		return usedLanguages.get(id);
	}

    public static Language getDefaultLanguage() {
        // setDefaultLanguage and setUsedLanguages both keep defaultLanguageId among the used ids,
        // so this lookup finds an entry.
        return usedLanguages.get(defaultLanguageId);
    }

    public static void setDefaultLanguage(@Nullable String id) {
        // A null id picks the first existing language that is in use. An id outside the used
        // languages is logged and leaves the default unchanged. Threads that already have a
        // current language keep it.
        if (id == null) {
            id = findDefaultLanguage();
        }
        Language lang = findLanguageById(id);
        if (lang == null) {
            log.error("Not supported language: " + id);
            return;
        }
        defaultLanguageId = id;
    }

    private static String findDefaultLanguage() {
        // Walks existingLanguages in their fixed order, "cs" before "en", and picks the first one
        // that is used.
        Optional<Language> first = getExistingLanguages().stream()
                .filter(l -> getUsedLanguages().stream()
                        .anyMatch(ul -> ul.getId().equals(l.getId())))
                .findFirst();
        if (first.isEmpty()) {
            // first configured language
            return getUsedLanguages().get(0).getId();
        }
        return first.get().getId();
    }

    public static void setUsedLanguages(@Nonnull List<String> ids) {
		// Keeps the existing languages whose ids appear in ids and silently drops unknown ids. If
		// none match, an error is logged and all existing languages are used. Then it rebuilds the
		// JSON, moves the default into the new set if it fell out, switches the calling thread to
		// the default, and resets caches and aliases.
		Preconditions.checkNotNull(ids);
		Preconditions.checkArgument(!ids.isEmpty());

        // toMap builds a HashMap, so getUsedLanguages and the JSON array follow the map's order,
        // not the order of ids.
        usedLanguages = existingLanguages.stream()
				.filter(l -> ids.contains(l.getId()))
				.collect(Collectors.toMap(Language::getId, Function.identity()));
		if (usedLanguages.isEmpty()) {
			log.error("Required to set \"{}\" language(s) but language(d) does not exist. Using all existing languages.", String.join(",", ids));
            usedLanguages = existingLanguages.stream().collect(Collectors.toMap(Language::getId, Function.identity()));
		}

        try {
            // Jackson writes each Language through its getters, as an object with text, id and
            // locale properties.
            usedLanguagesJson = objectMapper.writeValueAsString(usedLanguages.values());
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }

        if (!hasLanguage(defaultLanguageId)) {
            // Takes whichever language the map iterates first.
            defaultLanguageId = usedLanguages.values().iterator().next().getId();
        }

        // Only the calling thread's current language changes. Other threads keep theirs, even a
        // language that is no longer used.
        setLanguage(defaultLanguageId);

		reset();
	}

	public static void setLanguage(String id) {
		// Calling language.get() initializes this thread with the default language. A matching id
		// then returns early without a lookup.
		if (language.get() != null && getLanguage().getId().equals(id)) return;

		Language lang = findLanguageById(id);
		// An unsupported id falls back to the default through a recursive call.
		if (lang == null) {
			log.error("Not supported language: " + id + " Setting language to default.");
			setLanguage(getDefaultLanguage().getId());
			return;
		}
		language.set(lang);
	}

	public static Language getLanguage() {
		Language l = language.get();
		// Fails with NullPointerException instead of returning null.
		Preconditions.checkNotNull(l);
		return l;
	}

    public static Locale getCurrentLocale() {
        return getLanguage().getLocale();
    }

    public static List<Language> getUsedLanguages() {
		// Returns a fresh copy on each call, so callers may modify it.
		return new ArrayList<>(usedLanguages.values());
	}

    public static List<String> getUsedLanguagesIds() {
        return usedLanguages.values().stream().map(Language::getId).toList();
    }

    public static String getUsedLanguagesJson() {
        // Null until setUsedLanguages has run once.
        return usedLanguagesJson;
    }

    public static List<Language> getExistingLanguages() {
        return existingLanguages;
    }

	public static boolean hasLanguage(@Nonnull String languageId) {
        return usedLanguages.get(languageId) != null;
	}

	/**
	 * Each thread starts with the default language at its first access, and later default changes
	 * do not reach threads already initialized. withInitial runs lazily, so the fields that
	 * getDefaultLanguage reads are assigned by then.
	 */
	private static final ThreadLocal<Language> language = ThreadLocal.withInitial(Localizer::getDefaultLanguage);

	/**
	 * Skips the first two frames, normally Thread.getStackTrace and this method. It also skips
	 * frames whose file name contains "Messages" or "Localizer", and returns the first remaining
	 * frame as text. Any failure yields "(unknown)".
	 */
	private static String getCallerInfo() {
		String res =  "(unknown)";
		try {
			StackTraceElement[] ste = Thread.currentThread().getStackTrace();
			for (int i = 2; i < ste.length; i++) {
				StackTraceElement s = ste[i];
				if (s.getFileName() != null && !s.getFileName().contains("Messages") && !s.getFileName().contains("Localizer")) {
					res = s.toString();
					break;
				}
			}
		} catch (Exception ignored) {
            // not interesting
        }

		return res;
	}

	/**
	 * Gives each used language its text, or "" when the key is missing after alias resolution.
	 * Checking containsKey first keeps getString from logging an error. A null key yields an empty
	 * list.
	 */
	private static List<I18n.LocalizedString> getStringForAllLanguages(String key) {
		List<I18n.LocalizedString> res = Lists.newArrayList();
		if (key == null) return res;
		for (Language lang : getUsedLanguages()) {
			List<ResourceBundle> bundles = getBundlesForLanguage(lang.getLocale());
			String text = "";
			if (containsKey(bundles, key)) {
				text = getString(bundles, key, true);
			}
			res.add(new I18n.LocalizedString(lang.getId(), text));
		}
		return res;
	}

    /**
     * Texts of one key for every language, in a JSON-friendly shape. The public fields are
     * serialized, while getMissingLanguagesIds is marked JsonIgnore so it is not written as a
     * property.
     */
    public static class I18n {
        public List<LocalizedString> strings = new ArrayList<>();

        public I18n() {
        }

        public I18n(@Nonnull String key) {
			Preconditions.checkNotNull(key);
            // Fills strings with one entry per used language, using "" where the key is missing.
            this.strings = Localizer.getStringForAllLanguages(key);
        }

		public void addString(@Nonnull LocalizedString localizedString) {
			Preconditions.checkNotNull(localizedString);
			this.strings.add(localizedString);
		}

        @Nullable
        @JsonIgnore
        public String getTextForLanguage(String langId) {
            // Returns the first entry for the id, or null when there is none; an entry with empty
            // text returns "".
            return this.strings.stream()
                    .filter(ls -> ls.langId.equals(langId))
                    .findFirst()
                    .map(localizedString -> localizedString.string)
                    .orElse(null);
        }

        @Nonnull
        @JsonIgnore
        public List<String> getMissingLanguagesIds() {
            // Lists used-language ids that have no entry or an empty text. Entries for languages
            // no longer in use are ignored.
            return Localizer.getUsedLanguages().stream()
                    .map(Language::getId)
                    .filter(id -> Strings.isNullOrEmpty(getTextForLanguage(id)))
                    .toList();
        }

        /**
         * The public no-arg constructor and public fields let Jackson create and fill it.
         */
        public static class LocalizedString {
            public String langId;
            public String string;

            public LocalizedString() {
            }

            public String getLangId() {
                return langId;
            }

            public String getString() {
                return string;
            }

            public LocalizedString(String langId, String string) {
                this.langId = langId;
                this.string = string;
            }
        }
    }



}
