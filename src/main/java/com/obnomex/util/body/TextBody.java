/*
 * Multipart text part that encodes its string once at construction and streams those bytes on
 * every write, reporting their count as the content length.
 */
package com.obnomex.util.body;

import org.apache.http.Consts;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.content.AbstractContentBody;
import org.apache.http.util.Args;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

public final class TextBody extends AbstractContentBody {

	private final byte[] bytes;

	/**
	 * Creates a new TextBody with specific string and {@link ContentType}.
	 */
	public TextBody(final String text, final ContentType contentSettings) {
		super(contentSettings);		
		Args.notNull(text, "Text");
		
		Charset c = contentSettings.getCharset();
		// If the content type names no charset, the text is encoded as ASCII.
		if (c == null) c = Consts.ASCII;		
		this.bytes = text.getBytes(c);
	}

	@Override
	public final void writeTo(final OutputStream out) {
		Args.notNull(out, "Output stream");
		final InputStream in = new ByteArrayInputStream(this.bytes);
		// Copies through a 4096-byte buffer, so a 10000-byte body is written in chunks of 4096,
		// 4096 and 1808 bytes.
		final byte[] tmp = new byte[4096];
		int l;
		try {
			while ((l = in.read(tmp)) != -1) {
				out.write(tmp, 0, l);
			}
			out.flush();
		}
		catch (final Exception ex) {
			// rethrow the original exception without wrapping it
			throw TextBody.<RuntimeException>sneakyThrow(ex);
		}
	}

	@Override
	public final String getFilename() {
		// Null marks this part as having no file name.
		return null;
	}

	@Override
	public final long getContentLength() {
		return this.bytes.length;
	}
	
	@Override
	public final String getTransferEncoding() {
		// The declared transfer encoding is 8bit whatever charset was used.
		return "8bit";
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
		// The cast to T is erased at runtime, so the exception passes through unchanged; a checked
		// IOException from the stream thus leaves writeTo without being declared or wrapped.
		throw (T) thrown;
	}
}
