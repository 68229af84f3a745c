package com.rd.xpkuisdk.model;

/**
 * Plain mutable HistoryItem. No field is validated, so a null path or name and any duration or id
 * are stored as given. duration is an int, while id is a long.
 */
public class MusicHistory implements HistoryItem{

	private String path;
	
	private String name;
	
	private int duration;

	private long id;

	/**
	 * @param path the path to set
	 */
	public void setPath(String path) {
		this.path = path;
	}
	/**
	 * @return the path
	 */
	public String getPath() {
		return path;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}
	/**
	 * @param d the duration to set
	 */
	public void setDuration(int d) {
		this.duration = d;
	}
	/**
	 * @return the duration
	 */
	public int getDuration() {
		return duration;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(long id) {
		this.id = id;
	}
	/**
	 * @return the id
	 */
	public long getId() {
		return id;
	}


	@Override
	public String toString() {
		return "MusicHistory [path=" + path + ", name=" + name + ", duration=" + duration + ", id=" + id + "]";
	}
	
}
