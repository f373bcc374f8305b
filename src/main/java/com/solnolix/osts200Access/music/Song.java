/*
 * A data holder filled through its setters. Only the id, artist, title, path and duration have
 * getters, so the album id and album name can be stored but can't be read back through this class.
 */
package com.solnolix.osts200Access.music;

/**
 * One audio file of the device's media store: a song or a recording.
 */
public class Song {

	long songId;
	String songArtist;
	String songTitle;
	String songPath;
	int songDuration;
	long albumId;
	String songAlbum;

	public long getSongId() {
		return songId;
	}

	public void setSongId(long songId) {
		this.songId = songId;
	}

	public String getSongArtist() {
		return songArtist;
	}

	public void setSongArtist(String songArtist) {
		this.songArtist = songArtist;
	}

	public String getSongTitle() {
		return songTitle;
	}

	public void setSongTitle(String songTitle) {
		this.songTitle = songTitle;
	}

	public String getSongPath() {
		return songPath;
	}

	public void setSongPath(String songPath) {
		this.songPath = songPath;
	}

	public int getSongDuration() {
		return songDuration;
	}

	public void setSongDuration(int songDuration) {
		this.songDuration = songDuration;
	}

	public void setAlbumId(long albumId) {
		this.albumId = albumId;
	}

	public void setSongAlbum(String songAlbum) {
		this.songAlbum = songAlbum;
	}
}
