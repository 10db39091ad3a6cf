package com.sytenix.npl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class HostTest {

    @Test
    void unknownFormOrMethodAnswers404() throws Exception {
        assertEquals(404, TestHost.get("/forms/FrmNoSuchForm", TestHost.PC).statusCode());
        assertEquals(404, TestHost.get("/static/no/such.js", TestHost.PC).statusCode());
    }
}
