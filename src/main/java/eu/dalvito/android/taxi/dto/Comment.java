/*
 * Holds one comment on a service: its author, time, text and whole-number rating. All four are set
 * in the constructor and can only be read afterwards, since the class has no setters.
 */
package eu.dalvito.android.taxi.dto;

import java.util.Date;

public class Comment {
	
	private String author;
	private Date date;
	private String comment;
	private int rating;
	
	public Comment(String author, Date date, String comment, int rating) {
		this.author = author;
		this.date = date;
		this.comment = comment;
		this.rating = rating;
	}
	
	public String getAuthor() {
		return author;
	}
	
	public Date getDate() {
		return date;
	}
	
	public String getComment() {
		return comment;
	}
	
	public int getRating() {
		return rating;
	}
	
}
