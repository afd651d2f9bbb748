package com.briteBex;

/**
 * One track of a playlist.
 */
public class AudioItem {
	public String title;
	public String description;
	/**
	 * The track's file entry: the address it is fetched from.
	 */
	public String uri;
	/**
	 * The local file once downloaded, else empty.
	 */
	public String path = "";
	public String type;

	public AudioItem(String uri, String title, String description, String type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}
}
