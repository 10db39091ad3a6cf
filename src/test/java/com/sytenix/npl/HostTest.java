package com.sytenix.npl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class HostTest {

    @Test
    void servesStaticFilesAndAnswers404ForUnknownFormsAndFiles() throws Exception {
        assertEquals(200, TestHost.get("/static/js/FrmDept.js", TestHost.PC).statusCode());
        assertEquals(404, TestHost.get("/forms/FrmNoSuchForm", TestHost.PC).statusCode());
        assertEquals(404, TestHost.get("/forms/FrmDept.noSuchMethod", TestHost.PC).statusCode());
        assertEquals(404, TestHost.get("/static/no/such.js", TestHost.PC).statusCode());
    }
}
