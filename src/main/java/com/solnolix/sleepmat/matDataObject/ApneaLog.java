/*
 * Holds one apnea log: a start time, the sequence numbers tied to it, a list of integer values, a
 * remark, and a text-file name built from the start time and type by setFileName.
 */
package com.solnolix.sleepmat.matDataObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ApneaLog {

    private static SimpleDateFormat format = new SimpleDateFormat("yyMMdd_HHmmss");

    public long startDate;
    public long startSequence = -1;
    public boolean completed = false;
    public ArrayList<Integer> values = new ArrayList<Integer>();
    public long requestingSequence = -1;
    public String remark = "";
    public String filename = "";
    public String type = "";

    public void setFileName(Date startDate, String type) {
        this.type = type;
        // The yyMMdd_HHmmss pattern gives a two-digit year, month and day, then hour, minute and
        // second; the type and .txt follow, each after an underscore.
        this.filename = format.format(startDate) + "_" + type + ".txt";
        this.startDate = startDate.getTime();
    }


}
