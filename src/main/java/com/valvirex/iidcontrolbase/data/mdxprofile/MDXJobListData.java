/*
 * Turns every "job" child of a GPML block into an MDXJobData, keeping block order. Each job then
 * parses its own expressions and branches.
 */
package com.valvirex.iidcontrolbase.data.mdxprofile;

import com.valvirex.iidcontrolbase.gpmlparser.GPMLFileBlock;

import java.util.ArrayList;

public class MDXJobListData {
    private ArrayList<MDXJobData> jobs;

    public MDXJobListData(GPMLFileBlock builder){
        jobs = new ArrayList<>();
        ArrayList<GPMLFileBlock> jobsBlocks = builder.getBlocks("job");
        for(GPMLFileBlock jobBlock : jobsBlocks){
            jobs.add(new MDXJobData(jobBlock));
        }

    }

    public ArrayList<MDXJobData> getJobs() {
        return jobs;
    }
}
