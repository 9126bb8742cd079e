/*
 * Holds one comment's name, text, string and numeric identifiers, time and rating fields, and
 * converts them to and from a property-list dictionary. fromDictionary changes only fields whose
 * key is present, so missing keys keep their current values. commentMyRate has no accessor here;
 * it is set only through the constructor, postInit and fromDictionary.
 */
package com.valvirex.iidcontrolbase.data;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSString;

public class CommentData implements SerializableData {
    private String commentName;
    private String commentComment;
    private String commentStringId;
    private int commentId;              // comment ID
    private int commentUid;
    private int commentTime;
    private int commentRateSum;
    private int commentRateNumber;
    private int commentMyRate;

    public String getCommentName() {
        return commentName;
    }
    public void setCommentName(String commentName) {
        this.commentName = commentName;
    }
    public String getCommentComment() {
        return commentComment;
    }
    public void setCommentComment(String commentComment) {
        this.commentComment = commentComment;
    }
    public String getCommentStringId() {
        return commentStringId;
    }
    public void setCommentStringId(String commentStringId) {
        this.commentStringId = commentStringId;
    }
    public int getCommentId() {
        return commentId;
    }
    public void setCommentId(int commentId) {
        this.commentId = commentId;
    }
    public int getCommentUid() {
        return commentUid;
    }
    public void setCommentUid(int commentUid) {
        this.commentUid = commentUid;
    }
    public int getCommentTime() {
        return commentTime;
    }
    public void setCommentTime(int commentTime) {
        this.commentTime = commentTime;
    }
    public int getCommentRateSum() {
        return commentRateSum;
    }
    public void setCommentRateSum(int commentRateSum) {
        this.commentRateSum = commentRateSum;
    }
    public int getCommentRateNumber() {
        return commentRateNumber;
    }
    public void setCommentRateNumber(int commentRateNumber) {
        this.commentRateNumber = commentRateNumber;
    }

    /**
     * Sets every default, then postInit repeats the commentMyRate reset.
     */
    public CommentData() {
        commentName = "";
        commentComment = "";
        commentStringId = "9999";
        commentId = 0;              // comment ID
        commentUid = 0;
        commentTime = 0;
        commentRateSum = 0;
        commentRateNumber = 0;
        commentMyRate = 0;
        postInit( this );
    }
    public NSDictionary toDictionary() {
        NSDictionary dic = new NSDictionary();
        dic.put("commentName", commentName);
        dic.put("commentComment", commentComment);
        dic.put("commentStringId", commentStringId);
        dic.put("commentId", commentId);
        // commentUid is written under the key "commetnUid", not "commentUid"; fromDictionary
        // accepts both.
        dic.put("commetnUid", commentUid);
        dic.put("commentTime", commentTime);
        dic.put("commentRateSum", commentRateSum);
        dic.put("commentRateNumber", commentRateNumber);
        dic.put("commentMyRate", commentMyRate);
        return dic;
    }
    public void fromDictionary(NSDictionary dic) {
        // A value of the wrong plist type makes these casts throw ClassCastException.
        NSString str = (NSString) dic.objectForKey("commentName");
        if (str != null) commentName = str.getContent();
        str = (NSString) dic.objectForKey("commentComment");
        if (str != null) commentComment = str.getContent();
        str = (NSString) dic.objectForKey("commentStringId");
        if (str != null) commentStringId = str.getContent();
        NSNumber num = (NSNumber) dic.objectForKey("commentTime");
        if (num != null) commentTime = num.intValue();
        num = (NSNumber) dic.objectForKey("commentRateSum");
        if (num != null) commentRateSum = num.intValue();
        num = (NSNumber) dic.objectForKey("commentRateNumber");
        if (num != null) commentRateNumber = num.intValue();
        num = (NSNumber) dic.objectForKey("commentId");
        if (num != null) commentId = num.intValue();
        num = (NSNumber) dic.objectForKey("commentUid");
        // The "commentUid" key wins when both are present. Dictionaries written by toDictionary
        // carry only "commetnUid", so this fallback is what restores the value.
        if (num == null) num = (NSNumber) dic.objectForKey("commetnUid");
        if (num != null) commentUid = num.intValue();
        num = (NSNumber) dic.objectForKey("commentMyRate");
        if (num != null) commentMyRate = num.intValue();

    }
    /**
     * Called from the constructor; fromDictionary does not call it, so a loaded commentMyRate is
     * kept.
     */
    public void postInit(SerializableData root) {
        commentMyRate = 0;
    }


}
