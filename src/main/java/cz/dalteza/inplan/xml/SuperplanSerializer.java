/*
 * Reads and writes a production plan (Superplan) as XML, and as a zip that holds the shop
 * configuration next to the plan. Writing goes through SuperplanWriter, which emits workplace
 * schedules, the store schedule, the production tree of order and action requests, and then
 * customer and supply requests. It numbers each action activity as it writes it, so the production
 * tree can refer back to that number. Reading first brings an older document up to the current
 * version when allowed; SuperplanReader then walks the same element order with a cursor and
 * validates against the bundled schema. Action activities wait until a gar claims them, and
 * transaction store activities wait until every possible target has been read. In strict mode a
 * reported problem, such as an unknown workplace, material or product, aborts the load; in robust
 * mode the offending part is dropped and a Problem is recorded.
 */
package cz.dalteza.inplan.xml;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;
import static com.google.common.io.Files.asByteSink;
import static javax.xml.stream.XMLStreamConstants.END_ELEMENT;
import static javax.xml.stream.XMLStreamConstants.START_ELEMENT;

import com.google.common.base.Strings;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;

import cz.dalteza.inplan.mrp.CustomerRequest;
import cz.dalteza.inplan.mrp.SupplyRequest;
import cz.dalteza.inplan.plan.ActionActivity;
import cz.dalteza.inplan.plan.CumulativeWorkplaceActivity;
import cz.dalteza.inplan.plan.OfflineActivity;
import cz.dalteza.inplan.plan.RebuildActivity;
import cz.dalteza.inplan.plan.WorkplaceActivity;
import cz.dalteza.inplan.plan.WorkplaceSchedule;
import cz.dalteza.inplan.property.Propertized;
import cz.dalteza.inplan.property.PropertyDefinition;
import cz.dalteza.inplan.shop.Action;
import cz.dalteza.inplan.shop.Actiongram;
import cz.dalteza.inplan.shop.CumulativeAction;
import cz.dalteza.inplan.shop.Material;
import cz.dalteza.inplan.shop.Product;
import cz.dalteza.inplan.shop.RebuildType;
import cz.dalteza.inplan.shop.ShopConfiguration;
import cz.dalteza.inplan.shop.Workplace;
import cz.dalteza.inplan.store.ExternalStoreActivity;
import cz.dalteza.inplan.store.ExternalStoreActivity.Type;
import cz.dalteza.inplan.store.InPlanStoreActivity;
import cz.dalteza.inplan.store.MaterialRequest;
import cz.dalteza.inplan.store.StoreActivity;
import cz.dalteza.inplan.store.StoreSchedule;
import cz.dalteza.inplan.store.StoreType;
import cz.dalteza.inplan.store.TransactionStoreActivity;
import cz.dalteza.inplan.store.TransactionStoreActivityTarget;
import cz.dalteza.inplan.superplan.GeneralizedActionRequest;
import cz.dalteza.inplan.superplan.GeneralizedOrderRequest;
import cz.dalteza.inplan.superplan.GeneralizedOrderRequest.State;
import cz.dalteza.inplan.superplan.GeneralizedRequest;
import cz.dalteza.inplan.superplan.StartEndQtyUpdater;
import cz.dalteza.inplan.superplan.Superplan;
import cz.dalteza.inplan.util.Identifiable;
import cz.dalteza.inplan.util.Sorted;
import cz.dalteza.inplan.util.problems.Problem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.Location;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.codehaus.stax2.XMLStreamReader2;
import org.codehaus.stax2.validation.XMLValidationSchema;
import org.codehaus.stax2.validation.XMLValidationSchemaFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only static entry points; all state lives in a SuperplanWriter or SuperplanReader created
 * for each call, so every call works on its own cursor and maps.
 */
public class SuperplanSerializer {
	/**
	 * Entry names inside a plan zip: loadFromZip requires both, and storeToZip writes conf.xml
	 * before plan.xml.
	 */
	public static final String ZIP_CONF_FN = "conf.xml";
	public static final String ZIP_PLAN_FN = "plan.xml";
	private static final Logger log = LoggerFactory.getLogger(SuperplanSerializer.class);

	private static final String XML_ENCODING = "utf-8";
	public static final String GLOBAL_GROUP_IDENTIFIER = "GLOBAL_GROUP";
	public static final String WORKPLACE_NAME_VALUE_SEPARATOR = ":";
	public static final String NAME_POSITION_SEPARATOR = "#";
	public static final String WORKPLACES_SEPARATOR = ";";
	/**
	 * Compiled once when the class loads, from plan.xsd found next to this class on the classpath;
	 * a schema that fails to compile makes class initialization fail with IllegalStateException,
	 * so nothing in this class can be used.
	 */
	private static final XMLValidationSchema superplanSchema;

	static {
		final XMLValidationSchemaFactory vsf = XMLValidationSchemaFactory.newInstance(XMLValidationSchema.SCHEMA_ID_W3C_SCHEMA);
		try {
			superplanSchema = vsf.createSchema(SuperplanSerializer.class.getResource("plan.xsd"));
		} catch (XMLStreamException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Writes unsorted output, the same as the three-argument form with sorted set to false.
	 */
	public static void storeToXml(Superplan superplan, OutputStream os) throws SuperplanSerializationException {
		new SuperplanWriter(superplan, os, false).write();
	}

	/**
	 * sorted orders GORs, customer requests and supply requests by id; workplace and store
	 * activities keep their schedule order either way.
	 */
	public static void storeToXml(Superplan superplan, OutputStream os, boolean sorted) throws SuperplanSerializationException {
		new SuperplanWriter(superplan, os, sorted).write();
	}

	/**
	 * Writes characters rather than bytes, so no encoding is given to the stream writer, and the
	 * output is never sorted.
	 */
	public static void storeToXml(Superplan superplan, Writer writer) throws SuperplanSerializationException {
		new SuperplanWriter(superplan, writer).write();
	}

	/**
	 * Any failure, including a file that cannot be created, is wrapped in
	 * SuperplanSerializationException; a failure while closing is dropped, both after success and
	 * after an earlier exception.
	 */
	public static void storeToXml(Superplan superplan, File file) throws SuperplanSerializationException {
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
			new SuperplanWriter(superplan, fos, false).write();
		} catch (Exception e) {
			throw new SuperplanSerializationException(e);
		} finally {
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (Exception ee) {
				//ignored
			}
		}
	}

	/**
	 * Buffers the whole unsorted UTF-8 document in memory and returns a copy of its bytes.
	 */
	public static byte[] storeToXmlBytes(Superplan superplan) throws SuperplanSerializationException {
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		storeToXml(superplan, baos);
		return baos.toByteArray();
	}

	/**
	 * Loads superplan XML from XML source.
	 *
	 * @param forceConversion        if false, exception is thrown when loading superplan of an older version
	 */
	public static Superplan loadFromXml(XmlSource source, ShopConfiguration shopConf, boolean forceConversion) throws SuperplanSerializationException {
		// Conversion may replace the source with a converted one, so the reader and closeSource
		// both use the returned object.
		source = convertToLatest(source, forceConversion);
		// STRICT turns the first reportError call into a SuperplanSerializationException, so a
		// normal return means no problem was reported while reading.
		SuperplanReader r = new SuperplanReader(source, shopConf, ReaderErrorMode.STRICT);
		r.read();
		source.closeSource();
		return r.getSuperplan();
	}

	/**
	 * Loads the superplan in a robust way, from an XML source.
	 *
	 * Specifically:
	 * <ul>
	 *     <li>Parts that reference anything not from the shop configuration are deleted
	 *     and reported as errors, but otherwise the superplan is loaded</li>
	 *     <li>A newer superplan version, or an older one without conversion, is rejected</li>
	 * </ul>
	 */
	public static RobustSuperplanLoadResult robustLoadFromXml(XmlSource source, ShopConfiguration shopConf, boolean forceConversion) throws SuperplanSerializationException {
		source = convertToLatest(source, forceConversion);
		// DELETE_UNKNOWN lets reading continue past each reported problem and collects it instead.
		SuperplanReader r = new SuperplanReader(source, shopConf, ReaderErrorMode.DELETE_UNKNOWN);
		r.read();
		source.closeSource();
		// The error list handed back is the reader's own list, not a copy.
		return new RobustSuperplanLoadResult(r.getSuperplan(), r.getErrors());
	}

	/**
	 * isCompareWithCurrentVersion works like a comparator: positive for a newer document, negative
	 * for an older one, zero for the current version. A current document passes through unchanged,
	 * and an older one is converted only when forceConversion is true. Parser, conversion and
	 * validity failures are all rewrapped in SuperplanSerializationException.
	 */
	private static XmlSource convertToLatest(XmlSource source, boolean forceConversion) throws SuperplanSerializationException {
		try {
			int versionComparison = SuperplanVersionSupport.isCompareWithCurrentVersion(source);
			if (versionComparison > 0) {
				throw new SuperplanSerializationException("Newer superplan version passed - cannot be loaded.");
			}
			if (versionComparison < 0) {
				if (!forceConversion) {
					throw new SuperplanSerializationException("Old superplan version passed and conversion is not active");
				}
				source = SuperplanVersionSupport.convertToCurrent(source);
			}
			return source;
		} catch (XMLStreamException | ConversionException | InvalidXmlException e) {
			throw new SuperplanSerializationException(e);
		}
	}

	/**
	 * Loads the shop configuration first, because the plan reader resolves workplace, material and
	 * product names against it; conversion of older plans is always forced here. A missing entry
	 * fails with IllegalStateException from checkState, not with a serialization exception.
	 */
	public static Superplan loadFromZip(File zipFile) throws IOException, SuperplanSerializationException, InvalidXmlException {
		try (final ZipFile zf = new ZipFile(zipFile)) {
			final ZipEntry confEntry = zf.getEntry(ZIP_CONF_FN);
			checkState(confEntry != null, "Zip %s does not contain %s", zipFile, ZIP_CONF_FN);
			final ZipEntry planEntry = zf.getEntry(ZIP_PLAN_FN);
			checkState(planEntry != null, "Zip %s does not contain %s", zipFile, ZIP_PLAN_FN);
			final ShopConfiguration conf;
			// Each entry stream is closed before the next one is opened; the ZipFile itself closes
			// when the outer try ends.
			try (InputStream confIs = zf.getInputStream(confEntry)) {
				conf = ShopSerializer.loadFromXml(confIs);
			}
			try (InputStream planIs = zf.getInputStream(planEntry)) {
				return loadFromXml(XmlSource.create(planIs), conf, true);
			}
		}
	}

	/**
	 * ZipFile needs a file on disk, so the stream is first copied into a temporary file. That file
	 * is deleted whether loading succeeds or fails, and a failed delete is only logged.
	 */
	public static Superplan loadFromZip(InputStream zipStream) throws IOException, SuperplanSerializationException, InvalidXmlException {
		final File tempFile = File.createTempFile("plan", ".zip");
		try {
			asByteSink(tempFile).writeFrom(zipStream);
			return SuperplanSerializer.loadFromZip(tempFile);
		} finally {
			if (!tempFile.delete()) {
				log.warn("Cannot delete temporary file {}", tempFile);
			}
		}
	}

	/**
	 * The configuration entry is written before the plan entry, under the names loadFromZip looks
	 * up. finish completes the archive but leaves the caller's stream open, so closing it stays
	 * with the caller.
	 */
	public static void storeToZip(Superplan superplan, OutputStream zipStream) throws IOException, ShopSerializationException, SuperplanSerializationException {
		final ZipOutputStream zs = new ZipOutputStream(zipStream);
		zs.putNextEntry(new ZipEntry(ZIP_CONF_FN));
		ShopSerializer.storeToXml(superplan.getShopConf(), zs);

		zs.putNextEntry(new ZipEntry(ZIP_PLAN_FN));
		// Closing the XML stream writer ends only the document, not the underlying stream, so the
		// zip stream is still usable for finish.
		SuperplanSerializer.storeToXml(superplan, zs);

		zs.finish();
	}

	/**
	 * try-with-resources closes the buffered file stream, which also flushes the finished archive.
	 */
	public static void storeToZip(Superplan superplan, File zipFile) throws IOException, ShopSerializationException, SuperplanSerializationException {
		try (OutputStream os = asByteSink(zipFile).openBufferedStream()){
			storeToZip(superplan, os);
		}
	}

	/**
	 * Each instance writes one document: write emits every section in order and closes the stream
	 * writer at the end.
	 */
	private static final class SuperplanWriter {
		private final Superplan superplan;
		private final ShopConfiguration conf;
		private final XMLStreamWriter xw;

		/**
		 * Keyed by object identity, so two activities that compare equal still get separate
		 * numbers. It is filled while the workplace schedules are written and read back when the
		 * production tree writes its aa references.
		 */
		private final Map<ActionActivity, Integer> aaIdMap;

		private final boolean sort;

		/**
		 * The next number to hand out; it starts at 0 and rises by one for each written action
		 * activity, so numbers are unique within one document.
		 */
		private int latestId;

		/**
		 * Default namespace of the root element; the reader checks local names only.
		 */
		private static final String PLAN_NS_URI = "http://www.dalteza.cz/inplan/plan/5.x";
		private static final String XSD_NS_URI = "http://www.w3.org/2001/XMLSchema-instance";

		/**
		 * A null superplan is rejected before anything else; the stream writer encodes in UTF-8.
		 */
		public SuperplanWriter(Superplan superplan, OutputStream ostream, boolean sorted) throws SuperplanSerializationException {
			if (superplan == null) {
				throw new IllegalArgumentException("Superplan must not be null.");
			}

			this.superplan = superplan;
			this.conf = superplan.getShopConf();

			this.aaIdMap = new IdentityHashMap<>();
			this.latestId = 0;

			this.sort = sorted;

			try {
				final XMLOutputFactory xmlOutputFactory = XMLOutputFactory.newInstance();
				xw = xmlOutputFactory.createXMLStreamWriter(ostream, XML_ENCODING);
			} catch (XMLStreamException e) {
				throw new SuperplanSerializationException(e);
			} catch (FactoryConfigurationError e) {
				throw new SuperplanSerializationException(e);
			}
		}

		/**
		 * Same as the stream constructor, except that the character writer decides the encoding
		 * and sorting is always off.
		 */
		public SuperplanWriter(Superplan superplan, Writer writer) throws SuperplanSerializationException {
			if (superplan == null) {
				throw new IllegalArgumentException("Superplan must not be null.");
			}

			this.superplan = superplan;
			this.conf = superplan.getShopConf();

			this.aaIdMap = new IdentityHashMap<>();
			this.latestId = 0;

			this.sort = false;

			try {
				final XMLOutputFactory xmlOutputFactory = XMLOutputFactory.newInstance();
				xw = xmlOutputFactory.createXMLStreamWriter(writer);
			} catch (XMLStreamException e) {
				throw new SuperplanSerializationException(e);
			} catch (FactoryConfigurationError e) {
				throw new SuperplanSerializationException(e);
			}
		}


		/**
		 * Returns the number given to aa. For example, with latestId 3 the activity is stored
		 * under 3 and latestId becomes 4.
		 */
		private int addToIdMap(ActionActivity aa) {
			aaIdMap.put(aa, latestId);
			return latestId++;
		}

		/**
		 * The order of sections matters: workplace schedules come first because they fill aaIdMap,
		 * which writeGar needs when the production tree follows. The reader expects this same
		 * order. schemaVersion is fixed at 5.0, and revision is the superplan's own counter.
		 */
		public void write() throws SuperplanSerializationException {
			try {
				xw.writeStartDocument();
				xw.setDefaultNamespace(PLAN_NS_URI);
				xw.writeStartElement("plan");
				xw.writeDefaultNamespace(PLAN_NS_URI);
				xw.writeNamespace("xsi", XSD_NS_URI);
				xw.writeAttribute(XSD_NS_URI, "schemaLocation", PLAN_NS_URI + " plan.xsd ");
				xw.writeAttribute("schemaVersion", "5.0");
				xw.writeAttribute("revision", "" + superplan.getRevision());

				writeWorkplaceSchedules();
				writeStoreSchedule();
				writeProductionTree();

				writeMaterialRequests();

				xw.writeEndElement();

				xw.writeEndDocument();
				xw.close();
			} catch (XMLStreamException e) {
				throw new SuperplanSerializationException(e);
			}
		}

		/**
		 * Writes one workplace-schedule element for each configured workplace, in configuration
		 * order, even when its schedule holds no activities.
		 */
		private void writeWorkplaceSchedules() throws XMLStreamException {
			for (Workplace wp : conf.getWorkplaces()) {
				final WorkplaceSchedule wpSched = superplan.getPlan().getWorkplaceSchedule(wp);
				// The newline text nodes only break lines in the output; the reader's nextTag
				// skips such whitespace.
				xw.writeCharacters("\n");
				xw.writeStartElement("workplace-schedule");
				xw.writeAttribute("workplace", wp.getName());

				for (WorkplaceActivity wa : wpSched.activities()) {
					writeWorkplaceActivity(wa);
				}

				xw.writeEndElement();
			}
		}

		/**
		 * An action activity gets a fresh aid and carries only its times and quantity; its action
		 * is implied by the gar that later references that aid. A cumulative activity is not
		 * written as an element of its own: each action activity it contains is written in turn
		 * with its own aid, as if it stood directly in the schedule.
		 */
		private void writeWorkplaceActivity(WorkplaceActivity wa) throws XMLStreamException {
			xw.writeCharacters("\n");
			if (wa instanceof ActionActivity aa) {
				final int aid = addToIdMap(aa);

				xw.writeStartElement("action");
				xw.writeAttribute("aid", Integer.toString(aid));
				xw.writeAttribute("start", Long.toString(wa.getStart()));
				xw.writeAttribute("end", Long.toString(wa.getEnd()));
				xw.writeAttribute("q", Double.toString(aa.getQty()));
				xw.writeEndElement();
			} else if (wa instanceof RebuildActivity ra) {
				xw.writeEmptyElement("rebuild");
				xw.writeAttribute("start", Long.toString(wa.getStart()));
				xw.writeAttribute("end", Long.toString(wa.getEnd()));
				// to is left out when the rebuild has no target type, and the reader then leaves
				// it unset.
				if (ra.getTo() != null) {
					xw.writeAttribute("to", ra.getTo());
				}
			} else if (wa instanceof OfflineActivity oa) {
				xw.writeEmptyElement("offline");
				xw.writeAttribute("start", Long.toString(wa.getStart()));
				xw.writeAttribute("end", Long.toString(wa.getEnd()));
				if (oa.hasNote()) {
					xw.writeAttribute("note", oa.getNote());
				}
			} else if (wa instanceof CumulativeWorkplaceActivity cwa) {

				for (ActionActivity wa2 : cwa.getActionActivities()) {
					writeWorkplaceActivity(wa2);
				}
			} else {
				// Any other activity subclass stops the whole write.
				throw new IllegalStateException("Unknown workplace activity type " + wa.getClass().getSimpleName());
			}
		}

		/**
		 * Writes stock-init-date, then the activities of every non-view store type, grouped by
		 * material in configuration order.
		 */
		private void writeStoreSchedule() throws XMLStreamException {
			xw.writeCharacters("\n");

			xw.writeStartElement("store-schedule");

			Long stockInitDate = superplan.getStockInitDate();
			xw.writeAttribute("stock-init-date", stockInitDate.toString());

			for (StoreType type : StoreType.values()) {
				final StoreSchedule ss = superplan.getPlan().getStoreSchedule(type);

				// View store types are skipped, so their activities are not written.
				if (type.isView()) {
					//do nothing

				} else {
					for (Material mp : conf.getMatprods()) {
						final Iterable<StoreActivity> activities = ss.getActivities(mp);
						writeStoreScheduleActivities(activities);
					}
				}
			}
			xw.writeEndElement();
		}

		/**
		 * A transaction activity records its target's id, plus a target-type of cr or sr; an
		 * order-request target gets no target-type, which the reader takes as gor. In-plan
		 * activities are not written, so they do not survive a write and read. A transaction
		 * activity with no target, or with a target of another kind, stops the write.
		 */
		private void writeStoreScheduleActivities(Iterable<StoreActivity> activities) throws XMLStreamException {
			for (StoreActivity sa : activities) {
				String type;
				String targetId = null;
				String targetType = null;

				if (sa instanceof TransactionStoreActivity) {
					type = "transaction-activity";
					TransactionStoreActivity trSa = (TransactionStoreActivity) sa;
					final TransactionStoreActivityTarget target = trSa.getTarget();
					checkNotNull(target, "Transaction activity target cannot be null.");
					if (target instanceof GeneralizedOrderRequest) {
						targetId = ((GeneralizedOrderRequest) target).getId();
						targetType = null;
					} else if (target instanceof CustomerRequest) {
						targetId = ((CustomerRequest) target).getId();
						targetType = "cr";
					} else if (target instanceof SupplyRequest) {
						targetId = ((SupplyRequest) target).getId();
						targetType = "sr";
					} else {
						throw new IllegalStateException("Unknown transaction activity target type " + target.getClass().getSimpleName());
					}
				} else if (sa instanceof ExternalStoreActivity) {
					type = "external-activity";
				} else if (sa instanceof InPlanStoreActivity) {
					continue; //silent exit
				} else {
					throw new IllegalStateException("Unknown store activity type " + sa.getClass().getSimpleName());
				}

				xw.writeCharacters("\n");
				xw.writeEmptyElement(type);
				xw.writeAttribute("material", sa.getMaterial().getName());
				if (sa instanceof ExternalStoreActivity esa) {
					// External activities are stored without their offsets, and each offset is
					// written beside them only when it is non-zero. For example, time 1000 with a
					// time offset of 200 is written as time 800 and time-off 200. The reader
					// passes the stored base to the constructor and sets the offsets separately.
					xw.writeAttribute("time", "" + (esa.getTime()-esa.getTimeOffset()));
					xw.writeAttribute("q", "" + (esa.getQty()-esa.getQtyOffset()));
					if(esa.getQtyOffset()!=0){xw.writeAttribute("q-off", ""+esa.getQtyOffset());}
					if(esa.getTimeOffset()!=0){xw.writeAttribute("time-off", ""+esa.getTimeOffset());}
					// Description and a non-standard type are written only when present. On
					// reading, a missing description becomes an empty string and a missing type
					// leaves setType uncalled.
					if(!Strings.isNullOrEmpty(esa.getDescription())){xw.writeAttribute("description", ""+esa.getDescription());}
					if(esa.getType()!=Type.STANDARD){xw.writeAttribute("type", ""+esa.getType().name());}
				} else {
					xw.writeAttribute("time", "" + sa.getTime());
					xw.writeAttribute("q", "" + sa.getQty());
				}

				if (targetId != null) {
					xw.writeAttribute("target", targetId);
					if (targetType != null) {
						xw.writeAttribute("target-type", targetType);
					}
				}
			}
		}

		private void writeProductionTree() throws XMLStreamException {
			xw.writeCharacters("\n");

			xw.writeStartElement("production-tree");

			// fixation-date is written as stored on the superplan; GORs follow, sorted by id only
			// when the writer was created with sorting on.
			Long fixationDate = superplan.getFixationDate();
			xw.writeAttribute("fixation-date", fixationDate.toString());

			for (GeneralizedOrderRequest gor : optionallySortedById(superplan.getGors())) {
				writeGor(gor);
			}

			xw.writeEndElement();
		}

		/**
		 * Attributes that match the reader's defaults are left out: completed and out-of-plan
		 * quantities of 0 or less, a blank description, an unlocked actiongram. The actiongram is
		 * referenced by name, and the reader pairs each gar element, in order, with the gars the
		 * GOR has once its actiongram is set, so the gar elements below must keep gor.getGars
		 * order.
		 */
		private void writeGor(GeneralizedOrderRequest gor) throws XMLStreamException {
			xw.writeCharacters("\n");
			xw.writeStartElement("gor");
			xw.writeAttribute("gid", gor.getId());
			xw.writeAttribute("product", gor.getProduct().getName());
			xw.writeAttribute("priority", Integer.toString(gor.getPriority()));
			xw.writeAttribute("selected", Boolean.toString(gor.isUserSelected()));

			writeReleaseDue(gor);

			xw.writeAttribute("qty", Double.toString(gor.getRequestedQty()));

			if (gor.getCompletedQty() > 0) {
				xw.writeAttribute("completed-qty", Double.toString(gor.getCompletedQty()));
			}

			if (gor.getOutOfPlanQty() > 0) {
				xw.writeAttribute("out-of-plan-qty", Double.toString(gor.getOutOfPlanQty()));
			}

			xw.writeAttribute("state", gor.getState().toString());

			String description = gor.getDescription();
			// A description made only of whitespace is dropped.
			if (description != null && !description.trim().equals("")) {
				xw.writeAttribute("description", description);
			}

			if (gor.hasSelectedActiongram()) {
				xw.writeAttribute("actiongram", gor.getSelectedActiongram().getName());
			}

			if (gor.isActiongramLocked()) {
				xw.writeAttribute("actiongram-locked", Boolean.toString(gor.isActiongramLocked()));
			}

			writeProperties(gor);

			for (GeneralizedActionRequest gar : gor.getGars()) {
				writeGar(gar);
			}

			xw.writeEndElement();
		}

		/**
		 * local-alt is written only when the gar's action is not the main local alternative,
		 * compared by local-alt name; the reader then swaps the action for that alternative.
		 * latest-possible-start is left out for dates GeneralizedRequest does not accept as valid,
		 * and the reader then falls back to UNSET_DATE.
		 */
		private void writeGar(GeneralizedActionRequest gar) throws XMLStreamException {
			xw.writeCharacters("\n");
			xw.writeStartElement("gar");
			Action action = gar.getAction();
			xw.writeAttribute("action", action.getName());
			if (!action.getLocalAltName().equals(action.getMainLocalAlt().getLocalAltName())) {
				xw.writeAttribute("local-alt", action.getLocalAltName());
			}
			if (gar.isActionLocked()) {
				xw.writeAttribute("la-locked", Boolean.toString(gar.isActionLocked()));
			}
			writeReleaseDue(gar);
			xw.writeAttribute("qty", Double.toString(gar.getRequestedQty()));

			if (gar.getCompletedQty() > 0) {
				xw.writeAttribute("completed-qty", Double.toString(gar.getCompletedQty()));
			}

			if (gar.getOutOfPlanQty() > 0) {
				xw.writeAttribute("out-of-plan-qty", Double.toString(gar.getOutOfPlanQty()));
			}

			if (gar.getOutOfPlanMat() > 0) {
				xw.writeAttribute("out-of-plan-mat", Double.toString(gar.getOutOfPlanMat()));
			}

			String description = gar.getDescription();
			if (description != null && !description.trim().equals("")) {
				xw.writeAttribute("description", description);
			}

			if (gar.isBlocked()) {
				xw.writeAttribute("blocked", "" + gar.isBlocked());
			}

			if (GeneralizedRequest.isDateValid(gar.getLatestPossibleStart())) {
				xw.writeAttribute("latest-possible-start", Long.toString(gar.getLatestPossibleStart()));
			}

			writeProperties(gar);

			// Each activity is written as a reference to the aid it received in the workplace
			// schedules. An activity missing from aaIdMap was never written in any schedule, and
			// the write treats that as an internal error.
			if (!gar.getActivities().isEmpty()) {
				xw.writeStartElement("activities");
				for (ActionActivity aa : gar.getActivities()) {
					xw.writeEmptyElement("aa");


					final Integer aid = aaIdMap.get(aa);
					if (aid == null) {
						throw new IllegalStateException("Internal error. Action activity from the production tree is not in the plan.");
					} else {
						xw.writeAttribute("aref", aid.toString());
					}
				}
				xw.writeEndElement();
			}
			xw.writeEndElement();
		}

		private void writeReleaseDue(GeneralizedRequest r) throws XMLStreamException {
			xw.writeAttribute("release", Long.toString(r.getReleaseDate()));
			xw.writeAttribute("due", Long.toString(r.getDueDate()));
		}

		/**
		 * Each request list is written only when it is non-empty, and the reader treats both
		 * sections as optional. Customer requests carry priority and state, supply requests only
		 * state.
		 */
		private void writeMaterialRequests() throws XMLStreamException {
			List<CustomerRequest> customerRequests = superplan.getCustomerRequests();
			List<SupplyRequest> supplyRequests = superplan.getSupplyRequests();

			if (!customerRequests.isEmpty()) {
				xw.writeStartElement("customer-requests");

				for (CustomerRequest creq : optionallySortedById(customerRequests)) {
					writeMaterialRequest(creq, "priority", "" + creq.getPriority(), "state", creq.getState().name());
				}

				xw.writeEndElement();
			}

			if (!supplyRequests.isEmpty()) {
				xw.writeStartElement("supply-requests");

				for (SupplyRequest sreq : optionallySortedById(supplyRequests)) {
					writeMaterialRequest(sreq, "state", sreq.getState().name());
				}

				xw.writeEndElement();
			}
		}

		/**
		 * attributes holds name/value pairs, so its length must be even; four strings give two
		 * attributes. The element stays empty unless the request has properties, in which case a
		 * properties child is written and the element is closed here. Both offsets are always
		 * written, even when they are 0.
		 */
		private void writeMaterialRequest(MaterialRequest mreq, String... attributes) throws XMLStreamException {
			checkArgument(attributes.length % 2 == 0);

			final boolean hasProperties = mreq.getProperties().size() > 0;
			xw.writeCharacters("\n");
			if (hasProperties) {
				xw.writeStartElement("request");
			} else {
				xw.writeEmptyElement("request");
			}
			xw.writeAttribute("material", mreq.getMaterial().getName());
			xw.writeAttribute("rid", mreq.getId());
			xw.writeAttribute("due", ""+mreq.getTime());
			xw.writeAttribute("qty", ""+mreq.getQty());
			xw.writeAttribute("qty-offset", ""+mreq.getQtyOffset());
			xw.writeAttribute("time-offset", ""+mreq.getTimeOffset());

			for (int i = 0; i < attributes.length; i += 2) {
				xw.writeAttribute(attributes[i], attributes[i + 1]);
			}

			if (hasProperties) {
				writeProperties(mreq);
				xw.writeEndElement();
			}
		}

		/**
		 * Nothing is written for an empty property map. Each value is turned into text by its
		 * definition's type, and the reader hands that text back, unconverted, in the map it gives
		 * to setProperties.
		 */
		private void writeProperties(Propertized p) throws XMLStreamException {
			if (p.getProperties().size() > 0) {
				xw.writeCharacters("\n");
				xw.writeStartElement("properties");
				for (Entry<PropertyDefinition, Object> prop : p.getProperties().entrySet()) {
					PropertyDefinition pd = prop.getKey();
					Object value = prop.getValue();
					xw.writeCharacters("\n ");
					xw.writeEmptyElement("property");
					xw.writeAttribute("name", pd.getName());
					xw.writeAttribute("value", pd.getType().asString(value));
				}
				xw.writeEndElement();
			}
		}

		/**
		 * Only the lists passed in here are sorted; without sorting, the superplan's own list is
		 * returned as is.
		 */
		private <T extends Identifiable> List<T> optionallySortedById(List<T> objs) {
			return sort ? Sorted.byId(objs) : objs;
		}
	}

	/**
	 * STRICT makes reportError throw; DELETE_UNKNOWN makes it record a Problem and lets the caller
	 * drop the offending part.
	 */
	private enum ReaderErrorMode {
		STRICT,
		DELETE_UNKNOWN
	}

	/**
	 * A single-pass cursor reader. Most helpers expect the cursor on a given start tag and leave
	 * it just past the matching end tag, so callers can loop while the cursor sits on a start
	 * element. Contents that cannot be resolved are skipped with skipUntilEndTag, which keeps the
	 * cursor in step with the document.
	 */
	private static final class SuperplanReader {
		private static final Logger log = LoggerFactory.getLogger(SuperplanReader.class);
		private final Superplan superplan;
		private final XMLStreamReader xr;
		private final ShopConfiguration config;

		/**
		 * Action activities read from the workplace schedules, keyed by aid, waiting for a gar to
		 * supply their action; an entry that no gar references is never added to the plan.
		 */
		private final Map<Integer, ActionActivity> aaMap;
		/**
		 * Transaction activities grouped by the target they named. readStoreActivity fills it, and
		 * pairTransactionActivities drains it once GORs and requests exist.
		 */
		private final Multimap<TrsaTarget, TransactionStoreActivity> transactionMap;

		/**
		 * Problems collected in DELETE_UNKNOWN mode; it stays empty in STRICT mode, where
		 * reportError throws instead.
		 */
		private final List<Problem> errors;
		private final ReaderErrorMode mode;

		/**
		 * Maps each kind of target to the superplan lookup that resolves its id;
		 * pairTransactionActivities treats a null from findIn as a target that was not loaded.
		 */
		private enum TrsaTargetType {
			GOR {
				@Override
				TransactionStoreActivityTarget findIn(Superplan superplan, String id) {
					return superplan.getGor(id);
				}
			},
			CR {
				@Override
				TransactionStoreActivityTarget findIn(Superplan superplan, String id) {
					return superplan.getCustomerRequest(id);
				}
			},
			SR {
				@Override
				TransactionStoreActivityTarget findIn(Superplan superplan, String id) {
					return superplan.getSupplyRequest(id);
				}
			};

			abstract TransactionStoreActivityTarget findIn(Superplan superplan, String id);
		}

		/**
		 * Value key for transactionMap: an equal type and id mean the same target, so all
		 * activities pointing at it are resolved with one lookup.
		 */
		private static class TrsaTarget {
			/**
			 * Only these three strings are valid target-type values; any other makes the
			 * constructor throw NullPointerException from checkNotNull.
			 */
			private static final ImmutableMap<String, TrsaTargetType> TYPE_MAP = ImmutableMap.of(
					"gor", TrsaTargetType.GOR,
					"cr", TrsaTargetType.CR,
					"sr", TrsaTargetType.SR);

			final TrsaTargetType type;
			final String id;

			TrsaTarget(String type, String id) {
				this.type = checkNotNull(TYPE_MAP.get(type), "Unknown TrSA type %s", type);
				this.id = checkNotNull(id, "null TrSA target ID");
			}

			TransactionStoreActivityTarget findTargetIn(Superplan superplan) {
				return type.findIn(superplan, id);
			}

			@Override
			public boolean equals(Object o) {
				if (this == o) {
					return true;
				}
				if (!(o instanceof TrsaTarget)) {
					return false;
				}
				final TrsaTarget that = (TrsaTarget) o;
				return type == that.type &&
						id.equals(that.id);
			}

			@Override
			public int hashCode() {
				return Objects.hash(type, id);
			}
		}

		/**
		 * Creates the empty superplan that read fills. The system property makes XMLInputFactory
		 * choose Woodstox for this lookup and for later ones in the JVM; external entities and DTD
		 * support are switched off. The reader is cast to the Stax2 interface so that schema
		 * validation runs while the document is read. Parser setup failures are rewrapped.
		 */
		public SuperplanReader(XmlSource source, ShopConfiguration shopConf, ReaderErrorMode mode) throws SuperplanSerializationException {
			this.superplan = new Superplan(shopConf);
			this.config = shopConf;
			this.aaMap = Maps.newHashMap();
			this.transactionMap = HashMultimap.create();
			this.errors = Lists.newArrayList();
			this.mode = mode;

			this.matprodLut = Maps.newHashMap();
			for (Material m : config.getMatprods()) {
				matprodLut.put(m.getName(), m);
			}

			try {
				System.setProperty("javax.xml.stream.XMLInputFactory", "com.ctc.wstx.stax.WstxInputFactory");
				final XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
				xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
				xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
				this.xr = source.getReader(xmlInputFactory);
				((XMLStreamReader2) xr).validateAgainst(superplanSchema);
			} catch (XMLStreamException e) {
				throw new SuperplanSerializationException(e);
			} catch (FactoryConfigurationError e) {
				throw new SuperplanSerializationException(e);
			}
		}

		public List<Problem> getErrors() {
			return errors;
		}

		public Superplan getSuperplan() {
			return superplan;
		}

		/**
		 * Sections are read in the writer's order: revision, workplace schedules, store schedule,
		 * the optional production tree, the optional request lists. Transaction pairing comes last
		 * because a transaction target may be a GOR or a request read later. A missing revision
		 * counts as 0.
		 */
		public void read() throws SuperplanSerializationException {
			try {
				xr.nextTag();
				checkStartTag("plan");
				parseAttributes();

				int revision = 0;
				if (hasAttribute("revision")) {
					revision = getIntAttribute("revision");
				}
				superplan.setRevision(revision);

				xr.nextTag();

				readWorkplaceSchedules();

				readStoreSchedule();
				if (xr.isStartElement() && xr.getLocalName().equals("production-tree")) {
					readProductionTree(); //production tree can miss from an empty Superplan
				}

				readMaterialRequests();
				pairTransactionActivities();

				checkEndTag("plan");
				xr.close();
			} catch (XMLStreamException e) {
				throw new SuperplanSerializationException(e);
			}
		}

		/**
		 * Resolves each distinct target once. When the target is found, every waiting activity
		 * gets it. Otherwise the problem is reported and, in robust mode, the activities are taken
		 * out of the plan again, because readStoreSchedule already added them without a target.
		 */
		private void pairTransactionActivities() throws SuperplanSerializationException {
			for (Entry<TrsaTarget, Collection<TransactionStoreActivity>> e : transactionMap.asMap().entrySet()) {
				final TrsaTarget tgt = e.getKey();
				final TransactionStoreActivityTarget target = tgt.findTargetIn(superplan);
				final Collection<TransactionStoreActivity> sas = e.getValue();

				if (target != null) {
					for (TransactionStoreActivity sa : sas) {
						sa.setTarget(target);
					}
				} else {
					reportError("02920", tgt.type, tgt.id);

					// remove the corresponding activities
					for (TransactionStoreActivity sa : sas) {
						superplan.getPlan().removeActivity(sa);
					}
				}
			}
			transactionMap.clear();
		}

		/**
		 * Reads consecutive workplace-schedule elements. Rebuild and offline activities go
		 * straight into the plan, while action activities come back as null and wait in aaMap. An
		 * unknown workplace is reported and its whole body skipped, so a gar that later references
		 * one of its action activities hits the unknown-aid error in readGarActivity.
		 */
		private void readWorkplaceSchedules() throws XMLStreamException, SuperplanSerializationException {
			while (xr.isStartElement() && xr.getLocalName().equals("workplace-schedule")) {
				parseAttributes();
				String wpName = getStringAttribute("workplace");
				Workplace workplace = config.getWorkplace(wpName);
				if (workplace != null) {
					xr.nextTag();
					while (xr.isStartElement()) {
						WorkplaceActivity wpa = readWorkplaceActivity(workplace);
						if (wpa != null) {
							addActivityToPlan(wpa);
						}
					}
				} else {
					reportError("02985", wpName);
					skipUntilEndTag();
				}
				skipEndTag("workplace-schedule");
			}
		}

		/**
		 * Builds the Problem from the code and arguments in both modes, so the message is the same
		 * whether it is collected or thrown.
		 */
		private void reportError(String errorCode, Object... args) throws SuperplanSerializationException{
			Problem prob = Problem.createProblem2(errorCode, args);
			String message = prob.getMessage();
			if(mode == ReaderErrorMode.DELETE_UNKNOWN) {
				errors.add(prob);
			} else if(mode == ReaderErrorMode.STRICT) {
				throw new SuperplanSerializationException(message);
			} else {
				throw new IllegalStateException();
			}
		}


		/**
		 * Returns null whenever nothing should be added right now: a rejected time range, an
		 * unknown rebuild type, or any action activity, which is only parked in aaMap. Unless the
		 * tag itself is unknown, the cursor ends past the element's end tag, ready for the next
		 * sibling.
		 */
		private WorkplaceActivity readWorkplaceActivity(Workplace workplace) throws XMLStreamException, SuperplanSerializationException {
			String tagName = xr.getLocalName();
			parseAttributes();
			long start = getLongAttribute("start");
			long end = getLongAttribute("end");
			WorkplaceActivity wpa;

			// An empty or reversed interval, such as start 500 and end 500, is reported; in robust
			// mode the element is skipped up to its end tag and then passed.
			if (start >= end) {
				reportError("02991", workplace.getName());
				skipUntilEndTag();
				xr.nextTag();
				return null;
			}

			if (tagName.equals("action")) {
				final int aid = getIntAttribute("aid");
				final double q = getDoubleAttribute("q");

				// The action stays null here, and readGarActivity sets it from the gar that
				// references this aid. A later element with the same aid replaces this one in
				// aaMap.
				final ActionActivity aa = new ActionActivity(start, end, workplace, null, q);
				aaMap.put(aid, aa);
				wpa = null;
				xr.nextTag();
				skipEndTag("action");
			} else if (tagName.equals("rebuild")) {
				RebuildActivity ra = new RebuildActivity(start, end, workplace);
				wpa = ra;

				if (hasAttribute("to")) {
					final String toS = getStringAttribute("to");
					final RebuildType to = workplace.getRebuildType(toS);
					ra.setTo(to);
					// setTo has already stored the null type, but the activity is then dropped, so
					// it never reaches the plan.
					if(to == null) {
						reportError("02990", toS);
						wpa = null;
					}
				}
				xr.nextTag();
				skipEndTag("rebuild");
			} else if (tagName.equals("offline")) {
				OfflineActivity oa = new OfflineActivity(start, end, workplace);
				wpa = oa;

				if (hasAttribute("note")) {
					oa.setNote(getStringAttribute("note"));
				}

				xr.nextTag();
				skipEndTag("offline");
			} else {
				throw new SuperplanSerializationException(
						"Unexpected tag " + tagName + " on line " + xr.getLocation().getLineNumber());
			}
			return wpa;
		}

		/**
		 * A missing stock-init-date falls back to UNSET_DATE. Each activity whose material is
		 * known is added to the plan at once; transaction activities enter the plan still without
		 * a target.
		 */
		private void readStoreSchedule() throws XMLStreamException, SuperplanSerializationException {
			checkStartTag("store-schedule");
			parseAttributes();

			// default when the attribute is missing: a date very long ago
			long stockInitDate = GeneralizedRequest.UNSET_DATE;

			if (hasAttribute("stock-init-date")) {
				stockInitDate = getLongAttribute("stock-init-date");
			}
			superplan.setStockInitDate(stockInitDate);

			xr.nextTag();

			while (xr.isStartElement()) {
				final StoreActivity storeActivity = readStoreActivity();
				if (storeActivity != null) {
					superplan.getPlan().addActivity(storeActivity);
				}
			}
			skipEndTag("store-schedule");
		}

		/**
		 * The cursor moves past the empty element before any attribute is read. The values come
		 * from the cached attributes map, which stays valid because nothing calls parseAttributes
		 * in between. Optional offsets default to 0 and the description to an empty string.
		 */
		private StoreActivity readStoreActivity() throws SuperplanSerializationException, XMLStreamException {
			final String tagName = xr.getLocalName();
			parseAttributes();
			xr.nextTag();
			skipEndTag(tagName);

			final String matName = getStringAttribute("material");
			final Material m = config.getMatprod(matName);

			final StoreActivity sa;
			if(m == null) {
				reportError("02970", matName);
				sa = null;
			} else {
				final long time = getLongAttribute("time");
				final double qty = getDoubleAttribute("q");

				long time_off = 0;
				double qty_off = 0;
				String type = "";
				String description = "";

				if( hasAttribute("time-off") ) time_off = getLongAttribute("time-off");
				if( hasAttribute("q-off") ) qty_off = getDoubleAttribute("q-off");
				if( hasAttribute("type") ) type = getStringAttribute("type");
				if( hasAttribute("description") ) description = getStringAttribute("description");

				if (tagName.equals("transaction-activity")) {
					String targetId = getStringAttribute("target");
					String targetType;
					if (hasAttribute("target-type")) {
						targetType = getStringAttribute("target-type");
					} else {
						targetType = "gor";
					}
					// The target type defaults to gor, matching the writer, which leaves out
					// target-type for order-request targets. The activity is created without a
					// target and is keyed by type and id until pairing.
					final TrsaTarget tgt = new TrsaTarget(targetType, targetId);
					final TransactionStoreActivity trSa = new TransactionStoreActivity(time, m, qty, null);
					transactionMap.put(tgt, trSa);

					sa = trSa;
				} else if (tagName.equals("external-activity")) {
					final ExternalStoreActivity esa = new ExternalStoreActivity(time, m, qty);

					esa.setTimeOffset(time_off);
					esa.setQtyOffset(qty_off);
					esa.setDescription(description);

					// type stays empty when the attribute is absent, which matches no constant, so
					// setType is not called; an unknown name is likewise ignored, not reported.
					for(Type t : Type.values()) {if(t.name().equals(type)) esa.setType(t);}

					sa = esa;
				} else {
					throw new SuperplanSerializationException("Unkown material type " + tagName + " found in plan xml.");
				}
			}

			return sa;
		}

		/**
		 * unsafeAddGor adds each GOR as it is read. StartEndQtyUpdater then runs once, after the
		 * last GOR, so it sees the complete tree with all assigned action activities.
		 */
		private void readProductionTree() throws XMLStreamException, SuperplanSerializationException {
			checkStartTag("production-tree");
			parseAttributes();

			// default when the attribute is missing: a date very long ago
			long fixationDate = GeneralizedRequest.UNSET_DATE;

			if (hasAttribute("fixation-date")) {
				fixationDate = getLongAttribute("fixation-date");
			}

			superplan.setFixationDate(fixationDate);

			xr.nextTag();

			while (xr.isStartElement()) {
				GeneralizedOrderRequest gor = readGor();
				if (gor != null) {
					superplan.unsafeAddGor(gor);
				}
			}

			skipEndTag("production-tree");

			StartEndQtyUpdater.updateFrom(superplan);
		}

		/**
		 * Every attribute is copied into locals before the cursor moves, because readProperties
		 * and readGar call parseAttributes and overwrite the shared map. A missing state means
		 * RELEASED. An unknown product is reported and the whole element skipped, leaving the
		 * cursor on the gor end tag for the final skipEndTag.
		 */
		private GeneralizedOrderRequest readGor() throws XMLStreamException, SuperplanSerializationException {
			checkStartTag("gor");
			parseAttributes();
			long release = getLongAttribute("release");
			long due = getLongAttribute("due");
			double qty = getDoubleAttribute("qty");
			State state;

			if (hasAttribute("state")) {
				// The state name must match a constant exactly; otherwise valueOf throws
				// IllegalArgumentException, which read does not catch.
				state = State.valueOf(getStringAttribute("state"));
			} else {
				state = State.RELEASED;
			}

			double completedQty = 0;
			if (hasAttribute("completed-qty")) {
				completedQty = getDoubleAttribute("completed-qty");
			}

			double outOfPlanQty = 0;
			if (hasAttribute("out-of-plan-qty")) {
				outOfPlanQty = getDoubleAttribute("out-of-plan-qty");
			}

			String description = null;
			if (hasAttribute("description")) {
				description = getStringAttribute("description");
			}

			int priority = getIntAttribute("priority");
			String gid = getStringAttribute("gid");
			boolean isSelected = getBooleanAttribute("selected");
			String productName = getStringAttribute("product");

			String actiongramName = null;
			if (hasAttribute("actiongram")) {
				actiongramName = getStringAttribute("actiongram");
			}

			boolean isActiongramLocked = false;
			if (hasAttribute("actiongram-locked")) {
				isActiongramLocked = getBooleanAttribute("actiongram-locked");
			}

			Product product = config.getProduct(productName);
			GeneralizedOrderRequest gor;

			if(product == null) {
				reportError("02940", productName, gid);
				// The cursor is still on the gor start tag here, so skipping from level 0 stops on
				// its matching end tag.
				if(xr.isStartElement()) {
					skipUntilEndTag();
				}
				gor = null;
			} else {
				gor = new GeneralizedOrderRequest(gid, product, qty, release, due, state);
				gor.setPriority(priority);
				gor.setUserSelected(isSelected);
				gor.unsafeSetOutOfPlanQty(outOfPlanQty);
				gor.setCompletedQty(completedQty);
				if (description != null) {
					gor.setDescription(description);
				}

				xr.nextTag();

				// Properties, when present, come before the gars, as the writer puts them.
				if (xr.isStartElement() && xr.getLocalName().equals("properties")) {
					gor.setProperties(
							readProperties(GeneralizedOrderRequest.class),
							config.getPropertyDefinitionsInfoFor(GeneralizedOrderRequest.class)
					);
				}

				// gar elements are paired by position with the GOR's gars once the actiongram is
				// set. If the document has fewer, each missing one is reported; if it has more,
				// each extra element is reported and skipped. The lock is applied after the gars
				// are read.
				if (actiongramName != null) {
					Actiongram actiongram = product.getActiongram(actiongramName);
					if (actiongram != null) {
						gor.setActiongram(actiongram);

						for (GeneralizedActionRequest gar : gor.getGars()) {
							if(xr.isStartElement()) {
								readGar(gar, gor.getId());
							} else {
								reportError("02955", productName, gor.getId());
							}
						}
						gor.setActiongramLocked(isActiongramLocked);

						while(xr.isStartElement()) {
							checkStartTag("gar");
							reportError("02955", productName, gor.getId());
							skipUntilEndTag();
							skipEndTag("gar");
						}
					} else {
						// When gar elements follow, the cursor sits on the first gar start tag
						// inside the gor, so the skip that follows starts at level 1 and stops on
						// the gor end tag.
						reportError("02960", actiongramName, productName, gor.getId());

						// skip all GARs
						skipUntilEndTag(1);
					}
				} else if (xr.isStartElement()) {
					// skip everything that stands there
					skipUntilEndTag(1);
				}
			}
			skipEndTag("gor");
			return gor;
		}

		/**
		 * Matches each property name against the definitions configured for the given class, by
		 * linear search. Unknown names are reported and, in robust mode, dropped. A repeated name
		 * keeps its last value. Values are returned as raw text.
		 */
		private Map<PropertyDefinition, String> readProperties(Class<? extends Propertized> effectivity)
				throws SuperplanSerializationException, XMLStreamException {
			Map<PropertyDefinition, String> res = Maps.newHashMap();
			Collection<PropertyDefinition> propdefs = config.getPropertyDefinitionsFor(effectivity);

			checkStartTag("properties");
			xr.nextTag();

			while (xr.isStartElement()) {
				checkStartTag("property");
				parseAttributes();

				String name = getStringAttribute("name");
				String value = getStringAttribute("value");
				PropertyDefinition propdef = null;

				for (PropertyDefinition pd : propdefs) {
					if (name.equals(pd.getName())) {
						propdef = pd;
						break;
					}
				}

				if (propdef != null) {
					res.put(propdef, value);
				} else {
					reportError("02965", name, effectivity);
				}

				xr.nextTag();
				skipEndTag("property");
			}

			skipEndTag("properties");
			return res;
		}

		/**
		 * Reads into an existing gar, so the element's action must match the gar's action by name.
		 * A mismatch is reported and the element skipped, leaving the gar's own values untouched.
		 * All attributes are read before the cursor moves, because later calls reuse the shared
		 * attributes map.
		 */
		private void readGar(GeneralizedActionRequest gar, String orderName) throws XMLStreamException, SuperplanSerializationException {
			checkStartTag("gar");
			parseAttributes();

			final long release = getLongAttribute("release");
			final long due = getLongAttribute("due");
			final double qty = getDoubleAttribute("qty");

			double completedQty = 0;
			if (hasAttribute("completed-qty")) {
				completedQty = getDoubleAttribute("completed-qty");
			}

			double outOfPlanQty = 0;
			if (hasAttribute("out-of-plan-qty")) {
				outOfPlanQty = getDoubleAttribute("out-of-plan-qty");
			}

			double outOfPlanMat = 0;
			if (hasAttribute("out-of-plan-mat")) {
				outOfPlanMat = getDoubleAttribute("out-of-plan-mat");
			}

			final String actionName = getStringAttribute("action");

			String localAltName = null;
			if (hasAttribute("local-alt")) {
				localAltName = getStringAttribute("local-alt");
			}
			boolean laLocked = false;
			if (hasAttribute("la-locked")) {
				laLocked = getBooleanAttribute("la-locked");
			}

			String description = null;
			if (hasAttribute("description")) {
				description = getStringAttribute("description");
			}

			boolean blocked = false;
			if (hasAttribute("blocked")) {
				blocked = getBooleanAttribute("blocked");
			}

			// default when the attribute is missing: a date very long ago
			long latestPossibleStart = GeneralizedRequest.UNSET_DATE;
			if (hasAttribute("latest-possible-start")) {
				latestPossibleStart = getLongAttribute("latest-possible-start");
			}

			if (!gar.getAction().getName().equals(actionName)) {
				reportError("02930", actionName, gar.getAction().getProduct().getName(), orderName, gar.getAction().getName());
				skipUntilEndTag();
				skipEndTag("gar");
				return;
			}

			gar.unsafeSetReleaseDate(release);
			gar.unsafeSetDueDate(due);
			gar.unsafeSetRequestedQty(qty);
			gar.unsafeSetOutOfPlanQty(outOfPlanQty);
			gar.setOutOfPlanMat(outOfPlanMat);
			gar.setCompletedQty(completedQty);

			if (description != null) {
				gar.setDescription(description);
			}

			gar.setBlocked(blocked);
			gar.setLatestPossibleStart(latestPossibleStart);

			// Set when the named local alternative is unknown: activities meant for that
			// alternative are skipped and the lock is cleared.
			boolean skipActivities = false;

			if (localAltName != null) {
				// getLocalAlt resolves the name among the alternatives of the gar's current
				// action.
				Action localAlt = gar.getAction().getLocalAlt(localAltName);
				if (localAlt != null) {
					gar.setAction(localAlt);
				} else {
					reportError("02931", gar.getAction().getProduct().getName(), orderName, actionName, localAltName);
					skipActivities = true;
					laLocked = false;
				}
			}

			gar.setActionLocked(laLocked);

			xr.nextTag();

			// activities and properties may come in either order. Each branch consumes its child
			// completely, so the loop ends on the gar end tag.
			while (!xr.isEndElement()) {
				if (xr.getLocalName().equals("activities")) {
					if (skipActivities) {
						//skip the activities which are for an alternative LA
						skipUntilEndTag();
					} else {
						xr.nextTag();
						while (xr.isStartElement()) {
							readGarActivity(gar, orderName);
						}
					}

					skipEndTag("activities");
				}

				if (xr.getLocalName().equals("properties")) {
					gar.setProperties(
							readProperties(GeneralizedActionRequest.class),
							config.getPropertyDefinitionsInfoFor(GeneralizedActionRequest.class)
					);
				}
			}
			skipEndTag("gar");
		}

		/**
		 * Links one parked action activity to its gar in three steps that must stay in this order:
		 * give it the gar's action, add it to the plan, and only then attach it to the gar, so a
		 * gar never holds an activity the plan rejected. A failure at any step is reported and
		 * leaves the activity out.
		 */
		private void readGarActivity(GeneralizedActionRequest parentGar, String orderName) throws XMLStreamException, SuperplanSerializationException {
			checkStartTag("aa");
			parseAttributes();
			xr.nextTag();
			skipEndTag("aa");

			// aref is the aid the writer gave this activity in the workplace schedules.
			final int aid = getIntAttribute("aref");
			final ActionActivity aa = aaMap.get(aid);

			if (aa == null) {
				reportError("02935", parentGar.getAction().getName(), orderName);
				return;
			}
			/** Correct the original placeholder action activity with a final action, and
			 * ultimately add it to the corresponding schedule.
			 */
			try {
				aa.setAction(parentGar.getAction());
			} catch (IllegalStateException e) {
				// An activity that refuses the gar's action is reported with the action's rebuild
				// type and is added neither to the plan nor to the gar.
				reportError("02907", new Date(aa.getStart()), aa.getWorkplace().getName(), parentGar.getAction().getRebuildType());
				return;
			}

			if(addActivityToPlan(aa) == null) {
				return; //aa was not added
			}
			parentGar.unsafeAddActivity(aa);
		}

		/**
		 * @return the activity if added, or null if not
		 */
		@SuppressWarnings("deprecation")
		private WorkplaceActivity addActivityToPlan(WorkplaceActivity wpa) throws XMLStreamException, SuperplanSerializationException {
			// Any exception from the plan counts as a rejection. The error code depends on the
			// kind of activity: activities of cumulative actions get a code naming the cumulation
			// type, other action activities are reported as overlaps, and everything else gets a
			// general code. In strict mode reportError throws instead of returning null.
			try {
				superplan.getPlan().addActivity(wpa);
				return wpa;
			} catch (Exception e) {
				if (wpa instanceof ActionActivity) {
					Action a = ((ActionActivity) wpa).getAction();

					if (a instanceof CumulativeAction) {
						// wrong association between cumulative activities and their actions
						reportError("02905", new Date(wpa.getStart()), wpa.getWorkplace().getName(), ((CumulativeAction)a).getCumulationType());
					} else {
						// overlapping activities
						reportError("02910", new Date(wpa.getStart()), wpa.getWorkplace().getName(), e.getMessage());
					}
				} else {
					// any other failure
					reportError("02915", new Date(wpa.getStart()), wpa.getWorkplace().getName(), e.getMessage());
				}

				return null;
			}
		}

		/**
		 * Both sections are optional but must appear in this order. A request the superplan
		 * refuses with IllegalArgumentException is only logged and skipped, in either mode, and
		 * never reaches the error list.
		 */
		private void readMaterialRequests() throws XMLStreamException, SuperplanSerializationException {
			if (xr.isStartElement() && xr.getLocalName().equals("customer-requests")) {
				xr.nextTag();

				while (xr.isStartElement()) {
					CustomerRequest creq = readCustomerRequest();
					if(creq != null) {
						try {
							superplan.addCustomerRequest(creq);
						} catch (IllegalArgumentException e) {
							log.warn("Skipped reading CR: "+e.getMessage());
						}
					}
				}

				skipEndTag("customer-requests");
			}

			if (xr.isStartElement() && xr.getLocalName().equals("supply-requests")) {
				xr.nextTag();

				while (xr.isStartElement()) {
					SupplyRequest sreq = readSuplyRequest();
					if(sreq != null) {
						try {
							superplan.addSupplyRequest(sreq);
						} catch (IllegalArgumentException e) {
							log.warn("Skipped reading SR: "+e.getMessage());
						}
					}
				}

				skipEndTag("supply-requests");
			}
		}

		/**
		 * priority is required here, since the writer puts it only on customer requests. The
		 * properties child is consumed even when the material is unknown, so the cursor reaches
		 * the request end tag either way; in that case the properties are read, their unknown
		 * names still reported, and then thrown away.
		 */
		private CustomerRequest readCustomerRequest() throws XMLStreamException, SuperplanSerializationException {
			checkStartTag("request");

			parseAttributes();

			String id = getStringAttribute("rid");
			String matprodS = getStringAttribute("material");

			long due = getLongAttribute("due");
			double qty = getDoubleAttribute("qty");
			int priority = getIntAttribute("priority");

			Material matprod = config.getMatprod(matprodS);

			final CustomerRequest res;
			if(matprod != null) {
				res = new CustomerRequest(id, matprod, due, qty, priority);

				if (hasAttribute("state")) {
					res.setState(CustomerRequest.State.valueOf(getStringAttribute("state")));
				}

				if( hasAttribute("qty-offset") ) {
					res.setQtyOffsetOnly(getDoubleAttribute("qty-offset"));
				}

				if( hasAttribute("time-offset") ) {
					res.setTimeOffsetOnly(getLongAttribute("time-offset"));
				}

			} else {
				reportError("02925", id);
				res = null;
			}

			xr.nextTag();

			if (xr.isStartElement()) {
				Map<PropertyDefinition, String> properties = readProperties(CustomerRequest.class);
				if(res != null) {
					res.setProperties(properties, config.getPropertyDefinitionsInfoFor(CustomerRequest.class));
				}
			}
			skipEndTag("request");

			return res;
		}

		/**
		 * Works like readCustomerRequest but without priority; an unknown material is reported
		 * with its own code, and the element is still read to its end.
		 */
		private SupplyRequest readSuplyRequest() throws XMLStreamException, SuperplanSerializationException {
			checkStartTag("request");
			parseAttributes();
			String id = getStringAttribute("rid");
			String materialS = getStringAttribute("material");
			long due = getLongAttribute("due");
			double qty = getDoubleAttribute("qty");

			Material material = config.getMatprod(materialS);

			final SupplyRequest res;
			if(material != null) {
				res = new SupplyRequest(id, material, due, qty);

				if (hasAttribute("state")) {
					res.setState(SupplyRequest.State.valueOf(getStringAttribute("state")));
				}

				if( hasAttribute("qty-offset") ) {
					res.setQtyOffsetOnly(getDoubleAttribute("qty-offset"));
				}

				if( hasAttribute("time-offset") ) {
					res.setTimeOffsetOnly(getLongAttribute("time-offset"));
				}
			} else {
				reportError("02980", id);
				res = null;
			}

			xr.nextTag();
			if (xr.isStartElement()) {
				Map<PropertyDefinition, String> properties = readProperties(SupplyRequest.class);
				if(res != null) {
					res.setProperties(properties, config.getPropertyDefinitionsInfoFor(SupplyRequest.class));
				}
			}
			skipEndTag("request");

			return res;
		}

		/**
		 * A null namespace in require is not checked, so only the local name has to match.
		 */
		private void checkStartTag(String name) throws XMLStreamException {
			xr.require(START_ELEMENT, null, name);
		}

		/**
		 * Asserts the end tag and steps to the next tag, skipping whitespace; this is how the
		 * helpers leave an element.
		 */
		private void skipEndTag(String name) throws XMLStreamException {
			xr.require(END_ELEMENT, null, name);
			xr.nextTag();
		}

		private void checkEndTag(String name) throws XMLStreamException {
			xr.require(END_ELEMENT, null, name);
		}

		/**
		 * Attributes of the element parseAttributes last saw, keyed by local name. All getters
		 * share it, so values must be taken before the next parseAttributes call.
		 */
		private Map<String, String> attributes = new HashMap<String, String>(10);
		private Map<String, Material> matprodLut;

		/**
		 * Clears the map first, so attributes of a previous element cannot leak into hasAttribute
		 * checks.
		 */
		private void parseAttributes() {
			attributes.clear();
			int cnt = xr.getAttributeCount();
			for (int i = 0; i < cnt; i++) {
				attributes.put(xr.getAttributeLocalName(i), xr.getAttributeValue(i));
			}
		}

		/**
		 * A missing value and an unparsable one both throw with the location; priority="high", for
		 * example, fails with the current file, line and column.
		 */
		private int getIntAttribute(String localName) throws SuperplanSerializationException {
			String s = attributes.get(localName);

			if (s == null) {
				throw new SuperplanSerializationException("Missing argument " + localName + " at " + getLocInfo());
			}
			try {
				return Integer.parseInt(s);
			} catch (Exception e) {
				throw new SuperplanSerializationException("Error reading int argument " + localName + " at " + getLocInfo());
			}
		}

		private double getDoubleAttribute(String localName) throws SuperplanSerializationException {
			String s = attributes.get(localName);
			if (s == null) {
				throw new SuperplanSerializationException("Missing argument " + localName + " at " + getLocInfo());
			}
			try {
				return Double.parseDouble(s);
			} catch (Exception e) {
				throw new SuperplanSerializationException("Error reading double argument " + localName + " at " + getLocInfo());
			}
		}

		private long getLongAttribute(String localName) throws SuperplanSerializationException {
			String s = attributes.get(localName);
			if (s == null) {
				throw new SuperplanSerializationException("Missing argument " + localName + " at " + getLocInfo());
			}
			try {
				return Long.parseLong(s);
			} catch (Exception e) {
				throw new SuperplanSerializationException("Error reading long argument " + localName + " at " + getLocInfo());
			}
		}

		private String getStringAttribute(String localName) throws SuperplanSerializationException {
			String s = attributes.get(localName);
			if (s == null) {
				throw new SuperplanSerializationException("Missing argument " + localName + " at " + getLocInfo());
			}
			return s;
		}


		/**
		 * parseBoolean accepts true in any letter case and reads every other text, including 1, as
		 * false.
		 */
		private boolean getBooleanAttribute(String localName) throws SuperplanSerializationException {
			String s = attributes.get(localName);
			if (s == null) {
				throw new SuperplanSerializationException("Missing argument " + localName + " at " + getLocInfo());
			}

			try {
				return Boolean.parseBoolean(s);
			} catch (Exception e) {
				throw new SuperplanSerializationException("Error reading boolean argument " + localName + " at " + getLocInfo());
			}
		}

		private boolean hasAttribute(String localName) {
			return attributes.containsKey(localName);
		}

		private String getLocInfo() {
			Location location = xr.getLocation();
			String id = location.getSystemId();
			int line = location.getLineNumber();
			int col = location.getColumnNumber();
			return (id == null ? "(unknown file)" : id) + (line != -1 ? ":" + line + (col != -1 ? ":" + col : "") : "");
		}

		/**
		 * Skip until the matching XMLEvent.END_ELEMENT, optionally starting inside a level of nesting (1 for the current start,
		 * 2 for the one above a start, etc.)
		 */
		private void skipUntilEndTag(int n) throws XMLStreamException {
			// Trace with n = 1 and the cursor on the first gar inside a gor: that gar's end tag
			// brings level to 0, each further gar adds one and removes it again, and the gor end
			// tag drops level to -1, where the loop stops with the cursor on that end tag. The
			// loop also stops at the end of input.
			int level = n;
			while (level >= 0 && xr.hasNext()) {
				int type = xr.next();
				if (type == START_ELEMENT) {
					level += 1;
				} else if (type == END_ELEMENT) {
					level -= 1;
				}
			}
		}

		/**
		 * Skip until the matching XMLEvent.END_ELEMENT on the same level of nesting as the current position.
		 */
		private void skipUntilEndTag() throws XMLStreamException {
			// From a start tag, level 0 ends on that element's own end tag.
			skipUntilEndTag(0);
		}
	}
}
