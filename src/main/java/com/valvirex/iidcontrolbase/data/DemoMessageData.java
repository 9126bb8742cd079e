/*
 * Pairs one question message with its answer list; the constructor stores the list reference it is
 * given, and only the question can be replaced afterwards.
 */
package com.valvirex.iidcontrolbase.data;

import java.util.ArrayList;

public class DemoMessageData 
{	
	private GapMessageData question;
	private ArrayList<DemoAnswerData> answerData;
	
	public GapMessageData getQuestion() 
	{		return question; }
	
	public void setQuestion(GapMessageData question) 
		{ this.question = question; }
	
	public ArrayList<DemoAnswerData> getAnswerData() {
		return answerData;
	}
	
	public DemoMessageData(GapMessageData question, ArrayList<DemoAnswerData> answerData)
	{
		this.question = question;
		this.answerData = answerData;
	}
	
}
