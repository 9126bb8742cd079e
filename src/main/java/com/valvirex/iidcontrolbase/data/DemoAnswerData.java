package com.valvirex.iidcontrolbase.data;

/**
 * One answer of the demo message bank: the frame to deliver, its offset in ms after the question,
 * and the time at which it is due.
 */
public class DemoAnswerData
{
	private int offset;
	private long time;
	private GapMessageData answer;

	public DemoAnswerData(int offset, GapMessageData answer)
	{
		this.offset = offset;
		this.answer = answer;
	}

	public int getOffset()
	{	return offset;	}

	public long getTime()
	{	return time;	}

	public void setTime(long time)
	{	this.time = time;	}

	public GapMessageData getAnswer()
	{	return answer;	}
}
