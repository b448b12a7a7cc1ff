package com.miravo.utility;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The now-playing title of a SHOUTcast or Icecast stream. Asked with "Icy-MetaData: 1", the server
 * puts a metadata block after every "icy-metaint" bytes of audio: one length byte (times 16),
 * then text such as "StreamTitle='Artist - Song';StreamUrl='';".
 */
public class IcyStreamMetadata {
	private static final Pattern STREAM_TITLE = Pattern.compile("StreamTitle='(.*?)';");

	private final URL mStreamURL;

	public IcyStreamMetadata(URL streamURL) {
		mStreamURL = streamURL;
	}

	/** The title in the first metadata block; null when the server sends no metadata or no title. */
	public String getStreamTitle() throws IOException {
		URLConnection connection = mStreamURL.openConnection();
		connection.setRequestProperty("Icy-MetaData", "1");
		connection.setConnectTimeout(15000);
		connection.setReadTimeout(30000);
		try (DataInputStream stream = new DataInputStream(connection.getInputStream())) {
			String metaInterval = connection.getHeaderField("icy-metaint");
			if (metaInterval == null) return null;
			stream.readFully(new byte[Integer.parseInt(metaInterval.trim())]);
			byte[] metadata = new byte[stream.readUnsignedByte() * 16];
			stream.readFully(metadata);
			Matcher title = STREAM_TITLE.matcher(new String(metadata, StandardCharsets.UTF_8));
			return title.find() ? title.group(1) : null;
		}
	}
}
