/*
 * Reads a sequence from a GPML block: session, disconnect session and security level strings (from
 * "session", "disconnect_session" and "sec_level"), then one MDXProfileOperationData per
 * "operation" child in block order.
 */
package com.valvirex.iidcontrolbase.data.mdxprofile;

import com.valvirex.iidcontrolbase.gpmlparser.GPMLFileBlock;

import java.util.ArrayList;

public class MDXProfileSequenceData {
   private String session;
   private String disconnectSession;
   private String securityLevel;
   private ArrayList<MDXProfileOperationData> operations;

   public MDXProfileSequenceData(GPMLFileBlock builder){
       session = builder.getString("session");
       disconnectSession = builder.getString("disconnect_session");
       securityLevel = builder.getString("sec_level");

       operations = new ArrayList<>();
       ArrayList<GPMLFileBlock> blocks = builder.getBlocks("operation");
       for(GPMLFileBlock block : blocks){
           // Each operation builds its own locations and subfield tree, so the whole sequence is
           // parsed up front.
           operations.add(new MDXProfileOperationData(block));
       }
   }

    public String getSession() {
        return session;
    }

    public String getDisconnectSession() {
        return disconnectSession;
    }

    public ArrayList<MDXProfileOperationData> getOperations() {
        return operations;
    }
}
