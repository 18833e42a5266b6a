package com.lansadex.util;

import java.io.Serializable;

/**
 *  Identifies a contiguous span within a sequence
 */
public class Span implements Serializable {
	static final long serialVersionUID = -577676633968314929L;

	private int begin;
	private int end;

	public Span(int begin, int end) {
		this.begin = begin;
		this.end = end;
	}
	public String toString() { 
		return "Span("+this.getBeginIndex()+","+this.getEndIndex()+")";
	}
	
	public int getBeginIndex() { return begin; }
	public int getEndIndex() { return end; }
	/** Return the substring defined by this Span */
	public String ofString(String s) { return s.substring(getBeginIndex(), getEndIndex()); }
	/** Return the Span which is the overlap (intersection) of this and the 
	 * argument; result is null if the spans are disjoint */
	public Span overlap(Span s) { 
		// The result may be empty when the spans merely touch, for example (2,5) overlapping (5,8)
		// gives Span(5,5).
		int max0 = begin > s.begin ? begin : s.begin;
		int min1 = end < s.end ? end : s.end;
		if (max0 > min1) return null;
		return new Span(max0, min1);
	}
	/** Return the Span which is the smallest including both this and the 
	 * argument; result is null if the argument is null */
	public Span bracket(Span s) {	
		if (null == s) return null;
		int min0 = begin < s.begin ? begin : s.begin;
		int max1 = end > s.end ? end : s.end;
		return new Span(min0, max1); 
	}
	/** Return whether this Span contains the subspan argument; 
	* note that null is considered contained in every Span
	*/
	public boolean contains(Span s) {
		// Both endpoints of s must lie inside this span, inclusive.
		return null == s || (begin <= s.begin && s.begin <= end &&
			begin <= s.end && s.end <= end);
	}
}
