/*
 * Reads a shop configuration from XML into a ShopConfiguration and writes one back to XML in the
 * same element vocabulary. Loading parses into a dom4j document, with or without schema
 * validation, and hands the root to ShopConfParser. The parser builds property definitions,
 * materials, rebuild types, products, and workplaces in a fixed order, because later sections look
 * up objects registered by earlier ones in its shared maps. Products named in a BOM before their
 * own element is reached are parsed on demand, and a name stack is used to reject cycles. Writing
 * streams the document through StAX in ShopConfWriter, which leaves out attributes that equal the
 * values the reader assumes when they are absent.
 */
package cz.dalteza.inplan.xml;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Sets;

import cz.dalteza.inplan.property.Propertized;
import cz.dalteza.inplan.property.PropertyDefinition;
import cz.dalteza.inplan.property.PropertyDefinitions;
import cz.dalteza.inplan.shop.Action;
import cz.dalteza.inplan.shop.Actiongram;
import cz.dalteza.inplan.shop.Bom;
import cz.dalteza.inplan.shop.CumulativeAction;
import cz.dalteza.inplan.shop.LocalAlternativeGroup;
import cz.dalteza.inplan.shop.Material;
import cz.dalteza.inplan.shop.MaterialQuantity;
import cz.dalteza.inplan.shop.Product;
import cz.dalteza.inplan.shop.RebuildType;
import cz.dalteza.inplan.shop.ShopConfiguration;
import cz.dalteza.inplan.shop.Workplace;
import cz.dalteza.inplan.superplan.GeneralizedRequest;
import cz.dalteza.inplan.util.Collections3;
import cz.dalteza.inplan.util.Triple;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.XPath;
import org.xml.sax.SAXException;

/**
 * XML input and output for {@link ShopConfiguration}.
 *
 */
public final class ShopSerializer {
    /**
     * Whether to validate xml before parsing. Relevant for {@link #loadFromXml(XmlSource)}.
     */
    public static boolean validate = false;

    /**
     * Everything here is static or a nested class, so the class is never instantiated.
     */
    private ShopSerializer() {
    }

    /**
     * The reader's XPath queries bind the prefix "s" to this URI, and the writer puts every
     * element in it as the default namespace.
     */
    private static final String SHOP_NS_URI = "http://www.dalteza.cz/inplan/shop";
    /**
     * Namespace and schema file joined by a space, which is the pair form that the
     * xsi:schemaLocation attribute expects.
     */
    private static final String SHOP_XSD_URI = SHOP_NS_URI + " shop.xsd";
    private static final String XSD_NS_URI = "http://www.w3.org/2001/XMLSchema-instance";

    /**
     * Evaluates to 300000. It is used only by the compatible rebuild-type parsing, for a workplace
     * when neither the action nor the workplace gives a rebuild-time.
     */
    public static final long DEFAULT_REBUILD_TIME = 5 * 60 * 1000;

    /* XML Input */

    /**
     * Loads {@link ShopConfiguration} from supplied URL.
     *
     * @param url URL to load the {@link ShopConfiguration} from.
     * @return Loaded {@link ShopConfiguration}.
     * @throws InvalidXmlException Thrown for any problems with loading, validation or parsing.
     */
    public static ShopConfiguration loadFromXml(URL url) throws InvalidXmlException {
        return loadFromXml(XmlSource.create(url));
    }

    public static ShopConfiguration loadFromXml(File file) throws InvalidXmlException {
        // Wraps the file in an XmlSource and goes through the same validation switch as every
        // other overload.
        return loadFromXml(XmlSource.create(file));
    }

    /**
     * Loads {@link ShopConfiguration} from supplied InputStream.
     *
     * @param stream InputStream with XML file to load the {@link ShopConfiguration} from.
     * @return Loaded {@link ShopConfiguration}.
     * @throws InvalidXmlException Thrown for any problems with loading, validation or parsing.
     */
    public static ShopConfiguration loadFromXml(InputStream stream) throws InvalidXmlException {
        return loadFromXml(XmlSource.create(stream));
    }

    public static ShopConfiguration loadFromXml(byte[] xmlBytes) throws InvalidXmlException {
        // The bytes are only read through an in-memory stream, so no file or network access is
        // involved.
        ByteArrayInputStream bais = new ByteArrayInputStream(xmlBytes);
        return loadFromXml(bais);
    }

    /**
     * Loads {@link ShopConfiguration} from supplied {@link XmlSource}.
     *
     * @param xmlSource the source of the XML file.
     * @return Loaded {@link ShopConfiguration}.
     * @throws InvalidXmlException Thrown for any problems with loading, validation or parsing.
     */
    public static ShopConfiguration loadFromXml(@Nonnull XmlSource xmlSource) throws InvalidXmlException {
        // The schema is resolved as a class-path resource next to this class and is only consulted
        // when validation is on.
        URL schema = ShopSerializer.class.getResource("shop.xsd");
        Document doc;

        // The public static flag is read on every call, so changing it affects all later loads
        // made by any caller.
        if (validate) {
            try {
                // Each checked exception from the validating read is mapped to
                // InvalidXmlException, with a message that tells setup, I/O and schema failures
                // apart.
                doc = XmlReader.readWithExternalXsdValidation(xmlSource, schema);
            } catch (SAXException | ParserConfigurationException e) {
                throw new InvalidXmlException("SaxReader initialization failed. The document could not be validated.", e);
            } catch (IOException e) {
                throw new InvalidXmlException("Xml source or validation schema could not be opened or read.", e);
            } catch (DocumentException e) {
                throw new InvalidXmlException("XML validation against shop.xsd failed.", e);
            }
        } else {
            try {
                // Without validation, only parse and I/O failures can occur, so only those two are
                // mapped.
                doc = XmlReader.readWithoutValidation(xmlSource);
            } catch (DocumentException e) {
                throw new InvalidXmlException("Parsing of the document failed.", e);
            } catch (IOException e) {
                throw new InvalidXmlException("Xml source could not be opened or read.", e);
            }
        }

        // The parser constructor rejects duplicate material or product names before parse()
        // begins.
        return new ShopConfParser(doc.getRootElement()).parse();
    }

    /**
     * Each instance holds the state of one parse: name lookups, pending product elements and
     * rebuild types. It is not reused across documents.
     */
    public static class ShopConfParser {
        private final Element rootElement;
        /**
         * Filled by addMatprod in completion order: materials first, then products. A product
         * reached through a BOM line is added before the product whose actiongram referred to it.
         */
        private List<Material> matprods = new ArrayList<>();
        /**
         * Name lookup over everything added so far. BOM lines resolve against it first, and
         * resolveProducibles hands it to actions at the end.
         */
        private final Map<String, Material> matprodLut = Maps.newHashMap();
        /**
         * Product elements not yet parsed, keyed by name. An entry is removed once its product is
         * built, and the map must be empty after matprodsFromXmlEl.
         */
        private Map<String, Element> matprodEls;
        /**
         * Rebuild types of the normal format, keyed by their rid attribute, which workplaces
         * reference by id.
         */
        private final Map<String, RebuildType> rebuildTypes = Maps.newHashMap();
        /**
         * Rebuild types rebuilt from the compatible format, keyed by workplace name. This is only
         * filled when the document has no rebuild-types section.
         */
        private final Multimap<String, RebuildType> wpRebuildTypes = ArrayListMultimap.create();
        /**
         * Names of products currently being parsed. Its purpose is to detect
         * a cycle in actiongrams instead of recursing endlessly.
         */
        private HashSet<String> matprodStack = new HashSet<>();

        /**
         * Constructor without an XML document, using the materials and products of an existing configuration.
         *
         * @see #materialFromXmlEl(Element)
         * @see #productFromXmlEl(Element)
         */
        public ShopConfParser(ShopConfiguration shop) {
            // No document here, so parse() cannot be used. Only materialFromXmlEl and
            // productFromXmlEl are meant to be called on this instance.
            rootElement = null;
            // With no pending product elements, a BOM line can only name something already in the
            // lookup. Any other name raises "Unknown material".
            matprodEls = new HashMap<>();
            // Property definitions come from the existing configuration so that properties
            // elements can be matched against them.
            propdefs = PropertyDefinitions.splitPropertyDefinitions(Lists.newArrayList(shop.getPropertyDefinitions()), true);
            for (final Material material : shop.getMatprods()) {
                matprodLut.put(material.getName(), material);
            }
        }

        public ShopConfParser(Element rootElement) throws InvalidXmlException {
            this.rootElement = rootElement;
            // Materials and products share one namespace of names, so the check runs over both
            // lists together.
            final HashSet<String> duplicates = checkDuplicates(rootElement);
            if (duplicates.size() > 0) {
                String dups = duplicates.toString();
                // For example, a 450-character set string is cut to its first 300 characters.
                // Shorter strings are kept whole.
                dups = dups.substring(0, Math.min(dups.length(), 300)); // So that the result is not too large.
                throw new InvalidXmlException("The XML description contains duplicate matprods. " + dups);
            }
        }

        /**
         * Maps each Propertized class to its definitions. It must be set before any properties
         * element is parsed, which is why parse() reads definitions first.
         */
        private Map<Class<? extends Propertized>, PropertyDefinitions> propdefs;

        private ShopConfiguration parse() throws InvalidXmlException {
            // Runs first because every setProperties call below needs the definitions grouped by
            // effectivity.
            propdefsFromXmlEl(rootElement.element("property-definitions"));

            // Materials have no BOM, so they can be parsed before any product element is indexed.
            materialsFromXmlEl(rootElement.element("materials"));

            // This must come before parseRebuildTypes, because rebuild-type BOMs go through
            // materialReqFromXml, which reads this map and may parse a product early.
            matprodEls = matprodRefs(rootElement.element("products")); // Explicitly after materials! There is no verification.
            parseRebuildTypes();
            matprodsFromXmlEl(rootElement.element("products"));
            // Runs after every product exists, because actions stored their producing entries as
            // names that may refer to products parsed later.
            resolveProducibles();
            // Workplaces come last because they look up rebuild types by id, or by workplace name
            // in the compatible format.
            final List<Workplace> workplaces = workplacesFromXmlEl(rootElement.element("workplaces"));

            return new ShopConfiguration(workplaces, matprods, propdefs);
        }

        /**
         * An absent property-definitions element still sets propdefs, to an empty split, so later
         * lookups fall back to empty lists.
         */
        private void propdefsFromXmlEl(Element element) throws InvalidXmlException {
            final List<PropertyDefinition> pdList = Lists.newArrayList();

            if (element != null) {
                @SuppressWarnings("unchecked")
                final List<Element> elements = element.elements("property-definition");
                for (final Element matEl : elements) {
                    final String name = matEl.attributeValue("name");
                    final String label = matEl.attributeValue("label");
                    final String description = matEl.attributeValue("description", "");
                    // The type is uppercased before the enum lookup, so lower-case type names are
                    // accepted. A missing type becomes "" and is rejected by checkedEnumValue.
                    final String typeS = matEl.attributeValue("type", "").toUpperCase();
                    final PropertyDefinition.PropertyType type = checkedEnumValue(PropertyDefinition.PropertyType.class, typeS, "Invalid property definition type");
                    final String effectivityS = matEl.attributeValue("effectivity", "").toLowerCase();
                    // The effectivity text is lowercased and looked up in the inverse of the
                    // class-to-name map. An unknown or missing name gives null and is rejected
                    // below.
                    final Class<? extends Propertized> effectivity = PropertyDefinition.PROPERTY_EFFECTIVITY_NAMES.inverse().get(effectivityS);
                    if (effectivity == null) {
                        throw new InvalidXmlException("Invalid property definition effectivity " + effectivityS);
                    }
                    final String visibleS = matEl.attributeValue("visible", "true");
                    // Defaults to "true" when absent. Any text other than "true", ignoring case,
                    // gives false.
                    final boolean visible = Boolean.parseBoolean(visibleS);

                    pdList.add(new PropertyDefinition(name, type, label, description, effectivity, visible));
                }
            }

            propdefs = PropertyDefinitions.splitPropertyDefinitions(pdList, true);
        }

        /**
         * Maps each property element to its definition for the given effectivity. Values are kept
         * as raw attribute text.
         */
        private Map<PropertyDefinition, String> propertiesFromXmlEl(Element element, Class<? extends Propertized> effectivity) throws InvalidXmlException {
            Preconditions.checkArgument("properties".equals(element.getName()));
            final Map<PropertyDefinition, String> res = Maps.newHashMap();

            final Collection<PropertyDefinition> propdefs;
            // An effectivity with no definitions yields an empty list, so any property element on
            // such an object is rejected.
            if (this.propdefs.containsKey(effectivity)) {
                propdefs = this.propdefs.get(effectivity).getPropertyDefinitions();
            } else {
                propdefs = Collections.emptyList();
            }

            @SuppressWarnings("unchecked")
            final List<Element> elements = element.elements("property");
            for (final Element propEl : elements) {
                final String name = propEl.attributeValue("name");
                final String value = propEl.attributeValue("value");

                PropertyDefinition propdef = null;
                // Linear search by name among this effectivity's definitions only. A name defined
                // for another class does not match.
                for (final PropertyDefinition pd : propdefs) {
                    if (name.equals(pd.getName())) {
                        propdef = pd;
                        break;
                    }
                }
                if (propdef == null) {
                    throw new InvalidXmlException("Invalid property " + name + " for " + effectivity.getSimpleName());
                }

                // If the same property name appears twice, the later value replaces the earlier
                // one.
                res.put(propdef, value);
            }

            return res;
        }

        /**
         * Enum.valueOf throws on an unknown name and on null. Both cases are wrapped with the
         * given message and the offending text.
         */
        private <T extends Enum<T>> T checkedEnumValue(Class<T> enumClass, String val, String errMsg)
                throws InvalidXmlException {
            try {
                return Enum.valueOf(enumClass, val);
            } catch (final Exception e) {
                throw new InvalidXmlException(errMsg + " " + val, e);
            }
        }

        /**
         * A rebuild-types section selects the normal format. Without it, rebuild types are
         * inferred from action and workplace attributes.
         */
        private void parseRebuildTypes() throws InvalidXmlException {
            final Element rtsEl = rootElement.element("rebuild-types");
            if (rtsEl != null) {
                parseRebuildTypesNormal(rtsEl);
            } else {
                parseRebuildTypesCompatible();
            }
        }

        private void parseRebuildTypesNormal(Element rtsEl) throws InvalidXmlException {
            // Each rebuild-type needs rid, name and time. The time must parse as a long, otherwise
            // a NumberFormatException escapes unwrapped.
            for (final Object o : rtsEl.elements("rebuild-type")) {
                final Element rtEl = (Element) o;
                final String id = rtEl.attributeValue("rid");
                final String name = rtEl.attributeValue("name");
                final String timeS = rtEl.attributeValue("time");

                final long time = Long.parseLong(timeS);
                final Element bomEl = rtEl.element("bom");
                // An absent bom element gives an empty, unnamed Bom. BOM lines may trigger early
                // parsing of products.
                final Bom bom = bomFromXmlEl(bomEl);

                final RebuildType rt = new RebuildType(name, time, bom);

                final Element propsEl = rtEl.element("properties");
                if (propsEl != null) {
                    // Properties are matched against the RebuildType definitions. With no
                    // properties element, null is passed together with the definitions.
                    rt.setProperties(propertiesFromXmlEl(propsEl, RebuildType.class), propdefs.get(RebuildType.class));
                } else {
                    rt.setProperties(null, propdefs.get(RebuildType.class));
                }


                // put returns the previous entry for the id, so a non-null result means the rid
                // occurred twice.
                if (rebuildTypes.put(id, rt) != null) {
                    throw new InvalidXmlException("Duplicate rebuild type id " + id);
                }
            }
        }

        /**
         * Evaluates the query from the root element with the "s" prefix bound to the shop
         * namespace, so every step in the path must carry that prefix.
         */
        private List<Element> selectElems(String xpath) {
            XPath xPath = DocumentHelper.createXPath(xpath);
            xPath.setNamespaceURIs(Collections.singletonMap("s", SHOP_NS_URI));
            return Collections3.safeCast(xPath.selectNodes(rootElement), Element.class);
        }

        /**
         * Builds per-workplace rebuild types from the old layout, in which actions carry a type
         * and an optional rebuild-time, and workplaces carry capabilities and a default
         * rebuild-time.
         */
        private void parseRebuildTypesCompatible() throws InvalidXmlException {
            final Multimap<String, String> capsWp = ArrayListMultimap.create(); // Key is capability, value is workplace names (with "" key for workplaces without capabilities).
            final Map<String, Long> wpRebuildTimes = Maps.newHashMap(); // Specific to compatible version

            final List<Element> wpEls = selectElems("/s:shop/s:workplaces/s:workplace");
            for (final Element e : wpEls) {
                final String wpName = e.attributeValue("name");
                final String caps = e.attributeValue("capabilities");
                if (caps != null) {
                    // Capabilities are split with the same escape rules as in workplaceFromXmlEl,
                    // so each workplace is listed under every capability it offers.
                    for (final String cap : capabilitiesFromWorkplaceAttribute(caps)) {
                        capsWp.put(cap, wpName);
                    }
                } else {
                    // Workplaces without a capabilities attribute are collected under "" and can
                    // take part in every action.
                    capsWp.put("", wpName);
                }

                // Specific to compatible version.
                final String rebuildTimeS = e.attributeValue("rebuild-time");
                if (rebuildTimeS != null) {
                    // A malformed rebuild-time raises NumberFormatException here.
                    wpRebuildTimes.put(wpName, Long.parseLong(rebuildTimeS));
                }
            }

            final List<Element> allEls = Lists.newArrayList();
            // Only action and cumulative-action elements that carry a type attribute contribute
            // rebuild types.
            allEls.addAll(selectElems("//s:action[@type]"));
            allEls.addAll(selectElems("//s:cumulative-action[@type]"));

            // Equal rebuild types under fullComparator share one instance, so the same name and
            // time across many actions yields one object.
            final Map<RebuildType, RebuildType> globalRts = Maps.newTreeMap(RebuildType.fullComparator()); // For deduplication

            for (final Element e : allEls) {
                final String type = e.attributeValue("type");
                final String timeS = e.attributeValue("rebuild-time");
                // -1 marks "no action-level time", because 0 is a valid explicit time.
                long actionRebTime = -1;
                if (timeS != null) {
                    actionRebTime = Long.parseLong(timeS);
                }
                final String capReq = e.attributeValue("capability-req");

                // Example: workplace A has capabilities "x" and B has none. An action with
                // capability-req "x" reaches A and B. An action without capability-req looks up
                // the null key, which finds nothing, so it reaches only B.
                final Iterable<String> wps = Iterables.concat(capsWp.get(capReq), capsWp.get(""));
                for (final String wp : wps) {
                    final long time;
                    // Precedence: the action's rebuild-time, then the workplace's rebuild-time,
                    // then DEFAULT_REBUILD_TIME. For example, with no action time and a workplace
                    // time of 100, the result is 100.
                    if (actionRebTime >= 0) {
                        time = actionRebTime;
                    } else {
                        time = wpRebuildTimes.getOrDefault(wp, DEFAULT_REBUILD_TIME);
                    }
                    RebuildType rt = new RebuildType(type, time, null);
                    // The deduplicated instance replaces the new one, so workplaces share objects
                    // for equal rebuild types.
                    if (globalRts.containsKey(rt)) {
                        rt = globalRts.get(rt);
                    } else {
                        globalRts.put(rt, rt);
                    }
                    // Called again on every reuse. It sets no properties, only the RebuildType
                    // definitions.
                    rt.setProperties(null, propdefs.get(RebuildType.class));
                    wpRebuildTypes.put(wp, rt);
                }
            }

            // In a single workplace, keep rebuild types only with the longest individual time.
            for (final String wpName : Sets.newHashSet(wpRebuildTypes.keySet())) {
                // A live view into the multimap. Keys come from a copied set because clearing a
                // view removes its key from the key set.
                final Collection<RebuildType> wpRts = wpRebuildTypes.get(wpName);
                // Multimaps.index takes a snapshot grouped by name before the view is cleared, so
                // clearing does not empty the groups.
                final Multimap<String, RebuildType> wpIndex = Multimaps.index(wpRts, RebuildType::getName);
                wpRts.clear();
                for (final Collection<RebuildType> rts : wpIndex.asMap().values()) {
                    RebuildType rtMax = null;
                    for (final RebuildType rt : rts) {
                        // Strictly greater, so among equal times the first one is kept. For
                        // example, T/100 and T/200 on one workplace leave only T/200.
                        if ((rtMax == null) || (rt.getTime() > rtMax.getTime())) {
                            rtMax = rt;
                        }
                    }
                    // Adding through the emptied view puts the key back into the multimap.
                    wpRts.add(rtMax);
                }
            }
        }

        /**
         * Only top-level actions of each actiongram are visited. Each receives the complete name
         * lookup.
         */
        private void resolveProducibles() {
            for (final Material m : matprods) {
                if (m instanceof Product) {
                    for (final Actiongram ag : ((Product) m).getActiongrams()) {
                        for (final Action a : ag.getActions()) {
                            a.resolveProducibles(matprodLut);
                        }
                    }
                }
            }
        }

        /**
         * The root must contain a materials element, because it is dereferenced without a check.
         */
        private void materialsFromXmlEl(Element el) throws InvalidXmlException {
            @SuppressWarnings("unchecked")
            final List<Element> elements = el.elements("material");
            for (final Element matEl : elements) {
                addMatprod(materialFromXmlEl(matEl));
            }
        }

        /**
         * Walks the top-level product elements in document order. Products already built through
         * BOM references are no longer in matprodEls and are skipped.
         */
        private void matprodsFromXmlEl(Element el) throws InvalidXmlException {
            // Materials already exist. Parse the products not yet parsed through BOM references.
            @SuppressWarnings("unchecked")
            final List<Element> elements = el.elements("product");
            for (final Element prodEl : elements) {
                if (matprodEls.containsKey(prodEl.attributeValue("name"))) { // Skip already processed
                    final Product product = productFromXmlEl(prodEl);
                    addMatprod(product);
                    matprodEls.remove(product.getName());
                    // Clears the name in case it was pushed. Removing a name that is absent does
                    // nothing.
                    matprodStack.remove(product.getName());
                }
            }
            // Every product element is either parsed here or through a BOM line, so a leftover
            // entry breaks that invariant.
            if (!matprodEls.isEmpty()) {
                throw new RuntimeException("Something is terribly wrong, the map of references should be empty after processing all the products!");
            }
            if (!matprodStack.isEmpty()) {
                throw new RuntimeException("Something is terribly wrong, the stack should be empty after processing all the products!");
            }
        }

        /**
         * The root must contain a workplaces element. Workplaces are returned in document order.
         */
        private List<Workplace> workplacesFromXmlEl(Element el) throws InvalidXmlException {
            final List<Workplace> workplaces = new ArrayList<>();

            @SuppressWarnings("unchecked")
            final List<Element> elements = el.elements("workplace");
            for (final Element workplEl : elements) {
                workplaces.add(workplaceFromXmlEl(workplEl));
            }
            return workplaces;
        }

        /**
         * Returns refs to all product elements in XML.
         *
         * @param el products element.
         * @return Product elements by product name.
         */
        private static HashMap<String, Element> matprodRefs(Element el) {
            // Duplicate names were already rejected by checkDuplicates, so each name maps to
            // exactly one element.
            final HashMap<String, Element> refs = new HashMap<>();
            @SuppressWarnings("unchecked")
            final List<Element> elements = el.elements("product");
            for (final Element matprodEl : elements) {
                refs.put(matprodEl.attributeValue("name"), matprodEl);
            }
            return refs;
        }

        /**
         * Checks the names of products and materials for duplicates.
         *
         * @param el
         * @return Names of duplicates, empty if there aren't any.
         */
        private static HashSet<String> checkDuplicates(Element el) {
            // A name used once as a material and once as a product is also reported, because both
            // loops share the known set.
            final HashSet<String> known = new HashSet<>();
            final HashSet<String> duplicates = new HashSet<>();
            @SuppressWarnings("unchecked")
            final List<Element> matEls = el.element("materials").elements("material");
            for (final Element matEl : matEls) {
                final String name = matEl.attributeValue("name");
                if (known.contains(name)) {
                    duplicates.add(name);
                } else {
                    known.add(name);
                }
            }
            // Now products
            @SuppressWarnings("unchecked")
            final List<Element> prodEls = el.element("products").elements("product");

            // The first occurrence is recorded as known, and every later occurrence is added to
            // duplicates, so each duplicate name is listed once.
            for (final Element prodEl : prodEls) {
                final String name = prodEl.attributeValue("name");
                if (known.contains(name)) {
                    duplicates.add(name);
                } else {
                    known.add(name);
                }
            }

            return duplicates;
        }

        /**
         * A rebuild-types attribute selects the normal format. Without it, types inferred for this
         * workplace name in the compatible pass are used, if any.
         */
        private Workplace workplaceFromXmlEl(Element el) throws InvalidXmlException {
            final String name = el.attributeValue("name");
            final String capabilities = el.attributeValue("capabilities");
            final String rebuildTypes = el.attributeValue("rebuild-types"); // For compatible version this is null
            final String isCumS = el.attributeValue("is-cumulative");
            // Only "true", ignoring case, or "1" marks the workplace as cumulative. A missing
            // attribute or other text means not cumulative.
            final boolean cumulative = "true".equalsIgnoreCase(isCumS) || "1".equals(isCumS);
            final String description = el.attributeValue("description");

            final Workplace.Builder bob = new Workplace.Builder();
            bob.setName(name);
            bob.setCumulative(cumulative);
            // A missing capabilities attribute yields an empty set.
            bob.addCapabilities(capabilitiesFromWorkplaceAttribute(capabilities));
            if (description != null) {
                bob.setDescription(description);
            }

            if (!Strings.isNullOrEmpty(rebuildTypes)) {
                // Ids are separated by whitespace, for example "r0 r2", and each must be a rid
                // from the rebuild-types section.
                final StringTokenizer st = new StringTokenizer(rebuildTypes);
                while (st.hasMoreTokens()) {
                    final String rtId = st.nextToken();
                    final RebuildType rt = this.rebuildTypes.get(rtId);
                    if (rt == null) {
                        throw new InvalidXmlException(String.format("Unknown rebuild id %s referenced from workplace %s.", rtId, name));
                    }
                    // The builder reports a rebuild type that is already present by returning
                    // false, and this is treated as invalid input.
                    if (!bob.addRebuildType(rt)) {
                        throw new InvalidXmlException(String.format("Duplicate rebuild type %s found at workplace %s.", rt.getName(), name));
                    }
                }
            } else if (wpRebuildTypes.containsKey(name)) {
                // This is for compatible version of format
                for (final RebuildType rt : wpRebuildTypes.get(name)) {
                    // Here the return value is not checked. The per-name reduction already left at
                    // most one type per name for this workplace.
                    bob.addRebuildType(rt);
                }
            }

            // Properties are attached after building, matched against the Workplace definitions.
            final Workplace wp = bob.build();

            final Element propsEl = el.element("properties");
            if (propsEl != null) {
                wp.setProperties(propertiesFromXmlEl(propsEl, Workplace.class), propdefs.get(Workplace.class));
            } else {
                wp.setProperties(null, propdefs.get(Workplace.class));
            }

            return wp;
        }

        /**
         * Returns parsed capabilities.
         *
         * @param caps String from attribute.
         * @return Collection of capabilities.
         * @throws InvalidXmlException
         */
        private Collection<String> capabilitiesFromWorkplaceAttribute(String caps) throws InvalidXmlException {
            // Splits on unescaped commas. A backslash escapes a following comma or backslash. For
            // example, a\,b,c\\,,d gives the set {a,b; c\; d}, where the empty item between the
            // two commas is dropped.
            final Set<String> capabilities = Sets.newHashSet();
            if (caps != null) {
                boolean escaped = false; // If the next character is going to be escaped.
                StringBuilder item = new StringBuilder(); // Currently processed item.

                for (int i = 0; i < caps.length(); i++) {
                    // A first backslash only sets the flag, and a second one emits a literal
                    // backslash.
                    if (caps.charAt(i) == '\\') {
                        if (escaped) {
                            item.append("\\"); // Escaped escape char
                            escaped = false;
                        } else {
                            escaped = true;
                        }
                    } else if (caps.charAt(i) == ',') {
                        // An escaped comma becomes part of the item. An unescaped comma ends the
                        // current item.
                        if (escaped) {
                            item.append(",");
                            escaped = false;
                        } else {
                            final String itemS = item.toString();
                            // Empty items, such as those from ",," or a leading comma, are
                            // skipped.
                            if (!itemS.isEmpty()) {
                                capabilities.add(itemS);
                            }
                            item = new StringBuilder();
                        }
                    } else {
                        if (escaped) {
                            // A backslash before any character other than a comma or backslash is
                            // rejected, with its index.
                            throw new InvalidXmlException("Unexpected escape character in capabilities string \"" + caps + "\" at char " + i);
                        }
                        item.append(caps.charAt(i));
                    }
                }
                // A lone trailing backslash is rejected, with the index of the last character.
                if (escaped) {
                    throw new InvalidXmlException("Unexpected escape character in capabilities string \"" + caps + "\" at char " + (caps.length() - 1));
                }
                if (!item.toString().isEmpty()) {
                    capabilities.add(item.toString());
                }
            }
            // Returned as a set, so repeated capabilities collapse into one.
            return capabilities;
        }

        /**
         * Processes the XML element defining {@link Material}
         *
         * @param el XML element defining the {@link Material}.
         * @return The parsed {@link Material}
         */
        Material materialFromXmlEl(Element el) throws InvalidXmlException {
            // Uses the shared builder, which parseMaterialAttributes resets first, so values from
            // a previous element do not carry over.
            parseMaterialAttributes(el, materialBob);
            final Material mat = materialBob.build();

            final Element propsEl = el.element("properties");
            if (propsEl != null) {
                mat.setProperties(propertiesFromXmlEl(propsEl, Material.class), propdefs.get(Material.class));
            } else {
                mat.setProperties(null, propdefs.get(Material.class));
            }

            return mat;
        }

        /**
         * Builders are reused across elements. This works because each object is built before any
         * nested product parsing starts.
         */
        private Material.Builder materialBob = Material.newBuilder();
        private Product.Builder productBob = Product.newBuilder();

        /**
         * Fills the fields common to materials and products. Each absent attribute leaves the
         * builder's value after reset.
         */
        private void parseMaterialAttributes(Element el, Material.Builder b) {
            final String name = el.attributeValue("name");
            final String description = el.attributeValue("description");
            final String matHorizonS = el.attributeValue("mat-horizon");
            final String isConsumedS = el.attributeValue("consumed");
            final String isConstantS = el.attributeValue("constant");
            String minBatchS = el.attributeValue("min-batch");
            String maxBatchS = el.attributeValue("max-batch");
            String batchStepS = el.attributeValue("batch-step");
            String safetyStockS = el.attributeValue("safety-stock");
            String aggregationHorizonS = el.attributeValue("agg-horizon");

            // Reset first, so only the attributes of this element take effect.
            b.reset();
            b.setName(name);
            b.setDescription(description);
            if (matHorizonS != null) {
                // Numeric attributes are parsed directly. Malformed text raises
                // NumberFormatException rather than InvalidXmlException.
                b.setMaterialHorizon(Long.parseLong(matHorizonS));
            }
            if (isConsumedS != null) {
                // Only "true", ignoring case, gives true. Any other text present sets false.
                b.setConsumed(Boolean.parseBoolean(isConsumedS));
            }
            if (isConstantS != null) {
                b.setConstant(Boolean.parseBoolean(isConstantS));
            }
            if (minBatchS != null) {
                b.setMinBatch(Double.parseDouble(minBatchS));
            }
            if (maxBatchS != null) {
                b.setMaxBatch(Double.parseDouble(maxBatchS));
            }
            if (batchStepS != null) {
                b.setBatchStep(Double.parseDouble(batchStepS));
            }
            if (safetyStockS != null) {
                b.setSafetyStock(Double.parseDouble(safetyStockS));
            }
            if (aggregationHorizonS != null) {
                b.setAggregationHorizon(Long.parseLong(aggregationHorizonS));
            }
        }

        /**
         * Processes the XML element defining {@link Product}
         *
         * @param el XML element defining the {@link Product}.
         * @return The parsed {@link Product}
         */
        Product productFromXmlEl(Element el) throws InvalidXmlException {
            // Products carry the same attributes as materials, plus actiongrams.
            parseMaterialAttributes(el, productBob);

            // Built before the actiongrams are parsed, so that BOM lines which parse nested
            // products can reuse productBob, and actions can hold this product.
            final Product product = productBob.build();

            final Element propsEl = el.element("properties");
            if (propsEl != null) {
                product.setProperties(propertiesFromXmlEl(propsEl, Product.class), propdefs.get(Product.class));
            } else {
                product.setProperties(null, propdefs.get(Product.class));
            }

            final List<Actiongram> agrams = new ArrayList<>();
            final Set<String> agramNames = new HashSet<>();
            @SuppressWarnings("unchecked")
            final List<Element> actiongramEls = el.elements("actiongram");
            for (final Element actiongramEl : actiongramEls) {
                // A missing name counts as "", so a product can have at most one unnamed
                // actiongram.
                final String actiongramName = actiongramEl.attributeValue("name", "");
                if (!agramNames.add(actiongramName)) {
                    throw new InvalidXmlException("Duplicate actiongram name " + actiongramName + " for product " + product.getName());
                }

                final List<Action> actions = new ArrayList<>();
                // An explicit iterator lets each child know whether it is the last one. The last
                // action receives the product as its implied output.
                final Iterator<Element> aitel = actiongramEl.elements().iterator();
                while (aitel.hasNext()) {
                    final Element actionEl = aitel.next();
                    final Action action;
                    // Every child other than local-alt-group is parsed as an action. Its element
                    // name decides whether it is cumulative.
                    if ("local-alt-group".equals(actionEl.getName())) {
                        action = lagFromXmlEl(actionEl, product, !aitel.hasNext());
                    } else {
                        action = actionFromXmlEl(actionEl, product, !aitel.hasNext(), null);
                    }

                    actions.add(action);
                }

                agrams.add(new Actiongram(actions, actiongramName));
            }

            // The actiongrams are attached to the product that was already built. Its actions
            // already refer to it.
            product.changeActiongrams(agrams);

            return product;
        }

        /**
         * Each child element becomes one alternative, and all of them share the group's
         * isLastAction flag.
         */
        private Action lagFromXmlEl(Element el, Product product, boolean isLastAction) throws InvalidXmlException {
            Preconditions.checkArgument(el.getName().equals("local-alt-group"));
            final String actionName = el.attributeValue("name");
            final LocalAlternativeGroup.Builder bob = LocalAlternativeGroup.builder();

            for (final Object actionElO : el.elements()) {
                final Element actionEl = (Element) actionElO;
                // The group's name is passed as the action name, and each child's own name becomes
                // its local-alternative name.
                final Action action = actionFromXmlEl(actionEl, product, isLastAction, actionName);
                bob.addAction(action);
            }

            return bob.build();
        }

        /**
         *
         * @param el     action element.
         * @param product
         * @param realName if this is local alternative of a local alt group, then this contains action group name.
         * @return parsed action.
         * @throws InvalidXmlException
         */
        private Action actionFromXmlEl(Element el, Product product, boolean isLastAction, @Nullable String realName) throws InvalidXmlException {
            // Cumulative actions use the same attributes plus cumulation-type, fill and max-fill.
            final boolean isCumulative = el.getName().equals("cumulative-action");
            final String name = el.attributeValue("name");
            final String description = el.attributeValue("description");
            final String type = el.attributeValue("type");
            final String capabilityReq = el.attributeValue("capability-req");
            final String timeToPrepareS = el.attributeValue("time-to-prepare");
            long timeToPrepare = 0;
            if (timeToPrepareS != null) {
                timeToPrepare = Long.parseLong(timeToPrepareS);
            }
            final String maxTimeToPrepareS = el.attributeValue("max-time-to-prepare");
            // -1 stands for "not given". The writer omits max-time-to-prepare when the value is
            // -1.
            long maxTimeToPrepare = -1; // Optional.
            if (maxTimeToPrepareS != null) {
                maxTimeToPrepare = Long.parseLong(maxTimeToPrepareS);
            }
            final String transferBatchS = el.attributeValue("transfer-batch");
            double transferBatch = -1; // Optional
            if (transferBatchS != null) {
                transferBatch = Double.parseDouble(transferBatchS);
            }
            // production-time is required. A missing or malformed value raises
            // NumberFormatException.
            final long productionTime = Long.parseLong(el.attributeValue("production-time"));
            final String granularityS = el.attributeValue("granularity");
            double granularity = 1; // Optional
            if (granularityS != null) {
                granularity = Double.parseDouble(granularityS);
            }

            final String divisibilityS = el.attributeValue("divisibility");
            Action.Divisibility divisibility = Action.Divisibility.DIVISIBLE;
            if (divisibilityS != null) {
                // Must match an enum constant name exactly. Otherwise valueOf throws
                // IllegalArgumentException, which is not wrapped.
                divisibility = Action.Divisibility.valueOf(divisibilityS);
            }

            final String qtyCoefS = el.attributeValue("qty-coef");
            double qtyCoef = 1; // Optional, default 1.
            if (qtyCoefS != null) {
                qtyCoef = Double.parseDouble(qtyCoefS);
            }

            final String isJoinedS = el.attributeValue("joined");
            boolean isJoined = false;
            if (isJoinedS != null) {
                isJoined = Boolean.parseBoolean(isJoinedS);
            }

            // Cumulative actiongram
            String cumType = null;
            double fill = 0.0;
            Double maxFill = null;

            if (isCumulative) {
                cumType = el.attributeValue("cumulation-type");
                // fill is required on cumulative actions, while max-fill stays null unless given.
                fill = Double.parseDouble(el.attributeValue("fill"));
                final String maxFillS = el.attributeValue("max-fill");
                if (maxFillS != null) {
                    maxFill = Double.parseDouble(maxFillS);
                }
            }

            final Element bomEl = el.element("bom");
            // A missing bom element gives an empty Bom named "".
            final Bom bom = bomFromXmlEl(bomEl);

            final Element prodsEl = el.element("producing");
            final List<Triple<String, Double, Double>> prods = new ArrayList<>();
            // An explicit producing list replaces the implied output, even on the last action.
            if (prodsEl != null) {
                final Iterator<?> i = prodsEl.elementIterator("material");
                while (i.hasNext()) {
                    final Element bomLineEl = (Element) i.next();
                    final String prodName = bomLineEl.attributeValue("name");
                    final Double prodQty = Double.parseDouble(bomLineEl.attributeValue("q"));
                    final String batchStr = bomLineEl.attributeValue("batch");
                    double prodBatch = 0.0;
                    if (batchStr != null) {
                        prodBatch = Double.parseDouble(batchStr);
                    }

                    // Stored as name, quantity and batch. The names become objects later, in
                    // resolveProducibles.
                    prods.add(new Triple<>(prodName, prodQty, Double.valueOf(prodBatch)));
                }
            } else if (isLastAction) {
                // The last action without a producing element produces one unit of the product
                // with batch 0. Earlier actions without one produce nothing.
                prods.add(new Triple<>(product.getName(), Double.valueOf(1.0), Double.valueOf(0.0)));
            }

            final Action.Builder bob;
            if (isCumulative) {
                final CumulativeAction.Builder cumBob = new CumulativeAction.Builder();
                cumBob.setCumulationType(cumType);
                cumBob.setFill(fill);
                if (maxFill != null) {
                    cumBob.setMaxFill(maxFill);
                }
                bob = cumBob;
            } else {
                bob = new Action.Builder();
            }
            // Inside a local-alt-group, the group name is the action name and the element's own
            // name is kept as the local-alternative name.
            if (realName == null) {
                bob.setName(name);
            } else {
                bob.setName(realName);
                bob.setLocalAltName(name);
            }
            bob.setDescription(description);
            bob.setProduct(product);
            bob.setBom(bom);
            bob.setProductionTime(productionTime);
            bob.setRebuildType(type);
            bob.setCapabilityReq(capabilityReq);
            bob.setMinTimeToPrepare(timeToPrepare);
            bob.setMaxTimeToPrepare(maxTimeToPrepare);
            bob.setTransferBatch(transferBatch);
            bob.setProducesNames(prods);
            bob.setDivisibility(divisibility);
            bob.setGranularity(granularity);
            bob.setQtyCoef(qtyCoef);
            bob.setJoinedWithFollowing(isJoined);

            // Properties are attached after building, matched against the Action definitions.
            final Action action = bob.build();


            final Element propsEl = el.element("properties");
            if (propsEl != null) {
                action.setProperties(propertiesFromXmlEl(propsEl, Action.class), propdefs.get(Action.class));
            } else {
                action.setProperties(null, propdefs.get(Action.class));
            }

            return action;
        }

        /**
         * Processes the XML element defining {@link Bom}
         *
         * @param bomEl XML element defining the {@link Bom}.
         * @return The parsed {@link Bom}
         */
        private Bom bomFromXmlEl(Element bomEl) throws InvalidXmlException {
            // Every child of a bom element must be a material line. Any other tag is rejected.
            String bomName = ""; // The default (no) bom.
            final List<MaterialQuantity> ingredients = new ArrayList<>();
            if (bomEl != null) {
                final String bomXName = bomEl.attributeValue("name");
                if (bomXName != null) {
                    bomName = bomXName;
                }

                final Iterator<?> i = bomEl.elementIterator();
                while (i.hasNext()) {
                    final Element bomLineEl = (Element) i.next();
                    if (!bomLineEl.getName().equals("material")) {
                        throw new InvalidXmlException("Unknown tag name in BOM description.");
                    }
                    ingredients.add(materialReqFromXml(bomLineEl));
                }

            }
            // When no bom element exists, the result is an empty list with the name "".
            return new Bom(ingredients, bomName);
        }

        /**
         * Ingredient of a product.
         *
         * @param bomLineEl Allows recursive definition of material or use of already defined product.
         * @return Ingredient of a product.
         */
        private MaterialQuantity materialReqFromXml(Element bomLineEl) throws InvalidXmlException {
            // Resolves one BOM line to a MaterialQuantity. A product that has not been parsed yet
            // is parsed here, recursively.
            final String materialName = bomLineEl.attributeValue("name");
            // q is required. batch defaults to 0.0 when absent.
            final double q = Double.parseDouble(bomLineEl.attributeValue("q"));
            final String batchStr = bomLineEl.attributeValue("batch");
            double batch = 0.0;
            if (batchStr != null) {
                batch = Double.parseDouble(batchStr);
            }

            final Material mat = getMaterial(materialName);

            // Not in the lookup yet, so the name must belong to a product element that has not
            // been parsed.
            if (mat == null) {
                // Neither material nor product was defined so far.

                // But there is a definition.
                if (matprodEls.containsKey(materialName)) {
                    // A name still on the stack means its own parse reached a BOM line naming it
                    // again. The exception lists the names on the stack.
                    if (matprodStack.contains(materialName)) {
                        throw new InvalidXmlException("The XML description can not contain cycles in actiongrams! " + matprodStack);
                    }
                    // Pushed before the recursive parse and popped after it, so the stack holds
                    // exactly the products currently being parsed on demand.
                    matprodStack.add(materialName);
                    final Product producibleMaterial = productFromXmlEl(matprodEls.get(materialName));
                    // Registered before the caller finishes, so the product precedes the product
                    // that referenced it in matprods.
                    addMatprod(producibleMaterial);
                    matprodEls.remove(materialName);
                    matprodStack.remove(materialName);
                    return new MaterialQuantity(producibleMaterial, q, batch);
                } else {
                    throw new InvalidXmlException("Unknown material " + bomLineEl.attributeValue("name"));
                }
            } else {
                // Material or producible found or added.
                return new MaterialQuantity(mat, q, batch);
            }
        }

        private Material getMaterial(String name) {
            return matprodLut.get(name);
        }

        /**
         * Appends to the ordered list and indexes by name. Callers ensure names are unique,
         * through checkDuplicates or the pending-element map.
         */
        private void addMatprod(Material matprod) {
            matprods.add(matprod);
            matprodLut.put(matprod.getName(), matprod);
        }
    }

    /* XML Output */

    /**
     * Serializes supplied {@link ShopConfiguration} to an {@link OutputStream}.
     *
     * @param shopConfig {@link ShopConfiguration} to be serialized.
     * @param out An OutputStream for writing the serialized configuration in XML.
     * @throws ShopSerializationException Thrown if there was an IO error during serialization.
     */
    public static void storeToXml(ShopConfiguration shopConfig, OutputStream out) throws ShopSerializationException {
        // The stream is not closed here. Closing the XMLStreamWriter does not close the underlying
        // stream, so the caller keeps ownership.
        try {
            new ShopConfWriter(shopConfig).writeConfiguration(out);
        } catch (XMLStreamException e) {
            throw new ShopSerializationException("An error occured during serialization of the configuration: " + e.getMessage());
        }
    }

    public static byte[] storeToXmlBytes(ShopConfiguration shopConfig) throws ShopSerializationException {
        // The whole document is buffered in memory and returned as UTF-8 bytes.
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        storeToXml(shopConfig, baos);
        return baos.toByteArray();
    }

    /**
     * Serializes supplied {@link ShopConfiguration} to a File.
     *
     * @param shopConfig {@link ShopConfiguration} to be serialized.
     * @param file       A File for writing the serialized configuration in XML.
     * @throws ShopSerializationException Thrown if there was an IO error during serialization.
     */
    public static void storeToXml(ShopConfiguration shopConfig, File file) throws ShopSerializationException {
        // The file is opened and closed here, so it is closed even when writing fails.
        try (BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
            new ShopConfWriter(shopConfig).writeConfiguration(out);
        } catch (XMLStreamException | IOException e) {
            throw new ShopSerializationException("An error occurred during serialization of the configuration: " + e.getMessage(), e);
        }
    }

    /**
     * Serializes supplied {@link ShopConfiguration} to a Writer.
     *
     * @param shopConfig {@link ShopConfiguration} to be serialized.
     * @param writer A Writer for writing the serialized configuration in XML.
     * @throws ShopSerializationException Thrown if there was an IO error during serialization.
     */
    public static void storeToXml(ShopConfiguration shopConfig, Writer writer) throws ShopSerializationException {
        try {
            // Character output: the encoding is whatever the caller's Writer uses.
            new ShopConfWriter(shopConfig).writeConfiguration(writer);
        } catch (XMLStreamException e) {
            throw new ShopSerializationException("An error occured during serialization of the configuration: " + e.getMessage());
        }
    }

    /**
     * Serializes a {@link ShopConfiguration} to XML document.
     *
     *
     */
    public static class ShopConfWriter {
        private final ShopConfiguration configuration;
        /**
         * Null means every material and product is written. Otherwise only members of this set
         * appear in the materials and products sections.
         */
        private final Set<Material> onlyMatprods;
        /**
         * Set by each writeConfiguration call. An instance therefore writes one document at a
         * time.
         */
        private XMLStreamWriter xw;
        /**
         * Identity keys: workplaces must hold the very instances returned by getRebuildTypes for
         * their ids to be found.
         */
        private Map<RebuildType, String> rtIds = Maps.newIdentityHashMap();
        /**
         * One factory is shared by all writers.
         */
        private static XMLOutputFactory outputFactory = XMLOutputFactory.newInstance();
        private static final String XML_ENCODING = "utf-8";

        public ShopConfWriter(ShopConfiguration configuration) {
            this(configuration, null);
        }

        /**
         * Writer of configuration to XML.
         *
         * @param configuration Configuration to write.
         * @param onlyMatprods Set of materials and products to write, or null for all of them.
         */
        public ShopConfWriter(ShopConfiguration configuration, Set<Material> onlyMatprods) {
            this.configuration = Preconditions.checkNotNull(configuration, "Configuration cannot be null.");
            this.onlyMatprods = onlyMatprods;
        }

        public void writeConfiguration(OutputStream out) throws XMLStreamException {
            // XML_ENCODING is passed to the factory, which encodes the bytes as UTF-8.
            xw = outputFactory.createXMLStreamWriter(out, XML_ENCODING);
            writeConfig();
            // Flushes and releases the writer. The underlying stream stays open.
            xw.close();
        }

        public void writeConfiguration(Writer writer) throws XMLStreamException {
            xw = outputFactory.createXMLStreamWriter(writer);
            writeConfig();
            xw.close();
        }

        /**
         * Helper method for writing out the configuration.
         *
         * @throws XMLStreamException
         */
        private void writeConfig() throws XMLStreamException {
            xw.writeStartDocument();
            // Binding the default namespace before the start tag lets unprefixed element names go
            // into the shop namespace, and writeDefaultNamespace emits the xmlns declaration.
            xw.setDefaultNamespace(SHOP_NS_URI);
            xw.writeStartElement("shop");
            xw.writeDefaultNamespace(SHOP_NS_URI);
            xw.writeNamespace("xsi", XSD_NS_URI);
            xw.writeAttribute(XSD_NS_URI, "schemaLocation", SHOP_XSD_URI);

            // Rebuild types must be written before workplaces, because writeRebuildTypes assigns
            // the ids that workplaces reference. The reader finds each section by element name.
            writeMaterials();
            writeProducts();
            writeRebuildTypes();
            writeWorkplaces();
            writePropdefs();

            xw.writeEndElement();
            xw.writeEndDocument();
        }

        private void writeMaterials() throws XMLStreamException {
            xw.writeCharacters("\n");
            xw.writeStartElement("materials");
            for (final Material mat : configuration.getMaterials()) {
                // Materials outside the filter are skipped. Products are filtered the same way in
                // writeProducts.
                if ((onlyMatprods != null) && (!onlyMatprods.contains(mat))) {
                    continue;
                }

                final boolean hasProperties = !mat.getProperties().isEmpty();

                xw.writeCharacters("\n ");
                // Only an element with properties needs a start tag. Otherwise an empty element is
                // written and there is nothing to close.
                if (hasProperties) {
                    xw.writeStartElement("material");
                } else {
                    xw.writeEmptyElement("material");
                }

                writeMaterialAttrsAndProps(mat);

                if (hasProperties) {
                    xw.writeEndElement();
                }
            }
            xw.writeCharacters("\n");
            xw.writeEndElement();
        }

        /**
         * Must run right after the start tag, because attributes have to come before the nested
         * properties element.
         */
        private void writeMaterialAttrsAndProps(Material mat) throws XMLStreamException {
            xw.writeAttribute("name", mat.getName());
            if (!mat.getDescription().isEmpty()) {
                xw.writeAttribute("description", mat.getDescription());
            }
            // The material horizon is written only when GeneralizedRequest accepts it as a valid
            // date.
            if (GeneralizedRequest.isDateValid((mat.getMaterialHorizon()))) {
                xw.writeAttribute("mat-horizon", Long.toString(mat.getMaterialHorizon()));
            }
            if (mat.isConstant()) {
                xw.writeAttribute("constant", "true");
            }
            // Boolean flags are written only when they differ from consumed=true and
            // constant=false.
            if (!mat.isConsumed()) {
                xw.writeAttribute("consumed", "false");
            }
            // Numeric fields are omitted at the values checked here: min-batch 0, max-batch -1,
            // batch-step 1, safety-stock 0 and agg-horizon 0.
            if (mat.getMinBatch() != 0.0) {
                xw.writeAttribute("min-batch", "" + mat.getMinBatch());
            }
            if (mat.getMaxBatch() != -1.0) {
                xw.writeAttribute("max-batch", "" + mat.getMaxBatch());
            }
            if (mat.getBatchStep() != 1.0) {
                xw.writeAttribute("batch-step", "" + mat.getBatchStep());
            }
            if (mat.getSafetyStock() != 0.0) {
                xw.writeAttribute("safety-stock", "" + mat.getSafetyStock());
            }
            if (mat.getAggregationHorizon() != 0L) {
                xw.writeAttribute("agg-horizon", "" + mat.getAggregationHorizon());
            }

            if (!mat.getProperties().isEmpty()) {
                writeProperties(mat.getProperties());
            }
        }

        private void writeProducts() throws XMLStreamException {
            xw.writeCharacters("\n");
            xw.writeStartElement("products");
            for (final Product product : configuration.getProducts()) {
                if ((onlyMatprods != null) && (!onlyMatprods.contains(product))) {
                    continue;
                }
                writeProduct(product);
            }
            xw.writeEndElement();
        }

        /**
         * A product always gets a start tag, because it may contain actiongrams and properties
         * after its attributes.
         */
        private void writeProduct(Product product) throws XMLStreamException {
            xw.writeCharacters("\n");
            xw.writeStartElement("product");
            writeMaterialAttrsAndProps(product);
            for (final Actiongram actiongram : product.getActiongrams()) {
                xw.writeCharacters("\n ");
                xw.writeStartElement("actiongram");

                // An unnamed actiongram is read back with the name "", so the attribute is left
                // out.
                if (!"".equals(actiongram.getName())) {
                    xw.writeAttribute("name", actiongram.getName());
                }

                final Action lastAction = actiongram.getRootAction();
                for (final Action ac : actiongram.getActions()) {
                    // Compared by identity with the root action, mirroring the reader's rule that
                    // the last child carries the implied output.
                    final boolean isLastAction = ac == lastAction;
                    // An action with local alternatives is written as a local-alt-group containing
                    // each alternative.
                    if (ac.hasLocalAlts()) {
                        writeLag(ac, product, isLastAction);
                    } else {
                        writeAction(ac, product, isLastAction);
                    }
                }

                xw.writeEndElement();
            }

            xw.writeEndElement();
        }

        /**
         * The group takes the action's name, and each alternative is written as a full action with
         * the same last-action flag.
         */
        private void writeLag(Action ac, Product product, boolean isLastAction) throws XMLStreamException {
            xw.writeCharacters("\n  ");
            xw.writeStartElement("local-alt-group");
            xw.writeAttribute("name", ac.getName());
            for (final Action alt : ac.getLocalAlts()) {
                writeAction(alt, product, isLastAction);
            }
            xw.writeEndElement();
        }

        private void writeAction(Action ac, Product product, boolean isLastAction) throws XMLStreamException {
            // Only the indentation depth and, below, the choice of name depend on hasLocalAlts.
            if (ac.hasLocalAlts()) {
                xw.writeCharacters("\n   ");
            } else {
                xw.writeCharacters("\n  ");
            }
            if (ac instanceof CumulativeAction) {
                xw.writeStartElement("cumulative-action");
            } else {
                xw.writeStartElement("action");
            }

            // For an action with local alternatives the local-alternative name is written, which
            // the reader stores back as the local-alternative name.
            xw.writeAttribute("name", ac.hasLocalAlts() ? ac.getLocalAltName() :  ac.getName());
            if (!Strings.isNullOrEmpty(ac.getDescription())) {
                xw.writeAttribute("description", ac.getDescription());
            }
            // type is always written, because the compatible reader only collects actions that
            // carry a type attribute.
            xw.writeAttribute("type", ac.getRebuildType());
            if (ac.getCapabilityReq() != null) {
                xw.writeAttribute("capability-req", ac.getCapabilityReq());
            }
            // Optional attributes are omitted at the reader's defaults: time-to-prepare 0, max -1,
            // negative transfer-batch, granularity 1, DIVISIBLE and qty-coef 1.
            if (ac.getMinTimeToPrepare() != 0) {
                xw.writeAttribute("time-to-prepare", Long.toString(ac.getMinTimeToPrepare()));
            }
            if (ac.getMaxTimeToPrepare() != -1L) {
                xw.writeAttribute("max-time-to-prepare", Long.toString(ac.getMaxTimeToPrepare()));
            }
            if (ac.getTransferBatch() >= 0) {
                xw.writeAttribute("transfer-batch", Double.toString(ac.getTransferBatch()));
            }
            if (ac.getGranularity() != 1) {
                xw.writeAttribute("granularity", Double.toString(ac.getGranularity()));
            }
            if (ac.getDivisibility() != Action.Divisibility.DIVISIBLE) {
                xw.writeAttribute("divisibility", ac.getDivisibility().name());
            }
            if (ac.getQtyCoef() != 1) {
                xw.writeAttribute("qty-coef", Double.toString(ac.getQtyCoef()));
            }
            if (ac.isJoinedWithFollowing()) {
                xw.writeAttribute("joined", "true");
            }
            // production-time is written unconditionally, because the reader requires it.
            xw.writeAttribute("production-time", Long.toString(ac.getProductionTime()));
            // fill is required by the reader. max-fill is always written for cumulative actions.
            if (ac instanceof CumulativeAction) {
                xw.writeAttribute("cumulation-type", ((CumulativeAction) ac).getCumulationType());
                xw.writeAttribute("fill", Double.toString(((CumulativeAction) ac).getFill()));
                xw.writeAttribute("max-fill", Double.toString(((CumulativeAction) ac).getMaxFill()));
            }

            final Bom bom = ac.getBom();
            // A Bom with no name and no lines is left out, because the reader recreates exactly
            // that when the element is missing.
            if (bom != null && (!"".equals(bom.getName()) || bom.size() > 0)) { // Write only if the action has a bom.
                writeBom(bom);
            }

            // For the last action, the list is left out only when it is exactly one line of this
            // product with quantity 1 and batch 0, which the reader implies. For other actions, it
            // is left out only when empty.
            if ((isLastAction && (ac.getProduces().size() != 1 || ac.getProduces().get(0).getMaterial() != product || ac.getProduces().get(0).getQty() != 1 || ac.getProduces().get(0).getBatch() != 0)) ||
                    (!isLastAction && ac.getProduces().size() > 0)) {
                xw.writeCharacters("\n   ");
                xw.writeStartElement("producing");
                for (final MaterialQuantity pi : ac.getProduces()) {
                    writeMaterialQuantity(pi);
                }
                xw.writeEndElement();
            }

            if (!ac.getProperties().isEmpty()) {
                writeProperties(ac.getProperties());
            }
            xw.writeEndElement();
        }

        /**
         * Prints a {@link Bom} to xml.
         *
         * @param bom
         */
        private void writeBom(Bom bom) throws XMLStreamException {
            xw.writeCharacters("\n   ");
            xw.writeStartElement("bom");
            if (!"".equals(bom.getName())) {
                xw.writeAttribute("name", bom.getName());
            }
            for (final MaterialQuantity ingredient : bom) {
                writeMaterialQuantity(ingredient);
            }
            xw.writeEndElement();
        }

        private void writeMaterialQuantity(MaterialQuantity producingItem) throws XMLStreamException {
            xw.writeCharacters("\n    ");
            xw.writeEmptyElement("material");
            xw.writeAttribute("name", producingItem.getMaterial().getName());
            xw.writeAttribute("q", "" + producingItem.getQty());
            // A batch within 1e-7 of zero is treated as absent, and the reader restores 0.0 for
            // it.
            if (Math.abs(producingItem.getBatch()) > 1e-7) {
                xw.writeAttribute("batch", "" + producingItem.getBatch());
            }
        }

        /**
         * One StringBuilder is cleared and reused for both the capabilities and the rebuild-types
         * attributes.
         */
        private void writeWorkplaces() throws XMLStreamException {
            final StringBuilder sb = new StringBuilder();
            xw.writeCharacters("\n");
            xw.writeStartElement("workplaces");
            for (final Workplace wp : configuration.getWorkplaces()) {

                final boolean hasProperties = !wp.getProperties().isEmpty();

                xw.writeCharacters("\n ");
                if (hasProperties) {
                    xw.writeStartElement("workplace");
                } else {
                    xw.writeEmptyElement("workplace");
                }

                xw.writeAttribute("name", wp.getName());
                if (wp.getCapabilities().size() > 0) {
                    sb.setLength(0);
                    for (final String cap : wp.getCapabilities()) {
                        // Backslashes are doubled first and commas escaped second. Otherwise the
                        // backslash added before a comma would be doubled too. For example, a,b\
                        // becomes a\,b\\.
                        String escaped = cap.replaceAll("\\\\", "\\\\\\\\");
                        escaped = escaped.replaceAll(",", "\\\\,");
                        sb.append(escaped);
                        sb.append(',');
                    }
                    // Drops the trailing separator. The size check above guarantees at least one
                    // item was appended.
                    sb.setLength(sb.length() - 1); // Remove last ','
                    xw.writeAttribute("capabilities", sb.toString());
                }
                if (wp.isCumulative()) {
                    xw.writeAttribute("is-cumulative", "true");
                }
                // A blank description, containing only whitespace, is left out.
                if (wp.getDescription() != null && !wp.getDescription().trim().equals("")) {
                    xw.writeAttribute("description", wp.getDescription());
                }
                if (!wp.getRebuildTypes().isEmpty()) {
                    sb.setLength(0);
                    for (final RebuildType rt : wp.getRebuildTypes()) {
                        // Ids come from rtIds, which writeRebuildTypes filled earlier. They are
                        // joined with spaces, matching the reader's whitespace tokenizing.
                        sb.append(rtIds.get(rt));
                        sb.append(' ');
                    }
                    sb.setLength(sb.length() - 1);
                    xw.writeAttribute("rebuild-types", sb.toString());
                }

                if (hasProperties) {
                    writeProperties(wp.getProperties());
                    xw.writeEndElement();
                }
            }

            xw.writeCharacters("\n");
            xw.writeEndElement();
        }

        private void writeRebuildTypes() throws XMLStreamException {
            final List<RebuildType> rts = Lists.newArrayList(configuration.getRebuildTypes());
            // Sorted, so ids are deterministic. For example, three rebuild types receive r0, r1
            // and r2 in comparator order.
            rts.sort(RebuildType.fullComparator());
            xw.writeCharacters("\n");
            xw.writeStartElement("rebuild-types");
            int i = 0;
            for (final RebuildType rt : rts) {
                final String rtId = "r" + (i++);
                // Keys are object identities. Workplaces referencing these same instances find
                // their id here.
                rtIds.put(rt, rtId);
                xw.writeCharacters("\n ");

                final boolean hasProperties = !rt.getProperties().isEmpty();
                final boolean hasBom = rt.getBom().size() > 0;

                // Only rebuild types with properties or a non-empty Bom need a start tag and a
                // matching end tag.
                if (!hasProperties && !hasBom) {
                    xw.writeEmptyElement("rebuild-type");
                } else {
                    xw.writeStartElement("rebuild-type");
                }
                xw.writeAttribute("name", rt.getName());
                xw.writeAttribute("time", Long.toString(rt.getTime()));
                xw.writeAttribute("rid", rtId);

                if (hasProperties) {
                    writeProperties(rt.getProperties());
                }
                if (hasBom) {
                    writeBom(rt.getBom());
                }
                if (hasProperties || hasBom) {
                    xw.writeEndElement();
                }
            }
            xw.writeCharacters("\n");
            xw.writeEndElement();
        }

        /**
         * Groups definitions by effectivity, sorted by canonical class name and then by definition
         * name, so the output order does not depend on set iteration.
         */
        private void writePropdefs() throws XMLStreamException {
            final Set<Class<? extends Propertized>> effctivities = Sets.newHashSet();
            for (final PropertyDefinition pd : configuration.getPropertyDefinitions()) {
                effctivities.add(pd.getEffectivity());
            }

            final List<Class<? extends Propertized>> sortedEffectivities = Lists.newArrayList(effctivities);
            Collections.sort(sortedEffectivities, Comparator.comparing(Class::getCanonicalName));

            // With no definitions, the section is omitted, which the reader accepts as an empty
            // set.
            if (sortedEffectivities.size() > 0) {
                xw.writeCharacters("\n");
                xw.writeStartElement("property-definitions");
                for (final Class<? extends Propertized> pe : sortedEffectivities) {
                    final List<PropertyDefinition> sortedPropdefs = Lists.newArrayList(configuration.getPropertyDefinitionsFor(pe));
                    Collections.sort(sortedPropdefs, Comparator.comparing(PropertyDefinition::getName));
                    for (final PropertyDefinition pd : sortedPropdefs) {
                        xw.writeCharacters("\n ");
                        xw.writeEmptyElement("property-definition");
                        xw.writeAttribute("name", pd.getName());
                        xw.writeAttribute("label", pd.getLabel());
                        xw.writeAttribute("type", pd.getType().toString());
                        xw.writeAttribute("effectivity", PropertyDefinition.PROPERTY_EFFECTIVITY_NAMES.get(pd.getEffectivity()));
                        if (pd.getDescription().length() > 0) {
                            xw.writeAttribute("description", pd.getDescription());
                        }
                        // visible is always written explicitly, even though the reader defaults it
                        // to true.
                        xw.writeAttribute("visible", Boolean.toString(pd.isVisible()));
                    }
                }
                xw.writeCharacters("\n");
                xw.writeEndElement();
            }
        }

        /**
         * Empty maps produce nothing. Entries are written in the map's iteration order.
         */
        private void writeProperties(Map<PropertyDefinition, Object> properties) throws XMLStreamException {
            if (properties.size() > 0) {
                xw.writeCharacters("\n");
                xw.writeStartElement("properties");
                for (final Map.Entry<PropertyDefinition, Object> prop : properties.entrySet()) {
                    final PropertyDefinition pd = prop.getKey();
                    final Object value = prop.getValue();

                    xw.writeCharacters("\n ");
                    xw.writeEmptyElement("property");
                    xw.writeAttribute("name", pd.getName());
                    // The value is converted to text by its definition's type, and the reader
                    // keeps that text as the raw property value.
                    xw.writeAttribute("value", pd.getType().asString(value));
                }
                xw.writeEndElement();
            }
        }
    }
}
