/*
 * Runs the MoKoS scheduler. It builds a Spring context from a configuration XML, with the current
 * superplan registered as the singleton bean "superplan", takes the Scheduler bean from that
 * context and runs it. It then fixes and registers the resulting plan. The configuration XML comes
 * from the bundled default, an explicit file, an explicit resource, or the first existing of a
 * user-home file and two class-path files. The context is created once and closed after a run, so
 * a runner serves one run. A setup can be saved to a temporary zip of three entries and loaded
 * back, which installs the archived configuration resource and superplan.
 */
package cz.dalteza.inplan.planning.mokos;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.io.ByteStreams;

import cz.dalteza.inplan.planning.PlanningRunner;
import cz.dalteza.inplan.planning.algorithms.RebuildPlannerUtils;
import cz.dalteza.inplan.shop.ShopConfiguration;
import cz.dalteza.inplan.superplan.Superplan;
import cz.dalteza.inplan.validation.PlanNotValidException;
import cz.dalteza.inplan.validation.ValidationResult;
import cz.dalteza.inplan.xml.InvalidXmlException;
import cz.dalteza.inplan.xml.ShopSerializationException;
import cz.dalteza.inplan.xml.ShopSerializer;
import cz.dalteza.inplan.xml.SuperplanSerializationException;
import cz.dalteza.inplan.xml.SuperplanSerializer;
import cz.dalteza.inplan.xml.XmlSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.io.AbstractResource;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;

/**
 * Encapsulates MoKoS algorithm.
 * <p/>Adds functionality of:
 * <ul>
 * <li>working with MoKoS Spring XML configuration from a file or class path.</li>
 * <li>saving and loading entire run setup: configuration, shop configuration and plan, to a zip archive.</li>
 * </ul>
 *
 */
public class MokosRunner extends PlanningRunner<Scheduler> {

    private static final Logger log = LoggerFactory.getLogger(MokosRunner.class);

    /**
     * Path of the per-user configuration, <home>/.inplan/mokos-config.xml, joined with the
     * platform separator; it is the first candidate tried when neither a file nor a resource is
     * set.
     */
    public static final String DEFAULT_USER_XML = Joiner.on(File.separatorChar).join(System.getProperty("user.home"), ".inplan", "mokos-config.xml");

    /**
     * Last candidate of the search; the default-config flag loads the same class-path file through
     * its own ClassPathResource.
     */
    public static final ClassPathResource DEFAULT_MOKOS_CONFIG_RESOURCE = new ClassPathResource("default-config.xml", MokosRunner.class);

    /**
     * Created lazily by the first createPlanningAlgorithm call and closed at the end of doRun;
     * nothing here sets it back to null, so after a run it holds a closed context.
     */
    private GenericApplicationContext context;
    /**
     * When true, the bundled default-config.xml is used even if a file or resource has been set.
     */
    private boolean useDefaultConfig;
    /**
     * Explicit configuration file; it takes precedence over configurationResource when both are
     * set.
     */
    private File configurationFile;
    private Resource configurationResource;
    /**
     * Optional class loader handed to the XML bean reader for loading the bean classes named in
     * the configuration.
     */
    private ClassLoader classLoader;

    /**
     * On the first call it builds the context: the superplan is registered as a ready singleton
     * before the bean definitions are read, so the XML can refer to it by the name "superplan",
     * and refresh then instantiates the beans. Later calls reuse the same context and return its
     * Scheduler bean without running afterPropertiesSet again.
     */
    @Override
    @Nonnull
    protected Scheduler createPlanningAlgorithm() {
        Scheduler scheduler;

        if (context == null) {
            DefaultListableBeanFactory beanFactory = new DefaultListableBeanFactory();
            beanFactory.registerSingleton("superplan", getSuperplan());
            context = new GenericApplicationContext(beanFactory);
            XmlBeanDefinitionReader reader = new XmlBeanDefinitionReader(context);
            if (classLoader != null)
                reader.setBeanClassLoader(classLoader);
            Resource xml = getConfigurationXmlResource();
            reader.loadBeanDefinitions(xml);
            context.refresh();

            // Lookup by type throws a Spring exception when there is no single Scheduler bean in
            // the context.
            scheduler = context.getBean(Scheduler.class);
            Preconditions.checkNotNull(scheduler, "No scheduler found in mokos configuration XML.");
            // Called explicitly once the bean's XML-defined properties have been set by the
            // refresh.
            scheduler.afterPropertiesSet();

            log.info("Loaded MoKoS configuration from: " + xml.getDescription());
        } else {
            scheduler = context.getBean(Scheduler.class);
        }

        return scheduler;
    }

    /**
     * Picks the XML in a fixed priority: the default flag, then configurationFile, then
     * configurationResource. Only when both are null does it take the first existing of the
     * user-home file, class-path config.xml and default-config.xml. For example, with no flag,
     * file, resource or user-home file, a config.xml next to this class wins. It throws
     * IllegalStateException if the choice is null or missing; writeSetupZip archives this same
     * choice.
     */
    private Resource getConfigurationXmlResource() {
        Resource resource = null;
        Class thisClass = MokosRunner.class;
        if (isUseDefaultConfig()) {
            resource = new ClassPathResource("default-config.xml", thisClass);
        } else {
            if (configurationFile != null) {
                resource = new FileSystemResource(configurationFile);
            } else if (configurationResource == null) {
                List<? extends AbstractResource> possible = Arrays.asList(
                        new FileSystemResource(DEFAULT_USER_XML),
                        new ClassPathResource("config.xml", thisClass),
                        DEFAULT_MOKOS_CONFIG_RESOURCE
                );
                for (Resource possibleResource : possible) {
                    if (possibleResource.exists()) {
                        resource = possibleResource;
                        break;
                    }
                }
            } else {
                resource = configurationResource;
            }
        }
        Preconditions.checkState(resource != null && resource.exists(),
                "Cannot find requested configuration %s.", resource);
        return resource;
    }

    /**
     * A null file is accepted and clears the explicit file, so the selection falls back to the
     * resource or the candidate list; a non-null file must be readable at call time.
     */
    public void setConfigurationFile(File configurationFile) {
        Preconditions.checkArgument(configurationFile == null || configurationFile.canRead(),
                "MoKoS configuration file %s is not readable.", configurationFile);
        this.configurationFile = configurationFile;
    }

    public File getConfigurationFile() {
        return configurationFile;
    }

    /**
     * The resource must exist when set. loadSetupZip installs the archived configuration through
     * this method, but that configuration is not used while a configuration file or the default
     * flag is set.
     */
    public void setConfigurationResource(Resource resource) {
        Preconditions.checkArgument(resource.exists(),
                "MoKoS configuration resource %s doesn't exist.", resource);
        configurationResource = resource;
    }

    public Resource getConfigurationResource() {
        return configurationResource;
    }

    /**
     * Schedules the superplan, then fixes and registers its plan and invalidates the superplan's
     * SD graph, because the plan has just changed.
     */
    @Override
    public void doRun() {
        try {
            Scheduler scheduler = getPlanningAlgorithm();
            // The context is closed in the finally block below, so this check rejects a second run
            // on the same runner.
            Preconditions.checkState(context.isActive(),
                    "MokosRunner can be used only once for one run of the planning algorithm.");
            scheduler.schedule();

            RebuildPlannerUtils.fixAndRegister(superplan.getPlan());
            superplan.invalidateSDGraph();
        } finally {
            if (context != null) {
                context.close();
            }
        }
    }

    /**
     * No validation is done: a freshly constructed ValidationResult is returned for every
     * superplan, whatever its content.
     */
    @Override
    protected ValidationResult validate(Superplan superplan) {
        return new ValidationResult();
    }

    protected void setUseDefaultConfig(boolean useDefaultConfig) {
        this.useDefaultConfig = useDefaultConfig;
    }

    /**
     * Returns TRUE if the default configuration from the class path should be used.
     */
    protected boolean isUseDefaultConfig() {
        return useDefaultConfig;
    }

    /**
     * Write MoKoS configuration XML file, plan XML file, and configuration of GORs and actions to a temporary ZIP file,
     * so that the plan and used algorithm can be loaded later.
     */
    public boolean writeSetupZip() {
        // The temporary file is kept and its path is only logged. Entries are written with
        // conf.xml before plan.xml, the order loadSetupZip requires. Any listed failure is logged
        // and gives false, and a partly written file may remain.
        try {
            File setupFile = File.createTempFile("mokos-session-", ".zip");
            try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(setupFile))) {
                zip.putNextEntry(new ZipEntry("mokos-config.xml"));
                // Copies the bytes of the resource chosen by getConfigurationXmlResource; the
                // IllegalStateException it throws when nothing is found is not caught here.
                try (InputStream configStream = getConfigurationXmlResource().getInputStream()) {
                    ByteStreams.copy(configStream, zip);
                }
                zip.closeEntry();

                zip.putNextEntry(new ZipEntry("conf.xml"));
                ShopSerializer.storeToXml(superplan.getShopConf(), zip);
                zip.closeEntry();

                zip.putNextEntry(new ZipEntry("plan.xml"));
                SuperplanSerializer.storeToXml(superplan, zip);
                zip.closeEntry();
            }
            log.info("Wrote MoKoS planning setup to {}.", setupFile);
            return true;
        } catch (IOException | ShopSerializationException | SuperplanSerializationException e) {
            log.error("Failed to write MoKoS planning setup.", e);
            return false;
        }
    }

    /**
     * Load a setup zip and update:
     * <ul>
     * <li>runner's configuration resource,</li>
     * <li>used superplan.</li>
     * </ul>
     *
     * @return TRUE if all three entries of the setup were loaded, FALSE otherwise.
     */
    public boolean loadSetupZip(InputStream input) throws IOException {
        // Counts each recognized entry that loads and returns true only when the count is exactly
        // three. Entries are handled in zip order, and plan.xml must come after conf.xml,
        // otherwise checkState throws an uncaught IllegalStateException. XML and plan errors are
        // logged and stop reading, but the entries already loaded stay applied; I/O errors reach
        // the caller.
        int okCnt = 0;
        try (ZipInputStream zip = new ZipInputStream(input)) {
            ShopConfiguration conf = null;
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                log.info("Loading {}...", entry.getName());
                switch (entry.getName()) {
                    case "mokos-config.xml":
                        // The bytes are kept in memory so the configuration outlives the zip
                        // stream; reading stops at the end of the current entry.
                        setConfigurationResource(new ByteArrayResource(ByteStreams.toByteArray(zip),
                                "mokos-config.xml from zip"));
                        ++okCnt;
                        break;
                    case "conf.xml":
                        conf = ShopSerializer.loadFromXml(ByteStreams.toByteArray(zip));
                        ++okCnt;
                        break;
                    case "plan.xml":
                        Preconditions.checkState(conf != null);
                        // The plan is read against the shop configuration loaded from the earlier
                        // conf.xml entry.
                        setSuperplan(SuperplanSerializer.loadFromXml(XmlSource.create(ByteStreams.toByteArray(zip)), conf, true));
                        ++okCnt;
                        break;
                    default:
                        log.warn("Unknown zip entry {}", entry);
                        break;
                }
            }
        } catch (InvalidXmlException | SuperplanSerializationException | PlanNotValidException e) {
            log.error("Cannot load configuration or plan.", e);
        }

        return okCnt == 3;
    }

    /**
     * Opens the named file and delegates. A missing file or an I/O error is logged and gives false
     * instead of propagating.
     */
    public boolean loadSetupZip(String filename) {
        try (InputStream input = new FileInputStream(filename)) {
            return loadSetupZip(input);
        } catch (FileNotFoundException e) {
            log.error("File {} not found.", filename);
            return false;
        } catch (IOException e) {
            log.error("Cannot load runner setup.", e);
            return false;
        }
    }

    /**
     * Read only when the context is first created; a loader set after that does not affect the
     * existing context.
     */
    public void setClassLoader(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }
}
