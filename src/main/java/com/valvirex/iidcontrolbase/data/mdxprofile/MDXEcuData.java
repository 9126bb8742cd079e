/*
 * Maps each key under the "dids" child block to an MDXEcuLVData. If that child is absent, the map
 * stays empty.
 */
package com.valvirex.iidcontrolbase.data.mdxprofile;

import com.valvirex.iidcontrolbase.gpmlparser.GPMLFileBlock;

import java.util.ArrayList;
import java.util.HashMap;

public class MDXEcuData {
    HashMap<String, MDXEcuLVData> dids = new HashMap<>();

    public MDXEcuData(GPMLFileBlock gpmlObject) {
        GPMLFileBlock didList = gpmlObject.getFirstBlock("dids");
        if(didList != null){
            dids = new HashMap<>();
            HashMap<String, ArrayList<GPMLFileBlock>> didsHash = didList.getAllBlocks();
            for(String didKey: didsHash.keySet()){
                ArrayList<GPMLFileBlock> blocks = didsHash.get(didKey);

                // Keys with zero or several blocks are skipped. A key listed twice gives no entry
                // at all, neither the first nor the last.
                if(blocks.size() == 1){
                    dids.put(didKey, new MDXEcuLVData(blocks.get(0)));
                }
            }
        }
    }

    public HashMap<String, MDXEcuLVData> getDids() {
        return dids;
    }
}
