package com.solnolix.sleepmat.matCommand;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CommandCreatorTest {
    @Test
    public void sleepLogChunkRequestCarriesIndexOffsetAndLength() {
        assertEquals("6301012c20FF", CommandCreator.createRequestSleepLog(1, 300, 32));
    }
}
