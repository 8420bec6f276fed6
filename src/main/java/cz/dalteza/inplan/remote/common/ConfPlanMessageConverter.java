/*
 * Spring HTTP message converter that sends a ConfPlanByteHolder as an octet-stream body holding a
 * ZIP archive with two entries, conf.xml and plan.xml. Writing puts the configuration entry first,
 * then the plan. Reading walks every entry, copies those two names into separate in-memory buffers
 * and ignores any other entry. It supports only the exact ConfPlanByteHolder class, not
 * subclasses.
 */
package cz.dalteza.inplan.remote.common;

import com.google.common.io.ByteStreams;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpInputMessage;
import org.springframework.http.HttpOutputMessage;
import org.springframework.http.MediaType;
import org.springframework.http.converter.AbstractHttpMessageConverter;

public class ConfPlanMessageConverter
		extends AbstractHttpMessageConverter<ConfPlanByteHolder> {

	private static final Logger log = LoggerFactory.getLogger(ConfPlanMessageConverter.class);

	/**
	 * Reading and writing share these entry names, so changing one side breaks the other.
	 */
	private static final String CONF_ENTRY_NAME = "conf.xml";
	private static final String PLAN_ENTRY_NAME = "plan.xml";

	public ConfPlanMessageConverter() {
		super(MediaType.APPLICATION_OCTET_STREAM);
	}

	@Override
	public boolean supports(Class<?> clazz) {
		return ConfPlanByteHolder.class.equals(clazz);
	}

	@Override
	public ConfPlanByteHolder readInternal(Class clazz,
	                                       HttpInputMessage inputMessage) throws IOException {
		log.info("Reading ZIP stream: " + inputMessage.getHeaders().toString());

		ByteArrayOutputStream conf = new ByteArrayOutputStream();
		ByteArrayOutputStream plan = new ByteArrayOutputStream();

		ZipInputStream zis = new ZipInputStream(inputMessage.getBody());
		ZipEntry ze;
		// Entries may come in any order. An absent entry leaves its buffer empty, so the holder
		// gets a zero-length array rather than null.
		while ((ze = zis.getNextEntry()) != null) {
			if (ze.getName().equals(CONF_ENTRY_NAME)) {
				log.debug("Reading configuration to byte array...");
				// ByteStreams.copy reads only to the end of the current entry. Closing a
				// ByteArrayOutputStream has no effect, so a repeated entry name appends to the
				// same buffer.
				ByteStreams.copy(zis, conf);
				conf.close();
			} else if (ze.getName().equals(PLAN_ENTRY_NAME)) {
				log.debug("reading plan to byte array...");
				ByteStreams.copy(zis, plan);
				plan.close();
			}
		}
		log.debug("Reading completed.");
		return new ConfPlanByteHolder(conf.toByteArray(), plan.toByteArray());
	}

	@Override
	protected void writeInternal(ConfPlanByteHolder data,
	                             HttpOutputMessage outputMessage) throws IOException {
		log.info("Writing ZIP stream: " + outputMessage.getHeaders().toString());
		ZipOutputStream zos = new ZipOutputStream(outputMessage.getBody());
		log.debug("Compressing configuration...");
		zos.putNextEntry(new ZipEntry(CONF_ENTRY_NAME));
		zos.write(data.getConf());
		zos.closeEntry();
		log.debug("Compressing plan...");
		zos.putNextEntry(new ZipEntry(PLAN_ENTRY_NAME));
		zos.write(data.getPlan());
		zos.closeEntry();
		log.debug("Finishing compression...");
		// finish writes the ZIP central directory without closing the response body stream
		// underneath.
		zos.finish();
		zos.flush();
		log.debug("Writing completed.");
	}

	@Override
	protected Long getContentLength(ConfPlanByteHolder data, MediaType contentType) {
		// A negative length keeps Spring from setting a Content-Length header, since the
		// compressed size is known only after writing.
		return -1L;
	}
}
