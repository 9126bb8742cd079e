/*
 * Sits at the top of the profile tree. It builds one MDXProfileObjectData per given GPML block, in
 * list order, and each object parses its own subtree.
 */
package com.valvirex.iidcontrolbase.data.mdxprofile;

import com.valvirex.iidcontrolbase.gpmlparser.GPMLFileBlock;

import java.util.ArrayList;

public class MDXProfileData {
    private ArrayList<MDXProfileObjectData> objects = new ArrayList<>();

    public MDXProfileData(ArrayList<GPMLFileBlock> list){
        for(GPMLFileBlock data : list){
            objects.add(new MDXProfileObjectData(data));
        }
    }

    public ArrayList<MDXProfileObjectData> getObjects() {
        return objects;
    }
}
