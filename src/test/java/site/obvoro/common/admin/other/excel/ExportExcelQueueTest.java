package site.obvoro.common.admin.other.excel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import cn.cerc.db.mysql.MysqlServer;
import cn.cerc.mis.core.AbstractForm;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalSession;
import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.WriteListener;
import jakarta.servlet.http.HttpServletResponse;
import jxl.Sheet;
import jxl.Workbook;
import site.obvoro.common.sign.ManufactureServices;

/** FrmDept's quotation export: the latest unit prices of a department's outsourcing orders, as an .xls file. */
class ExportExcelQueueTest {
    private static final String DEPT = "ZX" + System.nanoTime() % 100000;

    private static void sql(String text, Object... values) {
        MysqlServer.call(conn -> {
            try (var ps = conn.prepareStatement(text)) {
                for (int i = 0; i < values.length; i++)
                    ps.setObject(i + 1, values[i]);
                return ps.executeUpdate();
            }
        });
    }

    @BeforeAll
    static void start() {
        Application.startContext();
        String corp = LocalSession.signedIn().getCorpNo();
        sql("insert into ProcDeputeH (CorpNo_,TBNo_,TBDate_,DeptCode_) values (?,?,'2026-01-05',?),(?,?,'2026-01-20',?)",
                corp, DEPT + "A", DEPT, corp, DEPT + "B", DEPT);
        sql("insert into ProcDeputeB (CorpNo_,TBNo_,It_,PartCode_,ProcCode_,Num_,OriUP_) values (?,?,1,'P1','C1',10,2.5),"
                + "(?,?,1,'P1','C1',4,3),(?,?,2,'P2','C1',1,7)", corp, DEPT + "A", corp, DEPT + "B", corp, DEPT + "B");
    }

    @AfterAll
    static void cleanUp() {
        sql("delete from ProcDeputeB where TBNo_ like ?", DEPT + "%");
        sql("delete from ProcDeputeH where TBNo_ like ?", DEPT + "%");
    }

    @Test
    void exportsLatestUnitPrices() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { HttpServletResponse.class }, (proxy, method, args) -> "getOutputStream".equals(method.getName())
                        ? new ServletOutputStream() {
                            public void write(int b) {
                                out.write(b);
                            }

                            public boolean isReady() {
                                return true;
                            }

                            public void setWriteListener(WriteListener listener) {
                            }
                        } : null);
        AbstractForm form = new AbstractForm() {
            public IPage execute() {
                return null;
            }
        };
        form.setSession(LocalSession.signedIn());
        form.setResponse(response);
        ExportExcelQueue export = new ExportExcelQueue(form, ManufactureServices.TAppProcDepute.Search_ProcDeputeBDetail);
        export.getDataIn().head().setValue("DeptCode_", DEPT).setValue("TBDate_From", "2026-01-01")
                .setValue("TBDate_To", "2026-01-31").setValue("deleteRepeatData", true);
        export.exportDirect("FrmDept.exportProcUP", "FrmDept.ExportProcUP").execute();

        Sheet sheet = Workbook.getWorkbook(new ByteArrayInputStream(out.toByteArray())).getSheet(0);
        assertEquals(List.of("委外单号", "料号", "单价"), List.of(sheet.getCell(0, 0).getContents(),
                sheet.getCell(3, 0).getContents(), sheet.getCell(9, 0).getContents()));
        assertEquals(3, sheet.getRows());
        assertEquals("P1", sheet.getCell(3, 1).getContents());
        assertEquals("3", sheet.getCell(9, 1).getContents());
        assertEquals("P2", sheet.getCell(3, 2).getContents());
    }
}
