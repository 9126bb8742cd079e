/*
 * Reads one profile object: integer title and description ids, a specification string, an optional
 * setup from the first "setup" child, and three record lists. Each record list is flattened from
 * two levels, so every outer block of a given key contributes all of its inner children, each
 * becoming an MDXProfileRecordData. Start and stop records use "option" as the inner key, while
 * result records come from "result" children of "results_record" blocks.
 */
package com.valvirex.iidcontrolbase.data.mdxprofile;

import com.valvirex.iidcontrolbase.gpmlparser.GPMLFileBlock;

import java.util.ArrayList;

public class MDXProfileObjectData {
    private int title;
    private int desc;
    private String specification;
    private MDXProfileSetupData setup;
    private ArrayList<MDXProfileRecordData> startRecords;
    private ArrayList<MDXProfileRecordData> stopRecords;
    private ArrayList<MDXProfileRecordData> resultRecords;

    public MDXProfileObjectData(GPMLFileBlock builder){
        desc = builder.getInt("description");
        title = builder.getInt("title");
        specification = builder.getString("specification");

        GPMLFileBlock setupObject = builder.getFirstBlock("setup");
        // If there is no setup child, setup stays null and getSetup returns null.
        if(setupObject != null){
            setup = new MDXProfileSetupData(setupObject);
        }

        startRecords = new ArrayList<>();
        ArrayList<GPMLFileBlock> recordsStart = builder.getBlocks("start_record");
        for(GPMLFileBlock startRecord : recordsStart){
            // Flattening loses the outer grouping. Two "start_record" blocks with two and three
            // options give a single list of five records.
            ArrayList<GPMLFileBlock> startRecordOptions = startRecord.getBlocks("option");
            for(GPMLFileBlock startRecordOption : startRecordOptions){
                startRecords.add(new MDXProfileRecordData(startRecordOption));
            }
        }

        stopRecords = new ArrayList<>();
        ArrayList<GPMLFileBlock> recordsStop = builder.getBlocks("stop_record");
        for(GPMLFileBlock stopRecord : recordsStop){
            ArrayList<GPMLFileBlock> stopRecordOptions = stopRecord.getBlocks("option");
            for(GPMLFileBlock stopRecordOption : stopRecordOptions){
                stopRecords.add(new MDXProfileRecordData(stopRecordOption));
            }
        }

        resultRecords = new ArrayList<>();
        ArrayList<GPMLFileBlock> recordResults = builder.getBlocks("results_record");
        for(GPMLFileBlock resultRecord : recordResults){
            // The inner key here is "result", not "option", so "option" blocks under
            // "results_record" are not read.
            ArrayList<GPMLFileBlock> resultRecordOptions = resultRecord.getBlocks("result");
            for(GPMLFileBlock resultRecordOption : resultRecordOptions){
                resultRecords.add(new MDXProfileRecordData(resultRecordOption));
            }
        }
    }

    public int getTitle() {
        return title;
    }

    public int getDesc() {
        return desc;
    }

    public MDXProfileSetupData getSetup() {
        return setup;
    }
}
