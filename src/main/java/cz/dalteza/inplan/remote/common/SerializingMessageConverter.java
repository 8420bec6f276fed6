/*
 * Converts HTTP bodies to and from Java serialized objects under a single media type. Reads wrap
 * the body in an ObjectInputStream limited by a package filter and turn parse failures into
 * HttpMessageNotReadableException. Writes serialize the object straight into the body. Both
 * directions accept any Serializable or List class, whatever media type is passed.
 */
package cz.dalteza.inplan.remote.common;

import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.util.Collections;
import java.util.List;

import org.springframework.http.HttpInputMessage;
import org.springframework.http.HttpOutputMessage;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.http.converter.HttpMessageNotWritableException;

public class SerializingMessageConverter implements HttpMessageConverter<Serializable> {

	public static final MediaType MEDIA_TYPE = new MediaType("application", "java-serialized-object");

	/** The classes that the server's objects are made of; any other class in a stream is refused. */
	private static final ObjectInputFilter CLASS_FILTER = ObjectInputFilter.Config.createFilter("java.lang.*;java.util.*;cz.dalteza.inplan.**;!*");

	@Override
	public boolean canRead(Class<?> clazz, MediaType mediaType) {
		return Serializable.class.isAssignableFrom(clazz) || List.class.isAssignableFrom(clazz);
	}

	@Override
	public boolean canWrite(Class<?> clazz, MediaType mediaType) {
		return canRead(clazz, mediaType);
	}

	@Override
	public List<MediaType> getSupportedMediaTypes() {
		return Collections.singletonList(MEDIA_TYPE);
	}

	@SuppressWarnings("resource")
	@Override
	public Serializable read(Class<? extends Serializable> clazz, HttpInputMessage inputMessage)
			throws IOException, HttpMessageNotReadableException {
		ObjectInputStream ois = null;
		try {
			ois = new ObjectInputStream(inputMessage.getBody());
			// The filter must be set before readObject, since a stream refuses a filter once an
			// object has been read. A rejected class raises InvalidClassException, which escapes
			// as a plain IOException.
			ois.setObjectInputFilter(CLASS_FILTER);
			Object object = ois.readObject();
			return (Serializable) object;
		} catch (ClassNotFoundException x) {
			throw new HttpMessageNotReadableException("Class not found: " + x.getMessage(), x, inputMessage);
		} catch (StreamCorruptedException x) {
			throw new HttpMessageNotReadableException("Cannot parse stream: " + inputMessage.getHeaders(), inputMessage);
		}
	}

	@SuppressWarnings("resource")
	@Override
	public void write(Serializable t, MediaType contentType, HttpOutputMessage outputMessage)
			throws IOException, HttpMessageNotWritableException {
		ObjectOutputStream oos = new ObjectOutputStream(outputMessage.getBody());
		oos.writeObject(t);
		// Flushing pushes out data the object stream still buffers; the body stream itself is left
		// open.
		oos.flush();
	}

}
