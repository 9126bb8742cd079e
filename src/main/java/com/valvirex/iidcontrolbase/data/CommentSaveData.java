/*
 * Keeps every comment in allComments, keeps a second list of comments not yet synced, and records
 * the last update time, all as one plist dictionary. Saving writes the full list but only the
 * unsynced comments that already have an id. Loading reads the unsynced list before the full list.
 * While it reads the full list it copies each comment with id -1 back into the unsynced list, so
 * comments without an id come back as unsynced.
 */
package com.valvirex.iidcontrolbase.data;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;

import java.util.ArrayList;

public class CommentSaveData extends CommentData implements SerializableData 
{
	/**
	 * Holds every comment, including those still waiting to sync; it is the only saved list that
	 * carries comments whose id is -1.
	 */
	private ArrayList<CommentData> allComments;
	/**
	 * May share objects with allComments: after a load, each comment with id -1 is the same object
	 * in both lists.
	 */
	private ArrayList<CommentData> unsynchedComments;
	private int lastUpdateTime;
	
	
	public CommentSaveData()
	{
		this.allComments = new ArrayList<CommentData>();
		this.unsynchedComments = new ArrayList<CommentData>();
		this.lastUpdateTime = 0;
	}
	
	public ArrayList<CommentData> getUnsynchedComments() 
	{		return unsynchedComments;	}

	public int getLastUpdateTime() 
	{
		return lastUpdateTime;
	}
	
	
	public void setLastUpdateTime(int lastUpdateTime) 
	{
		this.lastUpdateTime = lastUpdateTime;
	}
	
	public void postInit(SerializableData fileSave) 
	{	
	}
	@Override
	public NSDictionary toDictionary() 
	{
		NSDictionary dict = new NSDictionary();
		
		NSDictionary[] nsComments = new NSDictionary[this.allComments.size()];
		for(int i = 0 ; i < this.allComments.size() ; i++)
		{
			nsComments[i] = this.allComments.get(i).toDictionary();
		}
		dict.put("allComments", NSArray.wrap(nsComments));
		
		// Comments without an id are stored through allComments and restored on load
		ArrayList<NSDictionary> nsUnsynchedComments = new ArrayList<NSDictionary>();
		for(int i = 0 ; i <this.unsynchedComments.size() ; i++)
		{
			// Skips id -1 entries, which allComments already holds; saving the same entry in both
			// lists would make it appear twice after a load.
			if (this.unsynchedComments.get(i).getCommentId() != -1)
			{
				nsUnsynchedComments.add(this.unsynchedComments.get(i).toDictionary());
			}
		}		
		dict.put("unsynchedComments", NSArray.wrap(nsUnsynchedComments.toArray(new NSDictionary[0])));
		dict.put("lastUpdateTime", new NSNumber(this.lastUpdateTime));
			
		return dict;
	} 

	@Override
	public void fromDictionary(NSDictionary dict) 
	{
		// Unsynced comments are read first so that the clear on the next line runs before id -1
		// comments are added from allComments; the other order would wipe them. If this key is
		// missing, the list is not cleared at all.
		NSArray commentsArray = (NSArray)dict.objectForKey("unsynchedComments");
		if( commentsArray != null)
		{
			this.unsynchedComments.clear();
			for(int i = 0 ; i < commentsArray.count() ; i++)
			{
				CommentData newNote = new CommentData();
				newNote.fromDictionary((NSDictionary)commentsArray.objectAtIndex(i));
				this.unsynchedComments.add(newNote);				
			}
		}
		commentsArray = (NSArray)dict.objectForKey("allComments");
		if( commentsArray != null)
		{
			this.allComments.clear();
			for(int i = 0 ; i < commentsArray.count() ; i++)
			{
				CommentData newNote = new CommentData();
				newNote.fromDictionary((NSDictionary)commentsArray.objectAtIndex(i));
				// For example, stored ids 5, -1 and 7 give allComments all three and append only
				// the id -1 comment to the unsynced list.
				if (newNote.getCommentId() == -1)
				{this.unsynchedComments.add(newNote);}
				this.allComments.add(newNote);
			}
		}
		
		// A missing key keeps the current value. toDictionary always writes this key.
		NSNumber time = (NSNumber)dict.objectForKey("lastUpdateTime");
		if (time != null)
			this.lastUpdateTime = time.intValue();
	}
}
