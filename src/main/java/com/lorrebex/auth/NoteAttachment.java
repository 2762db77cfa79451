/*
 * Plain data holder for one note attachment: API and node identifiers, creation time, type,
 * source, size, an optional local File and filename, and a voice flag.
 */
package com.lorrebex.auth;

import java.io.File;

public final class NoteAttachment {
	public String apiId = "";
	public String nodeId = "";
	public long createdAt = 0;
	public String type = "";
	public String source = "";
	public long size = 0;
	public File file = null;
	public String filename = "";
	public boolean voiceHint = false;
	
	@Override
	public final String toString() {
		// Values are unquoted; the file prints as its path or the text "null", and several labels
		// differ from the field names (created_at, src, voice_hint, data).
		final StringBuilder sb = new StringBuilder("apiId=").append(apiId)
				.append(" ").append("nodeId=").append(nodeId)
				.append(" ").append("created_at=").append(createdAt)
				.append(" ").append("type=").append(type)
				.append(" ").append("src=").append(source)
				.append(" ").append("size=").append(size)
				.append(" ").append("filename=").append(filename)
				.append(" ").append("voice_hint=").append(voiceHint)
				.append(" ").append("data=").append(file == null ? "null" : file.getPath());
		return sb.toString();
	}
}
