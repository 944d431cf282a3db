/*
 * Mutable holder for an operation's settings: start and end offsets, optional start and end times,
 * and a repeat count. It is passed alongside a Result in ResultListener.
 */
package com.rscja.ht.model;

public class Params {
	private int startOffset;
	private int endOffset;
	/**
	 * The times are boxed Longs, so they stay null until set, while the int fields default to 0.
	 */
	private Long startTime;
	private Long endTime;
	private int repeatCount;

	public int getStartOffset() {
		return startOffset;
	}
	public void setStartOffset(int startOffset) {
		this.startOffset = startOffset;
	}
	public void setStartTime(Long startTime) {
		this.startTime = startTime;
	}
	public int getEndOffset() {
		return endOffset;
	}
	public void setEndOffset(int endOffset) {
		this.endOffset = endOffset;
	}
	public void setEndTime(Long endTime) {
		this.endTime = endTime;
	}
	public Long getStartTime() {
		return startTime;
	}
	public void setRepeatCount(int repeatCount) {
		this.repeatCount = repeatCount;
	}
	public Long getEndTime() {
		return endTime;
	}
	public int getRepeatCount() {
		return repeatCount;
	}
	
	
}
