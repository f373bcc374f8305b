/*
 * Decodes hex text received from the sleep mat into typed callbacks on a SleepMatDataInterface
 * listener. parseData takes each received chunk, and parseFrames reads it one frame at a time: the
 * first byte (and for B0, B1 and B2 a sub-code) sets the frame's length, and the payload goes to a
 * handler that parses fields and notifies the listener. Sleep log frames 03 and A3 may span chunks
 * and are buffered in instance fields between calls. Raw packets 23 collect in SleepLogRawCache
 * and are expanded by extractSleepLogRaw into per-minute maps, then run-length encoded into sleep,
 * sound, breath rate and temperature logs.
 */
package com.solnolix.sleepmat.matCommand;

import android.util.Log;

import com.solnolix.sleepmat.SleepMat;
import com.solnolix.sleepmat.matConnection.MatClassicBT;
import com.solnolix.sleepmat.matDataObject.BPMLog;
import com.solnolix.sleepmat.matDataObject.BPMLogRecord;
import com.solnolix.sleepmat.matDataObject.BreBluetoothInfo;
import com.solnolix.sleepmat.matDataObject.BreSetupConfiguration;
import com.solnolix.sleepmat.matDataObject.BreWifiInfo;
import com.solnolix.sleepmat.matDataObject.MatBabyStatus;
import com.solnolix.sleepmat.matDataObject.MatConfiguration;
import com.solnolix.sleepmat.matDataObject.MatStatus;
import com.solnolix.sleepmat.matDataObject.SleepLog;
import com.solnolix.sleepmat.matDataObject.SleepLogRaw;
import com.solnolix.sleepmat.matDataObject.SleepLogRawCache;
import com.solnolix.sleepmat.matDataObject.SleepLogRecord;
import com.solnolix.sleepmat.matDataObject.SleepLogState;
import com.solnolix.sleepmat.matDataObject.SoundLog;
import com.solnolix.sleepmat.matDataObject.SoundLogRecord;
import com.solnolix.sleepmat.matDataObject.TemperatureLog;
import com.solnolix.sleepmat.matDataObject.TemperatureLogRecord;
import com.solnolix.sleepmat.util.ParseUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Single shared parser. The state for frames that span chunks lives in the fields below, so all
 * chunks of one stream have to go through this one instance, in order.
 */
public class DataParser {
    public static final String TAG = "DataParser";

    /**
     * Receiver of every decoded result. Each call is guarded by a null check, so with no listener
     * frames are still consumed and MatConfiguration or MatStatus are still updated, but nothing
     * is reported.
     */
    SleepMatDataInterface sleepMatDataInterface;


    /**
     * Lazily created instance handed out by getInstance.
     */
    public static volatile DataParser dataParser;

    /**
     * Total size in hex characters of the 03/A3 frame being buffered. It is computed only once the
     * buffer holds the 16-character header.
     */
    private int lengthLogData;
    /**
     * Characters received so far toward the buffered frame; the frame counts as complete when this
     * reaches lengthLogData.
     */
    private int indexLogData;
    /**
     * True while a 03/A3 frame is incomplete. It makes parseFrames append the next chunk to
     * bufferLogData instead of reading a command byte from it.
     */
    private boolean flagLogDataContinuous;
    /**
     * Hex text of the incomplete sleep log frame, starting at its command byte and growing by
     * whole chunks.
     */
    private String bufferLogData = "";

    /**
     * Used only to request further raw sleep log packets for frame 23, and to restart that
     * download after an extraction fails.
     */
    private SleepMat sleepmat;

    /**
     * Creates the instance on the first call and keeps the SleepMat given then. A different
     * SleepMat passed on a later call is ignored.
     */
    public static DataParser getInstance(SleepMat sleepmat) {
        if (dataParser == null) {
            dataParser = new DataParser();
            dataParser.sleepmat = sleepmat;
        }

        return dataParser;
    }

    /**
     * Entry point for one received chunk. A short or non-hex field makes substring or parseInt
     * throw. The catch logs it, drops the rest of the chunk and clears all sleep log buffering, so
     * the next chunk is read as a fresh frame instead of being appended to a broken one.
     */
    public void parseData(String dataReceived) {
        try {
            parseFrames(dataReceived);
        } catch (IndexOutOfBoundsException | NumberFormatException e) {
            Log.e(TAG, "Malformed data: " + e.getMessage());
            flagLogDataContinuous = false;
            lengthLogData = 0;
            indexLogData = 0;
            bufferLogData = "";
        }
    }

    /**
     * All positions are in hex characters, so a frame of N bytes covers 2 * N characters. When a
     * frame is not complete, its handler is skipped but the index still moves past the frame's
     * end, which ends the loop and drops the partial frame. Sleep log frames are the exception:
     * 03/A3 are buffered, and a partial 23 is taken as a shorter packet.
     */
    private void parseFrames(String dataReceived) {
        // Position of the current frame's command byte. Every branch below must move it forward or
        // set it to the chunk's end, or the loop would not finish.
        int currentPositionIndex = 0;
        int dataLengthReceived = dataReceived.length();
        while (currentPositionIndex < dataLengthReceived) {
            // Continuation of a 03/A3 frame that started in an earlier chunk. The whole remaining
            // chunk belongs to that frame, so no command byte is read here.
            if (flagLogDataContinuous) {
                bufferLogData += dataReceived.substring(currentPositionIndex, dataLengthReceived);
                // The length field sits at characters 12 to 16 of the frame, so the total can only
                // be worked out once 16 characters are buffered. Until then only the received
                // count grows.
                if (bufferLogData.length() >= 16) {
                    int dataLength = Integer.parseInt(bufferLogData.substring(12, 16), 16);
                    // Frame size in characters: 12 before the length field, 4 for the field itself
                    // and two per data byte. For example, a length of 0x000A gives 12 + 20 + 4 =
                    // 36.
                    lengthLogData = 12 + (dataLength * 2);
                    lengthLogData += 4;
                    indexLogData += dataLengthReceived;

                    if (indexLogData >= lengthLogData) {

                        // Text past the end of the completed frame is the start of the next frame.
                        // It is taken before the buffer is cleared below.
                        String nextData = bufferLogData.substring(lengthLogData);

                        SleepLog sleepLog = parseLogData(bufferLogData.substring(0, lengthLogData));
                        // Buffering is switched off before the listener and the recursive parse
                        // run, so the leftover text is read as new frames rather than appended
                        // again.
                        flagLogDataContinuous = false;
                        lengthLogData = 0;
                        bufferLogData = "";

                        if (sleepMatDataInterface != null)
                            sleepMatDataInterface.onSleepLogReceived(sleepLog);

                        if (nextData.length() > 0) {

                            // The leftover goes back through parseData. That call may start a new
                            // buffered frame and has its own catch for malformed data.
                            parseData(nextData);
                        }
                    }
                } else
                    indexLogData += dataLengthReceived;
                // The chunk has been taken whole, either into the buffer or into the recursive
                // parse of its leftover, so the loop ends here.
                currentPositionIndex = dataLengthReceived;
            } else {
                // The first byte selects the frame layout. Codes are compared ignoring case, so
                // hex in either case works.
                String commandCodeString = dataReceived.substring(currentPositionIndex, currentPositionIndex + 2);
                String commandLengthString;
                int commandLength;
                int dataLength;
                String data;
                int endPositionIndex;


                if (commandCodeString.equalsIgnoreCase("01")) {
                    // Baby Status
                    commandLengthString = dataReceived.substring(currentPositionIndex + 6, currentPositionIndex + 8);
                    // A baby status frame is 01, a status byte and a breath-rate byte, followed
                    // either by FF alone (4 bytes) or by an RSSI byte and then FF (5 bytes). The
                    // fourth byte decides which layout applies.
                    if (commandLengthString.toUpperCase().equalsIgnoreCase("FF"))
                        commandLength = 4;
                    else
                        commandLength = 5;
                    endPositionIndex = currentPositionIndex + (commandLength * 2);
                    if (endPositionIndex <= dataLengthReceived) {
                        // Without an RSSI byte the handler receives the text FF in its place.
                        // babyStatusHandle then puts it in the top signal level.
                        if (commandLength == 4)
                            babyStatusHandle(dataReceived.substring(currentPositionIndex + 2, currentPositionIndex + 6), "FF");
                        else
                            babyStatusHandle(dataReceived.substring(currentPositionIndex + 2, currentPositionIndex + 6),
                                    dataReceived.substring(currentPositionIndex + 6, currentPositionIndex + 8));
                    }
                    currentPositionIndex = endPositionIndex;

                } else if (commandCodeString.equalsIgnoreCase("02")) {
                    // Breathscope
                    commandLengthString = dataReceived.substring(currentPositionIndex + 2, currentPositionIndex + 4);
                    // A breathscope frame is 02, a length byte L, L data bytes and one trailing
                    // byte. commandLength becomes 2L + 2 characters (length byte plus data), and
                    // the end adds the code and trailing byte; for example, L = 4 gives end =
                    // start + 14. The handler receives the length byte and data only.
                    commandLength = Integer.parseInt(commandLengthString, 16);
                    commandLength *= 2;
                    commandLength += 2;
                    endPositionIndex = (currentPositionIndex + 2 + commandLength) + 2;
                    if (endPositionIndex <= dataLengthReceived) {
                        data = dataReceived.substring(currentPositionIndex + 2, endPositionIndex - 2);
                        breathscopeHandler(data);
                    }
                    currentPositionIndex = endPositionIndex;
                } else if (commandCodeString.equalsIgnoreCase("03") || commandCodeString.equalsIgnoreCase("A3")) {
                    // Sleep
                    flagLogDataContinuous = false;

                    // The frame is laid out as parseLogData reads it: code, one byte, a 2-byte
                    // year, month, day, a 2-byte data length, then the data. Once the 16-character
                    // header is present the full size is 16 + 2 × length; for example, a length of
                    // 0x000A, which is two 5-byte records, gives 36 characters.
                    if (dataLengthReceived >= (currentPositionIndex + 16)) { //Header with data length have received
                        commandLengthString = dataReceived.substring(currentPositionIndex + 12, currentPositionIndex + 16);
                        dataLength = Integer.parseInt(commandLengthString, 16);
                        commandLength = 12 + (dataLength * 2);

                        commandLength += 4;
                        endPositionIndex = currentPositionIndex + commandLength;
                        // A complete frame is parsed and reported at once. Otherwise the rest of
                        // the chunk, from the command byte on, becomes the buffer, and the
                        // continuation branch at the top of the loop appends the chunks that
                        // follow.
                        if (endPositionIndex <= dataLengthReceived) {
                            data = dataReceived.substring(currentPositionIndex, endPositionIndex);
                            SleepLog sleepLog = parseLogData(data);

                            if (sleepMatDataInterface != null)
                                sleepMatDataInterface.onSleepLogReceived(sleepLog);
                        } else {
                            flagLogDataContinuous = true;
                            bufferLogData = dataReceived.substring(currentPositionIndex, dataLengthReceived);
                            // The received count starts at the characters already buffered, and
                            // each later chunk adds its full length.
                            indexLogData = bufferLogData.length();
                            endPositionIndex = dataLengthReceived;
                        }
                    } else {
                        // Even the header is incomplete, so the length is left for the
                        // continuation branch to compute once 16 characters have arrived.
                        flagLogDataContinuous = true;
                        bufferLogData = dataReceived.substring(currentPositionIndex, dataLengthReceived);
                        indexLogData = bufferLogData.length();
                        endPositionIndex = dataLengthReceived;
                    }
                    currentPositionIndex = endPositionIndex;
                } else if (commandCodeString.equalsIgnoreCase("23")) {
                    //sleep log raw
                    if (sleepMatDataInterface != null)
                        sleepMatDataInterface.onSleepLogPacketReceived();
                    // A raw sleep log packet is 23, one byte, a 2-byte year, month, day, a 2-byte
                    // packet index and a 1-byte data size, 18 header characters in all, followed
                    // by that many data bytes. The listener hears that a packet arrived before its
                    // length is checked.
                    commandLengthString = dataReceived.substring(currentPositionIndex + 16, currentPositionIndex + 18);
                    int dataSize = Integer.parseInt(commandLengthString, 16);
                    commandLength = dataSize * 2;
                    endPositionIndex = currentPositionIndex + 18 + commandLength;

                    // A packet shorter than its declared size is not dropped. dataSize is cut to
                    // the whole bytes actually present; for example, a declared 0x10 bytes with
                    // only 21 characters after the header gives dataSize 10 and end = start + 38,
                    // so the end always lies within the chunk.
                    if ((dataLengthReceived - currentPositionIndex - 18) < commandLength) {
                        dataSize = (dataLengthReceived - currentPositionIndex - 18) / 2;
                        endPositionIndex = currentPositionIndex + 18 + dataSize * 2;
                    }
                    if (endPositionIndex <= dataLengthReceived) {

                        int year = Integer.parseInt("" + dataReceived.substring(currentPositionIndex + 4, currentPositionIndex + 8), 16);
                        int month = Integer.parseInt("" + dataReceived.substring(currentPositionIndex + 8, currentPositionIndex + 10), 16);
                        int day = Integer.parseInt("" + dataReceived.substring(currentPositionIndex + 10, currentPositionIndex + 12), 16);
                        int index = Integer.parseInt("" + dataReceived.substring(currentPositionIndex + 12, currentPositionIndex + 16), 16);

                        // The date fields pick the cached day in SleepLogRawCache. parseLogDataRaw
                        // appends the index and payload there.
                        parseLogDataRaw(year, month, day, index, dataSize, dataReceived.substring(currentPositionIndex + 18, currentPositionIndex + 18 + (dataSize * 2)));
                    }
                    currentPositionIndex = endPositionIndex;
                } else if (commandCodeString.equalsIgnoreCase("04")) {
                    // Temperature
                    commandLength = 3;
                    // A temperature frame is 04 and a whole-degrees byte, followed either by FF
                    // alone (3 bytes) or by a tenths byte and FF (4 bytes). The handler gets 2 or
                    // 4 characters accordingly, and that length is how temperatureHandle tells the
                    // two formats apart.
                    if (!dataReceived.substring(currentPositionIndex + 4, currentPositionIndex + 6).toUpperCase().equalsIgnoreCase("FF"))
                        commandLength = 4;

                    endPositionIndex = currentPositionIndex + (commandLength * 2);
                    if (endPositionIndex <= dataLengthReceived) {
                        temperatureHandle(dataReceived.substring(currentPositionIndex + 2, endPositionIndex - 2));
                    }
                    currentPositionIndex = endPositionIndex;
                } else if (commandCodeString.equalsIgnoreCase("05")) {
                    // Sync Config
                    commandLength = 5;
                    // The sync config frame is 5 bytes. The handler gets all 8 characters after
                    // the code and reads the first three bytes.
                    endPositionIndex = currentPositionIndex + (commandLength * 2);
                    if (endPositionIndex <= dataLengthReceived) {
                        syncConfigHandle(dataReceived.substring(currentPositionIndex + 2, endPositionIndex));
                    }
                    currentPositionIndex = endPositionIndex;
                } else if (commandCodeString.equalsIgnoreCase("06")) {
                    // Sleepmat time request
                    endPositionIndex = currentPositionIndex + 4;
                    // The time request is the code plus one byte and carries no fields, so the
                    // listener is only told that it arrived.
                    if (endPositionIndex <= dataLengthReceived) {
                        if (sleepMatDataInterface != null)
                            sleepMatDataInterface.onMatRequestTimeReceived();
                    }
                    currentPositionIndex = endPositionIndex;
                } else if (commandCodeString.equalsIgnoreCase("07")) {
                    // Sleepmat Model Type and Version
                    commandLength = 5;
                    // The handler gets a type byte, a 2-byte version and a trailing byte that it
                    // does not read.
                    endPositionIndex = currentPositionIndex + (commandLength * 2);
                    if (endPositionIndex <= dataLengthReceived) {
                        matTypeVersionHandle(dataReceived.substring(currentPositionIndex + 2, endPositionIndex));
                    }
                    currentPositionIndex = endPositionIndex;
                } else if (commandCodeString.equalsIgnoreCase("09")) {
                    // Sleepmat A2DP
                    commandLength = 3;
                    // Code, state byte, trailing byte.
                    endPositionIndex = currentPositionIndex + (commandLength * 2);
                    if (endPositionIndex <= dataLengthReceived) {
                        a2dpStatusHandle(dataReceived.substring(currentPositionIndex + 2, endPositionIndex));
                    }
                    currentPositionIndex = endPositionIndex;
                } else if (commandCodeString.equalsIgnoreCase("0A")) {
                    // MCU Version
                    commandLength = 5;
                    // Code, three version bytes, trailing byte.
                    endPositionIndex = currentPositionIndex + (commandLength * 2);
                    if (endPositionIndex <= dataLengthReceived) {
                        mcuVersionHandle(dataReceived.substring(currentPositionIndex + 2, endPositionIndex));
                    }
                    currentPositionIndex = endPositionIndex;
                } else if (commandCodeString.equalsIgnoreCase("0B")) {
                    // Sound Level
                    commandLength = 4;
                    // Code, a 2-byte sound level, trailing byte.
                    endPositionIndex = currentPositionIndex + (commandLength * 2);
                    if (endPositionIndex <= dataLengthReceived) {
                        soundLevelHandle(dataReceived.substring(currentPositionIndex + 2, endPositionIndex));
                    }
                    currentPositionIndex = endPositionIndex;
                } else if (commandCodeString.equalsIgnoreCase("0D")) {
                    // Bluetooth Module Version
                    commandLength = 4;
                    // Code, a 2-byte module version, trailing byte.
                    endPositionIndex = currentPositionIndex + (commandLength * 2);
                    if (endPositionIndex <= dataLengthReceived) {
                        btVersionHandle(dataReceived.substring(currentPositionIndex + 2, endPositionIndex));
                    }
                    currentPositionIndex = endPositionIndex;
                } else if (commandCodeString.equalsIgnoreCase("0C")) {
                    // Sleepmat Ack
                    commandLength = 3;
                    // Code, the byte of the command being acknowledged, trailing byte.
                    endPositionIndex = currentPositionIndex + (commandLength * 2);
                    if (endPositionIndex <= dataLengthReceived) {
                        matAckHandler(dataReceived.substring(currentPositionIndex + 2, endPositionIndex));
                    }
                    currentPositionIndex = endPositionIndex;
                } else if (commandCodeString.equalsIgnoreCase("21")) {
                    // Power off status
                    commandLength = 2;
                    // A two-byte power-off notice with no fields.
                    endPositionIndex = currentPositionIndex + (commandLength * 2);
                    if (endPositionIndex <= dataLengthReceived) {
                        if (sleepMatDataInterface != null)
                            sleepMatDataInterface.onMatPowerOffStatusReceived();
                    }
                    currentPositionIndex = endPositionIndex;
                } else if (commandCodeString.equalsIgnoreCase("24")) {
                    // Sleepmat Time
                    commandLength = 9;
                    // Code, day, month, two year bytes, hour, minute, second and a trailing byte
                    // that is not read.
                    endPositionIndex = currentPositionIndex + (commandLength * 2);
                    if (endPositionIndex <= dataLengthReceived) {
                        int day = Integer.parseInt(dataReceived.substring(currentPositionIndex + 2, currentPositionIndex + 4), 16);
                        int month = Integer.parseInt(dataReceived.substring(currentPositionIndex + 4, currentPositionIndex + 6), 16);
                        // The year is built by joining the decimal texts of the two year bytes,
                        // not by shifting them. For example, 0x0C and 0x22 give "12" + "34" =
                        // 1234.
                        int year = Integer.parseInt("" + Integer.parseInt(dataReceived.substring(currentPositionIndex + 6, currentPositionIndex + 8), 16) +
                                Integer.parseInt(dataReceived.substring(currentPositionIndex + 8, currentPositionIndex + 10), 16));
                        int hour = Integer.parseInt(dataReceived.substring(currentPositionIndex + 10, currentPositionIndex + 12), 16);
                        int minute = Integer.parseInt(dataReceived.substring(currentPositionIndex + 12, currentPositionIndex + 14), 16);
                        int second = Integer.parseInt(dataReceived.substring(currentPositionIndex + 14, currentPositionIndex + 16), 16);
                        if (sleepMatDataInterface != null)
                            sleepMatDataInterface.onSleepMatTimeReceived(year, month, day, hour, minute, second);
                    }
                    currentPositionIndex = endPositionIndex;
                } else if (commandCodeString.equalsIgnoreCase("25")) {
                    // Sleepmat Bell Temperature Configure
                    commandLength = 4;
                    endPositionIndex = currentPositionIndex + (commandLength * 2);
                    if (endPositionIndex <= dataLengthReceived) {
                        int isOn = Integer.parseInt(dataReceived.substring(currentPositionIndex + 2, currentPositionIndex + 4), 16);
                        int temperature = Integer.parseInt(dataReceived.substring(currentPositionIndex + 4, currentPositionIndex + 6), 16);

                        if (sleepMatDataInterface != null) {
                            // The on byte is reported inverted: 0 is passed on as 1 and any other
                            // value as 0. The temperature byte is passed through unchanged.
                            if (isOn == 0)
                                sleepMatDataInterface.onSleepMatBellTempConfigReceived(1, temperature);
                            else
                                sleepMatDataInterface.onSleepMatBellTempConfigReceived(0, temperature);
                        }
                    }
                    currentPositionIndex = endPositionIndex;
                } else if (commandCodeString.equalsIgnoreCase("26")) {
                    // Sleepmat Model Name
                    commandLength = 17;
                    // Code, a 15-byte name field and a trailing byte.
                    endPositionIndex = currentPositionIndex + (commandLength * 2);
                    if (endPositionIndex <= dataLengthReceived) {

                        String temp_model_name = dataReceived.substring(currentPositionIndex + 2, currentPositionIndex + 2 + 30);
                        String model_name = "";
                        // Name bytes are taken up to the first FF, which pads short names.
                        // ParseUtil then turns the hex into text.
                        for (int i = 0; i < 30; i += 2) {
                            if (temp_model_name.substring(i, i + 2).equalsIgnoreCase("ff"))
                                break;
                            else
                                model_name += temp_model_name.substring(i, i + 2);
                        }
                        String modelName = ParseUtil.getStringFromAscii(model_name);


                        if (sleepMatDataInterface != null) {

                            sleepMatDataInterface.onSleepMatModelNameReceived(modelName);
                        }
                    }
                    currentPositionIndex = endPositionIndex;

                } else if (commandCodeString.equalsIgnoreCase("27")) {
                    // Sleepmat Ti Value
                    commandLength = 9;
                    endPositionIndex = currentPositionIndex + (commandLength * 2);
                    if (endPositionIndex <= dataLengthReceived) {

                        // Uses the same FF-padded text scheme as the model name, over a 7-byte
                        // field.
                        String temp_model_name = dataReceived.substring(currentPositionIndex + 2, currentPositionIndex + 2 + 14);
                        String model_name = "";
                        for (int i = 0; i < 14; i += 2) {
                            if (temp_model_name.substring(i, i + 2).equalsIgnoreCase("ff"))
                                break;
                            else
                                model_name += temp_model_name.substring(i, i + 2);
                        }
                        String modelName = ParseUtil.getStringFromAscii(model_name);
                        if (sleepMatDataInterface != null)
                            sleepMatDataInterface.onTiValueReceived(modelName);
                    }
                    currentPositionIndex = endPositionIndex;
                } else if (commandCodeString.equalsIgnoreCase("28")) {
                    //Apnea Log
                    Log.e("C28", "detected 0x28");
                    // An apnea log frame is code, a 4-byte sequence number, a 1-byte sample count
                    // and two bytes per sample, with no trailing byte counted. So end = start + 12
                    // + 4 × count; for example, a count of 3 gives 24 characters.
                    int sampleCount = Integer.parseInt(dataReceived.substring(currentPositionIndex + 10, currentPositionIndex + 12), 16);
                    Log.e("C28", "sampleCount:" + sampleCount);
                    endPositionIndex = currentPositionIndex + 12 + (4 * sampleCount);

                    Log.e("C28", "tailIndex:" + endPositionIndex + "," + dataReceived.length());
                    if (endPositionIndex <= dataLengthReceived) {
                        int seq = Integer.parseInt(dataReceived.substring(currentPositionIndex + 2, currentPositionIndex + 10), 16);
                        String samples = dataReceived.substring(currentPositionIndex + 12, endPositionIndex);
                        Log.e("C28", "seq:" + seq);
                        Log.e("C28", "samples:" + samples);

                        int[] convertedSample = new int[sampleCount];
                        // Steps four characters per sample, so the array slot i / 4 runs from 0 to
                        // sampleCount - 1.
                        for (int i = 0; i < samples.length(); i += 4) {
                            // samples are little-endian 16-bit values
                            String temp_string = "";
                            temp_string += samples.substring(i + 2, i + 4);
                            temp_string += samples.substring(i, i + 2);
                            Log.e("C28", "value: " + temp_string);

                            // For example, the bytes 34 12 are swapped to 1234 above and parse as
                            // 4660.
                            int cs = Integer.parseInt(temp_string, 16);
                            convertedSample[i / 4] = cs;
                            Log.e("C28", "bs:" + ((i / 4) + 1) + ". " + cs);
                        }
                        if (sleepMatDataInterface != null)
                            sleepMatDataInterface.onApneaLogReceived(seq, sampleCount, convertedSample);
                    }
                    currentPositionIndex = endPositionIndex;

                } else if (commandCodeString.equalsIgnoreCase("B0")) {
                    // BRE Response
                    String subCode = dataReceived.substring(currentPositionIndex + 2, currentPositionIndex + 4);
                    // The B0 sub-codes are tested with separate ifs rather than else-ifs. subCode
                    // itself never changes, so at most one of them matches per frame.
                    if (subCode.equalsIgnoreCase("50")) {
                        commandLength = 4;
                        endPositionIndex = currentPositionIndex + (commandLength * 2);
                        if (endPositionIndex <= dataLengthReceived) {
                            breResponseAuthorizeStatusHandle(dataReceived.substring(currentPositionIndex + 4, currentPositionIndex + 6));
                        }
                        currentPositionIndex = endPositionIndex;
                    }

                    if (subCode.equalsIgnoreCase("51")) {
                        commandLength = 4;
                        endPositionIndex = currentPositionIndex + (commandLength * 2);
                        if (endPositionIndex <= dataLengthReceived) {
                            breResponseConnectionStatusHandle(dataReceived.substring(currentPositionIndex + 4, currentPositionIndex + 6));
                        }
                        currentPositionIndex = endPositionIndex;
                    }

                    if (subCode.equalsIgnoreCase("52")) {
                        // The version frame is B0 52, an AT length byte, AT text, a version length
                        // byte, version text, a 2-byte compilation number and a trailing byte.
                        // Lengths are converted to characters first; for example, an AT length of
                        // 3 and a version length of 4 give end = start + 4 + 2 + 6 + 2 + 8 + 4 + 2
                        // = start + 28.
                        int ATLength = Integer.parseInt(dataReceived.substring(currentPositionIndex + 4, currentPositionIndex + 6), 16) * 2;
                        int VersionLength = Integer.parseInt(dataReceived.substring(currentPositionIndex + 6 + ATLength, currentPositionIndex + 6 + ATLength + 2), 16) * 2;
                        endPositionIndex = currentPositionIndex + 4 + 2 + ATLength + 2 + VersionLength + 4 + 2;
                        if (endPositionIndex <= dataLengthReceived) {
                            breResponseSetupBreVersionHandle(dataReceived.substring(currentPositionIndex + 6, currentPositionIndex + 6 + ATLength),
                                    dataReceived.substring(currentPositionIndex + 8 + ATLength, currentPositionIndex + 8 + ATLength + VersionLength),
                                    dataReceived.substring(currentPositionIndex + 8 + ATLength + VersionLength, currentPositionIndex + 8 + ATLength + VersionLength + 4));
                        }
                        currentPositionIndex = endPositionIndex;
                    }
                    // An unknown B0 sub-code gives no way to know the frame's length, so the rest
                    // of the chunk is dropped.
                    if (!subCode.equalsIgnoreCase("50") && !subCode.equalsIgnoreCase("51") && !subCode.equalsIgnoreCase("52")) {
                        currentPositionIndex = dataLengthReceived;
                    }
                } else if (commandCodeString.equalsIgnoreCase("B1")) {
                    // SetUp Module Response
                    String subCode = dataReceived.substring(currentPositionIndex + 2, currentPositionIndex + 4);
                    if (subCode.equalsIgnoreCase("10")) {
                        commandLength = 4;
                        endPositionIndex = currentPositionIndex + (commandLength * 2);
                        if (endPositionIndex <= dataLengthReceived) {
                            breResponseSetupStatusHandle(dataReceived.substring(currentPositionIndex + 4, currentPositionIndex + 6));
                        }
                        currentPositionIndex = endPositionIndex;
                    } else if (subCode.equalsIgnoreCase("11")) {
                        // The current setup config has two length-prefixed blocks: the first
                        // length byte is at +4, and the second sits right after the first block.
                        // The end covers code and sub-code, both length bytes, both blocks and a
                        // trailing byte; for example, lengths 2 and 3 give end = start + 20. The
                        // handler receives everything from the first length byte on.
                        int length = Integer.parseInt(dataReceived.substring(currentPositionIndex + 4, currentPositionIndex + 6), 16);
                        int length2 = currentPositionIndex + 6 + length * 2;

                        int length3 = length + Integer.parseInt(dataReceived.substring(length2, length2 + 2), 16);
                        endPositionIndex = currentPositionIndex + 10 + length3 * 2;
                        if (endPositionIndex <= dataLengthReceived) {
                            breResponseSetupCurrentConfigHandle(dataReceived.substring(currentPositionIndex + 4, endPositionIndex));
                        }
                        currentPositionIndex = endPositionIndex;
                    } else if (subCode.equalsIgnoreCase("12")) {
                        // Exit Setup Module Response
                        commandLength = 4;
                        endPositionIndex = currentPositionIndex + (commandLength * 2);
                        if (endPositionIndex <= dataLengthReceived) {
                            breResponseExitSetupHandle(dataReceived.substring(currentPositionIndex + 4, currentPositionIndex + 6));
                        }
                        currentPositionIndex = endPositionIndex;
                    } else if (subCode.equalsIgnoreCase("40")) {
                        // WLAN Inquiry Response
                        int length = Integer.parseInt(dataReceived.substring(currentPositionIndex + 4, currentPositionIndex + 6), 16) * 2;
                        // The length byte is converted to characters, the payload follows it, and
                        // a trailing byte ends the frame. For example, a length byte of 0x05 gives
                        // end = start + 18.
                        endPositionIndex = currentPositionIndex + 4 + length + 4;
                        if (endPositionIndex <= dataLengthReceived) {
                            breResponseSetupWlanResultHandle(dataReceived.substring(currentPositionIndex + 6, currentPositionIndex + 6 + length));
                        }
                        currentPositionIndex = endPositionIndex;
                    } else if (subCode.equalsIgnoreCase("41")) {
                        // WLAN Inquiry Finish Response
                        commandLength = 4;
                        endPositionIndex = currentPositionIndex + (commandLength * 2);
                        if (endPositionIndex <= dataLengthReceived) {
                            breResponseSetupWlanFinishHandle(dataReceived.substring(currentPositionIndex + 4, currentPositionIndex + 6));
                        }
                        currentPositionIndex = endPositionIndex;
                    } else if (subCode.equalsIgnoreCase("42")) {
                        // WLAN Connect Response
                        commandLength = 4;
                        endPositionIndex = currentPositionIndex + (commandLength * 2);
                        if (endPositionIndex <= dataLengthReceived) {
                            breResponseSetupWlanHandle(dataReceived.substring(currentPositionIndex + 4, currentPositionIndex + 6));
                        }
                        currentPositionIndex = endPositionIndex;
                    } else if (subCode.equalsIgnoreCase("60")) {
                        // BT Inquiry Response BT Inquiry Result Signal
                        commandLength = 20 + Integer.parseInt(dataReceived.substring(currentPositionIndex + 18, currentPositionIndex + 20), 16) * 2;

                        // The byte at +18 is a length read from inside a 20-character fixed part,
                        // and one trailing byte follows the variable part. For example, 0x04 gives
                        // end = start + 30. The handler receives everything after the code and
                        // sub-code, trailing byte included.
                        endPositionIndex = currentPositionIndex + commandLength + 2;
                        if (endPositionIndex <= dataLengthReceived) {
                            breResponseSetupBtResultHandle(dataReceived.substring(currentPositionIndex + 4, endPositionIndex));
                        }
                        currentPositionIndex = endPositionIndex;
                    } else if (subCode.equalsIgnoreCase("61")) {
                        // BT Inquiry Response BT Inquiry Finish Signal
                        commandLength = 5;
                        endPositionIndex = currentPositionIndex + (commandLength * 2);
                        if (endPositionIndex <= dataLengthReceived) {
                            breResponseSetupBtFinishHandle(dataReceived.substring(currentPositionIndex + 4, currentPositionIndex + 6),
                                    dataReceived.substring(currentPositionIndex + 6, currentPositionIndex + 8));
                        }
                        currentPositionIndex = endPositionIndex;
                    } else if (subCode.equalsIgnoreCase("62")) {
                        // BT Inquiry Response BT Device Connect Confirm
                        commandLength = 5;
                        endPositionIndex = currentPositionIndex + (commandLength * 2);
                        if (endPositionIndex <= dataLengthReceived) {
                            breResponseSetupBtConfirmHandle(dataReceived.substring(currentPositionIndex + 4, currentPositionIndex + 6),
                                    dataReceived.substring(currentPositionIndex + 6, currentPositionIndex + 8));
                        }
                        currentPositionIndex = endPositionIndex;
                    } else if (subCode.equalsIgnoreCase("63")) {
                        // BT Inquiry Response BT Device Disconnect
                        commandLength = 5;
                        endPositionIndex = currentPositionIndex + (commandLength * 2);
                        if (endPositionIndex <= dataLengthReceived) {
                            breResponseSetupBtDisconnectHandle(dataReceived.substring(currentPositionIndex + 4, currentPositionIndex + 6),
                                    dataReceived.substring(currentPositionIndex + 6, currentPositionIndex + 8));
                        }
                        currentPositionIndex = endPositionIndex;
                    } else {
                        // For an unknown B1 sub-code the frame length is unknown. The scan starts
                        // at the command byte itself and moves two characters at a time until it
                        // reaches an FF or the chunk end.
                        boolean isSearchEnd = false;
                        do {
                            endPositionIndex = currentPositionIndex + 2;
                            if (dataReceived.substring(currentPositionIndex, endPositionIndex).equalsIgnoreCase("FF")) {
                                isSearchEnd = true;
                            } else {
                                currentPositionIndex = endPositionIndex;
                            }
                            if (currentPositionIndex >= dataLengthReceived)
                                isSearchEnd = true;
                        } while (!isSearchEnd);
                        // Only when an FF was found does the index step past it. For example, B1
                        // 99 00 FF 05 resumes parsing at 05, while a chunk with no FF is dropped.
                        if (currentPositionIndex < dataLengthReceived) {
                            currentPositionIndex = endPositionIndex;
                        }
                    }
                } else if (commandCodeString.equalsIgnoreCase("B2")) {
                    // BRE Configuration Response
                    String subCode = dataReceived.substring(currentPositionIndex + 2, currentPositionIndex + 4);
                    if (subCode.equalsIgnoreCase("50")) {
                        commandLength = 5;
                        endPositionIndex = currentPositionIndex + (commandLength * 2);
                        if (endPositionIndex <= dataLengthReceived) {
                            breResponseConfigureHandle(dataReceived.substring(currentPositionIndex + 4, currentPositionIndex + 6),
                                    dataReceived.substring(currentPositionIndex + 6, currentPositionIndex + 8));
                        }
                        currentPositionIndex = endPositionIndex;
                    } else if (subCode.equalsIgnoreCase("51")) {
                        // BRE Current Configuration Response
                        int status = Integer.parseInt(dataReceived.substring(currentPositionIndex + 4, currentPositionIndex + 6), 16);
                        // Only status 0 carries version fields. After the status byte one byte is
                        // skipped, then come the AT length and text, the version length and text,
                        // a 2-byte compilation number and a trailing byte, laid out like B0 52 but
                        // one byte later.
                        if (status == 0) {
                            int length = Integer.parseInt(dataReceived.substring(currentPositionIndex + 8, currentPositionIndex + 10), 16) * 2;
                            int length2 = currentPositionIndex + 10 + length;
                            int length3 = length2 + 2;
                            int length4 = Integer.parseInt(dataReceived.substring(length2, length3), 16) * 2;
                            endPositionIndex = currentPositionIndex + 8 + 2 + length + 2 + length4 + 4 + 2;
                            if (endPositionIndex <= dataLengthReceived) {
                                breResponseConfigBreVersionHandle(dataReceived.substring(currentPositionIndex + 10, currentPositionIndex + 10 + length),
                                        dataReceived.substring(length3, length3 + length4),
                                        dataReceived.substring(length3 + length4, length3 + length4 + 4), status);
                            }
                            currentPositionIndex = endPositionIndex;
                        } else {
                            // Error Case
                            commandLength = 4;
                            endPositionIndex = currentPositionIndex + (commandLength * 2);
                            // A non-zero status makes a 4-byte frame. The handler is called with
                            // empty strings, even when the chunk ends before the frame does, and
                            // it reports compilation 0.
                            breResponseConfigBreVersionHandle("", "", "", status);

                            currentPositionIndex = endPositionIndex;
                        }
                    } else if (subCode.equalsIgnoreCase("52")) {
                        // BRE Configuration Response - Change Password
                        commandLength = 5;
                        endPositionIndex = currentPositionIndex + (commandLength * 2);
                        if (endPositionIndex <= dataLengthReceived) {
                            breResponseConfigureChangePasswordHandle(dataReceived.substring(currentPositionIndex + 4, currentPositionIndex + 6),
                                    dataReceived.substring(currentPositionIndex + 6, currentPositionIndex + 8));
                        }
                        currentPositionIndex = endPositionIndex;
                    } else if (subCode.equalsIgnoreCase("53")) {
                        // BRE Configuration Response - Firmware Upgrade Response
                        commandLength = 5;
                        endPositionIndex = currentPositionIndex + (commandLength * 2);
                        if (endPositionIndex <= dataLengthReceived) {
                            parseResponseConfigFirmwareUpgradeHandle(dataReceived.substring(currentPositionIndex + 4, currentPositionIndex + 6),
                                    dataReceived.substring(currentPositionIndex + 6, currentPositionIndex + 8));
                        }
                        currentPositionIndex = endPositionIndex;
                    } else {
                        // An unknown B2 sub-code drops the rest of the chunk.
                        currentPositionIndex = dataLengthReceived;
                    }
                } else {
                    // An unknown command byte: the whole chunk is logged, then skipped up to just
                    // past the next FF, the same way as an unknown B1 sub-code.
                    boolean isSearchEnd = false;
                    Log.e("Data", "638: " + dataReceived);
                    do {
                        endPositionIndex = currentPositionIndex + 2;
                        if (dataReceived.substring(currentPositionIndex, endPositionIndex).equalsIgnoreCase("FF")) {
                            isSearchEnd = true;
                        } else {
                            currentPositionIndex = endPositionIndex;
                        }
                        if (currentPositionIndex >= dataLengthReceived)
                            isSearchEnd = true;
                    } while (!isSearchEnd);
                    if (currentPositionIndex < dataLengthReceived) {
                        currentPositionIndex = endPositionIndex;
                    }
                }
            }
        }
    }

    /**
     * Replaces the single listener. Passing null silences every callback.
     */
    public void setListener(SleepMatDataInterface sleepMatDataInterface) {
        this.sleepMatDataInterface = sleepMatDataInterface;
    }

    /**
     * Adds one raw packet to the cached day and drives the download. While appendData says the day
     * is unfinished, the next packet is requested with the number of bytes held so far. Once it is
     * finished, the day is expanded into logs; a failed expansion wipes the stored files and the
     * cache and restarts the download from 0.
     */
    void parseLogDataRaw(int year, int month, int day, int index, int dataSize, String dataReceived) {


        // getInstance is called ahead of the static lookup, and its result is not kept.
        SleepLogRawCache.getInstance();
        SleepLogRaw sleepLogRaw = SleepLogRawCache.getSleepLogRaw(year, month, day);

        boolean isEnd = sleepLogRaw.appendData(index, dataSize, dataReceived);


        // A one-byte packet other than FF resets ffMarker to -1. extractSleepLogRaw will then
        // record the position of the next FF count byte it meets.
        if (dataSize == 1 && (Integer.parseInt("" + dataReceived.subSequence(0, 2), 16) != 0xFF)) {
            sleepLogRaw.ffMarker = -1;
        }


        if (!isEnd) {
            Log.e("CK", "not end");
            // For example, 200 hex characters held request packet offset 100.
            sleepmat.requestSleepLogPacket(sleepLogRaw.raw.length() / 2);
        } else {


            SleepLog sleepLog = extractSleepLogRaw(sleepLogRaw, year, month, day);
            if (sleepLog == null) {
                Log.e("RESETERROR", "DELETE");
                // Extraction failed: stored files are deleted, the directory is checked, every
                // cached day is dropped, and the download restarts from 0.
                MatClassicBT.deleteAllFiles();
                MatClassicBT.checkDirectory();
                SleepLogRawCache.getInstance().sleepLogRaws = new HashMap<>();
                sleepmat.requestSleepLogPacket(0);
            } else {
                Log.e("RESETERROR", "NO ERROR");
                if (sleepMatDataInterface != null)
                    sleepMatDataInterface.onSleepLogReceived(sleepLog);
            }
        }
    }

    /**
     * Expands a day's raw bytes into 1440 minute slots for state, sound average, sound peak,
     * temperature and breath rate. It then reports the sound, BPM and temperature logs, saves the
     * raw data and returns the sleep log. A bad hour, minute or record length returns null, with
     * no callbacks and nothing saved.
     */
    private SleepLog extractSleepLogRaw(SleepLogRaw sleepLogRaw, int y, int m, int d) {
        Log.e("EDIT", "---" + y + "-" + m + "-" + d);
        SleepLogState[] sleepLogMap = createMinuteMap();
        // -99 marks a minute with no record. It reaches the logs as a run of its own.
        sleepLogRaw.soundAvg = createMap(-99);
        sleepLogRaw.soundMax = createMap(-99);
        sleepLogRaw.temperature = createMap(-99);
        sleepLogRaw.bpm = createMap(-99);
        boolean isToday = isCurrentDate(y, m, d);

        // A slot is set to 1 once its first record has filled it. Later records for that minute
        // take the repeat path instead.
        int[] mapCheck = createMap(0);
        boolean hasError = false;

        if (sleepLogRaw.raw != null && sleepLogRaw.raw.length() != 0) {
            int length = sleepLogRaw.raw.length();
            // Parsing starts at character 12, past the first six bytes of the raw data.
            int cursor = 12;

            // Minute slot of the most recent record, used below to blank the rest of today's map.
            int finalMinute = 0;

            // Last real temperature, carried forward into minutes whose thermal byte is 0x7F. It
            // is 127 until a real reading is seen.
            int tempTemperature = 127;
            SleepLogState overrideState = SleepLogState.BABY_NONE_STATE;
            // Minute awaiting restoration, or -1 when there is none. While one is pending, the
            // next first-time absence record rewrites it with the saved state, sound and
            // temperature.
            int overrideStartIndex = -1;
            int overrideSoundAvg = -1;
            int overrideSoundMax = -1;
            int overrideTemperature = -1;
            while (true) {
                // Each block starts with an hour byte and a record count. An hour above 23 ends
                // the data.
                int hr = Integer.parseInt(sleepLogRaw.raw.substring(cursor, cursor + 2), 16);
                cursor += 2;
                int count = Integer.parseInt(sleepLogRaw.raw.substring(cursor, cursor + 2), 16);
                cursor += 2;

                // Records the character position of the first FF count byte met while ffMarker is
                // -1.
                if (count == 0xFF && sleepLogRaw.ffMarker == -1) {
                    sleepLogRaw.ffMarker = cursor - 2;
                }


                if (hr > 23) {
                    break;
                } else {
                    // A counted block has exactly count records in this hour, each seven bytes:
                    // minute, breath rate, distance, sleep index, thermal, sound average and sound
                    // peak.
                    if (count != 255) {
                        // fixed number of records for this hour
                        for (int i = 0; i < count; i++) {
                            // A record needs 14 characters. A short one is treated as corrupt and
                            // aborts the whole day.
                            if (cursor + 12 + 2 <= length) {
                                int minute = Integer.parseInt(sleepLogRaw.raw.substring(cursor, cursor + 2), 16);
                                cursor += 2;
                                int breathRate = Integer.parseInt(sleepLogRaw.raw.substring(cursor, cursor + 2), 16);
                                cursor += 2;
                                int distance = Integer.parseInt(sleepLogRaw.raw.substring(cursor, cursor + 2), 16);
                                cursor += 2;
                                int sleepIndex = Integer.parseInt(sleepLogRaw.raw.substring(cursor, cursor + 2), 16);
                                cursor += 2;

                                SleepLogState sleepLogState = getSleepLogState(distance, sleepIndex);

                                int thermalIndex = Integer.parseInt(sleepLogRaw.raw.substring(cursor, cursor + 2), 16);
                                cursor += 2;
                                int sAvg = Integer.parseInt(sleepLogRaw.raw.substring(cursor, cursor + 2), 16);
                                cursor += 2;
                                int sMax = Integer.parseInt(sleepLogRaw.raw.substring(cursor, cursor + 2), 16);
                                cursor += 2;


                                // bAvg reads back the record's fourth byte, the same byte as
                                // sleepIndex. It is stored as the minute's breath rate only for
                                // sleeping states and values below 0x80.
                                int bAvg = Integer.parseInt(sleepLogRaw.raw.substring(cursor - 8, cursor - 6), 16);


                                // For example, hour 0x02 and minute 0x1E give minute slot 150.
                                finalMinute = (hr * 60) + minute;
                                if (hr >= 24) {
                                    hasError = true;
                                    Log.e("RESETERROR", "MAT LOG DATA HR-1");
                                    break;
                                } else if (minute >= 60) {
                                    hasError = true;
                                    Log.e("RESETERROR", "MAT LOG DATA MIN-1");
                                    break;
                                } else {
                                    if (finalMinute < 1440) {
                                        // The first record for a minute sets its state, breath
                                        // rate and temperature, and its sound values rounded down
                                        // to a multiple of 10, so 47 becomes 40.
                                        if (mapCheck[finalMinute] == 0) {
                                            // USE_PREVIOUS_MINUTE takes the state already in the
                                            // slot before, or absence at minute 0.
                                            if (sleepLogState == SleepLogState.USE_PREVIOUS_MINUTE) {
                                                sleepLogState = modifySleepLogState(sleepLogState, sleepLogMap, finalMinute);
                                            }
                                            sleepLogMap[finalMinute] = sleepLogState;

                                            sleepLogRaw.soundAvg[finalMinute] = ((sAvg / 10) * 10);
                                            sleepLogRaw.soundMax[finalMinute] = ((sMax / 10) * 10);
                                            if (sleepLogState == SleepLogState.BABY_SLEEPING || sleepLogState == SleepLogState.BABY_SLEEPING_MANUAL)
                                                if (bAvg >= 0)
                                                    if (bAvg < 0x80) //128
                                                        sleepLogRaw.bpm[finalMinute] = bAvg;

                                            //check for thermal
                                            if (thermalIndex != 0x7F) {
                                                sleepLogRaw.temperature[finalMinute] = thermalIndex;
                                                tempTemperature = thermalIndex;
                                            } else {
                                                sleepLogRaw.temperature[finalMinute] = tempTemperature;
                                            }

                                            mapCheck[finalMinute] = 1;

                                            // An absence record ends a pending override by writing
                                            // the saved values back into that minute.
                                            if (sleepLogState == SleepLogState.BABY_ABSENCE && overrideStartIndex != -1) {
                                                sleepLogMap[overrideStartIndex] = overrideState;
                                                sleepLogRaw.soundAvg[overrideStartIndex] = overrideSoundAvg;
                                                sleepLogRaw.soundMax[overrideStartIndex] = overrideSoundMax;
                                                sleepLogRaw.temperature[overrideStartIndex] = overrideTemperature;
                                                overrideStartIndex = -1;
                                            }
                                        } else {
                                            // A repeat record for a filled minute works as
                                            // follows. USE_PREVIOUS_MINUTE records are ignored.
                                            // Absence records with a breath rate of 30 or more
                                            // leave the minute as it is. Any other record replaces
                                            // the minute's state, sound and temperature but not
                                            // its breath rate.
                                            if (sleepLogState != SleepLogState.USE_PREVIOUS_MINUTE) {

                                                if (SleepLogState.BABY_ABSENCE == sleepLogState
                                                        && (SleepLogState.BABY_ABSENCE != sleepLogState || breathRate >= 30)
                                                ) {
                                                    if (SleepLogState.BABY_ABSENCE == sleepLogState && breathRate < 30) {
                                                        overrideSoundAvg = ((sAvg / 10) * 10);
                                                        overrideSoundMax = ((sMax / 10) * 10);
                                                        if (thermalIndex != 0x7F) {
                                                            overrideStartIndex = finalMinute;
                                                            overrideState = sleepLogState;
                                                            overrideTemperature = thermalIndex;

                                                        } else {
                                                            overrideStartIndex = finalMinute;
                                                            overrideState = sleepLogState;
                                                            overrideTemperature = tempTemperature;
                                                        }
                                                    }
                                                } else {
                                                    sleepLogMap[finalMinute] = sleepLogState;
                                                    sleepLogRaw.soundAvg[finalMinute] = ((sAvg / 10) * 10);
                                                    sleepLogRaw.soundMax[finalMinute] = ((sMax / 10) * 10);
                                                    if (thermalIndex != 0x7F) {
                                                        sleepLogRaw.temperature[finalMinute] = thermalIndex;
                                                        tempTemperature = thermalIndex;
                                                    } else {
                                                        sleepLogRaw.temperature[finalMinute] = tempTemperature;
                                                    }
                                                }
                                            }
                                        }

                                    } else {
                                        hasError = true;
                                        Log.e("RESETERROR", "MAT LOG DATA ERROR-1440-1");
                                        break;
                                    }
                                }
                            } else {
                                Log.e("RESETERROR", "MAT LOG DATA ERROR1");
                                hasError = true;
                                break;
                            }
                        }


                    } else {
                        // records until the end of the data, a new hour is marked by FF
                        while (cursor < length) {
                            // An open-ended block runs to the end of the data. The 14-character
                            // check covers a normal record, and an hour marker adds four more
                            // characters.
                            if ((cursor + 14) <= length) {
                                int minute = Integer.parseInt(sleepLogRaw.raw.substring(cursor, cursor + 2), 16);
                                cursor += 2;
                                int breathRate = Integer.parseInt(sleepLogRaw.raw.substring(cursor, cursor + 2), 16);
                                cursor += 2;
                                // A second byte of 255 marks a new hour: the first byte is the
                                // hour, and the real minute and breath rate follow. For example,
                                // 05 FF 0A ... sets hour 5, minute 10.
                                if (breathRate == 255) {
                                    hr = minute;
                                    minute = Integer.parseInt(sleepLogRaw.raw.substring(cursor, cursor + 2), 16);
                                    cursor += 2;
                                    breathRate = Integer.parseInt(sleepLogRaw.raw.substring(cursor, cursor + 2), 16);
                                    cursor += 2;

                                    // A marker with nothing after it ends the block.
                                    if (cursor >= length) {
                                        break;
                                    }


                                }


                                int distance = Integer.parseInt(sleepLogRaw.raw.substring(cursor, cursor + 2), 16);
                                cursor += 2;
                                int sleepIndex = Integer.parseInt(sleepLogRaw.raw.substring(cursor, cursor + 2), 16);
                                cursor += 2;
                                SleepLogState sleepLogState = getSleepLogState(distance, sleepIndex);
                                int thermalIndex = Integer.parseInt(sleepLogRaw.raw.substring(cursor, cursor + 2), 16);
                                cursor += 2;
                                int sAvg = Integer.parseInt(sleepLogRaw.raw.substring(cursor, cursor + 2), 16);
                                cursor += 2;
                                int sMax = Integer.parseInt(sleepLogRaw.raw.substring(cursor, cursor + 2), 16);
                                cursor += 2;
                                int bAvg = Integer.parseInt(sleepLogRaw.raw.substring(cursor - 8, cursor - 6), 16);


                                // The minute slot is filled by the same first-record and
                                // repeat-record rules as in the counted block.
                                finalMinute = (hr * 60) + minute;


                                if (hr >= 24) {
                                    hasError = true;
                                    Log.e("RESETERROR", "MAT LOG DATA HR-2");
                                    break;
                                } else if (minute >= 60) {
                                    hasError = true;
                                    Log.e("RESETERROR", "MAT LOG DATA MIN-2");
                                    break;
                                } else {
                                    if (finalMinute < 1440) {
                                        if (mapCheck[finalMinute] == 0) {

                                            if (sleepLogState == SleepLogState.USE_PREVIOUS_MINUTE) {
                                                sleepLogState = modifySleepLogState(sleepLogState, sleepLogMap, finalMinute);
                                            }
                                            sleepLogMap[finalMinute] = sleepLogState;

                                            sleepLogRaw.soundAvg[finalMinute] = ((sAvg / 10) * 10);
                                            sleepLogRaw.soundMax[finalMinute] = ((sMax / 10) * 10);

                                            if (sleepLogState == SleepLogState.BABY_SLEEPING || sleepLogState == SleepLogState.BABY_SLEEPING_MANUAL)
                                                if (bAvg >= 0)
                                                    if (bAvg < 0x80) //128
                                                        sleepLogRaw.bpm[finalMinute] = bAvg;

                                            //check for thermal
                                            if (thermalIndex != 0x7F) {
                                                sleepLogRaw.temperature[finalMinute] = thermalIndex;
                                                tempTemperature = thermalIndex;
                                            } else {
                                                sleepLogRaw.temperature[finalMinute] = tempTemperature;
                                            }

                                            mapCheck[finalMinute] = 1;

                                            if (sleepLogState == SleepLogState.BABY_ABSENCE && overrideStartIndex != -1) {
                                                sleepLogMap[overrideStartIndex] = overrideState;
                                                sleepLogRaw.soundAvg[overrideStartIndex] = overrideSoundAvg;
                                                sleepLogRaw.soundMax[overrideStartIndex] = overrideSoundMax;
                                                sleepLogRaw.temperature[overrideStartIndex] = overrideTemperature;
                                                overrideStartIndex = -1;
                                            }
                                        } else {

                                            if (sleepLogState != SleepLogState.USE_PREVIOUS_MINUTE) {

                                                if (SleepLogState.BABY_ABSENCE == sleepLogState && (SleepLogState.BABY_ABSENCE != sleepLogState || breathRate >= 30)) {
                                                    if (SleepLogState.BABY_ABSENCE == sleepLogState && breathRate < 30) {
                                                        overrideSoundAvg = ((sAvg / 10) * 10);
                                                        overrideSoundMax = ((sMax / 10) * 10);
                                                        if (thermalIndex != 0x7F) {
                                                            overrideStartIndex = finalMinute;
                                                            overrideState = sleepLogState;
                                                            overrideTemperature = thermalIndex;

                                                        } else {
                                                            overrideStartIndex = finalMinute;
                                                            overrideState = sleepLogState;
                                                            overrideTemperature = tempTemperature;
                                                        }
                                                    }
                                                } else {
                                                    sleepLogMap[finalMinute] = sleepLogState;
                                                    sleepLogRaw.soundAvg[finalMinute] = ((sAvg / 10) * 10);
                                                    sleepLogRaw.soundMax[finalMinute] = ((sMax / 10) * 10);

                                                    //check for thermal
                                                    if (thermalIndex != 0x7F) {
                                                        sleepLogRaw.temperature[finalMinute] = thermalIndex;
                                                        tempTemperature = thermalIndex;
                                                    } else {
                                                        sleepLogRaw.temperature[finalMinute] = tempTemperature;
                                                    }
                                                }
                                            }
                                        }
                                    } else {
                                        hasError = true;
                                        Log.e("RESETERROR", "MAT LOG DATA ERROR-1440-2");
                                        break;
                                    }
                                }
                            } else {
                                Log.e("RESETERROR", "MAT LOG DATA ERROR2");
                                hasError = true;
                                break;
                            }
                        }

                    }

                    // A record error also stops the outer loop, and null is returned below.
                    if (hasError) {
                        Log.e("RESETERROR", "MAT LOG DATA ERROR3");
                        break;
                    }

                    // The end of the data ends parsing; otherwise the next hour block follows.
                    if ((cursor) >= length) {
                        break;
                    }
                }
            }

            // For today's log, the minutes after the last record read are set to BABY_NONE_STATE
            // rather than left as absence. For example, a last record at minute 615 clears 616 to
            // 1439. Only the state map is changed.
            if (isToday) {
                for (int i = finalMinute + 1; i < 1440; i++) {
                    sleepLogMap[i] = SleepLogState.BABY_NONE_STATE;
                }
            }


        }


        // The sound, BPM and temperature callbacks fire before the raw data is saved and before
        // the sleep log goes back to parseLogDataRaw, which reports it.
        if (!hasError) {

            if (sleepMatDataInterface != null) {
                SoundLog soundLog = new SoundLog();
                soundLog.year = y;
                soundLog.month = m;
                soundLog.day = d;
                soundLog.soundAverage = getSoundLogRecordsFromMinuteMap(sleepLogRaw.soundAvg);
                soundLog.soundPeak = getSoundLogRecordsFromMinuteMap(sleepLogRaw.soundMax);
                sleepMatDataInterface.onSoundLogReceived(soundLog);
            }

            if (sleepMatDataInterface != null) {
                sleepMatDataInterface.onBPMLogReceived(geBPMLogFromMinuteMap(sleepLogRaw.bpm, y, m, d));
            }

            if (sleepMatDataInterface != null) {
                sleepMatDataInterface.onTemperatureLogReceived(getTemperatureLogFromMinuteMap(sleepLogRaw.temperature, y, m, d));
            }

            if (sleepLogRaw.raw != null) {


                try {
                    // A failed save is only printed, and the logs are still returned.
                    SleepLogRawCache.saveSleepLog(sleepLogRaw);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }


            SleepLog sleepLog = getSleepLogFromMinuteMap(sleepLogMap, y, m, d);
            return sleepLog;
        } else {
            Log.e("RESETERROR", "MAT LOG DATA ERROR4");
            return null;
        }
    }

    /**
     * Only USE_PREVIOUS_MINUTE is changed. At minute 0 it becomes absence; at any other minute it
     * copies whatever the slot before holds, including the absence default.
     */
    private SleepLogState modifySleepLogState(SleepLogState sleepLogState, SleepLogState[] sleepLogMap, int finalMinute) {
        if (sleepLogState == SleepLogState.USE_PREVIOUS_MINUTE) {
            if (finalMinute != 0)
                return sleepLogMap[finalMinute - 1];
            else
                return SleepLogState.BABY_ABSENCE;
        } else
            return sleepLogState;
    }

    /**
     * A 1440-slot state map that defaults to absence, so minutes with no record read as absent.
     */
    private SleepLogState[] createMinuteMap() {
        SleepLogState[] minuteMap = new SleepLogState[24 * 60];
        try {
            for (int i = 0; i < minuteMap.length; i++) {
                minuteMap[i] = SleepLogState.BABY_ABSENCE;
            }
        } catch (Exception e) {
            Log.e("KKK", "e- " + e.getMessage());
            e.printStackTrace();
        }

        return minuteMap;
    }

    /**
     * A 1440-slot value map filled with defaultValue.
     */
    private int[] createMap(int defaultValue) {
        int[] minuteMap = new int[24 * 60];
        for (int i = 0; i < minuteMap.length; i++) {
            minuteMap[i] = defaultValue;
        }

        return minuteMap;
    }

    /**
     * Run-length encodes a minute map. A record is written at minute 0, since the -100 start value
     * differs from the -99 default and from byte values, then at each minute where the value
     * changes, and always at 23:59. For example, -99 for 00:00 to 00:59 and 40 after that gives
     * 00:00 = -99, 01:00 = 40 and 23:59 = 40.
     */
    private List<SoundLogRecord> getSoundLogRecordsFromMinuteMap(int[] datamap) {
        List<SoundLogRecord> list = new ArrayList<>();
        int storedValue = -100;

        for (int i = 0; i < datamap.length; i++) {
            int v = datamap[i];
            if (storedValue != v || i == 24 * 60 - 1) {
                SoundLogRecord r = new SoundLogRecord();
                r.hour = i / 60;
                r.minute = i % 60;
                r.sound = v;
                list.add(r);
                storedValue = v;
            }
        }

        return list;
    }

    /**
     * Same run-length scheme as the sound records, applied to the temperature map.
     */
    private TemperatureLog getTemperatureLogFromMinuteMap(int[] datamap, int y, int m, int d) {
        TemperatureLog tempLog = new TemperatureLog();
        tempLog.year = y;
        tempLog.month = m;
        tempLog.day = d;
        tempLog.temperatureLog = new ArrayList<>();

        int storedValue = -100;
        for (int i = 0; i < datamap.length; i++) {
            int v = datamap[i];
            if (storedValue != v || i == 24 * 60 - 1) {
                TemperatureLogRecord r = new TemperatureLogRecord();
                r.hour = i / 60;
                r.minute = i % 60;
                r.temperature = v;
                tempLog.temperatureLog.add(r);
                storedValue = v;
            }
        }

        return tempLog;
    }

    /**
     * Same run-length scheme as the sound records, applied to the breath rate map.
     */
    private BPMLog geBPMLogFromMinuteMap(int[] datamap, int y, int m, int d) {
        BPMLog bpmLog = new BPMLog();
        bpmLog.year = y;
        bpmLog.month = m;
        bpmLog.day = d;
        bpmLog.bpm = new ArrayList<>();

        int storedValue = -100;
        for (int i = 0; i < datamap.length; i++) {
            int v = datamap[i];
            if (storedValue != v || i == 24 * 60 - 1) {
                BPMLogRecord r = new BPMLogRecord();
                r.hour = i / 60;
                r.minute = i % 60;
                r.bpm = v;
                bpmLog.bpm.add(r);
                storedValue = v;
            }
        }

        return bpmLog;
    }

    /**
     * Returns each listed state's name. Any other value, null included, gives BABY_NONE_STATE.
     */
    private String getString(SleepLogState s) {
        if (s == SleepLogState.BABY_NONE_STATE) {
            return "BABY_NONE_STATE";
        } else if (s == SleepLogState.BABY_ABSENCE) {
            return "BABY_ABSENCE";
        } else if (s == SleepLogState.BABY_MOVING) {
            return "BABY_MOVING";
        } else if (s == SleepLogState.BABY_SLEEPING) {
            return "BABY_SLEEPING";
        } else if (s == SleepLogState.BABY_SLEEPING_MANUAL) {
            return "BABY_SLEEPING_MANUAL";
        } else if (s == SleepLogState.USE_PREVIOUS_MINUTE) {
            return "USE_PREVIOUS_MINUTE";

        } else if (s == SleepLogState.BABY_CRYING) {
            return "BABY_CRYING";
        } else {
            return "BABY_NONE_STATE";

        }
    }

    /**
     * Fills one-minute absence gaps by giving the absent minute the state of the minute before. It
     * works in place from left to right, so a filled minute counts as non-absence for the next
     * step. Sleeping, absent, moving becomes sleeping, sleeping, moving, while a two-minute gap is
     * left alone. Minutes 0 and 1439 are never changed.
     */
    private void fixSleepLog(SleepLogState[] datamap) {
        for (int i = 1; i < datamap.length - 1; i++) {
            SleepLogState before = datamap[i - 1];

            SleepLogState current = datamap[i];


            SleepLogState after = datamap[i + 1];

            //if before and after not absence
            if (before != SleepLogState.BABY_ABSENCE
                    && current == SleepLogState.BABY_ABSENCE
                    && after != SleepLogState.BABY_ABSENCE) {
                datamap[i] = datamap[i - 1];
                Log.e("S-LOG", "Absence convert to Previous state at " + (i / 60) + ":" + (i % 60));
            }
        }
    }

    /**
     * Smooths the caller's array in place with fixSleepLog, then run-length encodes the states.
     * The first comparison is against BABY_NONE_STATE, so minute 0 is written only if its state
     * differs from that; 23:59 is always written.
     */
    private SleepLog getSleepLogFromMinuteMap(SleepLogState[] datamap, int y, int m, int d) {


        Log.e("S-LOG", y + "-" + m + "-" + d);


        fixSleepLog(datamap);

        SleepLog sleepLog = new SleepLog();
        sleepLog.year = y;
        sleepLog.month = m;
        sleepLog.day = d;
        sleepLog.sleepLogRecords = new ArrayList<>();

        SleepLogState storedValue = SleepLogState.BABY_NONE_STATE;
        for (int i = 0; i < datamap.length; i++) {
            SleepLogState v = datamap[i];
            if (storedValue != v || i == 24 * 60 - 1) {
                SleepLogRecord r = new SleepLogRecord();
                r.hour = i / 60;
                r.minute = i % 60;
                r.second = 0;
                r.state = v;
                sleepLog.sleepLogRecords.add(r);
                storedValue = v;
            }
        }


        return sleepLog;
    }


    /**
     * The order of the tests matters. Distance 0 or 2 is first checked with sleep index 255
     * (USE_PREVIOUS_MINUTE) and 127 (absence). Then distances 1 and 3 mean moving; 4, 6, 20 and 22
     * mean absence; 8 and 10 mean crying; 16 and 18 mean USE_PREVIOUS_MINUTE. A distance matching
     * the 0xE0 mask test, such as 0x61, also means USE_PREVIOUS_MINUTE. A sleep index with bit
     * 0x80 set means absence, and every other pair means BABY_SLEEPING.
     */
    private SleepLogState getSleepLogState(int distance, int sleepIndex) {
        SleepLogState sleepLogState = SleepLogState.BABY_NONE_STATE;
        if ((distance == 0 || distance == 0x02) && sleepIndex == 255) {
            Log.e("EDIT", "Initializing");
            sleepLogState = SleepLogState.USE_PREVIOUS_MINUTE;
        } else if ((distance == 0 || distance == 0x02) && sleepIndex == 127) {
            sleepLogState = SleepLogState.BABY_ABSENCE;
        } else if (distance == 1 || distance == 3) {
            sleepLogState = SleepLogState.BABY_MOVING;
        } else if (distance == 0x04) {
            sleepLogState = SleepLogState.BABY_ABSENCE;
        } else if (distance == 6) {
            sleepLogState = SleepLogState.BABY_ABSENCE;
        } else if (distance == 8 || distance == 10) {
            sleepLogState = SleepLogState.BABY_CRYING;
        } else if (distance == 16 || distance == 18) {
            Log.e("EDIT", "Apnea");
            sleepLogState = SleepLogState.USE_PREVIOUS_MINUTE;
        } else if (distance == 20 || distance == 22) {
            sleepLogState = SleepLogState.BABY_ABSENCE;

        } else if ((distance & 0xE0) == 0x60 || (distance & 0xE0) == 0x70) {
            Log.e("EDIT", "Error");
            sleepLogState = SleepLogState.USE_PREVIOUS_MINUTE;
        } else if ((sleepIndex & 0x80) != 0) {
            sleepLogState = SleepLogState.BABY_ABSENCE;
        } else {
            if ((distance == 0x02 || distance == 0x00) && sleepIndex == 0) {
                sleepLogState = SleepLogState.BABY_SLEEPING;
            } else {
                sleepLogState = SleepLogState.BABY_SLEEPING;
            }
        }
        return sleepLogState;
    }


    /**
     * Builds a SleepLog from one complete 03/A3 frame: the date comes from the header, then
     * five-byte records of hour, minute, second, distance and sleep index, each with its state
     * from getSleepLogState. i counts bytes in steps of 5 and is doubled for character positions,
     * so a size of 10 reads records at bytes 0 and 5.
     */
    SleepLog parseLogData(String dataReceived) {
        SleepLog sleepLog = new SleepLog();
        sleepLog.sleepLogRecords = new ArrayList<>();
        sleepLog.year = Integer.parseInt(dataReceived.substring(4, 8), 16);
        sleepLog.month = Integer.parseInt(dataReceived.substring(8, 10), 16);
        sleepLog.day = Integer.parseInt(dataReceived.substring(10, 12), 16);

        int size = Integer.parseInt(dataReceived.substring(12, 16), 16);
        String dataset = dataReceived.substring(16);

        for (int i = 0; i < size; i += 5) {
            if (i == 0) {
                // If the first record does not start at 00:00:00, an absence record at midnight is
                // inserted ahead of it, so the log starts at midnight.
                if ((Integer.parseInt(dataset.substring(i * 2, i * 2 + 2), 16) == 0) &&
                        (Integer.parseInt(dataset.substring(i * 2 + 2, i * 2 + 4), 16) == 0) &&
                        (Integer.parseInt(dataset.substring(i * 2 + 4, i * 2 + 6), 16) == 0)) {

                } else {
                    SleepLogRecord r = new SleepLogRecord();
                    r.hour = 0;
                    r.minute = 0;
                    r.second = 0;
                    r.state = SleepLogState.BABY_ABSENCE;
                    sleepLog.sleepLogRecords.add(r);

                }
            }

            SleepLogRecord r = new SleepLogRecord();
            r.hour = Integer.parseInt(dataset.substring(i * 2, i * 2 + 2), 16);
            r.minute = Integer.parseInt(dataset.substring(i * 2 + 2, i * 2 + 4), 16);
            r.second = Integer.parseInt(dataset.substring(i * 2 + 4, i * 2 + 6), 16);
            r.state = getSleepLogState(Integer.parseInt(dataset.substring(i * 2 + 6, i * 2 + 8), 16), Integer.parseInt(dataset.substring(i * 2 + 8, i * 2 + 10), 16));
            sleepLog.sleepLogRecords.add(r);
        }

        // An empty log becomes a single absence record at midnight.
        if (size == 0) {
            SleepLogRecord r = new SleepLogRecord();
            r.hour = 0;
            r.minute = 0;
            r.second = 0;
            r.state = SleepLogState.BABY_ABSENCE;
            sleepLog.sleepLogRecords.add(r);
        }

        return sleepLog;
    }

    /**
     * Receives the length byte and then the data. The byte count is converted to characters, and
     * each four characters make one little-endian sample, so L bytes produce L / 2 callbacks. For
     * example, 04 3412 7856 reports 0x1234 and then 0x5678.
     */
    void breathscopeHandler(String dataReceived) {

        int length = Integer.parseInt(dataReceived.substring(0, 2), 16);
        length *= 2;
        String dataset = dataReceived.substring(2);
        String temp2 = "";
        int value;

        // temp2 is cleared after each sample, so each value is built from exactly two bytes.
        for (int i = 0; i < length; i += 4) {
            // little-endian 16-bit sample
            temp2 += dataset.substring(i + 2, i + 4);
            temp2 += dataset.substring(i, i + 2);
            value = Integer.parseInt(temp2, 16);
            if (sleepMatDataInterface != null)
                sleepMatDataInterface.onBreathScopeReceived(value);

            temp2 = "";

        }
    }


    /**
     * Decodes the status and breath-rate bytes into the shared MatStatus, which is reset first. It
     * then reports that object, along with the frame text rebuilt as 01 + data + rssi + ff.
     */
    void babyStatusHandle(String dataReceived, String rssiString) {
        MatStatus matStatus = MatStatus.getInstance();
        matStatus.reset();
        // The RSSI byte is sorted into levels 1 to 6, which rise with the byte value. A missing
        // RSSI, passed in as FF, lands in level 6.
        int dBm_X = Integer.parseInt(rssiString, 16);

        int status = Integer.parseInt(dataReceived.substring(0, 2), 16);
        int breathRate = Integer.parseInt(dataReceived.substring(2, 4), 16);

        //SignalStrength
        if (dBm_X < 0xAA) { //0xAA =170
            matStatus.matRssi = 1;
        } else if (dBm_X >= 0xAA && dBm_X < 0xAD) { //0xAD  = 173
            matStatus.matRssi = 2;
        } else if (dBm_X >= 0xAD && dBm_X < 0xB0) { //0xB0 =176
            matStatus.matRssi = 3;
        } else if (dBm_X >= 0xB0 && dBm_X < 0xB4) { //0xB4 =180
            matStatus.matRssi = 4;
        } else if (dBm_X >= 0xB4 && dBm_X < 0xC0) { //0xC0 =192
            matStatus.matRssi = 5;
        } else {
            matStatus.matRssi = 6;
        }

        //Error
        if ((status & 0xE0) == 0x60 || (status & 0xE0) == 0x70) {
            // An error is set only when the status has 011 as its top three bits and 1 or 8 as its
            // low nibble, and the error code is that nibble. For example, 0x61 gives code 1.
            if ((status & 0x0F) == 0x01 || (status & 0x0F) == 0x08) {
                matStatus.matErrorCode = status & 0x0F;
                matStatus.matError = true;
                matStatus.babyStatus = MatBabyStatus.BABY_STATUS_ERROR;
                matStatus.babySleeping = false;
            } else {
                matStatus.matErrorCode = -1;
                matStatus.matError = false;
            }
        } else {
            matStatus.matErrorCode = -1;
            matStatus.matError = false;
        }


        // Status bit 0x02 flags low battery, whatever the other bits hold.
        if ((status & 0x02) != 0) {
            matStatus.matBatteryLow = true;
        } else {
            matStatus.matBatteryLow = false;
        }

        // With status 0 or 2, a breath rate of FF means initializing and 7F means no baby. These
        // states, and the error state, skip the classification below.
        if (status == 0 || status == 2) {
            if (breathRate == 0xFF) {
                matStatus.matInit = true;
                matStatus.babyStatus = MatBabyStatus.BABY_STATUS_INITIALIZEING;
            } else if (breathRate == 0x7F) {
                matStatus.noBaby = true;
                matStatus.babyStatus = MatBabyStatus.BABY_STATUS_NOBABY;
            }
        }

        // Classification runs only when no earlier state was set and status bit 0x80 is clear. The
        // tests run in order: the listed status pairs first, then a breath rate with bit 0x80 set,
        // which gives indeterminate, then status 0 or 2 with a breath rate of 0, which gives apnea
        // alarm cleared.
        if (matStatus.babyStatus != MatBabyStatus.BABY_STATUS_INITIALIZEING
                && matStatus.babyStatus != MatBabyStatus.BABY_STATUS_NOBABY
                && matStatus.babyStatus != MatBabyStatus.BABY_STATUS_ERROR
                && (status & 0x80) == 0) {
            if (status == 0x01 || status == 0x03) {
                matStatus.babyMoving = true;
                matStatus.babyStatus = MatBabyStatus.BABY_STATUS_MOVING;
            } else if (status == 0x04 || status == 0x06) {
                matStatus.babyAbsence = true;
                matStatus.babyStatus = MatBabyStatus.BABY_STATUS_ABSENCE;
            } else if (status == 0x08 || status == 0x0A) {
                matStatus.babyWakeUp = true;
                matStatus.babyStatus = MatBabyStatus.BABY_STATUS_WAKEUP;
            } else if (status == 0x10 || status == 0x12) {
                matStatus.babyApnea = true;
                matStatus.babyStatus = MatBabyStatus.BABY_STATUS_APNEA;
            } else if (status == 0x14 || status == 0x16) {
                matStatus.babyToggle = true;
                matStatus.babyStatus = MatBabyStatus.BABY_STATUS_INDETERMINATE;
            } else if ((breathRate & 0x80) != 0) {
                matStatus.babyToggle = true;
                matStatus.babyStatus = MatBabyStatus.BABY_STATUS_INDETERMINATE;
            } else if ((status == 0x02 || status == 0x00) && breathRate == 0x00) {
                matStatus.babyApneaAlarmCleared = true;
                matStatus.babyStatus = MatBabyStatus.BABY_STATUS_APNEA_CLEARED;
            } else {
                // With status bit 0x20 clear the baby is sleeping. With it set, the breath rate
                // picks rapid (70 or more), slow (1 to 20) or sleeping. For example, status 0x20
                // with rate 0x50 (80) gives BR_RAPID, and status 0x00 with rate 0x0F gives
                // SLEEPING at 15.
                if ((status & 0x20) == 0) {
                    matStatus.babySleeping = true;
                    matStatus.babyStatus = MatBabyStatus.BABY_STATUS_SLEEPING;
                } else {
                    if (breathRate >= 70) { //0x46
                        matStatus.babyAbnormalRapidBreath = true;
                        matStatus.babyStatus = MatBabyStatus.BABY_STATUS_BR_RAPID;
                    } else if (breathRate <= 20 && breathRate > 0) { //0x14
                        matStatus.babyAbnormalSlowBreath = true;
                        matStatus.babyStatus = MatBabyStatus.BABY_STATUS_BR_SLOW;
                    } else {
                        matStatus.babySleeping = true;
                        matStatus.babyStatus = MatBabyStatus.BABY_STATUS_SLEEPING;
                    }
                }
                // The breath rate is stored only for these sleeping-type outcomes.
                matStatus.babyBreathRate = breathRate;
            }
        }

        if (sleepMatDataInterface != null) {
            sleepMatDataInterface.onBabyStatusReceived(matStatus);
            sleepMatDataInterface.onBabyStatusRawReceived("01" + dataReceived + rssiString + "ff");
        }
    }

    /**
     * Four characters hold whole degrees and tenths, so 24 05 gives 36.5; two characters hold
     * whole degrees only. When MatConfiguration's Fahrenheit flag is set the value is converted,
     * so 36.5 becomes 97.7.
     */
    void temperatureHandle(String dataReceived) {
        float temp = 0;
        if (dataReceived.length() == 4) {
            float t1 = Integer.parseInt(dataReceived.substring(0, 2), 16);
            float t2 = Integer.parseInt(dataReceived.substring(2, 4), 16);
            temp = (float) (t1 + (t2 / 10.0));

            //check if fahrenheit
            if (MatConfiguration.getInstance().displayFerinheight) {
                temp = 32 + temp * 9 / 5;
            }


        } else {
            float t1 = Integer.parseInt(dataReceived.substring(0, 2), 16);
            temp = t1;

            //check if fahrenheit
            if (MatConfiguration.getInstance().displayFerinheight) {
                temp = 32 + temp * 9 / 5;
            }

        }
        if (sleepMatDataInterface != null)
            sleepMatDataInterface.onTemperatureReceived(temp);
    }

    /**
     * Writes the alarm flags and levels into the shared MatConfiguration before reporting it.
     */
    void syncConfigHandle(String dataReceived) {
        MatConfiguration matConfiguration = MatConfiguration.getInstance();
        int config = Integer.parseInt(dataReceived.substring(0, 2), 16);
        // The sensitivity and volume bytes are stored one less than sent, so 0x03 becomes 2 and a
        // zero byte gives -1.
        int sensitivityLevel = Integer.parseInt(dataReceived.substring(2, 4), 16) - 1;
        int soundLevel = Integer.parseInt(dataReceived.substring(4, 6), 16) - 1;
        // Bit 0x40 selects the layout. When it is set, bits 0 to 3 each drive one alarm: wake-up,
        // absence, rapid and slow. When it is clear, bit 0 drives wake-up and absence together,
        // and bit 1 drives rapid and slow together.
        if ((config & 0x40) != 0) {
            if ((config & 0x01) != 0)
                matConfiguration.isWakeupAlarmOn = true;
            else
                matConfiguration.isWakeupAlarmOn = false;
            if ((config & 0x02) != 0)
                matConfiguration.isAbsenceAlarmOn = true;
            else
                matConfiguration.isAbsenceAlarmOn = false;
            if ((config & 0x04) != 0)
                matConfiguration.isRapidBRAlarmOn = true;
            else
                matConfiguration.isRapidBRAlarmOn = false;
            if ((config & 0x08) != 0)
                matConfiguration.isSlowBRAlarmOn = true;
            else
                matConfiguration.isSlowBRAlarmOn = false;
        } else {
            if ((config & 0x01) != 0) {
                matConfiguration.isWakeupAlarmOn = true;
                matConfiguration.isAbsenceAlarmOn = true;
            } else {
                matConfiguration.isWakeupAlarmOn = false;
                matConfiguration.isAbsenceAlarmOn = false;
            }

            if ((config & 0x02) != 0) {
                matConfiguration.isRapidBRAlarmOn = true;
                matConfiguration.isSlowBRAlarmOn = true;
            } else {
                matConfiguration.isRapidBRAlarmOn = false;
                matConfiguration.isSlowBRAlarmOn = false;
            }
        }
        matConfiguration.sensitivityLevel = sensitivityLevel;
        matConfiguration.matVolume = soundLevel;

        if (sleepMatDataInterface != null)
            sleepMatDataInterface.onMatConfigurationReceived(matConfiguration);
    }

    void matTypeVersionHandle(String dataReceived) {
        MatConfiguration matConfiguration = MatConfiguration.getInstance();
        // The type is the first byte, and the version is the next two bytes read as one number.
        matConfiguration.matType = Integer.parseInt(dataReceived.substring(0, 2), 16);
        matConfiguration.matVersion = Integer.parseInt(dataReceived.substring(2, 6), 16);

        if (sleepMatDataInterface != null)
            sleepMatDataInterface.onMatTypeVersionReceived(matConfiguration.matType, matConfiguration.matVersion);
    }

    void a2dpStatusHandle(String dataReceived) {
        // Only a byte of exactly 0x01 counts as on.
        boolean isOn = Integer.parseInt(dataReceived.substring(0, 2), 16) == 0x01;
        MatConfiguration matConfiguration = MatConfiguration.getInstance();
        matConfiguration.isA2dpOn = isOn;

        if (sleepMatDataInterface != null)
            sleepMatDataInterface.onA2DPStatusReceived(matConfiguration.isA2dpOn);
    }

    void soundLevelHandle(String dataReceived) {
        // The first two bytes are read as one 16-bit level; the trailing byte is ignored.
        int level = Integer.parseInt(dataReceived.substring(0, 4), 16);
        MatConfiguration matConfiguration = MatConfiguration.getInstance();
        matConfiguration.soundLevel = level;

        if (sleepMatDataInterface != null)
            sleepMatDataInterface.onSoundLevelReceived(level);
    }

    void btVersionHandle(String dataReceived) {
        MatConfiguration matConfiguration = MatConfiguration.getInstance();
        matConfiguration.btVersion = Integer.parseInt(dataReceived.substring(0, 4), 16);

        if (sleepMatDataInterface != null)
            sleepMatDataInterface.onBluetoothVersionReceived(matConfiguration.btVersion);
    }

    void matAckHandler(String dataReceived) {
        int command = Integer.parseInt(dataReceived.substring(0, 2), 16);
        if (sleepMatDataInterface != null)
            sleepMatDataInterface.onMatAckReceived(command);
    }

    void mcuVersionHandle(String dataReceived) {
        MatConfiguration matConfiguration = MatConfiguration.getInstance();
        int year = Integer.parseInt(dataReceived.substring(0, 2), 16);
        int month = Integer.parseInt(dataReceived.substring(2, 4), 16);
        int day = Integer.parseInt(dataReceived.substring(4, 6), 16);
        // Each byte is printed as two decimal digits, so 0C 22 38 gives 123456.
        matConfiguration.mcuVersion = String.format("%02d%02d%02d", year, month, day);

        if (sleepMatDataInterface != null)
            sleepMatDataInterface.onMatMcuVersionReceived(matConfiguration.mcuVersion);
    }

    // Bre commands
    private void breResponseAuthorizeStatusHandle(String dataReceived) {
        int status = Integer.parseInt(dataReceived.substring(0, 2), 16);
        if (sleepMatDataInterface != null)
            sleepMatDataInterface.onAuthorizeResponseReceived(status);
    }

    private void breResponseConnectionStatusHandle(String dataReceived) {
        // Each hex character of the status byte is parsed on its own as a decimal digit, WiFi from
        // the first and Bluetooth from the second. For example, 10 gives WiFi 1 and Bluetooth 0.
        int statusWiFi = Integer.parseInt("" + dataReceived.charAt(0));
        int statusBT = Integer.parseInt("" + dataReceived.charAt(1));
        if (sleepMatDataInterface != null)
            sleepMatDataInterface.onMatStatusIndicationReceived(statusWiFi, statusBT);
    }

    private void breResponseSetupBreVersionHandle(String dataAT, String dataVER, String dataCOMP) {
        String contentAT = ParseUtil.getStringFromAscii(dataAT);
        String contentVER = ParseUtil.getStringFromAscii(dataVER);
        // The 2-byte compilation field is read as one number.
        int contentCOMP = Integer.parseInt("" + dataCOMP.substring(0, 4), 16);
        if (sleepMatDataInterface != null)
            sleepMatDataInterface.onBreFirmwareVersionReceived(contentAT, contentVER, contentCOMP);
    }

    private void breResponseSetupStatusHandle(String dataReceived) {
        int status = Integer.parseInt(dataReceived.substring(0, 2), 16);
        if (sleepMatDataInterface != null)
            sleepMatDataInterface.onBRESetupResponseReceived(status);
    }

    /**
     * Parses the block handed over by frame B1 11, starting at its first length byte. Both lengths
     * are converted to characters. The WiFi fields are read only when the WiFi length is non-zero,
     * and the mat fields only when the mat length is non-zero.
     */
    private void breResponseSetupCurrentConfigHandle(String dataReceived) {
        int matInfoLength, matWifiLength, psK_ContentLength, wifiSSIDLength;
        BreSetupConfiguration breSetupConfiguration = new BreSetupConfiguration();
        wifiSSIDLength = 0;
        matInfoLength = Integer.parseInt(dataReceived.substring(0, 2), 16) * 2;
        int matWifiLengthPosition = matInfoLength + 2;
        int wifiMacPosition = matWifiLengthPosition + 2;
        matWifiLength = Integer.parseInt(dataReceived.substring(matWifiLengthPosition, wifiMacPosition), 16) * 2;
        if (matWifiLength != 0) {
            // The WiFi block is a 6-byte MAC, the SSID length and SSID, four 1-byte settings, one
            // unread byte, then the PSK length and PSK, which is why the PSK length is found 10
            // characters past the SSID.
            int ssidLengthPosition = wifiMacPosition + 12;
            wifiSSIDLength = Integer.parseInt(dataReceived.substring(ssidLengthPosition, ssidLengthPosition + 2), 16) * 2;
            int psK_ContentPosition = ssidLengthPosition + 2 + wifiSSIDLength + 10;
            psK_ContentLength = Integer.parseInt(dataReceived.substring(psK_ContentPosition, psK_ContentPosition + 2), 16) * 2;
        } else {
            psK_ContentLength = 0;
        }
        if (matInfoLength != 0) {
            // The mat MAC is the six bytes after the length byte. One byte is skipped before the
            // name starts.
            breSetupConfiguration.matMac = ParseUtil.getAsciiFromString(dataReceived.substring(2, 14));
            breSetupConfiguration.matName = ParseUtil.getAsciiFromString(dataReceived.substring(16, matInfoLength - 12));
        }
        if (matWifiLength != 0) {
            int wifiMacEnd = wifiMacPosition + 12;
            breSetupConfiguration.wifiMac = ParseUtil.getAsciiFromString(dataReceived.substring(wifiMacPosition, wifiMacEnd));
            int ssidStart = wifiMacEnd + 2;
            int ssidEnd = ssidStart + wifiSSIDLength;
            breSetupConfiguration.wifiSSID = ParseUtil.getAsciiFromString(dataReceived.substring(ssidStart, ssidEnd));
            breSetupConfiguration.pskContent = ParseUtil.getAsciiFromString(dataReceived.substring(ssidEnd + 12, ssidEnd + 12 + psK_ContentLength));
            breSetupConfiguration.encryption = Integer.parseInt(dataReceived.substring(ssidEnd, ssidEnd + 2), 16);
            breSetupConfiguration.encryptionMode = Integer.parseInt(dataReceived.substring(ssidEnd + 2, ssidEnd + 4), 16);
            breSetupConfiguration.wpaCipher = Integer.parseInt(dataReceived.substring(ssidEnd + 4, ssidEnd + 6), 16);
            breSetupConfiguration.pskFormat = Integer.parseInt(dataReceived.substring(ssidEnd + 6, ssidEnd + 8), 16);
        }
        if (sleepMatDataInterface != null)
            sleepMatDataInterface.onBRECurrentSetupReceived(breSetupConfiguration);
    }

    private void breResponseExitSetupHandle(String dataReceived) {
        int status = Integer.parseInt(dataReceived.substring(0, 2), 16);
        if (sleepMatDataInterface != null)
            sleepMatDataInterface.onSetupExitResponseReceived(status);
    }

    private void breResponseSetupWlanResultHandle(String dataReceived) {
        // The result text is handed whole to BreWifiInfo to parse.
        BreWifiInfo breWifiInfo = new BreWifiInfo(dataReceived);
        if (sleepMatDataInterface != null)
            sleepMatDataInterface.onWLANInquiryResultReceived(breWifiInfo);
    }

    private void breResponseSetupWlanFinishHandle(String dataReceived) {
        int contentReceived = Integer.parseInt(dataReceived.substring(0, 2), 16);
        if (sleepMatDataInterface != null)
            sleepMatDataInterface.onWLANInquiryFinishReceived(contentReceived);
    }

    private void breResponseSetupWlanHandle(String dataReceived) {
        int contentReceived = Integer.parseInt(dataReceived.substring(0, 2), 16);
        if (sleepMatDataInterface != null)
            sleepMatDataInterface.onWLANConnectResponseReceived(contentReceived);
    }

    private void breResponseSetupBtResultHandle(String dataReceived) {
        // The result text, trailing byte included, is handed whole to BreBluetoothInfo to parse.
        BreBluetoothInfo breBluetoothInfo = new BreBluetoothInfo(dataReceived);
        if (sleepMatDataInterface != null)
            sleepMatDataInterface.onBluetoothInquiryResultReceived(breBluetoothInfo);
    }

    private void breResponseSetupBtFinishHandle(String dataFirst, String dataSecond) {
        // Both one-byte fields are passed on as integers, so 00 01 gives 0 and 1.
        int contentF = Integer.parseInt(dataFirst, 16);
        int contentS = Integer.parseInt(dataSecond, 16);
        if (sleepMatDataInterface != null)
            sleepMatDataInterface.onBluetoothInquiryFinishReceived(contentF, contentS);
    }

    private void breResponseSetupBtConfirmHandle(String dataFirst, String dataSecond) {
        int contentF = Integer.parseInt(dataFirst, 16);
        int contentS = Integer.parseInt(dataSecond, 16);
        if (sleepMatDataInterface != null)
            sleepMatDataInterface.onBluetoothDeviceConnectConfirmReceived(contentF, contentS);
    }

    private void breResponseSetupBtDisconnectHandle(String dataFirst, String dataSecond) {
        int contentF = Integer.parseInt(dataFirst, 16);
        int contentS = Integer.parseInt(dataSecond, 16);
        if (sleepMatDataInterface != null)
            sleepMatDataInterface.onBluetoothDisconnectIndicationReceived(contentF, contentS);
    }

    private void breResponseConfigureHandle(String dataFirst, String dataSecond) {
        int contentF = Integer.parseInt(dataFirst, 16);
        int contentS = Integer.parseInt(dataSecond, 16);
        if (sleepMatDataInterface != null)
            sleepMatDataInterface.onConfigurationResponseReceived(contentF, contentS);
    }

    private void breResponseConfigBreVersionHandle(String dataAT, String dataVER, String dataCompilation, int contentStatus) {
        String contentAT = ParseUtil.getStringFromAscii(dataAT);
        String contentVER = ParseUtil.getStringFromAscii(dataVER);
        int contentCompilation = 0;
        // The compilation field is parsed only when it is exactly four characters, so the empty
        // strings from the error case report 0.
        if (dataCompilation.length() == 4)
            contentCompilation = Integer.parseInt("" + dataCompilation.substring(0, 4), 16);
        if (sleepMatDataInterface != null)
            sleepMatDataInterface.onConfigurationCurrentResultReceived(contentAT, contentVER, contentCompilation, contentStatus);
    }

    private void breResponseConfigureChangePasswordHandle(String dataFirst, String dataSecond) {
        int contentF = Integer.parseInt(dataFirst, 16);
        int contentS = Integer.parseInt(dataSecond, 16);
        if (sleepMatDataInterface != null)
            sleepMatDataInterface.onChangePasswordResponseReceived(contentF, contentS);
    }

    private void parseResponseConfigFirmwareUpgradeHandle(String dataFirst, String dataSecond) {
        int contentF = Integer.parseInt(dataFirst, 16);
        int contentS = Integer.parseInt(dataSecond, 16);
        if (sleepMatDataInterface != null)
            sleepMatDataInterface.onFirmwareUpgradeResponseReceived(contentF, contentS);
    }

    private boolean isCurrentDate(int y, int m, int d) {
        Calendar now = Calendar.getInstance();
        now.setTime(new Date());

        // Calendar months start at zero, hence the + 1 before comparing with the mat's month.
        if (now.get(Calendar.YEAR) == y && ((now.get(Calendar.MONTH) + 1) == m) && (now.get(Calendar.DAY_OF_MONTH) == d))
            return true;
        else
            return false;
    }

}
